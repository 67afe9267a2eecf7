/*
 * Lists nearby BLE devices found by the shared BleManager and connects to the one the user taps.
 * The activity registers itself as the manager's callback in onCreate and onResume, clears it in
 * onPause, and registers again before each scan. A scan first passes through the BleAccessGate;
 * performScan then empties the list, shows the scanning layout and arms a 7-second timeout on a
 * main-looper Handler. Callbacks that touch views move to the main thread with runOnUiThread. The
 * companion object's static handlers take the activity as an argument and reach its private fields
 * directly, which companion members are allowed to do.
 */
package com.garlezo.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.garlezo.app.databinding.ActivityDeviceSelectionBinding
import com.garlezo.app.utils.BleAccessGate
import com.garlezo.app.utils.PermissionHelper

/**
 * Activity for BLE device discovery and selection.
 * Handles scanning, connecting, language selection, and raw scan logs.
 */
class DeviceSelectionActivity : AppCompatActivity(), BleManager.BleCallback {
    
    private lateinit var binding: ActivityDeviceSelectionBinding
    private lateinit var bleManager: BleManager
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * Holds the pending scan timeout so that a new scan, scan completion or onDestroy can cancel
     * it before it fires. It is null when no timeout is pending.
     */
    private var scanTimeoutRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the timeout work runs on the UI thread and can change views.
     */
    private val scanTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Created along with the activity, but ensureReady is only called later, from startScan.
     */
    private val bleGate = BleAccessGate(this)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Any exception during setup is logged and the activity finishes instead of staying on a
        // half-built screen.
        try {
            val language = PreferenceManager.getInstance(this).getSavedLanguage()
            LanguageManager.applyLanguage(this, language)
            
            binding = ActivityDeviceSelectionBinding.inflate(layoutInflater)
            setContentView(binding.root)
            
            // setupUI runs before initializeBLE and needs only the binding and the adapter. Both
            // are assigned by the time updateNoDevicesVisibility runs at its end.
            setupUI()
            initializeBLE()
            
        } catch (e: Exception) {
            Log.e("DeviceSelectionActivity", "Error in onCreate", e)
            finish()
        }
    }
    
    private fun setupUI() {
        // Initialize device adapter
        val prefManager = PreferenceManager.getInstance(this)
        deviceAdapter = DeviceAdapter(prefManager) { device ->
            // Selecting a device connects to it directly
            connectToDevice(device)
        }
        
        binding.apply {
            recyclerViewDevices.layoutManager = LinearLayoutManager(this@DeviceSelectionActivity)
            recyclerViewDevices.adapter = deviceAdapter
            
            // Long-press the refresh button → show raw BLE scan log
            buttonRefresh.setOnLongClickListener {
                showRawScanLog()
                // Returning true consumes the long press, so the plain click listener, which
                // starts a scan, does not also fire.
                true
            }
            
            buttonRefresh.setOnClickListener(DeviceSelectionClickListener(this@DeviceSelectionActivity, 0))
            
            buttonLanguage.setOnClickListener(DeviceSelectionClickListener(this@DeviceSelectionActivity, 1))
        }
        
        // The first check runs with an empty adapter, so its result depends only on the layout's
        // initial visibility of the scanning view.
        updateNoDevicesVisibility()
    }
    
    private fun initializeBLE() {
        bleManager = BleManager.getInstance(this)
        bleManager.setCallback(this)
    }
    
    private fun startScan() {
        // Registering again here restores the callback if something cleared it, for example
        // onPause.
        if (::bleManager.isInitialized) {
            bleManager.setCallback(this)
        }
        // The first lambda handles the not-ready case and the second starts the scan. The
        // not-ready branch restores the same idle state as a failed scan start.
        bleGate.ensureReady(
            {
                // Bluetooth is not ready: inform the user and reset the UI
                Toast.makeText(this, getString(R.string.permissions_bluetooth_required), Toast.LENGTH_LONG).show()
                binding.layoutScanning.visibility = View.GONE
                binding.buttonRefresh.isEnabled = true
                binding.buttonRefresh.text = getString(R.string.search_devices)
            },
            {
                performScan()
            }
        )
    }
    
    private fun performScan() {
        // Reconnection and any running scan are stopped before the list is cleared, so the new
        // scan starts from an empty adapter.
        bleManager.stopAutoReconnection()
        bleManager.stopScan()
        deviceAdapter.clearDevices()
        
        // Start scan
        binding.layoutScanning.visibility = View.VISIBLE
        binding.buttonRefresh.isEnabled = false
        binding.buttonRefresh.text = getString(R.string.searching)
        // The scanning layout is made visible before this call, so the empty-list text stays
        // hidden while the scan runs.
        updateNoDevicesVisibility()
        
        val scanStarted = bleManager.startScan()
        // When startScan returns false, the UI changes above are undone and the method returns
        // before any timeout is armed.
        if (!scanStarted) {
            // If scan couldn't start, reset UI immediately
            binding.layoutScanning.visibility = View.GONE
            binding.buttonRefresh.isEnabled = true
            binding.buttonRefresh.text = getString(R.string.search_devices)
            updateNoDevicesVisibility()
            return
        }
        
        // Set timeout for scanning
        scanTimeoutRunnable?.let { scanTimeoutHandler.removeCallbacks(it) }
        scanTimeoutRunnable = DeviceSelectionTask(this, 2)
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable!!, 7_000L)
    }

    private fun showRawScanLog() {
        if (!::bleManager.isInitialized) return
        val manager = bleManager
        // ifBlank swaps an empty or whitespace-only log for a placeholder string. The copy button
        // receives the same text, placeholder included.
        val text = manager.getRawScanLog().ifBlank { getString(R.string.raw_scan_log_empty) }
        AlertDialog.Builder(this)
            .setTitle(R.string.raw_scan_log_title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.raw_scan_log_copy, DialogClickListener(this, text, 0))
            .show()
    }
    
    private fun connectToDevice(device: BluetoothDevice) {
        val deviceName = if (PermissionHelper.canConnectBle(this)) {
            device.name ?: device.address
        } else {
            device.address
        }
        
        // Stop any pending reconnection before connecting to the chosen device.
        bleManager.stopAutoReconnection()
        bleManager.connectToDevice(device)
    }
    
    private fun updateNoDevicesVisibility() {
        // Example: an empty list with the scanning layout hidden shows the no-devices text. Three
        // devices, or a visible scanning layout, hides it.
        val hasDevices = deviceAdapter.getItemCount() > 0
        val isScanning = binding.layoutScanning.visibility == View.VISIBLE
        
        binding.textViewNoDevices.visibility = 
            if (hasDevices || isScanning) View.GONE else View.VISIBLE
    }
    
    // BleCallback implementation
    override fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int) {
        // The adapter and the views are changed here, so the work is moved onto the UI thread.
        runOnUiThread {
            val deviceName = if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                device.name ?: device.address
            } else {
                null
            }
            deviceAdapter.addDevice(device)
            val size = deviceAdapter.getItemCount()
            updateNoDevicesVisibility()
        }
    }
    
    override fun onScanCompleted() {
        // These callbacks hand a task object to runOnUiThread instead of an inline lambda.
        runOnUiThread(DeviceSelectionTask(this, 1))
    }
    
    override fun onDeviceConnected(device: BluetoothDevice) {
        runOnUiThread(DeviceSelectionTask(this, 3))
    }
    
    override fun onDeviceDisconnected() {
        runOnUiThread(StaticActionRunnable(0))
    }
    
    /**
     * This and the other empty callbacks exist only to satisfy the BleCallback interface.
     */
    override fun onConnectionStateChanged(newState: BleManager.ConnectionState) {
        // Connection state not used in device selection
    }
    
    override fun onDataReceived(data: String) {
        // Not used in device selection
    }
    
    override fun onBatteryLevelChanged(level: Int) {
        // Battery level not used in device selection
    }

    override fun onFirmwareVersionReceived(version: String) {
        // Firmware version not used in device selection
    }

    override fun onReadingStateChanged(reading: Boolean) {
        // Reading state not used in device selection
    }
    
    override fun onAutoReconnectionStarted() {
        // Auto-reconnection not used in device selection
    }
    
    override fun onAutoReconnectionProgress(attempt: Int) {
        // Auto-reconnection not used in device selection
    }

    override fun onError(error: String) {
        runOnUiThread(StaticActionRunnable(1))
    }

    override fun onDebugMessage(message: String) {
        // Debug messages not used in device selection
    }
    
    override fun onPause() {
        super.onPause()
        // With the callback cleared, events arriving while the activity is paused are not
        // delivered to it. onResume registers it again.
        if (::bleManager.isInitialized) {
            bleManager.setCallback(null)
        }
    }
    
    override fun onResume() {
        super.onResume()
        if (::bleManager.isInitialized) {
            bleManager.setCallback(this)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Stopping the scan and removing the timeout keeps a pending timeout from touching the
        // views of a destroyed activity.
        if (::bleManager.isInitialized) {
            bleManager.stopScan()
        }
        scanTimeoutRunnable?.let { scanTimeoutHandler.removeCallbacks(it) }
        scanTimeoutRunnable = null
    }
    
    private fun showLanguageSelector() {
        val languages = LanguageManager.getAvailableLanguages()
        val prefManager = PreferenceManager.getInstance(this)
        val savedLanguage = prefManager.getSavedLanguage()
        
        val languageNames = languages.map { it.displayName }.toTypedArray()
        // indexOfFirst returns -1 when the saved code matches no language. AlertDialog treats -1
        // as no item checked.
        val selectedIndex = languages.indexOfFirst { it.code == savedLanguage }
        
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_language)
            .setSingleChoiceItems(languageNames, selectedIndex, LanguageDialogListener(languages, prefManager, this, 0))
            .show()
    }

    companion object {
        @JvmStatic
        fun onRefreshButtonClick(activity: DeviceSelectionActivity, view: View) {
            activity.startScan()
        }

        @JvmStatic
        fun onLanguageButtonClick(activity: DeviceSelectionActivity, view: View) {
            activity.showLanguageSelector()
        }

        @JvmStatic
        fun handleScanTimeout(activity: DeviceSelectionActivity) {
            // The timeout path stops the scan itself and then restores the idle UI: spinner
            // hidden, button re-enabled with its search label.
            activity.bleManager.stopScan()
            activity.binding.layoutScanning.visibility = View.GONE
            activity.binding.buttonRefresh.isEnabled = true
            activity.binding.buttonRefresh.text = activity.getString(R.string.search_devices)
            activity.updateNoDevicesVisibility()
        }

        @JvmStatic
        fun handleScanCompleted(activity: DeviceSelectionActivity) {
            // The pending timeout is removed because the scan ended on its own, then the same idle
            // state as the timeout path is restored.
            activity.scanTimeoutRunnable?.let { activity.scanTimeoutHandler.removeCallbacks(it) }
            activity.scanTimeoutRunnable = null
            activity.binding.layoutScanning.visibility = View.GONE
            activity.binding.buttonRefresh.isEnabled = true
            activity.binding.buttonRefresh.text = activity.getString(R.string.search_devices)
            activity.updateNoDevicesVisibility()
        }

        @JvmStatic
        fun handleDeviceConnectedDelayed(activity: DeviceSelectionActivity) {
            // Wait 1 second before transitioning to MainActivity
            Handler(Looper.getMainLooper()).postDelayed(DeviceSelectionTask(activity, 0), 1000)
        }

        @JvmStatic
        fun launchMainActivity(activity: DeviceSelectionActivity) {
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
            // Finishing removes the selection screen, so pressing back in MainActivity does not
            // return here.
            activity.finish()
        }

        @JvmStatic
        fun onDisconnectedNoop() {
            // Nothing to do on disconnection here
        }

        @JvmStatic
        fun onErrorNoop() {
            // Errors are not shown in device selection
        }

        @JvmStatic
        fun onCopyLogClick(activity: DeviceSelectionActivity, text: String, dialog: DialogInterface, which: Int) {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copied clip carries the label "BLE scan" and the exact text that was shown in
            // the dialog.
            cm.setPrimaryClip(ClipData.newPlainText("BLE scan", text))
        }

        @JvmStatic
        fun applyLanguageSelection(
            languages: List<LanguageManager.LanguageInfo>,
            prefManager: PreferenceManager,
            activity: DeviceSelectionActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            // which indexes languages directly, because languageNames was built from the same list
            // in the same order.
            val selectedLanguage = languages[which]
            // The code is saved before the refresh. If the refresh recreates the activity,
            // onCreate then reads the new value through getSavedLanguage.
            prefManager.saveLanguage(selectedLanguage.code)
            LanguageManager.applyLanguageAndRefreshActivity(activity, selectedLanguage.code)
            dialog.dismiss()
        }
    }
}
