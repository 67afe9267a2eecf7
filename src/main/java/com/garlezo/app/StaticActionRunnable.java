/*
 * Runnable needing no target: the action code alone selects one of four static no-argument
 * handlers on DeviceSelectionActivity, ListDetailActivity or MainActivity, so one instance per
 * code serves any post.
 */
package com.garlezo.app;

public final class StaticActionRunnable implements Runnable {
    public final int action;

    public StaticActionRunnable(int action) {
        this.action = action;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                DeviceSelectionActivity.onDisconnectedNoop();
                return;
            case 1:
                DeviceSelectionActivity.onErrorNoop();
                return;
            case 2:
                ListDetailActivity.handleDeviceDisconnected();
                return;
            default:
                MainActivity.handleDeviceDiscovered();
                return;
        }
    }

}
