/*
 * Reports the outcome of writing the read mode from the settings dialog. invoke relays it to the
 * UI thread in a SettingsDialogActionRunnable built with 0. postReadModeApplyResult counts the
 * result and toasts on the first failure. MainActivity.checkCompletion then decides whether all
 * writes are in.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * The counters and error flag are Ref holders, so changes made here are seen by every holder of
 * the same reference, including MainActivity.checkCompletion.
 */
internal class ReadModeApplyCallback(
    private val activity: MainActivity,
    private val operationsCompleted: Ref.IntRef,
    private val hasError: Ref.BooleanRef,
    private val operationsToComplete: Ref.IntRef,
    private val dialog: AlertDialog
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread(
            SettingsDialogActionRunnable(operationsCompleted,
                success,
                hasError,
                activity,
                operationsToComplete,
                dialog,
                0)
        )
    }

    companion object {
        fun postReadModeApplyResult(
            activity: MainActivity,
            success: Boolean,
            operationsCompleted: Ref.IntRef,
            hasError: Ref.BooleanRef,
            operationsToComplete: Ref.IntRef,
            dialog: AlertDialog
        ) {
            operationsCompleted.element++
            if (!success && !hasError.element) {
                hasError.element = true
                Toast.makeText(activity, R.string.read_mode_apply_error, Toast.LENGTH_SHORT).show()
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
