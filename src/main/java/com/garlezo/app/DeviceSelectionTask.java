/*
 * Runnable that posts deferred DeviceSelectionActivity work: the action code picks one of four
 * static handlers, each given the activity, covering launching the main screen, scan completion,
 * scan timeout and a delayed reaction to a connected device.
 */
package com.garlezo.app;

public final class DeviceSelectionTask implements Runnable {
    public final int action;
    public final DeviceSelectionActivity activity;

    public DeviceSelectionTask(DeviceSelectionActivity activity, int action) {
        this.action = action;
        this.activity = activity;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                DeviceSelectionActivity.launchMainActivity(activity);
                return;
            case 1:
                DeviceSelectionActivity.handleScanCompleted(activity);
                return;
            case 2:
                DeviceSelectionActivity.handleScanTimeout(activity);
                return;
            default:
                DeviceSelectionActivity.handleDeviceConnectedDelayed(activity);
                return;
        }
    }

}
