/*
 * One DialogInterface listener for five confirm dialogs across three activities; the action code
 * picks the handler, which also receives the dialog and the pressed button.
 */
package com.garlezo.app;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;
    public final Object payload;

    public DialogClickListener(KeyEvent.Callback target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Casts follow the code: for 0, 1 and the default case target is the activity and payload
        // its data, while for 2 and 3 target is the EditText and payload the activity; a mismatch
        // throws ClassCastException.
        switch (action) {
            case 0:
                DeviceSelectionActivity.onCopyLogClick((DeviceSelectionActivity) target, (String) payload, dialog, which);
                return;
            case 1:
                ListActivity.onDeleteConfirmed((ListActivity) target, (ChipList) payload, dialog, which);
                return;
            case 2:
                ListActivity.onCreateConfirmed((EditText) target, (ListActivity) payload, dialog, which);
                return;
            case 3:
                ListDetailActivity.onRenameConfirmed((EditText) target, (ListDetailActivity) payload, dialog, which);
                return;
            default:
                ListDetailActivity.onRemoveChipConfirmed((ListDetailActivity) target, (ScannedChip) payload, dialog, which);
                return;
        }
    }

}
