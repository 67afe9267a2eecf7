/*
 * Runnable that hands a GATT descriptor and its BleManager to either the BleManager write routine
 * or its retry routine, as the action code fixed at construction selects.
 */
package com.garlezo.app;

import android.bluetooth.BluetoothGattDescriptor;

public final class BleDescriptorTask implements Runnable {
    public final int action;
    public final BluetoothGattDescriptor descriptor;
    public final BleManager manager;

    public BleDescriptorTask(BluetoothGattDescriptor descriptor, BleManager manager, int action) {
        this.action = action;
        this.descriptor = descriptor;
        this.manager = manager;

    }

    @Override
    public final void run() {
        // Only 0 writes; every other code, negative ones included, retries.
        switch (action) {
            case 0:
                BleManager.writeDescriptor(descriptor, manager);
                return;
            default:
                BleManager.retryDescriptorWrite(descriptor, manager);
                return;
        }
    }

}
