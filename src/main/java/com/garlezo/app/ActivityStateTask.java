/*
 * Packages one of three static activity callbacks and its two arguments as a Runnable, so the call
 * can be handed off and run later. The index fixed at construction selects the target in run(),
 * where primary and secondary are cast to the types that target expects; a wrong pairing fails
 * with ClassCastException only when run() executes.
 */
package com.garlezo.app;

import android.bluetooth.BluetoothDevice;

public final class ActivityStateTask implements Runnable {
    /**
     * Dispatch target. 0 = ListDetailActivity
     * (primary=state flag, secondary=activity); 1 = MainActivity.handleDeviceConnected
     * (primary=activity, secondary=device); otherwise MainActivity.handleConnectionStateChanged
     * (primary=activity, secondary=state).
     */
    public final int index;
    // primary/secondary are interpreted per the dispatch index above.
    public final Object primary;
    public final Object secondary;

    public ActivityStateTask(int index, Object primary, Object secondary) {
        this.index = index;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override public void run() {
        switch (index) {
            case 0: ListDetailActivity.forceStateCheck(
                    (Boolean) primary, (ListDetailActivity) secondary); break;
            case 1: MainActivity.handleDeviceConnected(
                    (MainActivity) primary, (BluetoothDevice) secondary); break;
            // Indexes other than 0 and 1, including negative ones, all land here.
            default: MainActivity.handleConnectionStateChanged(
                    (MainActivity) primary, (BleManager.ConnectionState) secondary); break;
        }
    }
}
