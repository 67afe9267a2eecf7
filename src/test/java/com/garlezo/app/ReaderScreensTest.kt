/*
 * Drives the app's Activities end to end under Robolectric, with GarlezoReaderStandIn objects as
 * the BLE readers the app scans for, connects to and configures. Each test starts from freshApp in
 * setUp and builds MainActivity or DeviceSelectionActivity. It acts through view taps and dialog
 * buttons, waits with idle, then asserts on views, toasts, started intents, PreferenceManager and
 * the BleManager singleton. The helpers follow one order: reach a screen, lay out or open what is
 * needed, then read it back. Many tests call connectedMain and then closePrompt, because a new
 * connection shows a naming prompt, as connectedMainShowsReaderBatteryFirmwareAndAsksForAName
 * checks.
 */
package com.garlezo.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.TestSupport.NEGATIVE
import com.garlezo.app.TestSupport.NEUTRAL
import com.garlezo.app.TestSupport.POSITIVE
import com.garlezo.app.TestSupport.app
import com.garlezo.app.TestSupport.click
import com.garlezo.app.TestSupport.connectedMain
import com.garlezo.app.TestSupport.dialog
import com.garlezo.app.TestSupport.freshApp
import com.garlezo.app.TestSupport.idle
import com.garlezo.app.TestSupport.input
import com.garlezo.app.TestSupport.message
import com.garlezo.app.TestSupport.title
import com.garlezo.app.TestSupport.next
import com.garlezo.app.TestSupport.startedFor
import com.garlezo.app.TestSupport.tap
import com.garlezo.app.TestSupport.text
import com.garlezo.app.TestSupport.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GarlezoReaderStandIn
import stubs.Phone

