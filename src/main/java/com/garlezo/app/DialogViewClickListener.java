/*
 * Forwards a view click, together with the clicked view, to one of two static handlers: index 0
 * reaches ListDetailActivity.onDeleteChipClicked and any other index reaches
 * MainActivity.onRenameDeviceClicked.
 */
package com.garlezo.app;

import android.view.View;
import android.widget.TextView;

public final class DialogViewClickListener implements View.OnClickListener {
    /** 0 = ListDetailActivity.onDeleteChipClicked, otherwise MainActivity.onRenameDeviceClicked. */
    public final int index;
    /**
     * The three Object fields change type with the index: for 0 a dialog, the activity and a
     * ScannedChip; otherwise the activity, a String and a TextView.
     */
    public final Object target;
    public final Object value;
    public final Object widget;

    public DialogViewClickListener(Object target, Object value, Object widget, int index) {
        this.index = index;
        this.target = target;
        this.value = value;
        this.widget = widget;
    }

    @Override public void onClick(View v) {
        switch (index) {
            case 0: ListDetailActivity.onDeleteChipClicked((androidx.appcompat.app.AlertDialog) target, (ListDetailActivity) value, (ScannedChip) widget, v); break;
            default: MainActivity.onRenameDeviceClicked((MainActivity) target, (String) value, (TextView) widget, v); break;
        }
    }
}
