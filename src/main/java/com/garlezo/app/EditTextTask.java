/*
 * Runnable holding one EditText and an action code that selects one of three MainActivity helpers:
 * a leftward or rightward shake step for codes 0 and 1, and an offset reset for any other code.
 */
package com.garlezo.app;

import android.widget.EditText;

public final class EditTextTask implements Runnable {
    public final int action;
    public final EditText editText;

    public EditTextTask(EditText editText, int action) {
        this.action = action;
        this.editText = editText;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.shakeEditTextLeft(editText);
                return;
            case 1:
                MainActivity.shakeEditTextRight(editText);
                return;
            default:
                MainActivity.resetInputOffset(editText);
                return;
        }
    }

}
