/*
 * One listener class for five MainActivity buttons: settings, lists, scanner toggle, forget device
 * and language. The action code fixed at construction picks the static handler, which gets the
 * activity and the clicked view.
 */
package com.garlezo.app;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;

    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                MainActivity.onSettingsButtonClicked(activity, view);
                return;
            case 1:
                MainActivity.onListsButtonClicked(activity, view);
                return;
            case 2:
                MainActivity.onToggleScannerClicked(activity, view);
                return;
            case 3:
                MainActivity.onForgetDeviceClicked(activity, view);
                return;
            // Codes 4 and above, and negative codes, all reach the language handler.
            default:
                MainActivity.onLanguageButtonClicked(activity, view);
                return;
        }
    }

}
