/*
 * Runnable that carries a boolean to MainActivity later: action 0 sends it to the reading-state
 * change handler, any other code to the routine that applies the reading state.
 */
package com.garlezo.app;

public final class MainActivityBoolTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final boolean flag;

    public MainActivityBoolTask(MainActivity activity, boolean flag, int action) {
        this.action = action;
        this.activity = activity;
        this.flag = flag;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.handleReadingStateChanged(activity, flag);
                return;
            default:
                MainActivity.applyReadingState(activity, flag);
                return;
        }
    }

}
