/*
 * Loads the beep setting into the settings screen, making up to three read attempts. invoke gets
 * the read result, possibly off the UI thread, and runs a SettingsReadTask on the UI thread.
 * postBeepReadResult then either stores the value and sets the switch, or schedules a retry 500 ms
 * later on the main looper. scheduleBeepReadRetry starts the next attempt through
 * MainActivity.attemptBeepRead with the count raised by one. The loading counter advances through
 * checkLoadingCompletion only when a chain ends.
 */
package com.garlezo.app

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.Switch
import kotlin.jvm.internal.Ref

/**
 * retryCount is zero-based: 0 is the first attempt and 2 is the last.
 */
internal class BeepReadCallback(private val activity: MainActivity, private val retryCount: Int, private val currentBeepEnabled: Ref.ObjectRef<Boolean?>, private val switchBeepEnabled: Switch, private val loadingOperationsCompleted: Ref.IntRef, private val totalLoadingOperations: Int, private val loadingLayout: LinearLayout, private val contentLayout: LinearLayout, private val buttonLayout: LinearLayout) : (Boolean?) -> Unit {
    override fun invoke(enabled: Boolean?) {
        activity.runOnUiThread(
            SettingsReadTask(activity,
                enabled,
                retryCount,
                currentBeepEnabled,
                switchBeepEnabled,
                loadingOperationsCompleted,
                totalLoadingOperations,
                loadingLayout,
                contentLayout,
                buttonLayout,
                0)
        )
    }

    companion object {
        /**
         * Raises the count before reading again, so a chain started at 0 runs attempts 0, 1 and 2.
         */
        fun scheduleBeepReadRetry(
            retryCount: Int,
            activity: MainActivity,
            currentBeepEnabled: Ref.ObjectRef<Boolean?>,
            switchBeepEnabled: Switch,
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout
        ) {
            MainActivity.attemptBeepRead(
                activity,
                currentBeepEnabled,
                switchBeepEnabled,
                loadingOperationsCompleted,
                totalLoadingOperations,
                loadingLayout,
                contentLayout,
                buttonLayout,
                retryCount + 1
            )
        }

        fun postBeepReadResult(
            activity: MainActivity,
            enabled: Boolean?,
            retryCount: Int,
            currentBeepEnabled: Ref.ObjectRef<Boolean?>,
            switchBeepEnabled: Switch,
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout
        ) {
            activity.debugLog("Beep enabled callback received: $enabled (attempt ${retryCount + 1})")
            // Null means the read failed. Any non-null value, true or false, ends the chain.
            if (enabled != null) {
                // Kept in the shared holder, so other code holding the same Ref sees the loaded
                // value.
                currentBeepEnabled.element = enabled
                switchBeepEnabled.isChecked = enabled
                activity.debugLog("Beep state loaded successfully: ${if (enabled) "Activé" else "Désactivé"}")
                // Reports one finished loading operation. The retry branch skips this call, so
                // each chain counts once, when it ends.
                MainActivity.checkLoadingCompletion(
                    loadingOperationsCompleted,
                    totalLoadingOperations,
                    loadingLayout,
                    contentLayout,
                    buttonLayout
                )
            } else {
                // Retries only while retryCount is 0 or 1. For example, a failure on attempt 0
                // schedules attempt 1 after 500 ms, while a failure on attempt 2 drops to the OFF
                // default below. That gives at most three reads and about one second of added
                // delay.
                if (retryCount < 2) {
                    activity.debugLog("Beep read failed, retrying in 500ms... (attempt ${retryCount + 1}/3)")
                    Handler(Looper.getMainLooper()).postDelayed(
                        SettingsReadAltTask(
                            retryCount,
                            activity,
                            currentBeepEnabled,
                            switchBeepEnabled,
                            loadingOperationsCompleted,
                            totalLoadingOperations,
                            loadingLayout,
                            contentLayout,
                            buttonLayout,
                            0
                        ), 500L
                    )
                } else {
                    // After three failed reads the switch is forced OFF, so loading still
                    // completes with a definite value.
                    currentBeepEnabled.element = false
                    switchBeepEnabled.isChecked = false
                    activity.debugLog("Could not read beep state after 3 attempts, defaulting to OFF")
                    MainActivity.checkLoadingCompletion(
                        loadingOperationsCompleted,
                        totalLoadingOperations,
                        loadingLayout,
                        contentLayout,
                        buttonLayout
                    )
                }
            }
        }
    }
}
