/*
 * Forwards a dialog confirm click to one of two static handlers, passing the stored editText
 * first, then the four stored values cast to that handler's types, and finally the dialog and
 * button code. Index 0 reaches the ListDetailActivity handler; every other index reaches the
 * MainActivity one.
 */
package com.garlezo.app;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Dispatch target. 0 = ListDetailActivity.onAddManualChipConfirmed
     * (first, second and third are EditTexts, fourth=activity); otherwise
     * MainActivity.onRenameDeviceConfirmed (first=preferences, second=text,
     * third=activity, fourth=textView).
     */
    public final int index;
    public final EditText editText;
    // Fields are interpreted per the dispatch index above.
    public final Object first;
    public final Object second;
    /**
     * Typed as KeyEvent.Callback because both View and Activity implement that interface, so these
     * two slots can hold an EditText, a TextView or an activity depending on the index.
     */
    public final KeyEvent.Callback third;
    public final KeyEvent.Callback fourth;

    public DialogConfirmListener(EditText editText, Object first, Object second,
                                 KeyEvent.Callback third, KeyEvent.Callback fourth, int index) {
        this.index = index;
        this.editText = editText;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0: {
                ListDetailActivity.onAddManualChipConfirmed(editText, (EditText) first, (EditText) second,
                        (EditText) third, (ListDetailActivity) fourth, dialog, which);
            } break;
            default: {
                MainActivity.onRenameDeviceConfirmed(editText, (PreferenceManager) first,
                        (String) second, (MainActivity) third, (TextView) fourth, dialog, which);
            } break;
        }
    }
}
