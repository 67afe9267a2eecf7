/*
 * Resets the app's singletons and the shadowed Bluetooth stack between Robolectric tests, then
 * gives helpers that drive screens: reading dialog and view text, clicking, and following started
 * activities into new ones. freshApp clears the INSTANCE fields of BleManager, PreferenceManager
 * and ListManager by reflection, so it should run before a test builds an activity. Clicks and
 * taps idle the main looper afterwards, so work they post runs before the test checks results.
 */
package com.garlezo.app

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.GarlezoReaderStandIn
import stubs.Phone
import java.time.Duration

/** Fresh singletons, the phone set up, and small helpers to drive the app's screens. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun freshApp(phoneReady: Boolean = true) {
        for (type in listOf(BleManager::class.java, PreferenceManager::class.java, ListManager::class.java)) {
            // Each of the three types must declare a static INSTANCE field, or getDeclaredField
            // throws and the reset fails.
            type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        // The phone's Bluetooth stack outlives a test here: forget what earlier readers advertised.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        (ShadowBluetoothLeScanner::class.java.getDeclaredField("scanResults").apply { isAccessible = true }.get(scanner) as MutableSet<*>).clear()
        // With phoneReady false the phone is the opposite of Phone.setUp: Bluetooth off, location
        // off and the BLE permissions denied.
        if (phoneReady) {
            Phone.setUp(app)
        } else {
            shadowOf(adapter).setEnabled(false)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
            shadowOf(app).denyPermissions(*Phone.BLE_PERMISSIONS)
        }
    }

    /** The next activity the screen started for a result with this action. */
    fun startedFor(activity: Activity, action: String): Intent {
        // Activities started with another action are consumed and skipped, not kept for later
        // calls; an empty queue fails the test with error.
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: error("nothing started for $action")
            if (started.intent.action == action) return started.intent
        }
    }

    /**
     * Moves the main looper's clock forward by millis and runs what became due; with 0 only
     * already-due work runs.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(dialog: AlertDialog): String = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun title(dialog: AlertDialog): String = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** The view a dialog was given with setView. */
    fun input(dialog: AlertDialog): android.widget.EditText =
        dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as android.widget.EditText

    /**
     * which is one of POSITIVE, NEGATIVE or NEUTRAL, declared at the end of this object.
     */
    fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun View.tap() {
        performClick()
        idle()
    }

    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Fails the check with the component actually started when it is not the expected activity
        // class.
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A reader saved, switched on and connected through the app's own main screen. */
    fun connectedMain(reader: GarlezoReaderStandIn = GarlezoReaderStandIn()): MainActivity {
        PreferenceManager.getInstance(app).saveGarlezoMacAddress(reader.address)
        reader.switchOn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two seconds of looper time let delayed startup work, such as the reader's posted
        // connection, run before returning.
        idle(2000)
        return main
    }

    val POSITIVE = DialogInterface.BUTTON_POSITIVE
    val NEGATIVE = DialogInterface.BUTTON_NEGATIVE
    val NEUTRAL = DialogInterface.BUTTON_NEUTRAL
}
