/*
 * Lets one listener class serve several ListDetailActivity buttons: each instance keeps the
 * activity and a fixed index, and onClick hands both the activity and the clicked view to the
 * static handler that index selects.
 */
package com.garlezo.app;

import android.view.View;

public final class ListDetailClickListener implements View.OnClickListener {
    public final int index;
    public final ListDetailActivity activity;
    /* Dispatch index: 0 scanner, 1 back, 2 rename, 3 add-manual, 4 add-from-scan, otherwise export. */

    public ListDetailClickListener(ListDetailActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (index) {
            case 0: ListDetailActivity.onScannerToggleClicked(activity, v); break;
            case 1: ListDetailActivity.onBackClicked(activity, v); break;
            case 2: ListDetailActivity.onRenameClicked(activity, v); break;
            case 3: ListDetailActivity.onAddManualClicked(activity, v); break;
            case 4: ListDetailActivity.onAddLastScannedClicked(activity, v); break;
            // Indexes 5 and up, and negative ones, all fall through to export.
            default: ListDetailActivity.onExportClicked(activity, v); break;
        }
    }
}
