package com.garlezo.app

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.r_2
import kotlin.jvm.internal.t_2

class SettingsReadAltTask(
    val position: Int,
    val activity: MainActivity,
    val stateRef: t_2,
    val view: TextView,
    val countRef: r_2,
    val flag: Int,
    val rowLayout: LinearLayout,
    val secondaryLayout: LinearLayout,
    val tertiaryLayout: LinearLayout,
    val kind: Int
) : Runnable {
    override fun run() {
        // This uses the same kind split as SettingsReadTask, but carries no value. kind 0 retries
        // the beep read with a Switch, and any other kind retries the sleep-duration read with an
        // EditText. A wrong view type throws ClassCastException.
        when (kind) {
            0 -> AttemptBeepRead.scheduleBeepReadRetry(
                position, activity,
                stateRef, view as Switch,
                countRef, flag, rowLayout, secondaryLayout, tertiaryLayout
            )
            else -> AttemptSleepDurationRead.retryAttempt(
                position, activity,
                stateRef, view as EditText,
                countRef, flag, rowLayout, secondaryLayout, tertiaryLayout
            )
        }
    }
}
