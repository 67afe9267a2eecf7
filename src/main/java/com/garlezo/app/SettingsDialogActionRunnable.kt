package com.garlezo.app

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
    private val loadNextSettingsCallback: h.i,
    private val actionType: Int
) : Runnable {

    override fun run() {
        // Dispatches to the settings apply handler selected by actionType
        when (actionType) {
            // 0 is read mode, 1 read duration, 2 beep and 3 sleep duration. Any other value,
            // negatives included, goes to the consecutive loop reread handler.
            0 -> {
                // Argument mapping, the same in every branch: actionCount is the receiver,
                // showErrorDialog is success, updateActionCounters is applyResult, loadingDialog
                // is settingsApplied, and callbackBooleanRef is totalSettings.
                ReadModeApplyLambda.postReadModeApplyResult(
                    receiver = actionCount,
                    success = showErrorDialog,
                    applyResult = updateActionCounters,
                    settingsApplied = loadingDialog,
                    totalSettings = callbackBooleanRef,
                    loadNextSettings = loadNextSettingsCallback
                )
            }
            1 -> {
                ReadDurationApplyLambda.postReadDurationApplyResult(
                    receiver = actionCount,
                    success = showErrorDialog,
                    applyResult = updateActionCounters,
                    settingsApplied = loadingDialog,
                    totalSettings = callbackBooleanRef,
                    loadNextSettings = loadNextSettingsCallback
                )
            }
            2 -> {
                BeepApplyLambda.postBeepApplyResult(
                    receiver = actionCount,
                    success = showErrorDialog,
                    applyResult = updateActionCounters,
                    settingsApplied = loadingDialog,
                    totalSettings = callbackBooleanRef,
                    loadNextSettings = loadNextSettingsCallback
                )
            }
            3 -> {
                SleepDurationApplyLambda.postSleepDurationApplyResult(
                    receiver = actionCount,
                    success = showErrorDialog,
                    applyResult = updateActionCounters,
                    settingsApplied = loadingDialog,
                    totalSettings = callbackBooleanRef,
                    loadNextSettings = loadNextSettingsCallback
                )
            }
            else -> {
                // This branch takes every unmatched value, so a new action type needs its own
                // branch above it. Otherwise it runs this handler.
                ConsecutiveLoopApplyLambda.postConsecutiveLoopRereadApplyResult(
                    receiver = actionCount,
                    success = showErrorDialog,
                    applyResult = updateActionCounters,
                    settingsApplied = loadingDialog,
                    totalSettings = callbackBooleanRef,
                    loadNextSettings = loadNextSettingsCallback
                )
            }
        }
    }
}
