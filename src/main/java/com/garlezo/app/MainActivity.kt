/*
 * Runs the main screen for one saved BLE device. It gets access through BleAccessGate, takes the
 * shared BleManager, and then either starts auto-reconnection to the saved device or sends the
 * user to DeviceSelectionActivity. BleManager callbacks are posted to the UI thread, where
 * companion handlers move the screen between a loading state and a connected state. The connected
 * state shows battery, firmware, the last scanned code and a scanner toggle. The settings dialog
 * counts five read steps before it shows its fields. On save it validates the fields and counts
 * write callbacks before it dismisses. State shared across these paths (isScannerOn,
 * isButtonEnabled, the navigation flag and the prompt flag) lives in activity fields that the
 * companion functions read and write.
 */
package com.garlezo.app

import android.animation.ValueAnimator
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlezo.app.databinding.ActivityMainBinding
import com.garlezo.app.utils.BleAccessGate
import kotlin.jvm.internal.Ref

/**
 * Registers itself as the BleManager callback in initializeBluetooth and again in onResume. It
 * detaches in onPause unless a navigation to device selection is under way, so events that arrive
 * while the screen is in the background are dropped.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    /**
     * The three looks of the scanner button. LOADING is the only one that disables the button and
     * clears isButtonEnabled.
     */
    enum class ScannerState {
        OFF, ON, LOADING
    }

    /**
     * Set in onCreate before setupUI, and read by every show*State method and companion handler.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Only assigned in initializeBluetooth. Code that can run before that point checks
     * isInitialized first. checkConnectionAfterDelay and the companion handlers do not check, so
     * they need it to be set already.
     */
    lateinit var bleManager: BleManager
    /**
     * The last reading state known from the device. toggleScanner derives the requested state from
     * it, and the LOADING fallback paths restore the button from it.
     */
    var isScannerOn = false
    /**
     * Guard against a second toggle while a write is pending. setScannerState sets it false only
     * for LOADING and true for ON and OFF.
     */
    var isButtonEnabled = true
    /**
     * Mirrors the last value passed to setScannerState. handleReadingStateChanged uses it to
     * detect a button stuck in LOADING.
     */
    private var scannerState = ScannerState.OFF
    /**
     * Makes sure the name prompt is shown at most once per connection. handleDeviceDisconnected
     * clears it so the next connection can prompt again.
     */
    private var hasPromptedForNameThisSession = false
    /**
     * Lets onStart skip the first start, because onCreate has already called checkPermissions.
     */
    private var hasStartedOnce = false
    /**
     * Set before starting DeviceSelectionActivity and cleared in onResume. While it is set,
     * duplicate navigations are ignored, onStart skips the access check and onPause keeps the
     * callback attached.
     */
    private var isNavigatingToDeviceSelection = false

    /**
     * Checks permissions and Bluetooth state before BLE access.
     */
    private val bleGate = BleAccessGate(this)

    /**
     * Decides whether a BLE error string should be shown as a toast. Strings without "BLE" are
     * never shown. Otherwise the trailing integer, if there is one, is compared with the
     * forced-disconnect status. For example, "BLE error 8" gives 8 and is hidden, "BLE error 133"
     * is shown, and "BLE failed" has no trailing number, so the status is null and the string is
     * shown.
     */
    private fun shouldShowBleErrorToast(error: String): Boolean {
        if (!error.contains("BLE")) return false
        // The regex only takes digits at the very end of the string, allowing trailing spaces. A
        // number in the middle of the message is ignored.
        val statusStr = Regex("""(\d+)\s*$""").find(error)?.groupValues?.get(1)
        val status = statusStr?.toIntOrNull()
        return status != GATT_STATUS_FORCE_DISCONNECT
    }

    // Intentionally a no-op
    internal fun debugLog(message: String) {}

    /**
     * The saved language is applied before the layout is inflated, so the inflated views pick up
     * the localized resources.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply saved language
        val preferenceManager = PreferenceManager.getInstance(this)
        val savedLanguage = preferenceManager.getSavedLanguage()
        LanguageManager.applyLanguage(this, savedLanguage)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setupUI puts the screen in the loading state before any BLE result comes in.
        // checkPermissions then starts the asynchronous access check.
        setupUI()
        checkPermissions()
    }

    /**
     * Attaches listener objects built with this activity and an index. The companion functions
     * below are the actions they lead to.
     */
    private fun setupUI() {
        binding.buttonSettings.setOnClickListener(MainActivityClickListener(this, 0))

        binding.buttonLists.setOnClickListener(MainActivityClickListener(this, 1))

        binding.buttonScanner.setOnClickListener(MainActivityClickListener(this, 2))

        // Forget Garlezo button
        val buttonForget = findViewById<View>(R.id.buttonForgetGarlezo)
        // Looked up with findViewById and a safe call, so a layout without this button just skips
        // the listener.
        buttonForget?.setOnClickListener(MainActivityClickListener(this, 3))

        // Initialize UI state: show loading by default
        showLoadingState()
        // With isScannerOn still false, this paints the OFF look. showLoadingState has already
        // disabled the button, and the OFF branch turns it back on.
        updateScannerButton()
    }

    /**
     * The gate reports whether access was allowed through a callback. The result is then handled
     * by onBleAccessReady.
     */
    private fun checkPermissions() {
        bleGate.ensureReady { allowed ->
            onBleAccessReady(allowed)
        }
    }

    /**
     * The first result always calls initializeBluetooth, whether or not access was allowed. Later
     * results only call it again when access is allowed and the manager is not connected. This
     * avoids restarting reconnection on a live link.
     */
    private fun onBleAccessReady(allowed: Boolean) {
        if (!::bleManager.isInitialized) {
            initializeBluetooth()
            return
        }
        if (allowed && !bleManager.isConnected()) initializeBluetooth()
    }

    /**
     * Takes the shared BleManager and registers this activity as its callback. Both happen before
     * the Bluetooth-enabled check, so bleManager counts as initialized even when startup is
     * postponed because Bluetooth is off.
     */
    private fun initializeBluetooth() {
        bleManager = BleManager.getInstance(this)
        bleManager.setCallback(this)

        if (!bleManager.isBluetoothEnabled()) {
            debugLog("Bluetooth désactivé, démarrage BLE reporté")
            return
        }

        debugLog("Affichage de l'état de chargement...")
        // The loading state is shown again here because this method can run later from
        // onBleAccessReady, after the screen has changed.
        showLoadingState()

        // Check if Garlezo saved device exists
        val hasSavedGarlezo = bleManager.hasSavedGarlezo()

        if (hasSavedGarlezo) {
            debugLog("Garlezo sauvegardé trouvé, tentative de reconnexion automatique...")
            // If the shared manager is already connected, for example after the activity was
            // recreated, reconnection is not restarted.
            if (!bleManager.isConnected()) bleManager.startAutoReconnection()
        } else {
            debugLog("Aucun Garlezo sauvegardé, délai avant redirection vers la sélection...")
            // Wait 2 seconds before redirecting
            Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(this, 5), 2000)
        }
    }

    /**
     * Stops reconnection and scanning before forgetting the device, so no late connect brings it
     * back. Only after that does it go to device selection and finish this screen.
     */
    private fun forgetGarlezo() {
        debugLog("Forgetting Garlezo device")
        if (::bleManager.isInitialized) {
            bleManager.stopAutoReconnection()
            bleManager.stopScan()
            bleManager.disconnectAndForget()
        }
        // closeCurrent finishes this activity, so Back from the selection screen does not return
        // to a screen for a forgotten device.
        goToDeviceSelection(closeCurrent = true)
    }

    /**
     * Picks the screen from live state. If connected, it shows the connected state. If not
     * connected but a device is saved, it shows loading while reconnection runs. If there is
     * neither, it goes to device selection. An uninitialized manager counts as neither connected
     * nor saved.
     */
    private fun updateUI() {
        val isConnected = ::bleManager.isInitialized && bleManager.isConnected()

        if (isConnected) {
            // Show connected state
            showConnectedState()
        } else {
            // Check if we should reconnect or go to device selection
            val hasSavedGarlezo = ::bleManager.isInitialized && bleManager.hasSavedGarlezo()

            if (hasSavedGarlezo) {
                // If there is a saved device, show loading
                showLoadingState()
            } else {
                // If no saved device, go directly to device selection
                goToDeviceSelection()
            }
        }
    }

    /**
     * Maps a ConnectionState from BleManager to a screen. Any state other than the three listed
     * leaves the screen as it is.
     */
    private fun updateUIForState(state: BleManager.ConnectionState) {
        debugLog("Updating UI for state: $state")
        when (state) {
            BleManager.ConnectionState.CONNECTED -> {
                debugLog("Showing connected state")
                showConnectedState()
            }
            BleManager.ConnectionState.LOADING -> {
                debugLog("Showing loading state")
                showLoadingState()
            }
            BleManager.ConnectionState.DEVICE_SELECTION -> {
                debugLog("Navigating to device selection")
                // closeCurrent is false here, so this activity stays on the back stack. This
                // differs from forgetGarlezo.
                goToDeviceSelection(closeCurrent = false)
            }
            else -> {}
        }
    }

    /**
     * Shows the connection block in a disabled look. Battery and firmware are hidden, the scan
     * area and scanner button are dimmed to 0.5 and disabled, and Settings is disabled. Lists
     * stays usable, so saved data can be browsed without a connection.
     */
    private fun showLoadingState() {
        // Show the connection block
        binding.layoutConnectedInfo.visibility = View.VISIBLE
        binding.layoutConnectedInfo.alpha = 1.0f

        // Hide battery and firmware texts
        findViewById<View>(R.id.textViewBatteryLevel)?.visibility = View.GONE
        findViewById<View>(R.id.textViewFirmwareVersion)?.visibility = View.GONE

        // Status - disconnected
        findViewById<TextView>(R.id.textViewConnectionStatus)?.let {
            it.text = getString(R.string.connection_status_disconnected)
        }
        findViewById<TextView>(R.id.textViewConnectionStatus)?.alpha = 1.0f
        findViewById<TextView>(R.id.textViewConnectionStatus)?.setTextColor(ContextCompat.getColor(this, R.color.primary))

        // Disabled scanner area
        findViewById<View>(R.id.layoutScanArea)?.let {
            it.alpha = 0.5f
            // Disables the whole subtree, not just the container, because disabling a ViewGroup
            // does not disable its children.
            disableViewHierarchy(it)
        }

        // Last data - disabled
        findViewById<TextView>(R.id.textViewLastData)?.setTextColor(ContextCompat.getColor(this, R.color.primary))

        // Scanner button - disabled
        binding.buttonScanner.alpha = 0.5f
        binding.buttonScanner.isEnabled = false
        // The button background is set directly here, so setScannerState is not called and
        // scannerState keeps its previous value.
        binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_disabled)

        // Show loading layout
        findViewById<View>(R.id.layoutLoading)?.visibility = View.VISIBLE

        // Show "Forget Garlezo" button on loading screen
        findViewById<View>(R.id.buttonForgetGarlezo)?.visibility = View.VISIBLE

        // Update loading message
        binding.textViewLoadingMessage.text =
            getString(R.string.turn_on_device)

        // Settings is disabled in loading state, Lists stays clickable
        binding.buttonSettings.isEnabled = false
        binding.buttonSettings.alpha = 0.5f

        binding.buttonLists.isEnabled = true
        binding.buttonLists.alpha = 1.0f
    }

    /**
     * The counterpart of showLoadingState. It re-enables every control, attaches the disconnect
     * click on the connection block, shows the device name, and starts a read of the scanner state
     * so the button matches the device.
     */
    private fun showConnectedState() {
        // Hide loading layout
        findViewById<View>(R.id.layoutLoading)?.visibility = View.GONE

        // Hide "Forget Garlezo" button when connected
        findViewById<View>(R.id.buttonForgetGarlezo)?.visibility = View.GONE

        // Show battery and firmware texts
        findViewById<View>(R.id.textViewBatteryLevel)?.visibility = View.VISIBLE
        findViewById<View>(R.id.textViewFirmwareVersion)?.visibility = View.VISIBLE

        // Keep the connected block visible with full alpha
        binding.layoutConnectedInfo.alpha = 1.0f
        // Re-enables the subtree in case an earlier state disabled any child of the connection
        // block.
        enableViewHierarchy(binding.layoutConnectedInfo)

        // Status - connected
        findViewById<TextView>(R.id.textViewConnectionStatus)?.let {
            it.text = getString(R.string.connection_status_connected)
        }
        findViewById<TextView>(R.id.textViewConnectionStatus)?.alpha = 1.0f
        findViewById<TextView>(R.id.textViewConnectionStatus)?.setTextColor(ContextCompat.getColor(this, R.color.accent))

        // Active scanner area
        findViewById<View>(R.id.layoutScanArea)?.let {
            it.alpha = 1.0f
            enableViewHierarchy(it)
        }

        // Last data - accent
        findViewById<TextView>(R.id.textViewLastData)?.setTextColor(ContextCompat.getColor(this, R.color.accent))

        // Scanner button - enabled
        binding.buttonScanner.alpha = 1.0f
        binding.buttonScanner.isEnabled = true
        // The button gets the OFF look here, without going through setScannerState.
        // readInitialScannerState below then brings it up to date with the device.
        binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)

        // All buttons are enabled when connected
        binding.buttonSettings.isEnabled = true
        binding.buttonSettings.alpha = 1.0f

        binding.buttonLists.isEnabled = true
        binding.buttonLists.alpha = 1.0f

        // Make connection state clickable for disconnect (using the inner LinearLayout)
        setupConnectionClickListener()

        // This state can be shown before initializeBluetooth runs only if bleManager is still
        // unset, so the name and reads are skipped in that case.
        if (::bleManager.isInitialized) {
            // Display device name
            val deviceAddress = bleManager.connectedGarlezoDeviceAddress
            binding.textViewConnectedDevice.text = getDisplayNameForMac(deviceAddress)
            // Both name-prompt paths share hasPromptedForNameThisSession. When
            // handleDeviceConnected calls updateUI and then maybePromptForDeviceName, only the
            // first call shows a dialog.
            maybePromptForDeviceNameIfNeeded(deviceAddress)

            // Read initial scanner state from the device
            readInitialScannerState()
        }
    }

    /**
     * Posting to the view runs the task after the current layout pass, so the inner child the
     * listener needs exists.
     */
    private fun setupConnectionClickListener() {
        // Wait for layout to be complete before accessing child views
        binding.layoutConnectedInfo.post(MainActivityTask(this, 2))
    }

    private fun showDisconnectDialog() {
        // Nothing happens unless a device is connected, so a tap on a stale connection block opens
        // no dialog.
        if (!::bleManager.isInitialized || !bleManager.isConnected()) return

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.disconnect_title))
        builder.setMessage(getString(R.string.disconnect_message))
        builder.setPositiveButton(getString(R.string.disconnect_confirm), DialogActionListener(this, 2))
        builder.setNegativeButton(getString(R.string.button_cancel), null)
        builder.show()
    }
    
    /**
     * Disable all controls in a view hierarchy
     */
    private fun disableViewHierarchy(view: View) {
        // Recursive, depth first. Each view in the subtree, the root included, ends up disabled.
        view.isEnabled = false
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                disableViewHierarchy(view.getChildAt(i))
            }
        }
    }
    
    /**
     * Enable all controls in a view hierarchy
     */
    private fun enableViewHierarchy(view: View) {
        // Mirror of disableViewHierarchy. It turns on every view in the subtree, including views
        // that the layout itself declared disabled.
        view.isEnabled = true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                enableViewHierarchy(view.getChildAt(i))
            }
        }
    }

    /**
     * Builds the settings dialog with the content hidden and starts five read steps against the
     * device: mode, duration, reread delay, beep and sleep. Each step bumps a shared counter, and
     * the content appears when the counter reaches five. The Save button validates the fields,
     * then issues three to five writes. The dialog is dismissed once every write callback has
     * answered.
     */
    private fun showSettingsDialog() {
        if (!::bleManager.isInitialized || !bleManager.isConnected()) return

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null)
        // true means continuous mode and false means on-demand. updateModeDisplay takes it as
        // isContinueMode.
        var isReadingModeOn = false
        // The mode read from the device. Save compares it with the current mode to decide whether
        // a reread delay of 2 must be written when switching to on-demand.
        var initialReadingModeValue = false // Track initial value to detect changes
        // Whether BleManager reports the reread-delay characteristic. Only this flag allows the
        // delay to be read and written.
        var consecutiveLoopRereadRealSupported = false
        // Whether the reread controls are shown and validated. With dev mode off it equals the
        // real support flag.
        var isConsecutiveLoopRereadSupported = false
        var consecutiveLoopRereadDevMode = false
        // Set while code changes the reread switch, so the switch's change listener ignores those
        // changes and only reacts to the user.
        var isApplyingConsecutiveLoopRereadState = false
        val switchMode = dialogView.findViewById<ImageButton>(R.id.switchReadingMode)
        val layoutDuration = dialogView.findViewById<View>(R.id.layoutDuration)
        val editTextDuration = dialogView.findViewById<EditText>(R.id.editTextDuration)
        val textViewDurationNote = dialogView.findViewById<TextView>(R.id.textViewDurationNote)
        val layoutConsecutiveLoopReread = dialogView.findViewById<LinearLayout>(R.id.layoutConsecutiveLoopReread)
        val textViewConsecutiveLoopRereadLabel = dialogView.findViewById<TextView>(R.id.textViewConsecutiveLoopRereadLabel)
        val switchConsecutiveLoopReread = dialogView.findViewById<Switch>(R.id.switchConsecutiveLoopReread)
        val layoutConsecutiveLoopRereadValue = dialogView.findViewById<LinearLayout>(R.id.layoutConsecutiveLoopRereadValue)
        val editTextConsecutiveLoopRereadValue = dialogView.findViewById<EditText>(R.id.editTextConsecutiveLoopRereadValue)
        val switchBeep = dialogView.findViewById<Switch>(R.id.switchBeepEnabled)
        val editTextSleep = dialogView.findViewById<EditText>(R.id.editTextSleepDuration)
        val loadingLayout = dialogView.findViewById<LinearLayout>(R.id.loadingLayout)
        val contentLayout = dialogView.findViewById<LinearLayout>(R.id.contentLayout)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.buttonLayout)
        val buttonLanguage = dialogView.findViewById<Button>(R.id.buttonLanguage)
        val layoutDeviceName = dialogView.findViewById<LinearLayout>(R.id.layoutDeviceName)
        val textViewDeviceNameValue = dialogView.findViewById<TextView>(R.id.textViewDeviceNameValue)
        val buttonRenameDevice = dialogView.findViewById<Button>(R.id.buttonRenameDevice)
        val textViewAppVersionValue = dialogView.findViewById<TextView>(R.id.textViewAppVersionValue)
        // The field's default tint, captured before any error animation changes it, so it can be
        // restored once the value is valid.
        val consecutiveLoopRereadDefaultTintList = editTextConsecutiveLoopRereadValue.backgroundTintList
        // Falls back to the primary color when the field has no tint list.
        val normalErrorTextColor = consecutiveLoopRereadDefaultTintList?.defaultColor
            ?: ContextCompat.getColor(this, R.color.primary)
        val errorTextColor = ContextCompat.getColor(this, R.color.error)
        // A mutable box holding the running pulse animator, so the watcher can see across calls
        // whether a pulse is already running.
        val consecutiveLoopRereadErrorAnimator = Ref.ObjectRef<ValueAnimator?>()
        // A text watcher built from the switch, field, animator box, both colors and the tint to
        // restore. Each edit of the field makes it re-check the value.
        val consecutiveLoopRereadErrorState = ConsecutiveLoopRereadTextWatcher(
            switchConsecutiveLoopReread,
            editTextConsecutiveLoopRereadValue,
            consecutiveLoopRereadErrorAnimator,
            normalErrorTextColor,
            errorTextColor,
            consecutiveLoopRereadDefaultTintList ?: ColorStateList.valueOf(normalErrorTextColor)
        )

        // The reread row needs both continuous mode and firmware support. The value row also needs
        // the switch to be on. Example: continuous, supported, switch off shows the row and hides
        // the value field.
        fun updateConsecutiveLoopRereadDisplay() {
            val shouldShow = isReadingModeOn && isConsecutiveLoopRereadSupported
            layoutConsecutiveLoopReread.visibility = if (shouldShow) View.VISIBLE else View.GONE
            layoutConsecutiveLoopRereadValue.visibility = if (shouldShow && switchConsecutiveLoopReread.isChecked) View.VISIBLE else View.GONE
        }

        // Calls the watcher outside of a typing event, so mode and switch changes refresh the
        // error pulse too.
        fun updateConsecutiveLoopRereadErrorState() {
            consecutiveLoopRereadErrorState.afterTextChanged(null)
        }

        // One-shot feedback for a rejected Save. It focuses the field, puts the cursor at the end,
        // starts the horizontal shake, and pulses the tint normal, error, normal over 550 ms.
        fun highlightInvalidConsecutiveLoopRereadInput() {
            editTextConsecutiveLoopRereadValue.requestFocus()
            editTextConsecutiveLoopRereadValue.setSelection(editTextConsecutiveLoopRereadValue.text.length)

            val normalBackgroundTintColor = editTextConsecutiveLoopRereadValue.backgroundTintList?.defaultColor
                ?: ContextCompat.getColor(this, R.color.primary)
            val errorBackgroundTintColor = ContextCompat.getColor(this, R.color.error)

            // Cancelling a running shake and resetting the offset to 0 makes repeated Save taps
            // restart the shake from the rest position, so the offsets do not add up.
            editTextConsecutiveLoopRereadValue.animate().cancel()
            editTextConsecutiveLoopRereadValue.translationX = 0f
            editTextConsecutiveLoopRereadValue.animate()
                .translationX(18f)
                .setDuration(45)
                .withEndAction(EditTextTask(editTextConsecutiveLoopRereadValue, 0))
                .start()

            // A three-stop ARGB animator. The update action applies each frame's color as the
            // field's tint.
            ValueAnimator.ofArgb(
                normalBackgroundTintColor,
                errorBackgroundTintColor,
                normalBackgroundTintColor
            ).apply {
                duration = 550
                addUpdateListener(AnimatorUpdateAction(editTextConsecutiveLoopRereadValue, 1))
                start()
            }
        }

        // Swaps which label is large and accent-colored, changes the arrow icon, and hides the
        // duration field and its note in continuous mode, where no duration is used.
        fun updateModeDisplay(isContinueMode: Boolean) {
            // Duration and its note are hidden in continuous mode
            val durationVisibility = if (isContinueMode) View.GONE else View.VISIBLE
            layoutDuration.visibility = durationVisibility
            textViewDurationNote.visibility = durationVisibility

            val textViewModeBouton = dialogView.findViewById<TextView>(R.id.textViewModeBouton)
            val textViewModeContinue = dialogView.findViewById<TextView>(R.id.textViewModeContinue)
            val modeIcon = dialogView.findViewById<ImageButton>(R.id.switchReadingMode)

            if (isContinueMode) {
                // Continue mode is active: highlight "Continue"
                textViewModeContinue.setTextColor(ContextCompat.getColor(this, R.color.accent))
                textViewModeContinue.textSize = 18f
                textViewModeContinue.setTypeface(null, android.graphics.Typeface.BOLD)
                textViewModeBouton.setTextColor(ContextCompat.getColor(this, R.color.text_hint))
                textViewModeBouton.textSize = 14f // Inactive: smaller
                textViewModeBouton.setTypeface(null, android.graphics.Typeface.NORMAL)
                modeIcon.setImageResource(R.drawable.ic_arrow_right)
            } else {
                // On-demand mode is active: highlight "Par bouton"
                textViewModeBouton.setTextColor(ContextCompat.getColor(this, R.color.accent))
                textViewModeBouton.textSize = 18f // Active: larger
                textViewModeBouton.setTypeface(null, android.graphics.Typeface.BOLD)
                textViewModeContinue.setTextColor(ContextCompat.getColor(this, R.color.text_hint))
                textViewModeContinue.textSize = 14f
                textViewModeContinue.setTypeface(null, android.graphics.Typeface.NORMAL)
                modeIcon.setImageResource(R.drawable.ic_arrow_left)
            }
            // Called on every mode change, because the reread row depends on the mode.
            updateConsecutiveLoopRereadDisplay()
        }

        // Installs the input filter on the reread field before the watcher is attached.
        editTextConsecutiveLoopRereadValue.filters = arrayOf(MainActivityInputFilter())

        // Attached before the programmatic setText calls in the read callbacks, so those set
        // values are checked as well.
        editTextConsecutiveLoopRereadValue.addTextChangedListener(consecutiveLoopRereadErrorState)
        
        // Mode selection: click to toggle
        switchMode.setOnClickListener { 
            // Subtle click animation
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click))
            
            // Toggle immediately for responsive UI
            isReadingModeOn = !isReadingModeOn
            // Only the local flag and the display change here. Nothing is sent to the device until
            // Save.
            updateModeDisplay(isReadingModeOn)
        }

        // Turning the switch on by hand resets the value to 2. Turning it off only hides the value
        // row. Both refresh the display and the error pulse.
        switchConsecutiveLoopReread.setOnCheckedChangeListener { _, isChecked ->
            if (isApplyingConsecutiveLoopRereadState) return@setOnCheckedChangeListener
            if (isChecked) {
                editTextConsecutiveLoopRereadValue.setText("2")
            }
            updateConsecutiveLoopRereadDisplay()
            updateConsecutiveLoopRereadErrorState()
        }

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setCancelable(true)
        // create() is used instead of show(), so the dialog can be handed to the cancel button and
        // to the write callbacks before it appears.
        val dialog = builder.create()

        // Show loading initially
        loadingLayout.visibility = View.VISIBLE
        // The fields and buttons stay hidden until all five read steps have reported, so the user
        // cannot save half-loaded values.
        contentLayout.visibility = View.GONE
        buttonLayout.visibility = View.GONE

        // Local state captured by the closures. The two boxes below are shared with the retrying
        // read helpers.
        var currentDuration: Int? = null
        val currentBeepEnabled = Ref.ObjectRef<Boolean?>()
        val currentSleepDuration = Ref.ObjectRef<Int?>()

        // Track when all BLE operations complete
        val operationsCompleted = Ref.IntRef()
        // The number of times checkAllOperationsComplete must be called before the content is
        // shown. Every read step calls it once, whether it succeeds, fails or is skipped.
        val totalOperations = 5 // mode, duration, beep, sleep, consecutive loop reread delay

        // Wraps the companion helper with the shared counter and the three layouts.
        fun checkAllOperationsComplete() {
            checkLoadingCompletion(operationsCompleted, totalOperations, loadingLayout, contentLayout, buttonLayout)
        }

        // First, read reading mode
        bleManager.readReadingMode { mode ->
            runOnUiThread {
                // A null mode means the read failed. The display then keeps on-demand, and
                // initialReadingModeValue stays false.
                if (mode != null) {
                    // Successfully read mode from device - update UI with device state
                    isReadingModeOn = mode
                    initialReadingModeValue = mode // Save initial value for Save action
                    updateModeDisplay(mode)
                } else {
                    // Failed to read mode - show error
                    Toast.makeText(this, R.string.read_mode_read_error, Toast.LENGTH_SHORT).show()
                }
                checkAllOperationsComplete()
            }
        }

        // Read reading duration from device
        bleManager.readReadingDuration { durationValue ->
            runOnUiThread {
                // On failure the field is cleared and shows a hint instead of a stale number. Save
                // will then reject the empty text in on-demand mode.
                if (durationValue != null) {
                    // Successfully read duration from device - update field
                    currentDuration = durationValue
                    editTextDuration.setText(durationValue.toString())
                } else {
                    // Failed to read duration - show placeholder, keep hint
                    currentDuration = null
                    editTextDuration.setText("")
                    editTextDuration.hint = getString(R.string.read_duration_hint_text)
                    Toast.makeText(this, R.string.read_duration_read_error, Toast.LENGTH_SHORT).show()
                }
                checkAllOperationsComplete()
            }
        }

        // Read consecutive loop reread delay only when the firmware exposes it.
        consecutiveLoopRereadRealSupported = bleManager.isConsecutiveLoopRereadDelaySupported()
        // Dev mode is fixed to false here, so the displayed support equals the real support and
        // the label has no suffix.
        consecutiveLoopRereadDevMode = false
        isConsecutiveLoopRereadSupported = consecutiveLoopRereadRealSupported
        textViewConsecutiveLoopRereadLabel.text = if (consecutiveLoopRereadDevMode) {
            "${getString(R.string.consecutive_loop_reread_toggle_label)} ${getString(R.string.simulated_suffix)}"
        } else {
            getString(R.string.consecutive_loop_reread_toggle_label)
        }
        debugLog("Consecutive loop reread UI support: realSupported=$consecutiveLoopRereadRealSupported, devMode=$consecutiveLoopRereadDevMode, displayed=$isConsecutiveLoopRereadSupported")

        // Exactly one of the three branches runs, and each branch reports one read step, so the
        // count of five holds even when the firmware has no reread characteristic.
        if (consecutiveLoopRereadRealSupported) {
            bleManager.readConsecutiveLoopRereadDelay { delay ->
                runOnUiThread {
                    // The flag is held over both changes so the switch listener does not react.
                    // The display and error updates are then called once the value is in place.
                    isApplyingConsecutiveLoopRereadState = true
                    // A delay of 0 or a failed read (null) both mean the feature is off. The field
                    // is then reset to the default of 2.
                    if (delay != null && delay > 0) {
                        switchConsecutiveLoopReread.isChecked = true
                        editTextConsecutiveLoopRereadValue.setText(delay.toString())
                    } else {
                        switchConsecutiveLoopReread.isChecked = false
                        editTextConsecutiveLoopRereadValue.setText("2")
                    }
                    isApplyingConsecutiveLoopRereadState = false
                    updateConsecutiveLoopRereadDisplay()
                    updateConsecutiveLoopRereadErrorState()
                    checkAllOperationsComplete()
                }
            }
        } else if (consecutiveLoopRereadDevMode) {
            debugLog("Consecutive loop reread delay characteristic not found - DEV UI mode enabled")
            isApplyingConsecutiveLoopRereadState = true
            switchConsecutiveLoopReread.isChecked = false
            editTextConsecutiveLoopRereadValue.setText("2")
            isApplyingConsecutiveLoopRereadState = false
            updateConsecutiveLoopRereadDisplay()
            updateConsecutiveLoopRereadErrorState()
            checkAllOperationsComplete()
        } else {
            // Without support the controls stay hidden. They are still set to off with the value 2
            // so Save finds a consistent state.
            isApplyingConsecutiveLoopRereadState = true
            switchConsecutiveLoopReread.isChecked = false
            editTextConsecutiveLoopRereadValue.setText("2")
            isApplyingConsecutiveLoopRereadState = false
            updateConsecutiveLoopRereadDisplay()
            updateConsecutiveLoopRereadErrorState()
            checkAllOperationsComplete()
        }

        // Read beep mode (retried, then OFF)
        debugLog("Attempting to read beep enabled state...")
        // Starts at retry 0. Its callback owns the retries, the OFF fallback and the read-step
        // report.
        attemptBeepRead(this, currentBeepEnabled, switchBeep, operationsCompleted, totalOperations, loadingLayout, contentLayout, buttonLayout, 0)
        
        // Read sleep duration (retried, then 3600)
        debugLog("Attempting to read sleep duration...")
        // Same pattern as the beep read, with 3600 as the fallback value.
        attemptSleepDurationRead(this, currentSleepDuration, editTextSleep, operationsCompleted, totalOperations, loadingLayout, contentLayout, buttonLayout, 0)
        
        dialogView.findViewById<Button>(R.id.buttonCancel).setOnClickListener(ActivityClickListener(dialog, 1))

        // Opens the language picker on top of the settings dialog. Picking a language saves it and
        // refreshes the activity.
        buttonLanguage.setOnClickListener(MainActivityClickListener(this, 4))

        // Device name section
        val preferenceManager = PreferenceManager.getInstance(this)
        val deviceMacAddress = preferenceManager.getSavedGarlezoMacAddress()

        // The name section needs a saved address. Without one it is hidden, because names are
        // stored per address.
        if (deviceMacAddress != null && !deviceMacAddress.isBlank()) {
            // Display current device name
            updateDeviceNameDisplay(textViewDeviceNameValue, deviceMacAddress)

            // Rename button - opens rename dialog
            buttonRenameDevice.setOnClickListener(DialogViewClickListener(this, deviceMacAddress, textViewDeviceNameValue, 1))
        } else {
            // No saved device, hide the name section
            layoutDeviceName.visibility = View.GONE
        }

        // App version
        textViewAppVersionValue.text = getString(R.string.app_version_format, "1.6")

        // Save button
        val buttonSave = dialogView.findViewById<Button>(R.id.buttonSave)
        // Reads every field at tap time, validates them, and only writes if all checks pass. Each
        // failing check shows its own toast, so several toasts can appear from one tap.
        buttonSave.setOnClickListener {
            val readingMode = isReadingModeOn
            val beepEnabled = switchBeep.isChecked
            val durationText = editTextDuration.text.toString()
            val sleepText = editTextSleep.text.toString()
            val consecutiveLoopRereadEnabled = switchConsecutiveLoopReread.isChecked
            val consecutiveLoopRereadText = editTextConsecutiveLoopRereadValue.text.toString()

            // Reading duration is only validated in on-demand mode
            var readingDuration: Int? = null
            // Duration is only checked in on-demand mode and must be between 1 and 3600. Example:
            // "0" parses but is out of range, and "abc" throws and shows the invalid-number toast.
            val isDurationValid = if (!readingMode) {
                try {
                    val parsed = durationText.toInt()
                    readingDuration = parsed
                    if (parsed in 1..3600) {
                        true
                    } else {
                        Toast.makeText(this, getString(R.string.read_duration_invalid_range), Toast.LENGTH_SHORT).show()
                        false
                    }
                } catch (e: NumberFormatException) {
                    Toast.makeText(this, R.string.read_duration_invalid, Toast.LENGTH_SHORT).show()
                    false
                }
            } else {
                true
            }

            var sleepDuration: Int? = null
            // Sleep is always checked and must be between 60 and 3600. Example: "30" is rejected
            // and "600" is accepted.
            val isSleepValid = try {
                val parsed = sleepText.toInt()
                sleepDuration = parsed
                if (parsed in 60..3600) {
                    true
                } else {
                    Toast.makeText(this, getString(R.string.sleep_duration_invalid_range), Toast.LENGTH_SHORT).show()
                    false
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(this, R.string.sleep_duration_invalid, Toast.LENGTH_SHORT).show()
                false
            }

            // A null delay means nothing is written. 0 turns the feature off, 1 to 255 sets it,
            // and 2 is written when leaving continuous mode.
            var consecutiveLoopRereadDelay: Int? = null
            var isConsecutiveLoopRereadValid = true
            if (isConsecutiveLoopRereadSupported) {
                // In continuous mode the switch decides. When it is on, the text must parse to 1
                // to 255, otherwise the field shakes. When it is off, 0 is sent.
                if (readingMode) {
                    if (consecutiveLoopRereadEnabled) {
                        try {
                            val parsed = consecutiveLoopRereadText.toInt()
                            if (parsed < 1 || parsed > 255) {
                                Toast.makeText(
                                    this,
                                    getString(R.string.consecutive_loop_reread_invalid_range),
                                    Toast.LENGTH_SHORT
                                ).show()
                                highlightInvalidConsecutiveLoopRereadInput()
                                isConsecutiveLoopRereadValid = false
                            } else {
                                consecutiveLoopRereadDelay = parsed
                            }
                        } catch (e: NumberFormatException) {
                            Toast.makeText(this, R.string.consecutive_loop_reread_invalid, Toast.LENGTH_SHORT).show()
                            highlightInvalidConsecutiveLoopRereadInput()
                            isConsecutiveLoopRereadValid = false
                        }
                    } else {
                        consecutiveLoopRereadDelay = 0
                    }
                } else if (initialReadingModeValue) {
                    // On-demand now, but the device started in continuous mode. The delay is then
                    // reset to 2 on the way out.
                    consecutiveLoopRereadDelay = 2
                }
            }

            // sleepDuration != null is already implied by isSleepValid. It lets the compiler treat
            // the value as non-null below.
            if (isDurationValid && isSleepValid && isConsecutiveLoopRereadValid && sleepDuration != null) {
                // The base writes are mode, beep and sleep. Example: on-demand with a valid
                // duration, reread supported, and a device that started in continuous: 3 + 1 + 1 =
                // 5. Continuous with the switch off: 3 + 0 + 1 = 4.
                val totalWrites = Ref.IntRef().apply { element = 3 }
                val completedWrites = Ref.IntRef()
                val hasError = Ref.BooleanRef()
                // The same conditions decide both the count here and the writes below. If they
                // diverged, checkCompletion's exact equality would never be met and the dialog
                // would stay open.
                if (!readingMode && readingDuration != null) {
                    totalWrites.element = 3 + 1
                }
                if (consecutiveLoopRereadRealSupported && consecutiveLoopRereadDelay != null) {
                    totalWrites.element++
                }
                debugLog("Total operations to complete: ${totalWrites.element} (mode: ${if (readingMode) "continuous" else "on-demand"}, duration write: ${!readingMode && readingDuration != null}, consecutive reread write: ${consecutiveLoopRereadRealSupported && consecutiveLoopRereadDelay != null})")

                // Each write answers through its apply callback, which counts it, shows a toast
                // for the first failure and calls checkCompletion to dismiss once all answered.
                bleManager.writeReadingMode(readingMode, ReadModeApplyCallback(this, completedWrites, hasError, totalWrites, dialog))

                if (!readingMode && readingDuration != null) {
                    debugLog("Writing reading duration: $readingDuration seconds")
                    bleManager.writeReadingDuration(readingDuration, ReadDurationApplyCallback(this, completedWrites, hasError, totalWrites, dialog))
                } else if (readingMode) {
                    debugLog("Skipping reading duration write (continuous mode)")
                }

                // Beep and sleep are written in every mode, matching the base count of 3.
                bleManager.writeBeepEnabled(beepEnabled, BeepApplyCallback(this, completedWrites, hasError, totalWrites, dialog))

                debugLog("Writing sleep duration: $sleepDuration seconds")
                bleManager.writeSleepDuration(sleepDuration, SleepDurationApplyCallback(this, completedWrites, hasError, totalWrites, dialog))

                // The write uses the real support flag, not the displayed one, so a simulated row
                // never triggers a BLE write.
                if (consecutiveLoopRereadRealSupported && consecutiveLoopRereadDelay != null) {
                    debugLog("Writing consecutive loop reread delay: $consecutiveLoopRereadDelay")
                    bleManager.writeConsecutiveLoopRereadDelay(consecutiveLoopRereadDelay, ConsecutiveLoopRereadApplyCallback(this, completedWrites, hasError, totalWrites, dialog))
                } else if (consecutiveLoopRereadDevMode && consecutiveLoopRereadDelay != null) {
                    debugLog("DEV mode: skipping consecutive loop reread delay BLE write (value=$consecutiveLoopRereadDelay)")
                }
            }
        }
        
        // Shown only after the reads have been started, so their callbacks can already fill fields
        // behind the loading layout.
        dialog.show()
    }

    /**
     * Prefills the current saved name for this address. Saving runs onRenameDeviceConfirmed, which
     * also updates the settings label passed in.
     */
    private fun showRenameDeviceDialog(deviceMacAddress: String, textViewDeviceNameValue: TextView) {
        val preferenceManager = PreferenceManager.getInstance(this)

        // EditText for device name input
        val editText = EditText(this)
        // A null name, meaning none saved, becomes an empty field so the hint is shown.
        val currentName = preferenceManager.getGarlezoName(deviceMacAddress)
        editText.setText(currentName ?: "")
        editText.hint = getString(R.string.device_name_hint)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.device_name_title))
        builder.setView(editText)
        builder.setPositiveButton(
            getString(R.string.button_save),
            DialogConfirmListener(editText, preferenceManager, deviceMacAddress, this, textViewDeviceNameValue, 1)
        )
        builder.setNegativeButton(getString(R.string.button_cancel), null)
        builder.show()
    }

    /**
     * A name that is null or only whitespace shows the not-set text instead of an empty label.
     */
    private fun updateDeviceNameDisplay(
        textViewDeviceNameValue: TextView,
        deviceMacAddress: String
    ) {
        val preferenceManager = PreferenceManager.getInstance(this)
        val savedDeviceName = preferenceManager.getGarlezoName(deviceMacAddress)

        // Display device name or default text if not set
        textViewDeviceNameValue.text = if (savedDeviceName.isNullOrBlank()) {
            getString(R.string.device_name_not_set)
        } else {
            savedDeviceName
        }
    }

    /**
     * Shows the level as a plain number and colors it by band. Example: 50 is high, 49 is medium,
     * 20 is medium and 19 is low.
     */
    private fun updateBatteryDisplay(batteryLevel: Int) {
        val textViewBatteryLevel = findViewById<TextView>(R.id.textViewBatteryLevel)
        textViewBatteryLevel.text = "$batteryLevel"
        
        // Change color based on battery level (>= 50 high, 20-49 medium, < 20 low)
        val colorRes = when {
            batteryLevel >= 50 -> R.color.battery_high
            batteryLevel >= 20 -> R.color.battery_medium
            else -> R.color.battery_low
        }
        textViewBatteryLevel.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    private fun updateFirmwareDisplay(version: String) {
        val textViewFirmwareVersion = findViewById<TextView>(R.id.textViewFirmwareVersion)
        textViewFirmwareVersion.text = version
    }

    /**
     * Maps the boolean state to ON or OFF. It never picks LOADING, so it also re-enables the
     * button.
     */
    internal fun updateScannerButton() {
        setScannerState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
    }

    /**
     * The single place that sets scannerState together with the button's image, background and
     * enabled flags. Every call ends with a short alpha dip as feedback.
     */
    fun setScannerState(state: ScannerState) {
        debugLog("setScannerState called with state: $state")
        scannerState = state

        when (state) {
            ScannerState.OFF -> {
                debugLog("Setting scanner button to OFF state (GREEN)")
                binding.buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)
                binding.buttonScanner.isEnabled = true
                isButtonEnabled = true
            }

            ScannerState.ON -> {
                debugLog("Setting scanner button to ON state (ORANGE)")
                binding.buttonScanner.setImageResource(R.drawable.antenna_pulse_animation)
                binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_on)
                binding.buttonScanner.isEnabled = true
                isButtonEnabled = true

                // Start animation if it's an AnimatedVectorDrawable
                val drawable = binding.buttonScanner.drawable
                // The pulse drawable only animates once started. Another image source is left as
                // it is.
                if (drawable is AnimatedVectorDrawable) {
                    drawable.start()
                }
            }

            ScannerState.LOADING -> {
                debugLog("Setting scanner button to LOADING state")
                binding.buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_loading)
                // Both the view and the isButtonEnabled guard are turned off, so taps and
                // toggleScanner calls are blocked until a state read or notification arrives.
                binding.buttonScanner.isEnabled = false
                isButtonEnabled = false
            }
        }

        // Add subtle animation for state change
        animateStateChange()
    }

    /**
     * Fades the button to 0.8 alpha in 100 ms, then runs a task object when the fade ends.
     */
    private fun animateStateChange() {
        binding.buttonScanner.animate()
            .alpha(0.8f)
            .setDuration(100)
            .withEndAction(MainActivityTask(this, 1))
            .start()
    }

    /**
     * Chains two view animations. The scale-down starts from the scale-up's end callback, so the
     * two never overlap.
     */
    private fun animateButtonClick() {
        val scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up)
        val scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down)

        scaleUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                binding.buttonScanner.startAnimation(scaleDown)
            }
        })

        binding.buttonScanner.startAnimation(scaleUp)
    }

    /** Subtle, theme-aware feedback when a new code is recognized/displayed. */
    private fun animateLastScannedFlash() {
        // Flashes the last-code label from the overlay color back to the base color. Scale and
        // alpha pulse at the same time.
        val baseBackground = ContextCompat.getColor(this, R.color.sheep_cream)
        val flashOverlay = ContextCompat.getColor(this, R.color.last_scanned_flash)

        val labelView = binding.textViewLastData
        val currentBackground = labelView.background
        // Only a ColorDrawable can be compared by color. A different background type is left alone
        // here and replaced when the animator sets its first color.
        if (currentBackground is ColorDrawable && currentBackground.color != baseBackground) {
            labelView.setBackgroundColor(baseBackground)
        }

        // Cancelling and resetting scale and alpha lets a quick run of codes restart the pulse
        // from normal size, so the scale does not keep growing.
        labelView.animate().cancel()
        labelView.scaleX = 1.0f
        labelView.scaleY = 1.0f
        labelView.alpha = 1.0f

        labelView.animate()
            .scaleX(1.06f)
            .scaleY(1.06f)
            .alpha(0.98f)
            .setDuration(90)
            .withEndAction(ViewUpdateTask(labelView, 0))
            .start()

        // 520 ms from overlay to base. Each frame's color is applied through the update action.
        ValueAnimator.ofArgb(flashOverlay, baseBackground).apply {
            duration = 520
            addUpdateListener(AnimatorUpdateAction(labelView, 2))
        }.start()
    }

    /**
     * Requests the opposite of isScannerOn from the device. The button is locked in LOADING until
     * a result comes back. Without a live connection it only shows a toast.
     */
    private fun toggleScanner() {
        if (!::bleManager.isInitialized || !bleManager.isConnected()) {
            Toast.makeText(this, R.string.garlezo_not_connected, Toast.LENGTH_SHORT).show()
            return
        }

        // Prevent double-clicking while processing
        if (!isButtonEnabled) return

        // Visual feedback with animation
        animateButtonClick()

        // Show loading state
        setScannerState(ScannerState.LOADING)
        isButtonEnabled = false

        // Taken from isScannerOn before the write. If the button is out of sync with the device,
        // the requested state is the opposite of what the app believes, not of the device.
        val newState = !isScannerOn
        debugLog("Toggling scanner to: ${if (newState) "ON" else "OFF"}")

        // On success the button stays in LOADING, with the view disabled, until the state read
        // 500 ms later or onReadingStateChanged sets the real state. On failure it shows the
        // previous state again, with a toast.
        bleManager.writeReadingState(newState, ScannerToggleLambda(this, newState))
    }

    /**
     * Forgets the device and opens device selection. Unlike forgetGarlezo, it does not stop
     * reconnection or scanning first, does not set intent flags, and does not finish this
     * activity. The navigation flag is set without checking it.
     */
    private fun disconnectAndGoToSelection() {
        if (::bleManager.isInitialized) {
            bleManager.disconnectAndForget()

            // Navigate to device selection
            isNavigatingToDeviceSelection = true
            val intent = Intent(this, DeviceSelectionActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Navigation guarded by a one-way flag. Only onResume clears it, so every further request
     * before this activity resumes again is ignored.
     */
    private fun goToDeviceSelection(closeCurrent: Boolean = false) {
        // Prevent multiple simultaneous navigations
        if (isNavigatingToDeviceSelection) {
            debugLog("Already navigating to DeviceSelectionActivity, ignoring duplicate request")
            return
        }

        isNavigatingToDeviceSelection = true
        debugLog("Navigating to DeviceSelectionActivity")
        val intent = Intent(this, DeviceSelectionActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a DeviceSelectionActivity that is already in the task,
        // closing anything above it, instead of stacking a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        if (closeCurrent) {
            finish()
        }
    }

    // BLE Callback implementations
    override fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int) {
        // Each BleManager callback hands its data to a task object on the UI thread, because the
        // callbacks can arrive off the main thread.
        runOnUiThread(StaticActionRunnable(3))
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        runOnUiThread(ActivityStateTask(1, this, device))
    }

    override fun onDeviceDisconnected() {
        // Disconnect resets the battery and firmware labels and the prompt flag before updateUI
        // chooses the next screen.
        runOnUiThread(MainActivityTask(this, 3))
    }

    override fun onError(error: String) {
        // Every error also calls updateUI, so a failed link moves the screen to loading or device
        // selection.
        runOnUiThread(MainActivityTextTask(this, error, 1))
    }

    override fun onBatteryLevelChanged(batteryLevel: Int) {
        runOnUiThread(IntValueTask(batteryLevel, 0, this))
    }

    override fun onFirmwareVersionReceived(version: String) {
        runOnUiThread(MainActivityTextTask(this, version, 0))
    }

    override fun onDataReceived(data: String) {
        runOnUiThread(MainActivityTextTask(this, data, 2))
    }

    override fun onReadingStateChanged(isOn: Boolean) {
        // Reading-state notifications may come from the device itself, without a tap, and go
        // through handleReadingStateChanged.
        runOnUiThread(MainActivityBoolTask(this, isOn, 0))
    }

    override fun onConnectionStateChanged(newState: BleManager.ConnectionState) {
        // State changes go through updateUIForState, which may navigate to device selection.
        runOnUiThread(ActivityStateTask(2, this, newState))
    }

    override fun onScanCompleted() {
        // Not used in MainActivity
    }

    override fun onAutoReconnectionStarted() {
        // The start of auto-reconnection refreshes the screen, which shows loading while a device
        // is saved and not connected.
        runOnUiThread(MainActivityTask(this, 4))
    }

    override fun onAutoReconnectionProgress(progress: Int) {
    }

    override fun onDebugMessage(message: String) {
    }

    /**
     * Clearing the navigation flag here lets a later navigation start after the user comes back
     * from device selection.
     */
    override fun onResume() {
        super.onResume()
        debugLog("onResume called")
        isNavigatingToDeviceSelection = false

        // The callback is attached again because onPause may have cleared it. Values already shown
        // are kept, and updateUI repaints the state.
        if (::bleManager.isInitialized) {
            bleManager.setCallback(this)

            // If already connected, keep the current values and just restore the UI
            if (bleManager.isConnected()) {
                debugLog("Already connected in onResume - keeping current battery and firmware values")
            }
        }

        // Runs even when bleManager is unset. In that case updateUI finds no saved device and
        // navigates to selection.
        updateUI()
    }

    override fun onStart() {
        super.onStart()

        // Re-run the access check only on later starts, unless the gate is busy
        // or navigation to DeviceSelectionActivity is in progress.
        if (hasStartedOnce && !bleGate.isBusy && !isNavigatingToDeviceSelection) {
            // Re-checks access on each later start, for example after the user turned Bluetooth or
            // a permission off. The first start is skipped because onCreate has already run the
            // check.
            checkPermissions()
        }
        // Set after the check, so the skip applies to exactly one start.
        hasStartedOnce = true
    }
    
    /**
     * Read current scanner state from the device to keep the button in sync.
     */
    internal fun readCurrentScannerState() {
        // Without a connection the read cannot happen, so the button is unlocked and restored from
        // isScannerOn instead of staying in LOADING.
        if (!::bleManager.isInitialized || !bleManager.isConnected()) {
            debugLog("Cannot read current scanner state: BLE not initialized or not connected")
            // Re-enable button on error
            isButtonEnabled = true
            setScannerState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
            return
        }
        
        debugLog("Reading current scanner state for synchronization...")
        // The callback object carries this activity. It puts the button back in sync when the
        // device answers.
        bleManager.readReadingState(ReadCurrentScannerCallback(this))
    }
    
    /**
     * Read the reading state when the connected state is shown, so the scanner
     * button reflects the device state.
     */
    private fun readInitialScannerState() {
        // Unlike readCurrentScannerState, this returns without touching the button, which keeps
        // the OFF look from showConnectedState.
        if (!::bleManager.isInitialized || !bleManager.isConnected()) {
            debugLog("Cannot read scanner state: BLE not initialized or not connected")
            return
        }
        
        debugLog("Reading initial scanner state...")
        bleManager.readReadingState(ReadInitialScannerCallback(this))
    }
    
    /**
     * Offers to name a newly connected device that has no saved name. It is shown at most once per
     * connection, because the flag is set before the dialog opens.
     */
    private fun maybePromptForDeviceName(device: BluetoothDevice) {
        val preferenceManager = PreferenceManager.getInstance(this)
        val deviceAddress = device.address
        // A device with no usable address cannot key a saved name, so no prompt is shown.
        if (deviceAddress.isNullOrBlank()) return

        val existingName = preferenceManager.getGarlezoName(deviceAddress)
        if (existingName.isNullOrBlank() && !hasPromptedForNameThisSession) {
            // The flag is set before the dialog is shown, so a second call during the same
            // connection sees it and skips.
            hasPromptedForNameThisSession = true

            val editText = EditText(this).apply {
                hint = getString(R.string.device_name_hint)
            }

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_name_prompt_title))
                .setMessage(getString(R.string.device_name_prompt_message))
                .setView(editText)
                .setPositiveButton(getString(R.string.button_save), MainActivityDialogListener(editText, preferenceManager, deviceAddress, this, 0))
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show()
        }
    }

    /**
     * Same prompt as maybePromptForDeviceName, driven by the stored connected address instead of a
     * BluetoothDevice. It shares the same once-per-connection flag.
     */
    private fun maybePromptForDeviceNameIfNeeded(deviceAddress: String?) {
        val preferenceManager = PreferenceManager.getInstance(this)
        // Null or blank addresses return early, which also narrows the type to String for the
        // calls below.
        if (deviceAddress.isNullOrBlank()) return
        
        val existingName = preferenceManager.getGarlezoName(deviceAddress)
        if (existingName.isNullOrBlank() && !hasPromptedForNameThisSession) {
            hasPromptedForNameThisSession = true
            
            val editText = EditText(this).apply {
                hint = getString(R.string.device_name_hint)
            }
            
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_name_prompt_title))
                .setMessage(getString(R.string.device_name_prompt_message))
                .setView(editText)
                .setPositiveButton(getString(R.string.button_save), MainActivityDialogListener(editText, preferenceManager, deviceAddress, this, 1))
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show()
        }
    }

    /**
     * Display rule: no address gives the unknown-device text, a saved name is used as is, and
     * otherwise the raw address is shown.
     */
    private fun getDisplayNameForMac(macAddress: String?): String {
        if (macAddress.isNullOrBlank()) return getString(R.string.device_unknown_name)
        val preferenceManager = PreferenceManager.getInstance(this)
        return preferenceManager.getGarlezoName(macAddress) ?: macAddress
    }

    /**
     * BleManager is shared through getInstance, so destroying this activity stops scanning and
     * disconnects for the whole app.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::bleManager.isInitialized) {
            bleManager.stopScan()
            bleManager.disconnect()
        }
    }
    
    /**
     * A single-choice list of the available languages with the saved one checked. Tapping an item
     * saves it and applies it right away.
     */
    private fun showLanguageSelector() {
        val languages = LanguageManager.getAvailableLanguages()
        val preferenceManager = PreferenceManager.getInstance(this)
        val savedLanguage = preferenceManager.getSavedLanguage()

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.settings_language))

        // Create array of language names
        val languageNames = languages.map { it.displayName }.toTypedArray()

        // Find the index of the currently selected language
        val currentSelection = languages.indexOfFirst { it.code == savedLanguage }

        // Show radio button dialog
        builder.setSingleChoiceItems(languageNames, currentSelection, LanguageDialogListener(languages, preferenceManager, this, 1))

        // The list has no OK button. The choice is applied on tap.
        builder.show()
    }

    /**
     * Detach BLE callbacks when leaving the foreground, unless navigating to device selection.
     */
    override fun onPause() {
        // Keeping the callback while going to device selection lets connection events still reach
        // this activity during the switch.
        super.onPause()
        if (::bleManager.isInitialized && !isNavigatingToDeviceSelection) {
            bleManager.setCallback(null)
        }
    }

    companion object {
        /**
         * A GATT status that shouldBleErrorToast filters out. Errors ending in this number do not
         * produce a toast.
         */
        private const val GATT_STATUS_FORCE_DISCONNECT = 8

        // Button and dialog bodies, run through the dispatch classes (MainActivityClickListener,
        // DialogActionListener, ...), and the settings dialog's reads and writes.

        @JvmStatic
        fun onSettingsButtonClicked(activity: MainActivity, view: View) {
            // Opens the dialog only with a live connection. showSettingsDialog itself returns when
            // there is none.
            activity.showSettingsDialog()
        }

        @JvmStatic
        fun onListsButtonClicked(activity: MainActivity, view: View) {
            // Navigate to ListActivity
            val intent = Intent(activity, ListActivity::class.java)
            // ListActivity is started on top of this screen without flags, so Back returns here.
            activity.startActivity(intent)
        }

        @JvmStatic
        fun onToggleScannerClicked(activity: MainActivity, view: View) {
            // toggleScanner checks the connection and the double-tap guard itself.
            activity.toggleScanner()
        }

        @JvmStatic
        fun onForgetDeviceClicked(activity: MainActivity, view: View) {
            activity.forgetGarlezo()
        }

        @JvmStatic
        fun onLanguageButtonClicked(activity: MainActivity, view: View) {
            activity.showLanguageSelector()
        }

        /**
         * Dismisses without saving. Values already read from the device stay on the device.
         */
        @JvmStatic
        fun onDismissDialogClicked(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        @JvmStatic
        fun onRenameDeviceClicked(activity: MainActivity, deviceMacAddress: String, textViewDeviceNameValue: TextView, view: View) {
            activity.showRenameDeviceDialog(deviceMacAddress, textViewDeviceNameValue)
        }

        @JvmStatic
        fun onDisconnectConfirmed(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.disconnectAndGoToSelection()
        }

        /**
         * Runs after the startup delay when no device is saved. It redirects only if no connection
         * has appeared in the meantime. It reads bleManager without checking, so it needs
         * initializeBluetooth to have run.
         */
        @JvmStatic
        fun checkConnectionAfterDelay(activity: MainActivity) {
            if (!activity.bleManager.isConnected()) {
                activity.debugLog("Aucune connexion après délai, redirection vers la sélection...")
                activity.goToDeviceSelection()
            }
        }

        /**
         * Makes the first child of the connection block tappable to start a disconnect. If that
         * child is not a LinearLayout, nothing is attached.
         */
        @JvmStatic
        fun attachConnectionClickListener(activity: MainActivity) {
            // Access the inner LinearLayout child
            val connectionLayout = activity.binding.layoutConnectedInfo.getChildAt(0) as? LinearLayout
            connectionLayout?.let { layout ->
                layout.setOnClickListener(ItemClickListener(2, layout, activity))
                layout.isClickable = true
            }
        }

        /**
         * The tap dims the layout to 0.6 in 100 ms and then hands off to a task object. The
         * disconnect dialog opens right away, without waiting for the fade.
         */
        @JvmStatic
        fun onConnectionInfoClicked(layout: LinearLayout, activity: MainActivity, view: View) {
            // Visual feedback with animation (touch down effect)
            layout.animate()
                .alpha(0.6f)
                .setDuration(100)
                .withEndAction(ViewUpdateTask(layout, 1))
                .start()

            activity.showDisconnectDialog()
        }

        /**
         * Brings the layout back to full alpha in 100 ms after the tap dimming.
         */
        @JvmStatic
        fun fadeInConnectionLayout(layout: LinearLayout) {
            layout.animate()
                .alpha(1.0f)
                .setDuration(100)
                .start()
        }

        /**
         * Second half of animateStateChange's dip, from 0.8 back to 1.0 over 100 ms.
         */
        @JvmStatic
        fun resetScannerButtonAlpha(activity: MainActivity) {
            activity.binding.buttonScanner.animate()
                .alpha(1.0f)
                .setDuration(100)
                .start()
        }

        /**
         * Settles the last-code label back to normal scale and alpha over 220 ms after the 90 ms
         * pop.
         */
        @JvmStatic
        fun resetLastDataScale(labelView: TextView) {
            labelView.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(220)
                .start()
        }

        /**
         * Per-frame update for the flash. The animator yields ARGB ints because it was built with
         * ofArgb.
         */
        @JvmStatic
        fun updateFlashColor(labelView: TextView, animator: ValueAnimator) {
            labelView.setBackgroundColor(animator.animatedValue as Int)
        }

        /**
         * Per-frame tint for the repeating error pulse, wrapping the frame color in a
         * ColorStateList.
         */
        @JvmStatic
        fun updateErrorTint(editText: EditText, animator: ValueAnimator) {
            editText.backgroundTintList = ColorStateList.valueOf(animator.animatedValue as Int)
        }

        /**
         * Per-frame tint for the one-shot highlight after a rejected Save.
         */
        @JvmStatic
        fun updateInvalidTint(editText: EditText, animator: ValueAnimator) {
            editText.backgroundTintList = ColorStateList.valueOf(animator.animatedValue as Int)
        }

        // The shake of an invalid reread value: +18, then -18, +10 and 0 (EditTextTask 0, 1, 2).
        @JvmStatic
        fun shakeEditTextLeft(editText: EditText) {
            // Step 2 of the shake: from +18 to -18 in 45 ms.
            editText.animate()
                .translationX(-18f)
                .setDuration(45)
                .withEndAction(EditTextTask(editText, 1))
                .start()
        }

        @JvmStatic
        fun shakeEditTextRight(editText: EditText) {
            // Step 3: from -18 to +10 in 35 ms.
            editText.animate()
                .translationX(10f)
                .setDuration(35)
                .withEndAction(EditTextTask(editText, 2))
                .start()
        }

        /**
         * Last step: back to the rest position in 35 ms.
         */
        @JvmStatic
        fun resetInputOffset(editText: EditText) {
            editText.animate()
                .translationX(0f)
                .setDuration(35)
                .start()
        }

        /**
         * InputFilter-style check. It rebuilds the text the edit would produce and returns "" to
         * reject the edit or null to accept it. Example: dest "25" plus a typed "6" gives "256",
         * which is rejected. "0", "-" and letters are rejected. Deleting everything gives an empty
         * string, which is accepted.
         */
        @JvmStatic
        fun filterDurationInput(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val inserted = source.subSequence(start, end).toString()
            // The check is made on the resulting text, not on the inserted characters alone. A
            // digit is only valid in context: "5" is fine on its own but not after "25".
            val newValue = StringBuilder(dest).replace(dstart, dend, inserted).toString()
            // An empty field is allowed, so the user can clear it and type a new value. The error
            // pulse and Save handle the empty case.
            if (newValue.isEmpty()) return null

            // Every condition is checked on the parsed value, so a leading zero such as "07"
            // parses to 7 and is accepted.
            return if (newValue.toIntOrNull() == null || newValue.equals("0") || newValue.toIntOrNull()!! < 1 || newValue.toIntOrNull()!! > 255) {
                ""
            } else {
                null
            }
        }

        /** Pulses the reread field while the switch is on and its value is not in 1..255. */
        @JvmStatic
        fun updateConsecutiveLoopRereadErrorState(
            switchConsecutiveLoopReread: Switch,
            editTextConsecutiveLoopRereadValue: EditText,
            consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
            normalErrorTextColor: Int,
            errorTextColor: Int,
            consecutiveLoopRereadDefaultTintList: ColorStateList
        ) {
            // A non-numeric or empty text gives null, which counts as invalid while the switch is
            // on.
            val value = editTextConsecutiveLoopRereadValue.text.toString().toIntOrNull()
            // With the switch off, nothing is flagged, whatever the text. Example: switch on and
            // text "" is invalid; switch on and "12" is valid.
            val hasInvalidValue = switchConsecutiveLoopReread.isChecked &&
                (value == null || value !in 1..255)

            if (hasInvalidValue) {
                // A pulse that is already running is kept, so text changes while invalid do not
                // stack animators or restart the cycle.
                if (consecutiveLoopRereadErrorAnimator.element?.isRunning == true) return

                // One cycle goes normal → error → normal over 700 ms and repeats until a valid
                // value cancels it.
                consecutiveLoopRereadErrorAnimator.element = ValueAnimator.ofArgb(
                    normalErrorTextColor,
                    errorTextColor,
                    normalErrorTextColor
                ).apply {
                    duration = 700
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener(AnimatorUpdateAction(editTextConsecutiveLoopRereadValue, 0))
                    start()
                }
            } else {
                // A valid value, or the switch turned off, stops the pulse and restores the
                // captured default tint, so the field does not freeze on a mid-pulse color.
                consecutiveLoopRereadErrorAnimator.element?.cancel()
                consecutiveLoopRereadErrorAnimator.element = null
                editTextConsecutiveLoopRereadValue.backgroundTintList = consecutiveLoopRereadDefaultTintList
            }
        }

        /** One settings read has finished; the content shows once all of them have. */
        @JvmStatic
        fun checkLoadingCompletion(
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout
        ) {
            // Uses >= rather than ==, so an extra report after the count is reached still leaves
            // the content visible.
            loadingOperationsCompleted.element++
            if (loadingOperationsCompleted.element >= totalLoadingOperations) {
                // All operations complete, show content
                loadingLayout.visibility = View.GONE
                contentLayout.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
        }

        /**
         * Starts one beep read. The callback object receives the retry count and the shared state,
         * so it can call this again with a higher count or give up and report the read step.
         */
        @JvmStatic
        fun attemptBeepRead(
            activity: MainActivity,
            currentBeepEnabled: Ref.ObjectRef<Boolean?>,
            switchBeepEnabled: Switch,
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout,
            retryCount: Int
        ) {
            activity.bleManager.readBeepEnabled(
                BeepReadCallback(activity, retryCount, currentBeepEnabled, switchBeepEnabled, loadingOperationsCompleted,
                    totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
            )
        }

        /**
         * Same shape as attemptBeepRead, for the sleep duration and its text field.
         */
        @JvmStatic
        fun attemptSleepDurationRead(
            activity: MainActivity,
            currentSleepDuration: Ref.ObjectRef<Int?>,
            editTextSleepDuration: EditText,
            loadingOperationsCompleted: Ref.IntRef,
            totalLoadingOperations: Int,
            loadingLayout: LinearLayout,
            contentLayout: LinearLayout,
            buttonLayout: LinearLayout,
            retryCount: Int
        ) {
            activity.bleManager.readSleepDuration(
                SleepDurationReadLambda(activity, retryCount, currentSleepDuration, editTextSleepDuration, loadingOperationsCompleted,
                    totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
            )
        }

        /**
         * Called after each write callback. It dismisses only when the count exactly equals the
         * planned total. The success toast appears only if no write reported an error.
         */
        @JvmStatic
        fun checkCompletion(
            operationsCompleted: Ref.IntRef,
            operationsToComplete: Ref.IntRef,
            hasError: Ref.BooleanRef,
            activity: MainActivity,
            dialog: AlertDialog
        ) {
            // Exact equality: with a total of 4, the third answer does nothing and the fourth
            // dismisses.
            if (operationsCompleted.element == operationsToComplete.element) {
                if (!hasError.element) {
                    Toast.makeText(activity, R.string.settings_apply_success, Toast.LENGTH_SHORT).show()
                }
                // The dialog is dismissed after errors too. Failures are reported by the
                // callbacks' own toasts.
                dialog.dismiss()
            }
        }

        /**
         * Saves a trimmed name unless it is empty or already used by another address. It then
         * refreshes both the settings label and the main screen label.
         */
        @JvmStatic
        fun onRenameDeviceConfirmed(
            editText: EditText,
            preferenceManager: PreferenceManager,
            deviceMacAddress: String,
            activity: MainActivity,
            textViewDeviceNameValue: TextView,
            dialog: DialogInterface,
            which: Int
        ) {
            with(activity) {
                // Get the entered name
                val enteredName = editText.text.toString().trim()

                // Trimming comes first, so "  Barn 2 " is saved as "Barn 2" and a name made only
                // of spaces counts as empty.
                if (enteredName.isNotEmpty()) {
                    // Check for duplicate names
                    if (preferenceManager.isGarlezoNameTaken(enteredName, deviceMacAddress)) {
                        // isGarlezoNameTaken takes this address, so keeping the device's own
                        // current name does not count as a duplicate.
                        Toast.makeText(this, R.string.device_name_duplicate, Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Save the device name
                    preferenceManager.saveGarlezoName(deviceMacAddress, enteredName)

                    // Update the UI immediately
                    updateDeviceNameDisplay(textViewDeviceNameValue, deviceMacAddress)

                    // Also update the main screen connected device display
                    binding.textViewConnectedDevice.text = getDisplayNameForMac(deviceMacAddress)
                } else {
                    Toast.makeText(this, R.string.device_name_empty, Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Same rules as onRenameDeviceConfirmed without a settings label to refresh. Only the main
         * screen name is updated.
         */
        @JvmStatic
        fun onDeviceNameSaveClicked(
            editText: EditText,
            preferenceManager: PreferenceManager,
            deviceAddress: String,
            activity: MainActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            with(activity) {
                val enteredName = editText.text.toString().trim()
                if (enteredName.isNotEmpty()) {
                    // On a duplicate the name is not saved and only a toast is shown.
                    if (preferenceManager.isGarlezoNameTaken(enteredName, deviceAddress)) {
                        Toast.makeText(this, R.string.device_name_duplicate, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        preferenceManager.saveGarlezoName(deviceAddress, enteredName)
                        binding.textViewConnectedDevice.text = getDisplayNameForMac(deviceAddress)
                    }
                } else {
                    android.widget.Toast.makeText(
                        this,
                        R.string.device_name_empty,
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * Save action of the first-connection name prompt. Empty and duplicate names are rejected
         * with a toast, and nothing is saved.
         */
        @JvmStatic
        fun onDeviceNamePromptSave(
            editText: EditText,
            preferenceManager: PreferenceManager,
            deviceAddress: String,
            activity: MainActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            // On success the main screen label is refreshed through getDisplayNameForMac, so it
            // shows the new name instead of the address.
            with(activity) {
                val enteredName = editText.text.toString().trim()
                if (enteredName.isNotEmpty()) {
                    if (preferenceManager.isGarlezoNameTaken(enteredName, deviceAddress)) {
                        android.widget.Toast.makeText(
                            this,
                            R.string.device_name_duplicate,
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        preferenceManager.saveGarlezoName(deviceAddress, enteredName)
                        binding.textViewConnectedDevice.text = getDisplayNameForMac(deviceAddress)
                    }
                } else {
                    android.widget.Toast.makeText(
                        this,
                        R.string.device_name_empty,
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * which is the tapped row index. It lines up with languages because the dialog items were
         * built from the same list in the same order.
         */
        @JvmStatic
        fun onLanguageSelected(
            languages: List<LanguageManager.LanguageInfo>,
            preferenceManager: PreferenceManager,
            activity: MainActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            val selectedLanguage = languages[which]

            // Save and apply the new language
            preferenceManager.saveLanguage(selectedLanguage.code)
            // Applies the language after saving it, so the refreshed activity reads the new value
            // from preferences in onCreate.
            LanguageManager.applyLanguageAndRefreshActivity(activity, selectedLanguage.code)

            dialog.dismiss()
        }

        // BLE callbacks, run on the UI thread.

        @JvmStatic
        fun handleDeviceDiscovered() {
        }

        /**
         * The connect event repaints the screen before the name prompt. updateUI may already have
         * prompted through showConnectedState, and the shared flag then blocks a second dialog.
         */
        @JvmStatic
        fun handleDeviceConnected(activity: MainActivity, device: BluetoothDevice) {
            activity.updateUI()
            activity.maybePromptForDeviceName(device)
            activity.debugLog("Device connected - relying on BleManager service discovery reads for battery and firmware")
        }

        /**
         * Resets the per-connection state. The name prompt is allowed again, the battery and
         * firmware show "--" in the high-battery color, and updateUI picks loading or device
         * selection.
         */
        @JvmStatic
        fun handleDeviceDisconnected(activity: MainActivity) {
            with(activity) {
                hasPromptedForNameThisSession = false

                // Reset battery and firmware to default values
                findViewById<TextView>(R.id.textViewBatteryLevel).apply {
                    text = "--"
                    setTextColor(ContextCompat.getColor(activity, R.color.battery_high))
                }
                findViewById<TextView>(R.id.textViewFirmwareVersion).text = "--"

                updateUI()
            }
        }

        /**
         * Hides toasts for errors whose trailing status is the forced-disconnect code, but
         * repaints the screen for every error.
         */
        @JvmStatic
        fun handleBleError(activity: MainActivity, error: String) {
            // Transient disconnect errors (status 8) are not shown as a toast
            if (activity.shouldShowBleErrorToast(error)) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
            }
            activity.updateUI()
        }

        @JvmStatic
        fun handleBatteryLevelChanged(activity: MainActivity, batteryLevel: Int) {
            activity.debugLog("Battery level changed: $batteryLevel%")
            activity.updateBatteryDisplay(batteryLevel)
        }

        @JvmStatic
        fun handleFirmwareVersionReceived(activity: MainActivity, version: String) {
            activity.debugLog("Firmware version received: $version")
            activity.updateFirmwareDisplay(version)
        }

        /**
         * Shows the code, stores it as the last scanned chip, and flashes the label only when
         * BleManager allows it.
         */
        @JvmStatic
        fun handleDataReceived(activity: MainActivity, data: String) {
            with(activity) {
                // Show recognized code in textViewLastData
                binding.textViewLastData.text = data
                // Save to SharedPreferences for persistence across app restarts
                PreferenceManager.getInstance(this).saveLastScannedChip(data)
                // The flash is gated by BleManager, so a code can be shown and stored without
                // being animated.
                if (bleManager.shouldAnimateLastScannedFlash()) {
                    animateLastScannedFlash()
                }
            }
        }

        /**
         * Reconciles the button with a reading-state notification. A change plays the click
         * animation and applies the state 400 ms later. No change applies it at once, which also
         * clears a LOADING button left by toggleScanner.
         */
        @JvmStatic
        fun handleReadingStateChanged(activity: MainActivity, isOn: Boolean) {
            with(activity) {
                debugLog("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                debugLog("NOTIFICATION RECEIVED: Reading state changed to: ${if (isOn) "ON" else "OFF"}")
                debugLog("Current state: isScannerOn=$isScannerOn, scannerState=$scannerState")
                debugLog("Button enabled: ${binding.buttonScanner.isEnabled}, isButtonEnabled=$isButtonEnabled")

                // Compares with isScannerOn, which is only updated when the state is applied. A
                // notification during the 400 ms wait still sees the old value.
                val stateChanged = (isScannerOn != isOn)

                if (stateChanged) {
                    debugLog("🎬 STATE CHANGED - Starting animation")
                    // Ensure button is not in loading state before animation
                    if (scannerState == ScannerState.LOADING) {
                        // The button is unlocked before the animation so it does not stay
                        // disabled. setScannerState later sets the final look.
                        debugLog("⚠️ Button is in LOADING state, resetting first")
                        binding.buttonScanner.isEnabled = true
                        isButtonEnabled = true
                    }

                    // Animate even if the change came from the device itself
                    animateButtonClick()
                    debugLog("✅ Animation started")

                    // Wait for the click animation before updating the button
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityBoolTask(this, isOn, 1), 400)
                } else {
                    debugLog("ℹ️ State unchanged, no animation")
                    // State unchanged - set it directly without waiting
                    isScannerOn = isOn
                    // Applying the same state still goes through setScannerState, which moves the
                    // button out of LOADING.
                    setScannerState(if (isOn) ScannerState.ON else ScannerState.OFF)
                    // Start polling when entering ON state
                    if (isOn) {
                        // Polling starts on every ON result, whether or not the state changed.
                        bleManager.startReadingStatePolling()
                    }
                }
                debugLog("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            }
        }

        /** Runs once the click animation is over. */
        @JvmStatic
        fun applyReadingState(activity: MainActivity, isOn: Boolean) {
            // Commits isScannerOn before updating the button, so later notifications compare
            // against the new state.
            with(activity) {
                isScannerOn = isOn
                setScannerState(if (isOn) ScannerState.ON else ScannerState.OFF)
                // Start polling when entering ON state
                if (isOn) {
                    // Polling is started only for ON. Nothing here stops it for OFF.
                    bleManager.startReadingStatePolling()
                }
                debugLog("📱 Scanner button state updated to: ${if (isOn) "ON" else "OFF"}")
            }
        }

        @JvmStatic
        fun handleConnectionStateChanged(activity: MainActivity, newState: BleManager.ConnectionState) {
            activity.debugLog("Connection state changed to: $newState")
            // updateUIForState decides the screen, including navigation for DEVICE_SELECTION.
            activity.updateUIForState(newState)
        }

        /**
         * The start of reconnection routes through updateUI, which normally shows loading while a
         * device is saved.
         */
        @JvmStatic
        fun handleAutoReconnectionStarted(activity: MainActivity) {
            activity.updateUI()
        }
    }
}
