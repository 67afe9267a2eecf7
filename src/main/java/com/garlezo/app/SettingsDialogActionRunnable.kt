package com.garlezo.app

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * One Runnable class serves five settings results. actionType picks the handler, and the
 * constructor values are passed to it unchanged.
 */
class SettingsDialogActionRunnable(
    private val updateActionCounters: Ref.IntRef,
    private val showErrorDialog: Boolean,
    private val loadingDialog: Ref.BooleanRef,
    private val actionCount: MainActivity,
    private val callbackBooleanRef: Ref.IntRef,
    private val loadNextSettingsCallback: AlertDialog,
    private val actionType: Int
) : Runnable {

    override fun run() {
        // Dispatches to the settings apply handler selected by actionType
        when (actionType) {
            // 0 is read mode, 1 read duration, 2 beep and 3 sleep duration. Any other value,
            // negatives included, goes to the consecutive loop reread handler.
            0 -> {
                // Argument mapping, the same in every branch: actionCount is the activity,
                // showErrorDialog is success, updateActionCounters is operationsCompleted,
                // loadingDialog is hasError, and callbackBooleanRef is operationsToComplete.
                ReadModeApplyCallback.postReadModeApplyResult(
                    activity = actionCount,
                    success = showErrorDialog,
                    operationsCompleted = updateActionCounters,
                    hasError = loadingDialog,
                    operationsToComplete = callbackBooleanRef,
                    dialog = loadNextSettingsCallback
                )
            }
            1 -> {
                ReadDurationApplyCallback.postReadDurationApplyResult(
                    activity = actionCount,
                    success = showErrorDialog,
                    operationsCompleted = updateActionCounters,
                    hasError = loadingDialog,
                    operationsToComplete = callbackBooleanRef,
                    dialog = loadNextSettingsCallback
                )
            }
            2 -> {
                BeepApplyCallback.postBeepApplyResult(
                    activity = actionCount,
                    success = showErrorDialog,
                    operationsCompleted = updateActionCounters,
                    hasError = loadingDialog,
                    operationsToComplete = callbackBooleanRef,
                    dialog = loadNextSettingsCallback
                )
            }
            3 -> {
                SleepDurationApplyCallback.postSleepDurationApplyResult(
                    activity = actionCount,
                    success = showErrorDialog,
                    operationsCompleted = updateActionCounters,
                    hasError = loadingDialog,
                    operationsToComplete = callbackBooleanRef,
                    dialog = loadNextSettingsCallback
                )
            }
            else -> {
                // This branch takes every unmatched value, so a new action type needs its own
                // branch above it. Otherwise it runs this handler.
                ConsecutiveLoopRereadApplyCallback.postConsecutiveLoopRereadApplyResult(
                    activity = actionCount,
                    success = showErrorDialog,
                    operationsCompleted = updateActionCounters,
                    hasError = loadingDialog,
                    operationsToComplete = callbackBooleanRef,
                    dialog = loadNextSettingsCallback
                )
            }
        }
    }
}
