package com.garlezo.app;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * The constructor takes value, action, target in that order, unlike the other tasks. The type of
 * target depends on action, and a wrong type fails the cast when run.
 */
public final class IntValueTask implements Runnable {
    public final int action;
    public final Object target;
    public final int value;

    public IntValueTask(int value, int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = value;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.handleBatteryLevelChanged((MainActivity) target, value);
                return;
            case 1:
                ((d0.b_2) target).g(value);
                return;
            default: {
                SideSheetBehavior behavior = (SideSheetBehavior) target;
                // get() may return null, and the call is then skipped.
                View view = (View) behavior.p.get();
                if (view != null) {
                    behavior.y(view, value, false);
                }
                return;
            }
        }
    }

}
