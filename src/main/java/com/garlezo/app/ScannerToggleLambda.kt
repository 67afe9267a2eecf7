/*
 * Takes the Boolean result of a scanner on/off command and hands it to the UI thread. The
 * companion holds the main-thread handling. On success it logs, starts state polling only when
 * switching on, and posts a device state read-back after 500 ms. On failure it restores the shown
 * state from isScannerOn, re-enables the button and shows an error toast.
 */
package com.garlezo.app

import android.os.Handler
import android.os.Looper
import android.widget.Toast

class ScannerToggleLambda(
    private val activity: MainActivity,
    private val newState: Boolean
) : Function1<Boolean, Unit> {

    /**
     * runOnUiThread runs the task at once when already on the UI thread and queues it otherwise.
     */
    override fun invoke(success: Boolean) {
        activity.runOnUiThread(ScannerToggleTask(success, activity, newState))
    }

    companion object {

        /**
         * Refresh scanner state from device.
         */
        @JvmStatic
        fun refreshScannerState(activity: MainActivity) {
            activity.readCurrentScannerState()
        }

        /**
         * Handle scanner toggle result on main thread.
         */
        @JvmStatic
        fun handleToggleResult(success: Boolean, activity: MainActivity, newState: Boolean) {
            if (success) {
                activity.debugLog("Scanner command sent successfully: ${if (newState) "ON" else "OFF"}")

                // Start polling when turning ON
                if (newState) {
                    // Polling is started only for ON; switching OFF starts nothing here.
                    activity.bleManager.startReadingStatePolling()
                }

                // Refresh state from device after 500ms
                Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(activity, 0), 500)
            } else {
                // Failed to send command, revert to original state
                activity.setScannerState(
                    if (activity.isScannerOn) MainActivity.ScannerState.ON else MainActivity.ScannerState.OFF
                )
                // The button is re-enabled so the user can retry; this path does not change
                // isScannerOn, so the state set above is taken from its current value.
                activity.isButtonEnabled = true
                Toast.makeText(
                    activity,
                    activity.getString(R.string.scanner_state_change_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
