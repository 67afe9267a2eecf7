/*
 * Passes a choice made in a language list dialog back to the activity that showed it. The items,
 * preference manager and activity captured at construction go to a static handler on
 * DeviceSelectionActivity or MainActivity, chosen by action, together with the dialog and the
 * index of the tapped row.
 */
package com.garlezo.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * activity must be a DeviceSelectionActivity for action 0 and a MainActivity otherwise. The cast
 * happens on every click, so a mismatch fails only then.
 */
public final class LanguageDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final List items;
    public final PreferenceManager manager;
    public final AppCompatActivity activity;

    public LanguageDialogListener(List items, PreferenceManager manager, AppCompatActivity activity, int action) {
        this.action = action;
        this.items = items;
        this.manager = manager;
        this.activity = activity;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                // which is whatever position the dialog reports; this class passes it on without
                // checking it against items.
                DeviceSelectionActivity activity = (DeviceSelectionActivity) this.activity;
                DeviceSelectionActivity.applyLanguageSelection(items, manager, activity, dialog, which);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.activity;
                MainActivity.onLanguageSelected(items, manager, activity, dialog, which);
                return;
            }
        }
    }

}
