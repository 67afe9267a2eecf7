package com.garlezo.app.utils;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Dialog button listener; kind picks the DialogHelper or BleAccessGate handler. */
public final class GateDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Cast to a () -> Unit callback for kinds 0 to 3 and to BleAccessGate otherwise. A mismatched type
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
                DialogHelper.onConfirmPositiveClick((Function0<Unit>) target, dialog, which);
                break;
            case 1:
                DialogHelper.onConfirmNegativeClick((Function0<Unit>) target, dialog, which);
                break;
            case 2:
                DialogHelper.onInfoPositiveClick((Function0<Unit>) target, dialog, which);
                break;
            case 3:
                DialogHelper.onInputNegativeClick((Function0<Unit>) target, dialog, which);
                break;
            // Any kind above 3, or any negative kind, is handled as the blocked-dialog cancel.
            default:
                BleAccessGate.onBlockedCancel((BleAccessGate) target, dialog, which);
                break;
        }
    }
}
