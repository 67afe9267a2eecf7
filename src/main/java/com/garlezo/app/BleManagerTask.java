/*
 * Runnable that lets BLE work be posted for later: the action code chosen at construction maps to
 * one of eleven static handlers on BleManager, BleGattCallback or BleScanCallback, each taking the
 * same manager. Scan and connection notices, the scan timeout, a connect retry, delayed service
 * discovery and the GATT callback follow-ups all run this way.
 */
package com.garlezo.app;

public final class BleManagerTask implements Runnable {
    public final int action;
    public final BleManager manager;

    public BleManagerTask(BleManager manager, int action) {
        this.action = action;
        this.manager = manager;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                BleManager.notifyScanStarted(manager);
                return;
            case 1:
                BleManager.notifyScanStopped(manager);
                return;
            case 2:
                BleManager.notifyConnected(manager);
                return;
            case 3:
                BleManager.notifyDisconnected(manager);
                return;
            case 4:
                BleManager.notifyConnectionFailed(manager);
                return;
            case 5:
                BleManager.handleScanTimeout(manager);
                return;
            case 6:
                BleManager.retryConnect(manager);
                return;
            case 7:
                BleManager.discoverServicesDelayed(manager);
                return;
            case 8:
                BleGattCallback.runServicesDiscoveredAction(manager);
                return;
            case 9:
                BleGattCallback.runConnectionStateChangeAction(manager);
                return;
            // Codes 10 and up, and any negative code, fall through to the BleScanCallback handler.
            default:
                BleScanCallback.restartScanIfIdle(manager);
                return;
        }
    }

}
