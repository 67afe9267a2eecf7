/*
 * Forwards each ValueAnimator frame to one of three MainActivity color updaters, chosen by the
 * action code set at construction.
 */
package com.garlezo.app;

import android.animation.ValueAnimator;
import android.widget.EditText;
import android.widget.TextView;

public final class AnimatorUpdateAction implements ValueAnimator.AnimatorUpdateListener {
    public final int action;
    public final TextView view;

    public AnimatorUpdateAction(TextView view, int action) {
        this.action = action;
        this.view = view;

    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Codes 0 and 1 cast the view to EditText, so they need an EditText; any other code takes
        // the flash update on a plain TextView.
        switch (action) {
            case 0:
                MainActivity.updateErrorTint((EditText) view, animation);
                return;
            case 1:
                MainActivity.updateInvalidTint((EditText) view, animation);
                return;
            default:
                MainActivity.updateFlashColor(view, animation);
                return;
        }
    }

}
