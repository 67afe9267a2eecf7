/*
 * Lets one listener class serve several dialog buttons: type selects which static handler receives
 * the click. first and second are that handler's two arguments, cast to the types it expects.
 */
package com.garlezo.app.utils;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

/** Click listener shared by dialog buttons. */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;

    public DialogButtonListener(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 0 hands a BleAccessGate and retry callback to onBlockedRetry, and 1 hands a selection
        // callback and item labels to onListItemSelected. Any other value hands a text callback
        // and its EditText to onInputPositiveClick. Arguments of another type throw
        // ClassCastException.
        switch (type) {
            case 0:
                BleAccessGate.onBlockedRetry(
                        (BleAccessGate) first,
                        (Function0<Unit>) second,
                        dialog,
                        which);
                break;
            case 1:
                DialogHelper.onListItemSelected(
                        (Function2<Integer, String, Unit>) first,
                        (String[]) second,
                        dialog,
                        which);
                break;
            default:
                DialogHelper.onInputPositiveClick(
                        (Function1<String, Unit>) first,
                        (EditText) second,
                        dialog,
                        which);
                break;
        }
    }
}
