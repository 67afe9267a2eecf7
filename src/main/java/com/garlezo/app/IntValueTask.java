/*
 * Runnable pairing an int with a target whose type depends on the action code: 0 passes the value
 * to the MainActivity battery-level handler, 1 to a method on the target, and any other code to a
 * SideSheetBehavior.
 */
package com.garlezo.app;


import com.google.android.material.sidesheet.SideSheetBehavior;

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
            default:
                // Settles the sheet to the state held in value.
                ((SideSheetBehavior) target).setState(value);
                return;
        }
    }

}
