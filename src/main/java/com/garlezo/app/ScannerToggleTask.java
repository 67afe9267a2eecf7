/*
 * Delivers a scanner toggle outcome, the success and enabled flags, to the static
 * handleToggleResult for one of two activities, wrapped as a Runnable.
 */
package com.garlezo.app;

import androidx.appcompat.app.AppCompatActivity;

public final class ScannerToggleTask implements Runnable {
    /** 0 = ListDetailActivity handleToggleResult, otherwise MainActivity handleToggleResult. */
    public final int mode;
    public final boolean success;
    public final AppCompatActivity activity;
    public final boolean enabled;

    /**
     * The constructor overload fixes both the mode and the concrete activity type, so the cast in
     * run() matches what was accepted here; mode 0 pairs with ListDetailActivity, mode 1 with
     * MainActivity through ScannerToggleLambda.
     */
    public ScannerToggleTask(boolean success, boolean enabled, ListDetailActivity activity) {
        this.mode = 0;
        this.success = success;
        this.enabled = enabled;
        this.activity = activity;
    }

    public ScannerToggleTask(boolean success, MainActivity activity, boolean enabled) {
        this.mode = 1;
        this.success = success;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override public void run() {
        switch (mode) {
            case 0: ListDetailActivity.handleToggleResult(success, enabled, (ListDetailActivity) activity); break;
            default: ScannerToggleLambda.handleToggleResult(success, (MainActivity) activity, enabled); break;
        }
    }
}
