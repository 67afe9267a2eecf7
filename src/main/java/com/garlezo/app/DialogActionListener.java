/*
 * Forwards a dialog button click, with the dialog and button code unchanged, to one of three
 * static activity handlers picked by the index given at construction. The activity is held as
 * AppCompatActivity and cast to the handler's own type only when the click arrives.
 */
package com.garlezo.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /** 0 = ListDetailActivity.onSaveListClicked, 1 = onShareListClicked,
     *  otherwise MainActivity.onDisconnectConfirmed. */
    public final int index;
    public final AppCompatActivity activity;

    public DialogActionListener(AppCompatActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface d, int which) {
        switch (index) {
            case 0: ListDetailActivity.onSaveListClicked((ListDetailActivity) activity, d, which); break;
            case 1: ListDetailActivity.onShareListClicked((ListDetailActivity) activity, d, which); break;
            // Every index besides 0 and 1 lands here.
            default: MainActivity.onDisconnectConfirmed((MainActivity) activity, d, which); break;
        }
    }
}
