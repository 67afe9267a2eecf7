/*
 * Delivers a finished read value as a Runnable: run hands it on, with the captured counters and
 * layouts, to the beep or sleep-duration result handler that kind picks.
 */
package com.garlezo.app

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Hands the value of a beep or sleep duration read back to MainActivity's settings dialog
class SettingsReadTask(
    val activity: MainActivity,
    val value: Any?,
    val retryCount: Int,
    val stateRef: Ref.ObjectRef<*>,
    val view: TextView,
    val loadingOperationsCompleted: Ref.IntRef,
    val totalLoadingOperations: Int,
    val loadingLayout: LinearLayout,
    val contentLayout: LinearLayout,
    val buttonLayout: LinearLayout,
    val kind: Int
) : Runnable {
    /**
     * The stateRef casts go unchecked because generics are erased, so a ref whose element type is
     * wrong is not caught at this point.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // Kind 0 expects a Boolean? value and a Switch, and other kinds expect an Int? and an
            // EditText; a null value passes either cast, but a value or view of the other type
            // throws ClassCastException.
            0 -> BeepReadCallback.postBeepReadResult(
                activity, value as Boolean?, retryCount, stateRef as Ref.ObjectRef<Boolean?>, view as Switch,
                loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout
            )
            else -> SleepDurationReadLambda.handleSleepDurationResult(
                activity, value as Int?, retryCount, stateRef as Ref.ObjectRef<Int?>, view as EditText,
                loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout
            )
        }
    }
}
