/*
 * Reports the outcome of writing the sleep duration from the settings dialog. invoke hands the
 * result to the UI thread in a SettingsDialogActionRunnable built with 3.
 * postSleepDurationApplyResult logs the result, counts it and toasts on the first failure only. It
 * then leaves the decision about the dialog to MainActivity.checkCompletion.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class SleepDurationApplyCallback(private val activity: MainActivity, private val operationsCompleted: Ref.IntRef, private val hasError: Ref.BooleanRef, private val operationsToComplete: Ref.IntRef, private val dialog: AlertDialog) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread(
            SettingsDialogActionRunnable(operationsCompleted,
                success,
                hasError,
                activity,
                operationsToComplete,
                dialog,
                3)
        )
    }

    companion object {
        fun postSleepDurationApplyResult(
            activity: MainActivity,
            success: Boolean,
            operationsCompleted: Ref.IntRef,
            hasError: Ref.BooleanRef,
            operationsToComplete: Ref.IntRef,
            dialog: AlertDialog
        ) {
            activity.debugLog("Sleep duration write result: $success")
            // Incremented before checkCompletion so this write is already counted. For example,
            // with operationsToComplete at 5 and 4 already done, this result brings the count to 5
            // whether it succeeded or not.
            operationsCompleted.element++
            if (!success && !hasError.element) {
                hasError.element = true
                Toast.makeText(activity, R.string.sleep_duration_apply_error, Toast.LENGTH_SHORT).show()
            }
            MainActivity.checkCompletion(
                operationsCompleted,
                operationsToComplete,
                hasError,
                activity,
                dialog
            )
        }
    }
}
