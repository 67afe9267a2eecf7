/*
 * Carries one settings write result to the apply callback chosen by actionType. It also carries
 * the shared completion counters, the error flag and the dialog. The same Ref objects go to every
 * callback, so results from separate operations add up in one counter and one flag, and any
 * callback can see whether an earlier one failed.
 */
package com.garlezo.app

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SettingsDialogActionRunnable(
    private val operationsCompleted: Ref.IntRef,
    private val success: Boolean,
    private val hasError: Ref.BooleanRef,
    private val activity: MainActivity,
    private val operationsToComplete: Ref.IntRef,
    private val dialog: AlertDialog,
    private val actionType: Int
) : Runnable {

    override fun run() {
        // Dispatches to the settings apply handler selected by actionType
        when (actionType) {
            // Codes 0 to 3 select the read mode, read duration, beep and sleep duration handlers.
            0 -> {
                ReadModeApplyCallback.postReadModeApplyResult(
                    activity, success, operationsCompleted, hasError, operationsToComplete, dialog
                )
            }
            1 -> {
                ReadDurationApplyCallback.postReadDurationApplyResult(
                    activity, success, operationsCompleted, hasError, operationsToComplete, dialog
                )
            }
            2 -> {
                BeepApplyCallback.postBeepApplyResult(
                    activity, success, operationsCompleted, hasError, operationsToComplete, dialog
                )
            }
            3 -> {
                SleepDurationApplyCallback.postSleepDurationApplyResult(
                    activity, success, operationsCompleted, hasError, operationsToComplete, dialog
                )
            }
            else -> {
                // Any other actionType falls through to this handler, including negative or
                // out-of-range values, so an unknown code is never dropped.
                ConsecutiveLoopRereadApplyCallback.postConsecutiveLoopRereadApplyResult(
                    activity, success, operationsCompleted, hasError, operationsToComplete, dialog
                )
            }
        }
    }
}
