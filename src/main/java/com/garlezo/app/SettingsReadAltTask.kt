/*
 * Holds one pending settings-read retry as a Runnable. The constructor captures the attempt count,
 * the shared state and loading counters, and the three layouts. run passes them on unchanged to
 * the beep or sleep-duration retry routine that kind picks.
 */
package com.garlezo.app

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SettingsReadAltTask(
    val retryCount: Int,
    val activity: MainActivity,
    val stateRef: Ref.ObjectRef<*>,
    val view: TextView,
    val loadingOperationsCompleted: Ref.IntRef,
    val totalLoadingOperations: Int,
    val loadingLayout: LinearLayout,
    val contentLayout: LinearLayout,
    val buttonLayout: LinearLayout,
    val kind: Int
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // Kind 0 is the beep read and any other value takes the sleep-duration path; the view
            // cast to Switch or EditText throws ClassCastException when the view is the other
            // type.
            0 -> BeepReadCallback.scheduleBeepReadRetry(
                retryCount, activity,
                stateRef as Ref.ObjectRef<Boolean?>, view as Switch,
                loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout
            )
            else -> SleepDurationReadLambda.retryAttempt(
                retryCount, activity,
                stateRef as Ref.ObjectRef<Int?>, view as EditText,
                loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout
            )
        }
    }
}
