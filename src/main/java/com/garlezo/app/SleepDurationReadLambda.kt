/*
 * Handles the nullable sleep duration read from the device on the UI thread. A value is stored in
 * the shared Ref and shown in the EditText. A null is retried after 500 ms until three attempts
 * have failed, and then 3600 is used with an error toast. Both the success path and the fallback
 * call checkLoadingCompletion with the shared counter and layouts, so the loading check runs even
 * when no read succeeds.
 */
package com.garlezo.app

import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref

class SleepDurationReadLambda(
    private val activity: MainActivity,
    private val retryCount: Int,
    private val currentSleepDuration: Ref.ObjectRef<Int?>,
    private val editTextSleepDuration: EditText,
    private val loadingOperationsCompleted: Ref.IntRef,
    private val totalLoadingOperations: Int,
    private val loadingLayout: LinearLayout,
    private val contentLayout: LinearLayout,
    private val buttonLayout: LinearLayout,
) : Function1<Int?, Unit> {

    /**
     * The result is moved to the UI thread because handling it writes to the EditText and checks
     * the layouts, and Android views must be touched there.
     */
    override fun invoke(duration: Int?) {
        // Callback on main thread
        activity.runOnUiThread(
            SettingsReadTask(activity,
                duration,
                retryCount,
                currentSleepDuration,
                editTextSleepDuration,
                loadingOperationsCompleted,
                totalLoadingOperations,
                loadingLayout,
                contentLayout,
                buttonLayout,
                1)
        )
    }

    companion object {

        /**
         * Starts the next attempt at reading the sleep duration.
         */
        fun retryAttempt(
            currentRetryCount: Int,
            activity: MainActivity,
            currentSleepDuration: Ref.ObjectRef<Int?>,
            editTextSleepDuration: EditText,
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout,
        ) {
            // The count grows here: a call with currentRetryCount 0 starts the next read with 1.
            MainActivity.attemptSleepDurationRead(
                activity,
                currentSleepDuration,
                editTextSleepDuration,
                loadingOperationsCompleted,
                totalLoadingOperations,
                loadingLayout,
                contentLayout,
                buttonLayout,
                currentRetryCount + 1
            )
        }

        /**
         * Processes the sleep duration read result.
         */
        fun handleSleepDurationResult(
            activity: MainActivity,
            duration: Int?,
            retryCount: Int,
            currentSleepDuration: Ref.ObjectRef<Int?>,
            editTextSleepDuration: EditText,
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout,
        ) {
            // retryCount starts at zero, so the logs show retryCount + 1 as the attempt number.
            val statusStr = duration?.toString() ?: "null"
            activity.debugLog("Sleep duration callback received: $statusStr (attempt ${retryCount + 1})")

            if (duration != null) {
                // Success - we have sleep duration
                currentSleepDuration.element = duration
                // The value is shown as read, with no range check, so 0 or a negative number is
                // displayed unchanged.
                editTextSleepDuration.setText(duration.toString())
                activity.debugLog("Sleep duration loaded successfully: $duration seconds")
                // Called only after the Ref and the field are filled.
                MainActivity.checkLoadingCompletion(
                    loadingOperationsCompleted,
                    totalLoadingOperations,
                    loadingLayout,
                    contentLayout,
                    buttonLayout
                )
            } else if (retryCount < 2) {
                // Schedule a retry after a delay
                activity.debugLog("Sleep duration read failed, retrying in 500ms... (attempt ${retryCount + 1}/3)")
                // Worked example: the first read fails with retryCount 0 and the second with 1,
                // and each posts a retry. The third fails with 2 and drops to the default. That
                // makes at most three reads and two 500 ms waits. retryCount is passed unchanged
                // here, and retryAttempt adds one.
                Handler(Looper.getMainLooper()).postDelayed(
                    SettingsReadAltTask(
                        retryCount,
                        activity,
                        currentSleepDuration,
                        editTextSleepDuration,
                        loadingOperationsCompleted,
                        totalLoadingOperations,
                        loadingLayout,
                        contentLayout,
                        buttonLayout,
                        1
                    ), 500L
                )
            } else {
                // All retries failed - use default
                currentSleepDuration.element = 3600
                // The default goes into both the Ref and the field, as in the success path, so the
                // two agree.
                editTextSleepDuration.setText("3600")
                activity.debugLog("Could not read sleep duration after 3 attempts, defaulting to 3600")

                Toast.makeText(
                    activity,
                    activity.getString(R.string.sleep_duration_read_error),
                    Toast.LENGTH_SHORT
                ).show()
                // Completion is still reported after the fallback; without this call the loading
                // check would not run for the sleep duration operation.
                MainActivity.checkLoadingCompletion(
                    loadingOperationsCompleted,
                    totalLoadingOperations,
                    loadingLayout,
                    contentLayout,
                    buttonLayout
                )
            }
        }
    }
}
