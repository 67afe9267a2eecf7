package com.garlezo.app;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    /** 0 = ListDetailActivity dialog dismiss, otherwise MainActivity dialog dismiss. */
    public final int index;
    public final androidx.appcompat.app.AlertDialog dialog;

    public ActivityClickListener(androidx.appcompat.app.AlertDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override public void onClick(View v) {
        // Any nonzero index, not just 1, dismisses through MainActivity; dialog is handed to
        // either target unchanged.
        switch (index) {
            case 0: ListDetailActivity.onDismissDialogClicked(dialog, v); break;
            default: MainActivity.onDismissDialogClicked(dialog, v); break;
        }
    }
}
