/*
 * Reports the outcome of writing the beep setting from the settings dialog. invoke may be called
 * off the UI thread, so it wraps the result in a SettingsDialogActionRunnable that runs on the UI
 * thread. postBeepApplyResult counts the result against the shared counters. It shows a toast only
 * on the first failure, then leaves the decision about the dialog to MainActivity.checkCompletion.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class BeepApplyCallback(private val activity: MainActivity, private val operationsCompleted: Ref.IntRef, private val hasError: Ref.BooleanRef, private val operationsToComplete: Ref.IntRef, private val dialog: AlertDialog) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread(
            SettingsDialogActionRunnable(operationsCompleted,
                success,
                hasError,
                activity,
                operationsToComplete,
                dialog,
                2)
        )
    }

    companion object {
        fun postBeepApplyResult(
            activity: MainActivity,
            success: Boolean,
            operationsCompleted: Ref.IntRef,
            hasError: Ref.BooleanRef,
            operationsToComplete: Ref.IntRef,
            dialog: AlertDialog
        ) {
            // Counted even when the write failed, so the dialog's batch of writes can still reach
            // its end.
            operationsCompleted.element++
            if (!success && !hasError.element) {
                hasError.element = true
                Toast.makeText(activity, R.string.beep_apply_error, Toast.LENGTH_SHORT).show()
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
