/*
 * Runnable posting deferred MainActivity work: the index given at construction picks one of six
 * static handlers, five on MainActivity and one on ScannerToggleLambda, all receiving the same
 * activity.
 */
package com.garlezo.app;

public final class MainActivityTask implements Runnable {
    /** 0 refreshScannerState, 1 resetScannerButtonAlpha, 2 attachConnectionClickListener,
     *  3 handleDeviceDisconnected, 4 handleAutoReconnectionStarted,
     *  otherwise checkConnectionAfterDelay. */
    public final int index;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public void run() {
        // Any index above 4, or below 0, falls to the delayed connection check.
        switch (index) {
            case 0: ScannerToggleLambda.refreshScannerState(activity); break;
            case 1: MainActivity.resetScannerButtonAlpha(activity); break;
            case 2: MainActivity.attachConnectionClickListener(activity); break;
            case 3: MainActivity.handleDeviceDisconnected(activity); break;
            case 4: MainActivity.handleAutoReconnectionStarted(activity); break;
            default: MainActivity.checkConnectionAfterDelay(activity); break;
        }
    }
}
