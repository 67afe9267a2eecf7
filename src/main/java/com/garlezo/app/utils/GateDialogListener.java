package com.garlezo.app.utils;

import android.content.DialogInterface;

import callback.ActionCallback;

/** 弹窗按钮点击监听，按 kind 分发到 DialogHelper 或 BleAccessGate。 */
public final class GateDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Cast to ActionCallback for kinds 0 to 3 and to BleAccessGate otherwise. A mismatched type
     * throws ClassCastException.
     */
    public final Object target;

    public GateDialogListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                DialogHelper.onConfirmPositiveClick((ActionCallback) target, dialog, which);
                break;
            case 1:
                DialogHelper.onConfirmNegativeClick((ActionCallback) target, dialog, which);
                break;
            case 2:
                DialogHelper.onInfoPositiveClick((ActionCallback) target, dialog, which);
                break;
            case 3:
                DialogHelper.onInputNegativeClick((ActionCallback) target, dialog, which);
                break;
            // Any kind above 3, or any negative kind, is handled as the blocked-dialog cancel.
            default:
                BleAccessGate.onBlockedCancel((BleAccessGate) target, dialog, which);
                break;
        }
    }
}
