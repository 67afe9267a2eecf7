package com.garlezo.app.utils

import android.animation.ObjectAnimator
import android.widget.ImageButton
import androidx.core.view.animation.PathInterpolatorCompat

/**
 * Helper class for managing common scanner UI interactions and animations.
 */
object ScannerUIHelper {

    /**
     * Triggers a button press animation using ObjectAnimator.
     * Scales the button down to 85% then back to 100%.
     * 
     * @param button The ImageButton to animate
     */
    fun animateButtonPress(button: ImageButton) {
        // Each press builds new animators. A second tap during the first can make the scale jump,
        // because the scale-up always starts from 0.85.
        val scaleDownX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.85f)
        scaleDownX.duration = 100
        // All four animators share this cubic-bezier curve with control points (0.4, 0) and (0.2,
        // 1).
        scaleDownX.interpolator = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f)
        
        val scaleDownY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.85f)
        scaleDownY.duration = 100
        scaleDownY.interpolator = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f)
        
        val scaleUpX = ObjectAnimator.ofFloat(button, "scaleX", 0.85f, 1f)
        scaleUpX.duration = 100
        scaleUpX.interpolator = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f)
        
        val scaleUpY = ObjectAnimator.ofFloat(button, "scaleY", 0.85f, 1f)
        scaleUpY.duration = 100
        scaleUpY.interpolator = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f)

        scaleDownX.start()
        scaleDownY.start()
        // The 100 ms delay matches the scale-down duration, so growing starts as shrinking ends,
        // for about 200 ms in total.
        button.postDelayed({
            scaleUpX.start()
            scaleUpY.start()
        }, 100)
    }

    /**
     * Updates the scanner button state and icon.
     * 
     * @param scanButton The ImageButton to update
     * @param scannerOn Whether the scanner is on
     * @param onIconRes The drawable resource for the "on" state
     * @param offIconRes The drawable resource for the "off" state
     */
    fun updateScannerButtonState(scanButton: ImageButton, scannerOn: Boolean, onIconRes: Int, offIconRes: Int) {
        val imageRes = if (scannerOn) onIconRes else offIconRes
        scanButton.setImageResource(imageRes)
    }

    /**
     * Toggles the scanner button state with animation.
     * 
     * @param scanButton The ImageButton to toggle
     * @param currentState The current scanner state
     * @param onIconRes The drawable resource for the "on" state
     * @param offIconRes The drawable resource for the "off" state
     * @param onStateChanged Callback with the new state
     */
    fun toggleScannerWithAnimation(
        scanButton: ImageButton,
        currentState: Boolean,
        onIconRes: Int,
        offIconRes: Int,
        onStateChanged: (Boolean) -> Unit
    ): Boolean {
        // The animation is only started here. The icon swap and callback run at once without
        // waiting for it.
        animateButtonPress(scanButton)
        val newState = !currentState
        // The icon changes before onStateChanged runs. The return value is the same state passed
        // to the callback.
        updateScannerButtonState(scanButton, newState, onIconRes, offIconRes)
        onStateChanged(newState)
        return newState
    }
}
