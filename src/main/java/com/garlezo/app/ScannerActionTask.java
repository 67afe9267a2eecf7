/*
 * Runs one of three static ListDetailActivity scanner methods with the stored activity and enabled
 * flag, chosen by mode when run() executes.
 */
package com.garlezo.app;

public final class ScannerActionTask implements Runnable {
    /** 0 = refreshScannerState, 1 = handleReadingStateChanged, otherwise applyScannerState. */
    public final int mode;
    public final ListDetailActivity activity;
    public final boolean enabled;

    /**
     * Always yields mode 0, refreshScannerState; the three-argument form is needed for any other
     * mode.
     */
    public ScannerActionTask(ListDetailActivity activity, boolean enabled) {
        this.mode = 0;
        this.activity = activity;
        this.enabled = enabled;
    }

    /**
     * Any mode other than 0 or 1 runs applyScannerState.
     */
    public ScannerActionTask(boolean enabled, ListDetailActivity activity, int mode) {
        this.mode = mode;
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override public void run() {
        switch (mode) {
            case 0: ListDetailActivity.refreshScannerState(activity, enabled); break;
            case 1: ListDetailActivity.handleReadingStateChanged(activity, enabled); break;
            default: ListDetailActivity.applyScannerState(activity, enabled); break;
        }
    }
}
