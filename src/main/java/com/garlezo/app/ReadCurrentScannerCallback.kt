/*
 * Applies a fresh read of the scanner's on/off state to MainActivity. invoke runs a
 * ScannerStateTask on the UI thread, and postScannerStateUpdate updates isScannerOn and the shown
 * state.
 */
package com.garlezo.app

internal class ReadCurrentScannerCallback(private val activity: MainActivity) : (Boolean?) -> Unit {
    override fun invoke(isOn: Boolean?) {
        activity.runOnUiThread(
            ScannerStateTask(
                activity,
                isOn
            )
        )
    }

    companion object {
        @JvmStatic
        fun postScannerStateUpdate(activity: MainActivity, isOn: Boolean?) {
            // Re-enabled before either branch, so the button works again whether or not the read
            // succeeded.
            activity.isButtonEnabled = true
            if (isOn != null) {
                // Real state read successfully
                activity.debugLog("Current scanner state read: ${if (isOn) "ON" else "OFF"}")
                activity.isScannerOn = isOn
                activity.setScannerState(if (isOn) MainActivity.ScannerState.ON else MainActivity.ScannerState.OFF)
            } else {
                // Could not read - keep current state
                activity.debugLog("Failed to read current scanner state - keeping current state")
                // isScannerOn stays as it was, but the shown state is still set again from it.
                activity.setScannerState(if (activity.isScannerOn) MainActivity.ScannerState.ON else MainActivity.ScannerState.OFF)
            }
        }
    }
}
