/*
 * One click-listener class serving two buttons of DeviceSelectionActivity: the action code given
 * at construction decides whether a click runs the refresh or the language handler, which receive
 * the activity and the clicked view.
 */
package com.garlezo.app;

import android.view.View;

public final class DeviceSelectionClickListener implements View.OnClickListener {
    public final int action;
    public final DeviceSelectionActivity activity;

    public DeviceSelectionClickListener(DeviceSelectionActivity activity, int action) {
        this.action = action;
        this.activity = activity;

    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                DeviceSelectionActivity.onRefreshButtonClick(activity, view);
                return;
            default:
                DeviceSelectionActivity.onLanguageButtonClick(activity, view);
                return;
        }
    }

}
