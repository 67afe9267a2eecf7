package com.garlezo.app

import kotlin.jvm.internal.Ref

internal class ConsecutiveLoopRereadApplyCallback(private val activity: MainActivity, private val operationsCompleted: Ref.IntRef, private val hasError: Ref.BooleanRef, private val operationsToComplete: Ref.IntRef, private val dialog: h.i) : (Boolean) -> Unit {
    /**
     * The trailing 4 tells this callback apart from the other apply callbacks. The result is
     * handled on the UI thread.
     */
    override fun invoke(success: Boolean) {
        activity.runOnUiThread(
            SettingsDialogActionRunnable(activity,
                success,
                operationsCompleted,
                hasError,
                operationsToComplete,
                dialog,
                4)
        )
    }

    companion object {
        fun postConsecutiveLoopRereadApplyResult(
            activity: MainActivity,
            success: Boolean,
            operationsCompleted: Ref.IntRef,
            hasError: Ref.BooleanRef,
            operationsToComplete: Ref.IntRef,
            dialog: h.i
        ) {
            activity.debugLog("Consecutive loop reread delay write result: $success")
            // The count goes up on success and on failure alike, so checkCompletion can reach
            // operationsToComplete.
            operationsCompleted.element++
            if (!success && !hasError.element) {
                hasError.element = true
                b.g_2.j(activity, R.string.consecutive_loop_reread_apply_error, activity, 0)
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
