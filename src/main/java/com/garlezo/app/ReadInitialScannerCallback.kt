package com.garlezo.app

internal class ReadInitialScannerCallback(private val activity: MainActivity) : (Boolean?) -> Unit {
    /**
     * The result is applied on the UI thread because it writes activity state.
     */
    override fun invoke(isOn: Boolean?) {
        activity.runOnUiThread(
            ScannerStateTask(
                isOn,
                activity
            )
        )
    }

    companion object {
        /**
         * Unlike the current-state path, this never changes isButtonEnabled.
         */
        @JvmStatic
        fun postInitialScannerStateUpdate(activity: MainActivity, isOn: Boolean?) {
            if (isOn != null) {
                // State read successfully - use the real scanner state
                activity.debugLog("Initial scanner state read successfully: ${if (isOn) "ON" else "OFF"}")
                activity.isScannerOn = isOn
                activity.updateScannerButton()
                
                // Auto-start reading state polling if scanner is already ON
                if (isOn) {
                    // Polling starts only when the read reports ON. An OFF or null result never
                    // starts it.
                    activity.bleManager.startReadingStatePolling()
                }
            } else {
                // Failed to read - default to OFF
                activity.debugLog("Failed to read initial scanner state - keeping default OFF")
                // A null result forces OFF, replacing any earlier value.
                activity.isScannerOn = false
                activity.updateScannerButton()
            }
        }
    }
}
