/*
 * Dialog listener for saving a device name, bundling the input field, the PreferenceManager, a
 * string and MainActivity so that the press can be handled by a static MainActivity method along
 * with the dialog and the button index.
 */
package com.garlezo.app;

import android.content.DialogInterface;
import android.widget.EditText;

public final class MainActivityDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final EditText editText;
    public final PreferenceManager manager;
    public final String text;
    public final MainActivity activity;

    public MainActivityDialogListener(EditText editText, PreferenceManager manager, String text, MainActivity activity, int action) {
        this.action = action;
        this.editText = editText;
        this.manager = manager;
        this.text = text;
        this.activity = activity;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both branches pass identical arguments; only the called handler differs, code 0 for the
        // save button and any other code for the save prompt.
        switch (action) {
            case 0: {
                String text = this.text;
                MainActivity activity = this.activity;
                MainActivity.onDeviceNameSaveClicked(editText, manager, text, activity, dialog, which);
                return;
            }
            default: {
                String text = this.text;
                MainActivity activity = this.activity;
                MainActivity.onDeviceNamePromptSave(editText, manager, text, activity, dialog, which);
                return;
            }
        }
    }

}
