/*
 * Robolectric tests for DialogHelper, ScannerUIHelper, DateUtils, the activityresult registry and
 * its launchers, and ActivityResult parceling. The dialog and button tests share one created
 * MainActivity as their context. The registry tests use TestRegistry, which records each launch
 * instead of starting anything. That lets each test call dispatchResult itself and check when a
 * result reaches its callback, is held back, or is dropped.
 */
package com.garlezo.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcel
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import activityresult.ActivityResult
import activityresult.ActivityResultRegistry
import com.garlezo.app.TestSupport.idle
import com.garlezo.app.utils.DateUtils
import com.garlezo.app.utils.DialogHelper
import com.garlezo.app.utils.ScannerUIHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale

/** The helper APIs that other code calls. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * The activity is only created, not started; it serves as the context for dialogs and views.
     */
    private val activity: AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    /**
     * Clicks the dialog button and then idles, so the button's callback has run before the test
     * asserts.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    @Test
    fun dialogHelperButtonsRunTheirCallbacks() {
        val calls = mutableListOf<String>()
        // The default labels are checked: Confirmer and Annuler on a confirm dialog, OK on an info
        // dialog.
        var d = DialogHelper.showConfirmDialog(activity, "T", "M", onPositiveClick = { calls += "yes" }, onNegativeClick = { calls += "no" })
        assertEquals("Confirmer", d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals("Annuler", d.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        press(d, DialogInterface.BUTTON_POSITIVE)
        // An empty positiveText is used as given and is not replaced by the default label.
        d = DialogHelper.showConfirmDialog(activity, "T", "M", positiveText = "", onNegativeClick = { calls += "no" })
        assertEquals("", d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        press(d, DialogInterface.BUTTON_NEGATIVE)
        d = DialogHelper.showInfoDialog(activity, "T", "M", onPositiveClick = { calls += "ok" })
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        press(d, DialogInterface.BUTTON_POSITIVE)
        // Each callback ran once, in press order; the first dialog's negative button was never
        // pressed, so only one "no" appears.
        assertEquals(listOf("yes", "no", "ok"), calls)
    }

    @Test
    fun inputDialogHandsBackTheEditedTextAndListDialogTheItem() {
        var typed: String? = null
        var cancelled = false
        var d = DialogHelper.showInputDialog(activity, "T", "M", initialText = "a", onPositiveClick = { typed = it })
        // The input dialog's view is a LinearLayout whose first child is the EditText. The
        // positive callback gets the edited text, not initialText "a".
        shadowOf(d).view.let { (it as LinearLayout).getChildAt(0) as EditText }.setText("Brebis")
        press(d, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Brebis", typed)
        d = DialogHelper.showInputDialog(activity, "T", "M", onNegativeClick = { cancelled = true })
        press(d, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled)

        var chosen: Pair<Int, String>? = null
        // The list callback gets both the index and the item, so clicking row 2 gives 2 to "es".
        d = DialogHelper.showListDialog(activity, "T", arrayOf("fr", "en", "es")) { i, item -> chosen = i to item }
        shadowOf(d).clickOnItem(2)
        assertEquals(2 to "es", chosen)
    }

    @Test
    fun scannerUiHelperAnimatesAndReportsTheNewState() {
        val button = ImageButton(activity)
        var reported: Boolean? = null
        // Starting from off (false), the toggle returns the new state true, reports it to the
        // callback and shows the on drawable at once.
        val state = ScannerUIHelper.toggleScannerWithAnimation(button, false, R.drawable.scanner_button_modern_on, R.drawable.scanner_button_modern_off) { reported = it }
        assertTrue(state)
        assertEquals(true, reported)
        assertEquals(R.drawable.scanner_button_modern_on, shadowOf(button.drawable).createdFromResId)
        // The press shrinks the button to 85 % (the way back waits for the button to be on screen).
        idle(300)
        assertEquals(0.85f, button.scaleX)
        assertEquals(0.85f, button.scaleY)
        // The update call sets the drawable for the state it is given without toggling; false
        // shows the off drawable.
        ScannerUIHelper.updateScannerButtonState(button, false, R.drawable.scanner_button_modern_on, R.drawable.scanner_button_modern_off)
        assertEquals(R.drawable.scanner_button_modern_off, shadowOf(button.drawable).createdFromResId)
    }

    @Test
    fun dateUtilsFormatsAndKeepsUnreadableInput() {
        // Setting the default locale to France makes weekday and month names French. This changes
        // the JVM-wide default for anything else running later in the same process.
        Locale.setDefault(Locale.FRANCE)
        // Calendar months count from zero, so MARCH is 2. set does not touch milliseconds, but no
        // format below shows them.
        val date = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 7, 14, 5, 9) }.time
        assertEquals("07/03/2025", DateUtils.formatDateForCSV(date))
        assertEquals("07/03/2025 14:05", DateUtils.formatDateTime(date))
        assertEquals("14:05:09", DateUtils.formatTimeForCSV(date))
        assertEquals("07/03/2025 14:05:09", DateUtils.formatDateTimeWithSeconds(date))
        // The ISO input 2025-03-07 is a Friday, hence vendredi; formatFullDate adds the year.
        assertEquals("vendredi, mars 7", DateUtils.formatDate("2025-03-07"))
        assertEquals("vendredi, mars 7, 2025", DateUtils.formatFullDate("2025-03-07"))
        // Input that fails to parse, plain text or the incomplete 2025-13, comes back unchanged
        // instead of throwing.
        assertEquals("pas une date", DateUtils.formatDate("pas une date"))
        assertEquals("2025-13", DateUtils.formatFullDate("2025-13"))
    }

    /** A registry whose launches the test answers itself, as the system would. */
    private class TestRegistry : ActivityResultRegistry() {
        /**
         * Each entry is the request code and input of one launch, in call order.
         */
        val launched = mutableListOf<Pair<Int, Any?>>()
        /**
         * Because nothing is started here, results arrive only through the test's own
         * dispatchResult calls.
         */
        override fun startLaunch(requestCode: Int, activityResultContract: androidx.activity.result.contract.ActivityResultContract<*, *>?, input: Any?) {
            launched += requestCode to input
        }
    }

    /**
     * One StartActivityForResult contract serves all registry tests: its input is an Intent and
     * its result carries a resultCode.
     */
    private val contract = ActivityResultContracts.StartActivityForResult()

    @Test
    fun registryDeliversALaunchedResultOnceToItsCallback() {
        val registry = TestRegistry()
        val results = mutableListOf<Int>()
        val launcher = registry.register("k", contract, ActivityResultCallback<androidx.activity.result.ActivityResult> { results += it.resultCode })
        launcher.launch(Intent("x"))
        val (code, input) = registry.launched.single()
        // The generated request code must be 65536 or more, and the input reaches startLaunch
        // unchanged.
        assertTrue(code >= 65536)
        assertEquals("x", (input as Intent).action)
        // launch marked the key pending, so this result goes straight to the callback and
        // dispatchResult returns true.
        assertTrue(registry.dispatchResult(code, Activity.RESULT_OK, null))
        assertEquals(listOf(Activity.RESULT_OK), results)
        // Not pending any more: a second result is kept, then delivered on the next register.
        assertTrue(registry.dispatchResult(code, 7, null))
        assertEquals(1, results.size)
        registry.register("k", contract, ActivityResultCallback<androidx.activity.result.ActivityResult> { results += it.resultCode })
        assertEquals(listOf(Activity.RESULT_OK, 7), results)
        // A code the registry never issued is not handled and returns false.
        assertFalse(registry.dispatchResult(code + 1, Activity.RESULT_OK, null))
    }

    @Test
    fun registryRefusesUnregisteredLaunchesAndNeverReusesACode() {
        val registry = TestRegistry()
        val launcher = registry.register("a", contract, ActivityResultCallback<androidx.activity.result.ActivityResult> { })
        registry.register("b", contract, ActivityResultCallback<androidx.activity.result.ActivityResult> { })
        // One code per registered key: "a" and "b" give two entries.
        assertEquals(2, registry.keysByCode.size)
        // "a" was never launched, so this result is kept in savedResults rather than delivered.
        registry.dispatchResult(registry.codesByKey["a"] as Int, 1, null)
        registry.unregister("a")
        // unregister also drops the result saved for the key.
        assertTrue(registry.savedResults.isEmpty)
        // Once its key has no code, the old launcher's launch throws instead of launching.
        assertThrows(IllegalStateException::class.java) { launcher.launch(null) }
        assertEquals(setOf("b"), registry.codesByKey.keys)
    }

    @Test
    fun lifecycleBoundRegistrationDeliversOnStartAndUnregistersOnDestroy() {
        val registry = TestRegistry()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val results = mutableListOf<Int>()
        // This overload binds the key to the activity's lifecycle while the activity is only
        // created; registering after it has started is refused further down.
        val launcher = registry.register("k", controller.get(), contract, ActivityResultCallback<androidx.activity.result.ActivityResult> { results += it.resultCode })
        controller.start()
        launcher.launch(Intent("x"))
        // The activity is stopped before the result comes, so the callback does not run yet.
        controller.stop()
        registry.dispatchResult(registry.launched.single().first, 5, null)
        assertTrue(results.isEmpty())
        // Starting again delivers the held result once; a later stop and start does not repeat it.
        controller.start()
        assertEquals(listOf(5), results)
        controller.stop().start()
        assertEquals(listOf(5), results)
        controller.stop().destroy()
        // Destroyed: no callback and no observer left for the key.
        assertFalse(registry.callbacks.containsKey("k"))
        assertTrue(registry.lifecycleBindings.isEmpty())
        // After destroy the old code delivers nothing, since the key has no callback left.
        registry.dispatchResult(registry.launched.single().first, 6, null)
        assertEquals(listOf(5), results)

        // setup() takes the activity past started, so register throws IllegalStateException.
        val started = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertThrows(IllegalStateException::class.java) {
            registry.register("late", started, contract, ActivityResultCallback<androidx.activity.result.ActivityResult> { })
        }
    }

    @Test
    fun activityResultSurvivesAParcel() {
        // Two results written back to back are read back in order, so each read must consume
        // exactly what its write produced.
        val parcel = Parcel.obtain()
        ActivityResult(Intent("x"), Activity.RESULT_OK).writeToParcel(parcel, 0)
        ActivityResult(null, 3).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val first = ActivityResult.CREATOR.createFromParcel(parcel)
        val second = ActivityResult.CREATOR.createFromParcel(parcel)
        assertEquals("x", first.data!!.action)
        // toString shows resultCode -1 as RESULT_OK and prints the intent.
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=Intent { act=x }}", first.toString())
        assertNull(second.data)
        assertEquals(3, second.resultCode)
    }
}
