/*
 * Wraps a scanner state Boolean and a MainActivity in a Runnable that forwards them to a static
 * update method in one of two callback classes.
 */
package com.garlezo.app;

/** Forwards a scanner state read from the device: mode 0 = current state, otherwise initial state. */
public final class ScannerStateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Boolean state;

    /**
     * Argument order alone picks the mode: (activity, state) gives mode 0, the current-state path.
     */
    public ScannerStateTask(MainActivity activity, Boolean state) {
        this.mode = 0;
        this.activity = activity;
        this.state    = state;
    }

    @Override public void run() {
        switch (mode) {
            case 0: ReadCurrentScannerCallback.postScannerStateUpdate(activity, state); break;
            default: ReadInitialScannerCallback.postInitialScannerStateUpdate(activity, state); break;
        }
    }

    /**
     * (state, activity) gives mode 1, the initial-state path.
     */
    public ScannerStateTask(Boolean state, MainActivity activity) {
        this.mode = 1;
        this.state = state;
        this.activity = activity;
    }
}
