/*
 * Runnable applying one of two MainActivity view updates: action 0 treats the view as a TextView
 * for the scale reset, and any other code as a LinearLayout for the fade-in; a mismatched view
 * throws ClassCastException.
 */
package com.garlezo.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewUpdateTask implements Runnable {
    public final int action;
    public final View view;

    public ViewUpdateTask(View view, int action) {
        this.action = action;
        this.view = view;

    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.resetLastDataScale((TextView) view);
                return;
            default:
                MainActivity.fadeInConnectionLayout((LinearLayout) view);
                return;
        }
    }

}
