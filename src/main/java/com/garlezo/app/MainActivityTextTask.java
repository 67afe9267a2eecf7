/*
 * Runnable that passes one string to a MainActivity handler chosen by action: 0 goes to the
 * firmware-version handler, 1 to the BLE-error handler, and any other value to the data-received
 * handler, each given the activity and argument.
 */
package com.garlezo.app;

public final class MainActivityTextTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    public MainActivityTextTask(MainActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.handleFirmwareVersionReceived(activity, argument);
                return;
            case 1:
                MainActivity.handleBleError(activity, argument);
                return;
            default:
                MainActivity.handleDataReceived(activity, argument);
                return;
        }
    }

}