/** The reader screens and their work, from the start, against the reader stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReaderScreensTest {
    /**
     * A getter rather than a stored field, so each use calls PreferenceManager.getInstance(app)
     * again instead of holding an instance captured when the test class was built, before setUp
     * ran freshApp.
     */
    private val prefs get() = PreferenceManager.getInstance(app)

    /**
     * Runs before every test. Tests that need a phone that is not yet ready call
     * freshApp(phoneReady = false) again at their start.
     */
    @Before
    fun setUp() = freshApp()

    /**
     * With no saved reader, MainActivity hands over to device selection after about 2 s, as
     * withoutASavedReaderTheMainScreenMovesToDeviceSelectionAfter2s checks. So this waits 2000 and
     * returns the DeviceSelectionActivity that next expects to have been started.
     */
    private fun selectionScreen(): DeviceSelectionActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2000)
        return next(main, DeviceSelectionActivity::class.java)
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out, so this forces a
     * 320 by 400 layout. Without it, getChildAt in the callers would find no rows.
     */
    private fun rows(selection: DeviceSelectionActivity): RecyclerView =
        selection.findViewById<RecyclerView>(R.id.recyclerViewDevices).apply { measure(0, 0); layout(0, 0, 320, 400) }

    /**
     * Taps the settings button and waits 1500 before taking the dialog, which gives it time to
     * show the values read from the reader, such as the 30 and 600 asserted later.
     */
    private fun settings(main: MainActivity): androidx.appcompat.app.AlertDialog {
        main.findViewById<View>(R.id.buttonSettings).tap()
        idle(1500)
        return dialog()
    }

    /**
     * Dismisses the naming prompt with its NEGATIVE button, and only when a dialog is still
     * showing, so later dialog() lookups and toast checks are not caught by that prompt.
     */
    private fun closePrompt() {
        if (dialog().isShowing) click(dialog(), NEGATIVE)
    }

    /**
     * Asserts the state straight after setup, before any idle. The loading layout and French texts
     * are shown, and the scanner button stays disabled while nothing is connected.
     */
    @Test
    fun startShowsTheLoadingStateInFrench() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutLoading).visibility)
        assertEquals("Allumez votre lecteur Garlezo…", text(main, R.id.textViewLoadingMessage))
        assertEquals("Déconnecté", text(main, R.id.textViewConnectionStatus))
        assertFalse(main.findViewById<View>(R.id.buttonScanner).isEnabled)
    }

    @Test
    fun gateAsksPermissionsThenExplainsADenial() {
        // Bluetooth and location are both switched on here, so missing permissions are the only
        // blocker and the first request must be for permissions.
        freshApp(phoneReady = false)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = startedFor(main, PackageManager.ACTION_REQUEST_PERMISSIONS)
        // The request must name exactly Phone.BLE_PERMISSIONS, in the same order.
        assertEquals(Phone.BLE_PERMISSIONS.toList(), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())

        // Denied while the system still asks: the retry dialog asks again.
        Phone.BLE_PERMISSIONS.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        deny(main, request)
        assertEquals(main.getString(R.string.ble_gate_permissions_denied), message(dialog()))
        click(dialog(), POSITIVE)
        // The retry button must start a second permission request, which is answered below.
        val again = startedFor(main, PackageManager.ACTION_REQUEST_PERMISSIONS)

        // Denied for good: the dialog leads to the app's settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, false)
        deny(main, again)
        assertEquals(main.getString(R.string.ble_gate_permissions_settings), message(dialog()))
        click(dialog(), POSITIVE)
        startedFor(main, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }

    /** The system's permission screen answers: everything denied. */
    private fun deny(activity: MainActivity, request: Intent) {
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, answer)
        idle()
    }

    @Test
    fun gateAsksForBluetoothThenLocationThenContinues() {
        // Permissions are granted but Bluetooth and location are left to the fresh state, so the
        // gate must ask to enable Bluetooth first.
        freshApp(phoneReady = false)
        shadowOf(app).grantPermissions(*Phone.BLE_PERMISSIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val enable = startedFor(main, BluetoothAdapter.ACTION_REQUEST_ENABLE)

        // Still off when the system screen returns: offered again.
        shadowOf(main).receiveResult(enable, android.app.Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(main.getString(R.string.ble_gate_bluetooth_off), message(dialog()))
        click(dialog(), POSITIVE)
        // Only the second enable request is answered with Bluetooth on, so the gate moves on to
        // location.
        val enableAgain = startedFor(main, BluetoothAdapter.ACTION_REQUEST_ENABLE)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(main).receiveResult(enableAgain, android.app.Activity.RESULT_OK, null)
        idle()

        // Location off: a dialog to the location settings.
        assertEquals(main.getString(R.string.ble_gate_location_off), message(dialog()))
        click(dialog(), POSITIVE)
        val location = startedFor(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // A saved reader: once every blocker has cleared, the app starts looking for it.
        prefs.saveGarlezoMacAddress("C4:DE:E2:10:20:30")
        // While location is still off, no scan has started, even though a reader address is now
        // saved.
        assertFalse(BleManager.getInstance(app).isScanning)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(main).receiveResult(location, android.app.Activity.RESULT_OK, null)
        idle()
        assertTrue(BleManager.getInstance(app).isScanning)
    }

    @Test
    fun cancellingTheGateDialogBlocksTheDeviceScan() {
        freshApp(phoneReady = false)
        shadowOf(app).grantPermissions(*Phone.BLE_PERMISSIONS)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val selection = Robolectric.buildActivity(DeviceSelectionActivity::class.java).setup().get()
        selection.findViewById<View>(R.id.buttonRefresh).tap()
        click(dialog(), NEGATIVE)
        assertEquals(selection.getString(R.string.permissions_bluetooth_required), toast())
        assertTrue(selection.findViewById<View>(R.id.buttonRefresh).isEnabled)
    }

    @Test
    fun withoutASavedReaderTheMainScreenMovesToDeviceSelectionAfter2s() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2000)
        next(main, DeviceSelectionActivity::class.java)
        assertFalse(BleManager.getInstance(app).isScanning)
    }

    @Test
    fun refreshListsSupportedReadersWithNameAndAddress() {
        GarlezoReaderStandIn().switchOn()
        GarlezoReaderStandIn(address = "C4:DE:E2:10:20:31", name = "Sarbatag X").switchOn()
        GarlezoReaderStandIn(address = "11:22:33:44:55:66", name = "Headphones").switchOn()
        val selection = selectionScreen()
        assertEquals(View.VISIBLE, selection.findViewById<View>(R.id.textViewNoDevices).visibility)
        selection.findViewById<View>(R.id.buttonRefresh).tap()
        assertEquals(selection.getString(R.string.searching), text(selection, R.id.buttonRefresh))
        val list = rows(selection)
        // The headphones advertise the Garlezo service too in this stand-in, so all three are readers.
        assertEquals(3, list.adapter!!.itemCount)
        // Rows are read from the laid-out children and compared as a set, so the test does not
        // depend on the order of discovery.
        val shown = (0 until 3).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.textViewDeviceName).text.toString() + " " + it.findViewById<TextView>(R.id.textViewDeviceAddress).text
        }
        assertEquals(setOf("Garlezo-01 C4:DE:E2:10:20:30", "Sarbatag X C4:DE:E2:10:20:31", "Headphones 11:22:33:44:55:66"), shown.toSet())
        idle(7000)
        assertEquals(selection.getString(R.string.search_devices), text(selection, R.id.buttonRefresh))
        assertEquals(View.GONE, selection.findViewById<View>(R.id.textViewNoDevices).visibility)
    }

    @Test
    fun aSavedNameIsShownInsteadOfTheAdvertisedOne() {
        // The name is saved under the lower-case address, while the reader advertises the
        // upper-case one. The row must still show the saved name, so lookup ignores the case of
        // the address.
        prefs.saveGarlezoName("c4:de:e2:10:20:30", "Étable")
        GarlezoReaderStandIn().switchOn()
        val selection = selectionScreen()
        selection.findViewById<View>(R.id.buttonRefresh).tap()
        assertEquals("Étable", rows(selection).getChildAt(0).findViewById<TextView>(R.id.textViewDeviceName).text.toString())
    }

    @Test
    fun rawScanLogNamesEachDeviceAndCopiesIt() {
        val selection = selectionScreen()
        selection.findViewById<View>(R.id.buttonRefresh).performLongClick()
        idle()
        assertEquals(selection.getString(R.string.raw_scan_log_empty), message(dialog()))
        click(dialog(), POSITIVE)

        GarlezoReaderStandIn().switchOn()
        selection.findViewById<View>(R.id.buttonRefresh).tap()
        selection.findViewById<View>(R.id.buttonRefresh).performLongClick()
        idle()
        val log = message(dialog())
        assertTrue(log, log.startsWith("C4:DE:E2:10:20:30\nGarlezo-01  -58 dBm  [service Garlezo]\n  02 01 06"))
        // NEUTRAL copies the whole log text, unchanged, to the clipboard.
        click(dialog(), NEUTRAL)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun tappingAListedReaderConnectsSavesItAndOpensTheMainScreen() {
        val reader = GarlezoReaderStandIn()
        reader.switchOn()
        val selection = selectionScreen()
        selection.findViewById<View>(R.id.buttonRefresh).tap()
        rows(selection).getChildAt(0).tap()
        idle(500)
        assertEquals(reader.address, prefs.getSavedGarlezoMacAddress())
        assertNull(shadowOf(selection).peekNextStartedActivity())
        idle(600)
        next(selection, MainActivity::class.java)
        assertTrue(selection.isFinishing)
    }

    @Test
    fun connectedMainShowsReaderBatteryFirmwareAndAsksForAName() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        assertEquals("Connecté", text(main, R.id.textViewConnectionStatus))
        assertEquals(reader.address, text(main, R.id.textViewConnectedDevice))
        assertEquals("87", text(main, R.id.textViewBatteryLevel))
        assertEquals("2.4.1", text(main, R.id.textViewFirmwareVersion))
        assertEquals(main.getString(R.string.device_name_prompt_title), title(dialog()))

        // A name another reader has is refused.
        prefs.saveGarlezoName("AA:BB:CC:DD:EE:FF", "Salon")
        // "SALON " differs from the saved "Salon" only in case and a trailing space, yet it is
        // refused, and no name is stored for this reader.
        input(dialog()).setText("SALON ")
        click(dialog(), POSITIVE)
        assertEquals(main.getString(R.string.device_name_duplicate), toast())
        assertNull(prefs.getGarlezoName(reader.address))

        // Starting connection-state monitoring and waiting 2000 must not move the state away from
        // CONNECTED.
        val ble = BleManager.getInstance(app)
        ble.startConnectionStateMonitoring()
        idle(2000)
        assertEquals(BleManager.ConnectionState.CONNECTED, ble.getCurrentConnectionState())
    }

    @Test
    fun onlyBleErrorsOtherThanStatus8ReachAToast() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        reader.dropLink(8)
        idle(2000)
        assertNull(toast())
        assertEquals("Connecté", text(main, R.id.textViewConnectionStatus))
        reader.dropLink(133)
        assertEquals("Erreur de connexion BLE: 133", toast())
    }

    @Test
    fun batteryColourFollowsTheLevel() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        val battery = main.findViewById<TextView>(R.id.textViewBatteryLevel)
        // The pairs test both edges of each band: 50 and above is high, 20 to 49 is medium and 19
        // and below is low.
        for ((level, colour) in listOf(50 to R.color.battery_high, 49 to R.color.battery_medium, 20 to R.color.battery_medium, 19 to R.color.battery_low)) {
            reader.changeBattery(level)
            idle()
            assertEquals("$level", battery.text.toString())
            assertEquals(ContextCompat.getColor(main, colour), battery.currentTextColor)
        }
    }

    @Test
    fun aSavedReaderIsReconnectedWhenItComesInRangeAndAfterADrop() {
        val reader = GarlezoReaderStandIn()
        prefs.saveGarlezoMacAddress(reader.address)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(10_000)
        assertEquals("Déconnecté", text(main, R.id.textViewConnectionStatus))
        assertNull(shadowOf(main).peekNextStartedActivity())

        reader.comeBackInRange()
        idle(2000)
        assertEquals("Connecté", text(main, R.id.textViewConnectionStatus))
        closePrompt()

        // Right after the drop, the battery shows "--" and the loading layout is back, before any
        // idle. Reconnection then happens within 2000.
        reader.dropLink()
        assertEquals("--", text(main, R.id.textViewBatteryLevel))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutLoading).visibility)
        idle(2000)
        assertEquals("Connecté", text(main, R.id.textViewConnectionStatus))
    }

    @Test
    fun aReaderPairedInDeviceSelectionIsReconnectedAfterADrop() {
        val reader = GarlezoReaderStandIn()
        reader.switchOn()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2000)
        // Device selection is built from the intent the first MainActivity started, not from a
        // bare intent.
        val selection = Robolectric.buildActivity(DeviceSelectionActivity::class.java, shadowOf(first).nextStartedActivity).setup()
        selection.get().findViewById<View>(R.id.buttonRefresh).tap()
        rows(selection.get()).getChildAt(0).tap()
        idle(1100)
        // As on a phone: device selection pauses, the main screen opens, then device selection is destroyed.
        selection.pause()
        val main = next(selection.get(), MainActivity::class.java)
        selection.stop().destroy()
        idle(2000)
        assertEquals("Connecté", text(main, R.id.textViewConnectionStatus))
        closePrompt()

        // A status-8 drop followed by 10_000 out of range must still end in a reconnection once
        // the reader comes back.
        reader.dropLink(8)
        idle(10_000)
        reader.comeBackInRange()
        idle(2000)
        assertEquals("Connecté", text(main, R.id.textViewConnectionStatus))
    }

    @Test
    fun scannerToggleGoesThroughLoadingToOnAndBackToOff() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        val button = main.findViewById<ImageButton>(R.id.buttonScanner)
        assertEquals(R.drawable.scanner_button_modern_off, shadowOf(button.background).createdFromResId)

        button.performClick()
        assertEquals(R.drawable.scanner_button_modern_loading, shadowOf(button.background).createdFromResId)
        assertFalse(button.isEnabled)
        idle(1000)
        assertTrue(reader.reading)
        assertTrue(main.isScannerOn)
        assertEquals(R.drawable.scanner_button_modern_on, shadowOf(button.background).createdFromResId)

        button.tap()
        idle(1000)
        assertFalse(reader.reading)
        assertFalse(main.isScannerOn)
        assertEquals(R.drawable.scanner_button_modern_off, shadowOf(button.background).createdFromResId)
    }

    @Test
    fun aFailedWriteShowsAToastAndRevertsTheButton() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        reader.failNextWrite = true
        val button = main.findViewById<ImageButton>(R.id.buttonScanner)
        button.tap()
        idle(500)
        assertEquals(main.getString(R.string.scanner_state_change_error), toast())
        assertFalse(reader.reading)
        assertTrue(button.isEnabled)
        assertEquals(R.drawable.scanner_button_modern_off, shadowOf(button.background).createdFromResId)
    }

    @Test
    fun pollingFollowsTheReaderUntilItStopsReading() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        main.findViewById<View>(R.id.buttonScanner).tap()
        idle(1000)
        assertTrue(main.isScannerOn)
        // The reader stops on its own, without a notification: polling sees it within a second.
        reader.stopReadingUnnoticed()
        idle(2000)
        assertFalse(main.isScannerOn)
    }

    @Test
    fun aScannedChipIsShownAndKeptAsTheLastScannedChip() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        reader.scanChip("250269604123456")
        idle()
        assertEquals("250269604123456", text(main, R.id.textViewLastData))
        assertEquals("250269604123456", prefs.getLastScannedChip())
        // Anything but 15 digits is dropped.
        reader.scanChip("25026960412345")
        idle()
        assertEquals("250269604123456", prefs.getLastScannedChip())
    }

    @Test
    fun settingsLoadFromTheReaderAndSaveEveryValue() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        val settings = settings(main)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.contentLayout)!!.visibility)
        assertEquals("30", settings.findViewById<EditText>(R.id.editTextDuration)!!.text.toString())
        assertEquals("600", settings.findViewById<EditText>(R.id.editTextSleepDuration)!!.text.toString())
        assertTrue(settings.findViewById<Switch>(R.id.switchBeepEnabled)!!.isChecked)
        assertEquals(main.getString(R.string.app_version_format, "1.6"), settings.findViewById<TextView>(R.id.textViewAppVersionValue)!!.text.toString())

        settings.findViewById<EditText>(R.id.editTextDuration)!!.setText("45")
        settings.findViewById<EditText>(R.id.editTextSleepDuration)!!.setText("900")
        settings.findViewById<Switch>(R.id.switchBeepEnabled)!!.isChecked = false
        settings.findViewById<View>(R.id.buttonSave)!!.tap()
        idle(1000)
        assertEquals(45, reader.readingDuration)
        assertEquals(900, reader.sleepDuration)
        assertFalse(reader.beep)
        assertEquals(main.getString(R.string.settings_apply_success), toast())
        assertFalse(settings.isShowing)
    }

    @Test
    fun settingsRefuseOutOfRangeValues() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        val settings = settings(main)
        val duration = settings.findViewById<EditText>(R.id.editTextDuration)!!
        val sleep = settings.findViewById<EditText>(R.id.editTextSleepDuration)!!
        val save = settings.findViewById<View>(R.id.buttonSave)!!
        for ((value, message) in listOf("0" to R.string.read_duration_invalid_range, "3601" to R.string.read_duration_invalid_range, "" to R.string.read_duration_invalid)) {
            duration.setText(value)
            save.tap()
            assertEquals(main.getString(message), toast())
        }
        // A valid duration is set first, so the taps below reach the sleep checks. Sleep takes
        // 60..3600: 59 and 3601 are out of range, and "x" is not a number.
        duration.setText("3600")
        for ((value, message) in listOf("59" to R.string.sleep_duration_invalid_range, "3601" to R.string.sleep_duration_invalid_range, "x" to R.string.sleep_duration_invalid)) {
            sleep.setText(value)
            save.tap()
            assertEquals(main.getString(message), toast())
        }
        // After all the refused saves, nothing was written to the reader and the dialog is still
        // open.
        idle(1000)
        assertTrue(reader.writes.isEmpty())
        assertTrue(settings.isShowing)
    }

    @Test
    fun continuousModeWritesTheRereadDelayWithinItsFilter() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        val settings = settings(main)
        settings.findViewById<View>(R.id.switchReadingMode)!!.performClick()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layoutDuration)!!.visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layoutConsecutiveLoopRereadValue)!!.visibility)
        val reread = settings.findViewById<EditText>(R.id.editTextConsecutiveLoopRereadValue)!!
        assertEquals("2", reread.text.toString())
        // The filter keeps 1..255 only.
        reread.setText("256")
        // "256" is outside 1..255, so the filter leaves the field empty, and saving an empty delay
        // gives consecutive_loop_reread_invalid. "0" is dropped the same way, while "120" is kept
        // and written with continuous mode.
        assertEquals("", reread.text.toString())
        settings.findViewById<View>(R.id.buttonSave)!!.tap()
        assertEquals(main.getString(R.string.consecutive_loop_reread_invalid), toast())
        reread.setText("0")
        assertEquals("", reread.text.toString())
        reread.setText("120")
        settings.findViewById<View>(R.id.buttonSave)!!.tap()
        idle(1000)
        assertTrue(reader.readingMode)
        assertEquals(120, reader.rereadDelay)
        assertFalse(settings.isShowing)
    }

    @Test
    fun aReaderWithoutRereadDelayHidesItAndAFailedWriteIsToasted() {
        val reader = GarlezoReaderStandIn(withRereadDelay = false)
        val main = connectedMain(reader)
        closePrompt()
        val settings = settings(main)
        settings.findViewById<View>(R.id.switchReadingMode)!!.performClick()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layoutConsecutiveLoopReread)!!.visibility)
        reader.failNextWrite = true
        settings.findViewById<View>(R.id.buttonSave)!!.tap()
        idle(1000)
        assertEquals(main.getString(R.string.read_mode_apply_error), toast())
        assertFalse(reader.readingMode)
        assertFalse(settings.isShowing)
    }

    @Test
    fun failedReadsAreRetriedThenFallBackToDefaults() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        // The reader refuses beep and sleep reads.
        reader.unreadable += listOf(GarlezoReaderStandIn.BEEP, GarlezoReaderStandIn.SLEEP_DURATION)
        main.findViewById<View>(R.id.buttonSettings).tap()
        idle(20_000)
        val settings = dialog()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.contentLayout)!!.visibility)
        assertFalse(settings.findViewById<Switch>(R.id.switchBeepEnabled)!!.isChecked)
        assertEquals("3600", settings.findViewById<EditText>(R.id.editTextSleepDuration)!!.text.toString())
    }

    @Test
    fun renamingTheReaderStoresTheNameAndShowsIt() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        prefs.saveGarlezoName("AA:BB:CC:DD:EE:FF", "Salon")
        val settings = settings(main)
        settings.findViewById<View>(R.id.buttonRenameDevice)!!.tap()
        input(dialog()).setText(" ")
        click(dialog(), POSITIVE)
        assertEquals(main.getString(R.string.device_name_empty), toast())
        settings.findViewById<View>(R.id.buttonRenameDevice)!!.tap()
        input(dialog()).setText(" salon ")
        click(dialog(), POSITIVE)
        assertEquals(main.getString(R.string.device_name_duplicate), toast())
        settings.findViewById<View>(R.id.buttonRenameDevice)!!.tap()
        input(dialog()).setText("Étable")
        click(dialog(), POSITIVE)
        assertEquals("Étable", prefs.getGarlezoName(reader.address))
        assertEquals("Étable", settings.findViewById<TextView>(R.id.textViewDeviceNameValue)!!.text.toString())
        assertEquals("Étable", text(main, R.id.textViewConnectedDevice))
    }

    @Test
    fun choosingALanguageSavesItAndRecreatesTheScreenInIt() {
        val selection = selectionScreen()
        selection.findViewById<View>(R.id.buttonLanguage).tap()
        val list = dialog().listView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()
        assertEquals("en", prefs.getSavedLanguage())
        val recreated = Robolectric.buildActivity(DeviceSelectionActivity::class.java).setup().get()
        assertEquals("Search", text(recreated, R.id.buttonRefresh))
        LanguageManager.applyLanguage(selection, "el")
        assertEquals("Αναζήτηση", selection.getString(R.string.search_devices))
        LanguageManager.applyLanguage(selection, "es")
        assertEquals("Buscar", selection.getString(R.string.search_devices))
        LanguageManager.applyLanguage(selection, "xx")
        assertEquals("Rechercher", selection.getString(R.string.search_devices))
    }

    @Test
    fun disconnectForgetsTheReaderAndOpensDeviceSelection() {
        val reader = GarlezoReaderStandIn()
        val main = connectedMain(reader)
        closePrompt()
        val block = main.findViewById<android.view.ViewGroup>(R.id.layoutConnectedInfo).getChildAt(0)
        block.tap()
        assertEquals(main.getString(R.string.disconnect_title), title(dialog()))
        click(dialog(), POSITIVE)
        assertNull(prefs.getSavedGarlezoMacAddress())
        assertFalse(BleManager.getInstance(app).isConnected())
        next(main, DeviceSelectionActivity::class.java)
    }

    @Test
    fun forgetFromTheLoadingScreenStopsReconnectionAndLeaves() {
        val reader = GarlezoReaderStandIn()
        prefs.saveGarlezoMacAddress(reader.address)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3000)
        main.findViewById<View>(R.id.buttonForgetGarlezo).tap()
        assertNull(prefs.getSavedGarlezoMacAddress())
        assertFalse(BleManager.getInstance(app).isScanning)
        next(main, DeviceSelectionActivity::class.java)
        assertTrue(main.isFinishing)
        reader.comeBackInRange()
        idle(10_000)
        assertFalse(BleManager.getInstance(app).isConnected())
    }
}
