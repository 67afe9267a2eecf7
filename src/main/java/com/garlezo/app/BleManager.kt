/*
 * Drives one Bluetooth LE reader as a singleton: scanning with a name filter, connecting with a
 * timeout, validating the discovered GATT layout, subscribing to notifications, and reading or
 * writing device settings. Public read and write methods check the link, look up the
 * characteristic, park their result callback in a slot for that characteristic and enqueue a
 * BleOperation. processNextOperation starts one GATT request at a time, and the read, write and
 * descriptor handlers decode the response, invoke the parked callback and call operationCompleted
 * to start the next one. Scan restarts, timeouts and polling all run as main-looper Handler posts,
 * so results arrive after the requesting call returns, apart from guard failures answered at once.
 */
package com.garlezo.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.garlezo.app.utils.PermissionHelper
import java.util.UUID

/**
 * Built only through getInstance, which keeps the application context. The MissingPermission lint
 * check is silenced for the whole class. Most platform calls are instead guarded at run time by
 * PermissionHelper.canConnectBle or canScanBle, and a guarded path returns, reports an error or
 * falls back to a cached value when that check fails.
 */
@SuppressLint("MissingPermission")
class BleManager private constructor(internal val context: Context) {
    
    /**
     * Null on a device without Bluetooth hardware. Every use goes through a safe call, so
     * isBluetoothEnabled then reports false and startScan stops with an error before touching the
     * scanner.
     */
    internal val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * The single active GATT client. connectToDevice replaces it. disconnect and the disconnected
     * branch of onConnectionStateChange set it to null, and closeGatt does too when closing this
     * same object. isConnected needs it non-null.
     */
    internal var bluetoothGatt: BluetoothGatt? = null
    
    // État de connexion unifié
    enum class ConnectionState {
        /**
         * Values are picked by determineCurrentConnectionState in a fixed priority: CONNECTED
         * wins, then LOADING whenever a reader MAC is saved, otherwise DEVICE_SELECTION.
         */
        CONNECTED,         // Connexion établie
        LOADING,           // Chargement/Reconnexion
        DEVICE_SELECTION   // Sélection d'appareil
    }
    
    /**
     * Last state reported through onConnectionStateChanged. checkAndUpdateConnectionState compares
     * against it so listeners hear only transitions. Because it starts at DEVICE_SELECTION, no
     * event fires while nothing is saved and nothing is connected.
     */
    private var currentConnectionState: ConnectionState = ConnectionState.DEVICE_SELECTION
    /**
     * Main-looper handler shared by the 2 s connection state checks, the 8 s connection timeout
     * and the GATT error recovery task, so each one is cancelled by removing its own Runnable.
     */
    internal val connectionStateHandler = Handler(Looper.getMainLooper())
    private var connectionStateRunnable: Runnable? = null
    /**
     * Keeps the check chain single: startConnectionStateMonitoring returns early while this is
     * true, and each check reschedules itself only while it stays true.
     */
    private var isMonitoringActive = false
    
    /**
     * Only one listener is held at a time. disconnect drops it, so a screen that wants reports
     * after a disconnect must call setCallback again.
     */
    interface BleCallback {
        fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int)
        fun onScanCompleted()
        fun onDeviceConnected(device: BluetoothDevice)
        fun onDeviceDisconnected()
        /**
         * For chip scan notifications the string has four fields joined by '|': internal chip
         * flag, 32-digit hex chip ID, signed RSSI and battery level.
         */
        fun onDataReceived(data: String)
        fun onError(error: String)
        fun onBatteryLevelChanged(level: Int)
        fun onAutoReconnectionStarted()
        fun onAutoReconnectionProgress(attempt: Int)
        fun onFirmwareVersionReceived(version: String)
        fun onDebugMessage(message: String) // Debug message callback
        fun onReadingStateChanged(isReading: Boolean) // Callback for reading state
        fun onConnectionStateChanged(state: ConnectionState) // Callback pour l'état de connexion
    }
    
    /**
     * Internal so the companion helpers can reach it. Code that must report after calling
     * disconnect has to copy this first, as notifyConnectionFailed does, because disconnect sets
     * it to null.
     */
    internal var callback: BleCallback? = null
    
    // Discovered devices
    internal val discoveredDevices = mutableListOf<BluetoothDevice>()
    
    // Raw scan log: map MAC address → most recent raw scan line (replaced on each new packet)
    internal val rawScanLog = linkedMapOf<String, String>()
    
    // Continuous scanning
    internal var continuousScanning = false
    /**
     * True from startScan until stopScan. startScan refuses to start while it is set, which is why
     * the delayed Runnable in restartScan clears it just before calling startScan(true).
     */
    internal var isScanning = false
    /**
     * Main-looper handler for the continuous restart, the end-of-manual-scan task and scan
     * retries. stopScan removes the restart and retry Runnables from it.
     */
    internal val scanHandler = Handler(Looper.getMainLooper())
    internal var scanRestartRunnable: Runnable? = null
    
    // Polling for "lecture en cours" state
    private val pollingHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last posted poll so stopReadingStatePolling can remove it before it fires.
     */
    private var pollingRunnable: Runnable? = null
    /**
     * Milliseconds between the end of one poll's read and the next read, because scheduleNextPoll
     * is called from inside the read callback.
     */
    private val POLLING_INTERVAL = 1000L // 1 seconde
    
    // Manager for saved device
    internal val preferenceManager = PreferenceManager.getInstance(context)
    
    // Callbacks for read operations
    private var readingStateCallback: ((Boolean?) -> Unit)? = null
    /**
     * Each read slot holds one pending result callback for its characteristic. The read method
     * stores it before queueing, and the matching handle…Read method takes and clears it before
     * invoking it, so it runs at most once. A second read of the same characteristic issued before
     * the first response replaces the earlier callback, and only the later caller is answered.
     */
    private var readingModeCallback: ((Boolean?) -> Unit)? = null
    private var beepEnabledCallback: ((Boolean?) -> Unit)? = null
    private var sleepDurationCallback: ((Int?) -> Unit)? = null
    private var batteryLevelCallback: ((Int?) -> Unit)? = null
    private var firmwareVersionCallback: ((String?) -> Unit)? = null
    private var readingDurationCallback: ((Int?) -> Unit)? = null
    private var consecutiveLoopRereadDelayCallback: ((Int?) -> Unit)? = null
    // Reading state polling (for "Lecture en cours" indicator)
    private var isPollingReadingState = false
    /**
     * Last state seen by pollReadingState. It is null until a poll sees a value and again after
     * every disconnect, and it keeps a repeated true from notifying the listener twice.
     */
    internal var lastKnownReadingState: Boolean? = null
    
    /**
     * Two steps are needed for notifications to flow. setCharacteristicNotification enables
     * delivery on the phone side, and the peer must receive ENABLE_NOTIFICATION_VALUE in the
     * characteristic's 00002902 client configuration descriptor. A missing service,
     * characteristic, notify property or descriptor ends the method with only a log line. Missing
     * connect permission ends it with nothing at all.
     */
    internal fun subscribeToBatteryLevelNotifications(gatt: BluetoothGatt) {
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service != null) {
            val batteryLevelCharacteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID)
            if (batteryLevelCharacteristic != null) {
                debugLog("Found battery level characteristic, subscribing to notifications")
                
                // Check if characteristic supports notifications
                val properties = batteryLevelCharacteristic.properties
                // Infix and binds tighter than !=, so this is (properties and PROPERTY_NOTIFY) !=
                // 0, a plain bit test for notify support.
                val isNotifySupported = properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                
                if (isNotifySupported) {
                    if (PermissionHelper.canConnectBle(context)) {
                        // Enable local notifications
                        val success = gatt.setCharacteristicNotification(batteryLevelCharacteristic, true)
                        debugLog("setCharacteristicNotification result for battery level: $success")
                        
                        // Find and write to the Client Characteristic Configuration Descriptor
                        val descriptor = batteryLevelCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                        // The descriptor is handed to a task posted on a fresh main-looper Handler
                        // after 1000 ms, against 500 ms for the reading state descriptor. When
                        // called from onServicesDiscovered, both tasks therefore fire after the
                        // chip scan descriptor write, which subscribeToChipScanNotifications
                        // queues straight away.
                        if (descriptor != null) {
                            // Use delay to avoid race condition
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                                BleDescriptorTask(descriptor, this, 0), 1000) // Small delay to avoid race condition
                        } else {
                            debugLog("Battery level notification descriptor not found")
                        }
                    }
                } else {
                    debugLog("Battery level characteristic does not support notifications")
                }
            } else {
                debugLog("Battery level characteristic not found")
            }
        } else {
            debugLog("Garlezo service not found for battery level notifications")
        }
    }
    
    /**
     * Same steps as subscribeToBatteryLevelNotifications, applied to the reading state
     * characteristic. Its notifications feed onReadingStateChanged, and an OFF value also triggers
     * a reading duration refresh.
     */
    internal fun subscribeToReadingStateNotifications(gatt: BluetoothGatt) {
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service != null) {
            val readingStateCharacteristic = service.getCharacteristic(READING_STATE_CHARACTERISTIC_UUID)
            if (readingStateCharacteristic != null) {
                debugLog("Found reading state characteristic, subscribing to notifications")
                
                // Check if characteristic supports notifications
                val properties = readingStateCharacteristic.properties
                val isNotifySupported = properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                
                if (isNotifySupported) {
                    if (PermissionHelper.canConnectBle(context)) {
                        // Enable local notifications
                        val success = gatt.setCharacteristicNotification(readingStateCharacteristic, true)
                        debugLog("setCharacteristicNotification result for reading state: $success")
                        
                        // Find and write to the Client Characteristic Configuration Descriptor
                        val descriptor = readingStateCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                        if (descriptor != null) {
                            // Use delay to avoid race condition
                            // The queued write runs only after earlier queue items finish. The
                            // log callback runs when the write is started, not when it is
                            // acknowledged.
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                                BleDescriptorTask(descriptor, this, 0), 500) // Small delay to avoid race condition
                        } else {
                            debugLog("Reading state notification descriptor not found")
                        }
                    }
                } else {
                    debugLog("Reading state characteristic does not support notifications")
                }
            } else {
                debugLog("Reading state characteristic not found")
            }
        } else {
            debugLog("Garlezo service not found for reading state notifications")
        }
    }
    
    
    /**
     * Drops every pending operation and resets the busy flag and the operation timeout, so a queue
     * left from a dead link cannot block the next connection. Both disconnect paths call it. It
     * shares this instance's monitor with queueBleOperation, processNextOperation and
     * operationCompleted.
     */
    @Synchronized
    private fun clearBleQueue() {
        bleOperationQueue.clear()
        isProcessingQueue = false
        queueTimeoutRunnable?.let { queueHandler.removeCallbacks(it) }
        queueTimeoutRunnable = null
        debugLog("BLE operation queue cleared")
    }
    
    // BLE operation queue to prevent race conditions
    enum class BleOperationType {
        /**
         * Selects the BluetoothGatt call that processNextOperation makes. The read and
         * characteristic write types use BleOperation.characteristic, and the descriptor write
         * type uses BleOperation.descriptor.
         */
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }
    
    /**
     * One queued GATT request. If the characteristic or descriptor its type needs is null,
     * processNextOperation completes it at once without a GATT call. Results never travel through
     * callback; they go through the per-characteristic slots.
     */
    data class BleOperation(
        val type: BleOperationType,
        val characteristic: BluetoothGattCharacteristic?,
        val descriptor: BluetoothGattDescriptor?,
        val callback: (() -> Unit)?
    )
    
    private val bleOperationQueue = mutableListOf<BleOperation>()
    /**
     * True from the moment an operation is started until operationCompleted. While it is set,
     * processNextOperation does nothing, which keeps at most one GATT request in flight.
     */
    private var isProcessingQueue = false
    /**
     * Posts the per-operation 4 s timeout and the 50 ms gap before each next operation.
     */
    private val queueHandler = Handler(Looper.getMainLooper())
    /**
     * Timeout of the operation in flight. It is replaced for each started operation and cancelled
     * by operationCompleted or clearBleQueue.
     */
    private var queueTimeoutRunnable: Runnable? = null
    
    // Cached values to avoid re-reading (using persistent storage)
    private var cachedReadingDuration: Int? = null
    /**
     * Both caches mirror SharedPreferences. They are loaded in init, updated after a successful
     * two-byte read, and updated when a write is queued. cachedReadingDuration is read back here
     * as the fallback in continueReadingDuration.
     */
    private var cachedSleepDuration: Int? = null
    
    /**
     * Runs after the property initializers above it, so context and the caches' fields exist. A
     * missing key and a stored -1 both load as null.
     */
    init {
        // Load cached values from persistent storage on startup
        cachedReadingDuration = loadCachedReadingDuration()
        cachedSleepDuration = loadCachedSleepDuration()
        debugLog("BleManager initialized - loaded cached reading duration: ${cachedReadingDuration}, sleep duration: ${cachedSleepDuration}")
    }
    
    // Callbacks for write operations
    internal var writeReadingDurationCallback: ((Boolean) -> Unit)? = null
    /**
     * Each write slot is filled by its write method before queueing, then taken and cleared in
     * onCharacteristicWrite and called with true only for GATT_SUCCESS. When permission is
     * missing, the write method clears the slot itself before answering false, so the caller hears
     * once.
     */
    internal var writeSleepDurationCallback: ((Boolean) -> Unit)? = null
    internal var writeReadingModeCallback: ((Boolean) -> Unit)? = null
    internal var writeReadingStateCallback: ((Boolean) -> Unit)? = null
    internal var writeBeepEnabledCallback: ((Boolean) -> Unit)? = null
    internal var writeConsecutiveLoopRereadDelayCallback: ((Boolean) -> Unit)? = null
    
    
    companion object {
        /**
         * Makes a write to INSTANCE by one thread visible to the unlocked read in getInstance on
         * another thread.
         */
        @Volatile
        private var INSTANCE: BleManager? = null
        
        // Configuration
        private val SUPPORTED_DEVICE_NAME_PREFIXES = listOf("Garlezo", "Sarbatag")
        
        /**
         * After the lock is taken, INSTANCE is read again, so two threads that both passed the
         * fast check still create only one manager. Only the application context is stored, so an
         * Activity passed in is never held by the singleton.
         */
        fun getInstance(context: Context): BleManager {
            // 1. Vérification rapide sans lock
            val instance = INSTANCE
            if (instance != null) {
                return instance
            }
            
            // 2. Bloc synchronisé si l'instance est nulle
            return synchronized(this) {
                // 3. Double vérification : est-ce que quelqu'un d'autre a créé 
                // l'instance pendant que je me préparais à le faire ?
                val existing = INSTANCE
                if (existing == null) {
                    // Création sécurisée
                    val newInstance = BleManager(context.applicationContext)
                    INSTANCE = newInstance
                    newInstance
                } else {
                    existing
                }
            }
        }
        
        /**
         * The start is reported only as a debug message, because BleCallback has no dedicated
         * scan-start callback.
         */
        @JvmStatic
        fun notifyScanStarted(manager: BleManager) {
            manager.callback?.onDebugMessage("BLE scan started")
        }

        @JvmStatic
        fun notifyScanStopped(manager: BleManager) {
            manager.callback?.onScanCompleted()
        }

        /**
         * Sends nothing while bluetoothGatt is null, since the device comes from the current GATT
         * client.
         */
        @JvmStatic
        fun notifyConnected(manager: BleManager) {
            manager.bluetoothGatt?.device?.let { manager.callback?.onDeviceConnected(it) }
        }

        @JvmStatic
        fun notifyDisconnected(manager: BleManager) {
            manager.callback?.onDeviceDisconnected()
        }

        /** Connection timeout: the attempt is torn down and the listener told why. */
        @JvmStatic
        fun notifyConnectionFailed(manager: BleManager) {
            // Acts only while an attempt is still open. Once STATE_CONNECTED has been handled or
            // any disconnect path has run, isConnecting is false and a late call does nothing.
            if (manager.isConnecting) {
                manager.debugLog("Connection timeout reached, aborting")
                // Copied first because disconnect sets callback to null. Without the copy the
                // timeout error would reach no one.
                val prevCallback = manager.callback
                manager.disconnect()
                prevCallback?.onError("Timeout connexion BLE")
            }
        }

        /** End of a manual scan. */
        @JvmStatic
        fun handleScanTimeout(manager: BleManager) {
            // A continuous scan ignores this call, since it ends only through stopScan. A manual
            // scan that the user already stopped is skipped through isScanning.
            if (manager.isScanning && !manager.continuousScanning) {
                manager.stopScan()
                manager.callback?.onScanCompleted()
            }
        }

        /** Connects again to the saved reader, if there is one. */
        @JvmStatic
        fun retryConnect(manager: BleManager) {
            // The elvis return makes this a no-op when no reader MAC is saved. getRemoteDevice
            // builds a device object from the address without scanning for it.
            val address = manager.getSavedGarlezoMacAddress() ?: return
            manager.bluetoothAdapter?.getRemoteDevice(address)?.let { manager.connectToDevice(it) }
        }

        @JvmStatic
        fun discoverServicesDelayed(manager: BleManager) {
            // Without connect permission or without a current client, nothing happens.
            if (PermissionHelper.canConnectBle(manager.context)) {
                manager.bluetoothGatt?.discoverServices()
            }
        }

        /** Delayed CCCD write of the battery level or reading state subscription. */
        @JvmStatic
        fun writeDescriptor(descriptor: BluetoothGattDescriptor, manager: BleManager) {
            // Set descriptor value to enable notifications and use queuing system
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // The completion lambda is chosen by the descriptor's characteristic: the battery
            // level UUID gets BatteryLevelNotificationQueued, and any other UUID gets
            // ReadingStateNotificationQueued.
            val queued: () -> Unit = if (descriptor.characteristic.uuid == BATTERY_LEVEL_CHARACTERISTIC_UUID) {
                BatteryLevelNotificationQueued(manager)
            } else {
                ReadingStateNotificationQueued(manager)
            }
            // Queued behind any pending operations. The chosen lambda runs once
            // processNextOperation starts this write.
            manager.queueBleOperation(BleOperationType.WRITE_DESCRIPTOR, descriptor = descriptor, callback = queued)
        }

        @JvmStatic
        fun retryDescriptorWrite(descriptor: BluetoothGattDescriptor, manager: BleManager) {
            // Requeues the write with no completion lambda and leaves descriptor.value untouched,
            // so the value sent is whatever an earlier call set.
            manager.queueBleOperation(BleOperationType.WRITE_DESCRIPTOR, descriptor = descriptor)
        }

        // BLE Service UUIDs
        internal val GARLEZO_SERVICE_UUID = UUID.fromString("c3fd454c-2c4b-481e-ad07-49a40ce36435")
        /**
         * Only this characteristic must exist for onServicesDiscovered to accept a connection. For
         * the others, each read or write method answers null or false when its characteristic is
         * absent.
         */
        internal val CHIP_SCAN_CHARACTERISTIC_UUID = UUID.fromString("00000a0a-0000-1000-8000-00805f9b34fb")
        
        // BLE Characteristic UUIDs (Settings)
        internal val READING_MODE_CHARACTERISTIC_UUID = UUID.fromString("00000a0b-0000-1000-8000-00805f9b34fb")
        internal val READING_DURATION_CHARACTERISTIC_UUID = UUID.fromString("00000a0c-0000-1000-8000-00805f9b34fb")
        internal val READING_STATE_CHARACTERISTIC_UUID = UUID.fromString("00000a0d-0000-1000-8000-00805f9b34fb")
        internal val CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID = UUID.fromString("00000a0e-0000-1000-8000-00805f9b34fb")

        // BLE Characteristic UUIDs (Settings)
        internal val BEEP_ENABLED_CHARACTERISTIC_UUID = UUID.fromString("00000b0a-0000-1000-8000-00805f9b34fb")
        internal val SLEEP_DURATION_CHARACTERISTIC_UUID = UUID.fromString("00000b0b-0000-1000-8000-00805f9b34fb")
        /**
         * Battery level has two sources: notifications handled in onCharacteristicChanged and
         * one-shot reads through readBatteryLevel. Both decode byte 0 as unsigned.
         */
        internal val BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00000b0c-0000-1000-8000-00805f9b34fb")
        
        // BLE Read Characteristic UUIDs (Firmware)
        internal val FIRMWARE_VERSION_CHARACTERISTIC_UUID = UUID.fromString("00000c0a-0000-1000-8000-00805f9b34fb")
    }
    
    // BLE Callback
    private val gattCallback = object : BluetoothGattCallback() {
        // The status argument is not examined; newState alone picks the branch. Other states, such
        // as connecting or disconnecting, match no branch and change nothing.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    debugLog("Connected to GATT server")
                    // Clear connection timeout
                    connectionTimeoutRunnable?.let { connectionStateHandler.removeCallbacks(it) }
                    connectionTimeoutRunnable = null
                    // The attempt is over once the link is up.
                    isConnecting = false
                    // Attempt service discovery
                    if (PermissionHelper.canConnectBle(context)) {
                        debugLog("Starting service discovery...")
                        // The return value only says whether the request was accepted. The outcome
                        // comes later in onServicesDiscovered, and isConnected stays false until
                        // that sets connectedGarlezoDeviceAddress.
                        val discoveryResult = gatt.discoverServices()
                        debugLog("Service discovery initiated: $discoveryResult")
                        
                        // A refused request is only logged here. The 8 s timeout has already been
                        // removed above, so it will not end this attempt.
                        if (!discoveryResult) {
                            debugLog("Initial service discovery failed")
                        }
                    } else {
                        debugLog("No BLUETOOTH_CONNECT permission for service discovery")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    debugLog("Disconnected from GATT server")
                    // Clear connection timeout
                    connectionTimeoutRunnable?.let { connectionStateHandler.removeCallbacks(it) }
                    connectionTimeoutRunnable = null
                    // closeGatt clears bluetoothGatt only when it is this same object. The
                    // explicit null below also covers a report for an older client.
                    closeGatt(gatt)
                    bluetoothGatt = null
                    // Clearing the address makes isConnected false right away, so public reads and
                    // writes started after this point answer null or false.
                    connectedGarlezoDeviceAddress = null
                    isConnecting = false
                    // Stop reading state polling when disconnected
                    stopReadingStatePolling()
                    lastKnownReadingState = null
                    // Clear operation queue when disconnected
                    clearBleQueue()
                    callback?.onDeviceDisconnected()
                    // Arrêter l'auto-reconnexion en cas de déconnexion involontaire
                    if (isAutoReconnecting) {
                        // Auto-reconnection mode ends on any reported disconnect.
                        // startAutoReconnection must be called again to resume it.
                        stopAutoReconnection()
                    }
                }
            }
        }
        
        // Connection is only treated as usable once discovery succeeds and both the Garlezo service
        // and its chip scan characteristic are present. Otherwise the link is dropped and onError
        // tells the listener why.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            debugLog("onServicesDiscovered called with status: $status")
            // Ne pas gérer l'état ici, seulement dans checkAndUpdateConnectionState()
            if (status == BluetoothGatt.GATT_SUCCESS) {
                debugLog("Services discovered successfully")
                
                // Récupérer les services découverts
                val discoveredServices = gatt.services
                debugLog("Service discovery details:")
                debugLog("  Total services discovered: ${discoveredServices.size}")
                for (service in discoveredServices) {
                    debugLog("  Service found: ${service.uuid}")
                    for (characteristic in service.characteristics) {
                        debugLog("    Characteristic: ${characteristic.uuid}, properties: ${characteristic.properties}")
                        // Log des descripteurs pour debug
                        for (descriptor in characteristic.descriptors) {
                            debugLog("      Descriptor: ${descriptor.uuid}")
                        }
                    }
                }
                
                val garlezoService = gatt.getService(GARLEZO_SERVICE_UUID)

                if (garlezoService != null) {
                    // Service Garlezo trouvé (potentiellement une reconnexion de l'appareil sauvegardé)
                    debugLog("Garlezo service found: $GARLEZO_SERVICE_UUID")
                    val garlezoChar = garlezoService.getCharacteristic(CHIP_SCAN_CHARACTERISTIC_UUID)
                    debugLog("Garlezo characteristic search: $CHIP_SCAN_CHARACTERISTIC_UUID")
                    // connectedGarlezoDeviceAddress is set only on this path. isConnected() needs
                    // it, so every public read or write returns null or false until discovery has
                    // found the chip scan characteristic.
                    if (garlezoChar != null) {
                        debugLog("Garlezo characteristic found, subscribing to notifications...")
                        // Mettre à jour la MAC de l'appareil connecté
                        connectedGarlezoDeviceAddress = gatt.device.address
                        // The three subscriptions start in a fixed order: the chip scan descriptor
                        // goes straight onto the queue, while reading state and battery level are
                        // posted with 500 ms and 1000 ms delays.
                        subscribeToChipScanNotifications(gatt)
                        // S'abonner aussi aux notifications de présence des batteries
                        subscribeToBatteryLevelNotifications(gatt)
                        // S'abonner aussi aux notifications de l'état de lecture
                        subscribeToReadingStateNotifications(gatt)
                        // Démarrer le monitoring de l'état de connexion
                        debugLog("Starting connection state monitoring after successful service discovery")
                        // Monitoring starts only on this path. A chain that is already running
                        // makes the call return early, so repeated discoveries after reconnects do
                        // not stack checks.
                        startConnectionStateMonitoring()
                        // Synchroniser l'état UI via la logique centralisée
                        checkAndUpdateConnectionState()
                        // onConnectionStateChanged fires before onDeviceConnected, and only when
                        // the computed state differs from the last one reported.
                        callback?.onDeviceConnected(gatt.device)
                    } else {
                        debugLog("Garlezo characteristic not found")
                        val availableChars = garlezoService.characteristics.map { it.uuid.toString() }
                        debugLog("Available characteristics: $availableChars")
                        // gatt.disconnect only starts the teardown. Fields are cleared later in
                        // the STATE_DISCONNECTED branch, when the platform reports it.
                        gatt.disconnect()
                        callback?.onError("Service Garlezo trouvé mais caractéristique de scan de puces manquante")
                    }
                } else {
                    // Pas de service Garlezo trouvé (appareil potentiellement incorrect)
                    debugLog("Garlezo service not found")
                    val availableServices = gatt.services.map { it.uuid.toString() }
                    debugLog("Available services: $availableServices")
                    gatt.disconnect()
                    callback?.onError("Firmware de l'appareil non supporté")
                }
            } else {
                debugLog("Service discovery failed with status: $status")
                // operationCompleted clears the busy flag and any operation timeout, then checks
                // the queue again after 50 ms.
                operationCompleted() // Complete the operation properly
                callback?.onError("Échec de la découverte des services")
                // As on the other failures above, the link is dropped.
                gatt.disconnect()
            }
        }
        
        // Dispatches by characteristic UUID and reads the payload from characteristic.value.
        // Notifications never call operationCompleted, so they neither wait for nor advance the
        // queue.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notification characteristics don't need the operation queue - they can happen concurrently
            val data = characteristic.value
            // Hex form used only for the log lines below, with null becoming an empty string.
            // Example: bytes 0x01, 0x2C become "012c".
            val dataString = data?.joinToString("") { "%02x".format(it) } ?: ""
            
            when (characteristic.uuid) {
                CHIP_SCAN_CHARACTERISTIC_UUID -> {
                    debugLog("Chip scan notification received")
                    // The payload is indexed up to byte 18, so this branch needs at least 19
                    // bytes: byte 0 is the internal chip flag, bytes 1 to 16 the chip ID, byte 17
                    // the RSSI and byte 18 the battery level. Any non-zero flag byte counts as
                    // internal.
                    val isInternalChip = characteristic.value[0].toInt() != 0
                    debugLog("Internal chip scanned: $isInternalChip")
                    // The end index of copyOfRange is exclusive, so 1 to 17 gives 16 bytes and a
                    // 32-character lowercase hex ID.
                    val chipId = characteristic.value.copyOfRange(1, 17).joinToString("") { "%02x".format(it) }
                    debugLog("Chip ID scanned: $chipId")
                    // No 0xFF mask here, so the byte is read as signed: 0xC4 gives -60.
                    val rssi = characteristic.value[17].toInt()
                    debugLog("Chip RSSI: $rssi")
                    // Masked with 0xFF so the level is unsigned: 0x64 gives 100, and 0xC8 gives
                    // 200 instead of -56.
                    val batteryLevel = characteristic.value[18].toInt() and 0xFF
                    debugLog("Battery level: $batteryLevel%")

                    // Example: payload 01, sixteen bytes 0xAB, then C4 and 50, is sent as
                    // "true|abab…ab|-60|80", with 32 hex digits in the middle field.
                    callback?.onDataReceived("$isInternalChip|$chipId|$rssi|$batteryLevel")
                }
                
                BATTERY_LEVEL_CHARACTERISTIC_UUID -> {
                    debugLog("Battery level notification received: $dataString")
                    if (data != null && data.isNotEmpty()) {
                        val level = data[0].toInt() and 0xFF
                        debugLog("Battery level changed: $level%")
                        callback?.onBatteryLevelChanged(level)
                    } else {
                        debugLog("Battery level notification data is null or empty")
                    }
                }
                
                READING_STATE_CHARACTERISTIC_UUID -> {
                    debugLog("Reading state notification received: $dataString")
                    if (data != null && data.isNotEmpty()) {
                        // Any non-zero first byte counts as reading; only 0x00 means OFF.
                        val isReading = data[0].toInt() != 0
                        debugLog("Reading state changed: ${if (isReading) "ON" else "OFF"}")
                        // Update UI immediately for reading state changes
                        callback?.onReadingStateChanged(isReading)
                        
                        // If reading finished (state goes to OFF), refresh reading duration
                        if (!isReading) {
                            debugLog("Reading finished - refreshing reading duration")
                            // The refreshed value lands in cachedReadingDuration and its stored
                            // copy through handleReadingDurationCharacteristicRead, while this
                            // lambda only logs. Queueing this read also replaces any
                            // readReadingDuration callback still waiting.
                            readReadingDuration { duration ->
                                duration?.let {
                                    debugLog("Reading duration refreshed: ${it}s")
                                }
                            }
                        }
                    } else {
                        debugLog("Reading state notification data is null or empty")
                    }
                }
                
                else -> {
                    debugLog("Unknown characteristic notification: ${characteristic.uuid}")
                }
            }
        }
        
        // Each handler takes its parked callback before decoding, so the slot is empty afterwards
        // even when the status is a failure and the callback receives null. Unknown UUIDs are
        // logged and still advance the queue.
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            when (characteristic.uuid) {
                FIRMWARE_VERSION_CHARACTERISTIC_UUID -> {
                    handleFirmwareVersionCharacteristicRead(characteristic, status)
                }
                BEEP_ENABLED_CHARACTERISTIC_UUID -> {
                    handleBeepEnabledCharacteristicRead(characteristic, status)
                }
                SLEEP_DURATION_CHARACTERISTIC_UUID -> {
                    handleSleepDurationCharacteristicRead(characteristic, status)
                }
                BATTERY_LEVEL_CHARACTERISTIC_UUID -> {
                    handleBatteryLevelCharacteristicRead(characteristic, status)
                }
                READING_MODE_CHARACTERISTIC_UUID -> {
                    handleReadingModeCharacteristicRead(characteristic, status)
                }
                READING_DURATION_CHARACTERISTIC_UUID -> {
                    handleReadingDurationCharacteristicRead(characteristic, status)
                }
                READING_STATE_CHARACTERISTIC_UUID -> {
                    handleReadingStateCharacteristicRead(characteristic, status)
                }
                CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID -> {
                    handleConsecutiveLoopRereadDelayCharacteristicRead(characteristic, status)
                }
                else -> {
                    debugLog("Read operation not implemented for characteristic: ${characteristic.uuid}")
                }
            }
            
            // Always complete the operation to process next in queue
            operationCompleted()
        }
        
        // Each branch passes a lambda that reads the matching write slot and clears it in one
        // step. handleCharacteristicWriteResult thus gets the callback exactly once, and a later
        // write starts from an empty slot. Unknown UUIDs are logged and still advance the queue.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            when (characteristic.uuid) {
                READING_DURATION_CHARACTERISTIC_UUID -> {
                    handleCharacteristicWriteResult(status, "Reading duration") {
                        val pending = writeReadingDurationCallback
                        writeReadingDurationCallback = null
                        pending
                    }
                }
                SLEEP_DURATION_CHARACTERISTIC_UUID -> {
                    handleCharacteristicWriteResult(status, "Sleep duration") {
                        val pending = writeSleepDurationCallback
                        writeSleepDurationCallback = null
                        pending
                    }
                }
                READING_MODE_CHARACTERISTIC_UUID -> {
                    handleCharacteristicWriteResult(status, "Reading mode") {
                        val pending = writeReadingModeCallback
                        writeReadingModeCallback = null
                        pending
                    }
                }
                READING_STATE_CHARACTERISTIC_UUID -> {
                    handleCharacteristicWriteResult(status, "Reading state") {
                        val pending = writeReadingStateCallback
                        writeReadingStateCallback = null
                        pending
                    }
                }
                BEEP_ENABLED_CHARACTERISTIC_UUID -> {
                    handleCharacteristicWriteResult(status, "Beep enabled") {
                        val pending = writeBeepEnabledCallback
                        writeBeepEnabledCallback = null
                        pending
                    }
                }
                CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID -> {
                    handleCharacteristicWriteResult(status, "Consecutive loop reread delay") {
                        val pending = writeConsecutiveLoopRereadDelayCallback
                        writeConsecutiveLoopRereadDelayCallback = null
                        pending
                    }
                }
                else -> {
                    debugLog("Unknown characteristic write result: ${characteristic.uuid}, status: $status")
                }
            }
            
            // Always complete the operation to process next in queue
            operationCompleted()
        }
        
        // Every branch calls operationCompleted, on success or failure, so a failed CCCD write
        // cannot stall the queue. Only a failed write to the 00002902 descriptor reaches the
        // listener, as onError.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            debugLog("onDescriptorWrite: descriptor=${descriptor.uuid} status=$status")
            
            when (descriptor.uuid) {
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        debugLog("Notifications enabled successfully")
                        operationCompleted() // Complete the operation properly
                    } else {
                        debugLog("Failed to enable notifications: $status")
                        operationCompleted() // Complete the operation properly
                        callback?.onError("Échec de l'activation des notifications")
                    }
                }
                else -> {
                    debugLog("Unknown descriptor write: ${descriptor.uuid}, status: $status")
                    operationCompleted() // Complete the operation properly
                }
            }
        }
    }
    
    // ScanCallback unique pour éviter les instances multiples
    private val scanCallback = object : ScanCallback() {
        // Runs once per advertisement received. Every packet refreshes rawScanLog, but a device is
        // added to discoveredDevices and reported only the first time it passes the filter.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val scanRecord = result.scanRecord
            
            // device.name is null for devices that advertise no name, and is not read without the
            // connect permission. Such devices are logged but never added.
            val deviceName = if (PermissionHelper.canConnectBle(context)) device.name else null
            val deviceAddress = device.address
            val rssi = result.rssi

            // Verbose: include all advertisement details
            val advFlags = scanRecord?.advertiseFlags
            val advTxPower = scanRecord?.txPowerLevel
            val tsNanos = result.timestampNanos
            val serviceUuids = scanRecord?.serviceUuids?.joinToString(",") { it.toString() }
            // Manufacturer data is summarised as id:length pairs, for example "89:6,117:2". Its
            // bytes are never included.
            val manufacturerIds = scanRecord?.manufacturerSpecificData?.let { arr ->
                // android.util.SparseArray<ByteArray!>
                val size = arr.size()
                (0 until size).joinToString(",") { idx ->
                    val key = arr.keyAt(idx)
                    // A null entry counts as length 0.
                    val len = arr.valueAt(idx)?.size ?: 0
                    "$key:$len"
                }
            }
            val serviceDataUuids = scanRecord?.serviceData?.keys?.joinToString(",") { it.toString() }
            val primaryPhy = result.primaryPhy
            val secondaryPhy = result.secondaryPhy
            val connectable = result.isConnectable

            // Optional fields are appended only when present, so lines for different devices can
            // carry different sets of keys.
            val info = buildString {
                append("callbackType=")
                append(callbackType)
                append(" | address=")
                append(deviceAddress)
                append(" | name=")
                append(deviceName ?: "(null)")
                append(" | rssi=")
                append(rssi)
                if (advTxPower != null) {
                    append(" | txPower=").append(advTxPower)
                }
                if (advFlags != null) {
                    append(" | advFlags=0x").append(Integer.toHexString(advFlags))
                }
                if (!serviceUuids.isNullOrEmpty()) {
                    append(" | serviceUuids=[").append(serviceUuids).append(']')
                }
                if (!serviceDataUuids.isNullOrEmpty()) {
                    append(" | serviceDataUuids=[").append(serviceDataUuids).append(']')
                }
                if (!manufacturerIds.isNullOrEmpty()) {
                    append(" | manufacturerData=[").append(manufacturerIds).append(']')
                }
                append(" | primaryPhy=").append(primaryPhy)
                append(" | secondaryPhy=").append(secondaryPhy)
                append(" | connectable=").append(connectable)
                append(" | tsNanos=").append(tsNanos)
            }
            // Store raw line keyed by MAC (replaces previous entry for same device)
            synchronized(rawScanLog) { rawScanLog[deviceAddress] = info }
            debugLog("BLE device found: $info")
            debugLog("isSupportedDeviceName: ${isSupportedDeviceName(deviceName)}")
            val hasPerm = PermissionHelper.canConnectBle(context)
            debugLog("hasConnectPermission: $hasPerm")
            debugLog("contains in discoveredDevices: ${discoveredDevices.contains(device)}")
            
            // Filter: only accept devices with supported name prefixes and valid connection
            if (isSupportedDeviceName(deviceName) && hasPerm && !discoveredDevices.contains(device)) {
                debugLog("Adding device to discovered list: $deviceName")
                // Reached only after the contains check above. BluetoothDevice compares by
                // address, so repeated packets from one MAC add it once and report it once.
                discoveredDevices.add(device)
                callback?.onDeviceDiscovered(device, rssi)
                // Ajouter au cache des adresses d'appareils connus
                preferenceManager.addKnownDeviceAddress(deviceAddress)
            } else {
                debugLog("Device not added - name supported: ${isSupportedDeviceName(deviceName)}, permissions: $hasPerm, already in list: ${discoveredDevices.contains(device)}")
            }
        }
        
        // Known platform error codes map to French messages; any other code is reported with its
        // number.
        override fun onScanFailed(errorCode: Int) {
            val errorMessage = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> "Scan déjà démarré"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "Échec d'enregistrement de l'application"
                SCAN_FAILED_INTERNAL_ERROR -> "Erreur interne"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "Fonctionnalité non supportée"
                else -> "Scan échoué: $errorCode"
            }
            callback?.onError(errorMessage)
        }
    }
    
    /**
     * This object is passed to the platform scanner in startScan, stopScan and restartScan. The
     * platform stops a scan only when stopScan receives the same callback object that started it.
     */
    internal val bleScanCallback = BleScanCallback(this)

    /**
     * Replaces the single listener; passing null silences all reports. It is needed again after
     * every disconnect, which clears the listener.
     */
    fun setCallback(callback: BleCallback?) {
        this.callback = callback
    }
    
    /**
     * Manual scan: earlier results are cleared, and a task is posted to run 6 s later.
     */
    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        return startScan(false)
    }
    
    /**
     * A scan that restarts every 7 s, 6 s running and a 1 s pause in restartScan, until stopScan.
     * Results from earlier cycles are kept.
     */
    @SuppressLint("MissingPermission")
    fun startContinuousScan(): Boolean {
        return startScan(true)
    }
    
    /**
     * Returns false when Bluetooth is off or scan permission is missing, each with an onError, or
     * when a scan is already running, which is only logged. Otherwise it returns true once the
     * request is issued. isScanning is set before the platform call, whose outcome arrives through
     * the scan callback.
     */
    @SuppressLint("MissingPermission")
    internal fun startScan(continuous: Boolean): Boolean {
        if (!isBluetoothEnabled()) {
            callback?.onError("Bluetooth n'est pas activé")
            return false
        }
        
        if (!PermissionHelper.canScanBle(context)) {
            callback?.onError("Permission Bluetooth scan manquante")
            return false
        }
        
        if (isScanning) {
            debugLog("Scan already in progress")
            return false
        }

        // Clear discovered devices and raw log only if this is a new fresh scan (not continuing)
        if (!continuous) {
            // Only a manual start clears results. The continuous restarts call startScan(true), so
            // devices found in earlier cycles stay listed.
            discoveredDevices.clear()
            synchronized(rawScanLog) { rawScanLog.clear() }
        }
        
        // Set continuous scanning flag
        continuousScanning = continuous
        isScanning = true
        // Each start resets the retry counter and drops any pending retry, so two retry chains
        // never run together.
        scanRetryCount = 0

        // Cancel any pending retry from a previous scan
        scanRetryRunnable?.let { scanHandler.removeCallbacks(it) }
        scanRetryRunnable = null
        
        // Build scan settings - low latency, all PHYs when extended advertising is supported
        val settingsBuilder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        
        // setLegacy(false) and setPhy exist only from API 26. With them, the scan also receives
        // extended advertisements on every PHY the adapter supports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (bluetoothAdapter?.isLeExtendedAdvertisingSupported == true) {
                settingsBuilder.setLegacy(false)
                settingsBuilder.setPhy(
                    ScanSettings.PHY_LE_ALL_SUPPORTED
                )
            }
        }
        
        val scanSettings = settingsBuilder.build()
        
        debugLog("Starting BLE scan (continuous: $continuous)")
        // A null filter list means no hardware filtering. Every advertiser is delivered, and name
        // filtering happens in the callback.
        getBluetoothLeScanner()?.startScan(null, scanSettings, bleScanCallback)

        if (continuous) {
            // Schedule a restart after 6 s to refresh the BLE state
            scanRestartRunnable = Runnable {
                if (continuousScanning) {
                    restartScan()
                }
            }
            // Kept in scanRestartRunnable so stopScan can remove it before it fires.
            scanHandler.postDelayed(scanRestartRunnable!!, 6000)
        } else {
            // Schedule stop for manual scans
            scanHandler.postDelayed(BleManagerTask(this, 5), 6000)
        }
        
        return true
    }
    
    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Returns at once when neither flag is set, so repeated calls do nothing. Clearing
        // continuousScanning below also makes any restart Runnable that is already running stop at
        // its own flag check.
        if (!isScanning && !continuousScanning) return

        debugLog("Stopping BLE scan")

        // Cancel any scheduled restart or retry
        scanRestartRunnable?.let {
            scanHandler.removeCallbacks(it)
            scanRestartRunnable = null
        }
        scanRetryRunnable?.let {
            scanHandler.removeCallbacks(it)
            scanRetryRunnable = null
        }
        scanRetryCount = 0

        // Reset continuous scanning flag
        continuousScanning = false

        // The flags are reset whether or not the platform call runs, so the manager reports
        // stopped either way.
        if (PermissionHelper.canScanBle(context)) {
            getBluetoothLeScanner()?.stopScan(bleScanCallback)
        }
        isScanning = false
        debugLog("BLE scan stopped")
    }
    
    /**
     * Only one attempt runs at a time. isConnecting stays true until the link is up or a disconnect
     * path clears it.
     */
    @SuppressLint("MissingPermission")
    fun connectToDevice(device: BluetoothDevice) {
        debugLog("connectToDevice called for ${if (PermissionHelper.canConnectBle(context)) device.name else null} (${device.address})")
        // Guard against overlapping attempts: a second call while an attempt is open is only
        // logged.
        if (isConnecting) {
            debugLog("Connection already in progress, ignoring")
            return
        }
        
        if (!PermissionHelper.canConnectBle(context)) {
            callback?.onError("Permission Bluetooth connect manquante")
            return
        }
        
        isConnecting = true
        debugLog("Starting BLE connection process")

        // Ajouter un timeout de 8 secondes pour la connexion
        connectionTimeoutRunnable?.let { connectionStateHandler.removeCallbacks(it) }
        // The timeout task goes 8000 ms out on connectionStateHandler. It is removed when the link
        // comes up, on every disconnect path, or by the next attempt just above.
        connectionTimeoutRunnable = BleManagerTask(this, 4)
        connectionStateHandler.postDelayed(connectionTimeoutRunnable!!, 8000)
        
        // Scanning stops before connecting, and any previous client is closed, so only one GATT
        // client is open at a time.
        stopScan()
        bluetoothGatt?.let { closeGatt(it) }
        // autoConnect false asks for a direct connection attempt instead of a background wait for
        // the device. Events for this client go to a BleGattCallback built for this manager.
        bluetoothGatt = device.connectGatt(context, false, BleGattCallback(this))
    }
    
    /**
     * Nothing here connects. It sets isAutoReconnecting, tells the listener and starts a
     * continuous scan, and without a saved reader it only logs and returns.
     */
    fun startAutoReconnection() {
        if (!preferenceManager.hasSavedGarlezo()) {
            debugLog("No saved Garlezo device - no auto-reconnection")
            return
        }
        
        debugLog("Starting auto-reconnection to saved Garlezo: ${preferenceManager.getSavedGarlezoMacAddress()}")
        isAutoReconnecting = true
        callback?.onAutoReconnectionStarted()
        
        // Start continuous scan to find the specific saved device
        startContinuousScan()
    }
    
    /**
     * Order matters. disconnect comes first and also clears the listener. Forgetting the saved MAC
     * then makes determineCurrentConnectionState fall back to DEVICE_SELECTION. Last, a continuous
     * scan starts to find a new reader.
     */
    fun changeGarlezoDevice() {
        debugLog("Changing Garlezo device - clearing saved MAC and starting scan")
        // Disconnect current device if connected
        disconnect()
        // Clear saved MAC address
        preferenceManager.clearSavedGarlezo()
        // Stop any auto-reconnection
        stopAutoReconnection()
        // Start fresh scan to find new devices
        startContinuousScan()
    }
    
    fun stopAutoReconnection() {
        debugLog("Stopping auto-reconnection")
        isAutoReconnecting = false
    }
    
    fun clearSavedGarlezo() {
        preferenceManager.clearSavedGarlezo()
    }
    
    /**
     * Tears down locally without waiting for a STATE_DISCONNECTED report. It closes the client,
     * cancels the recovery and timeout tasks, clears the connection fields, stops polling, empties
     * the queue and finally tells the listener that was set on entry. That listener is then gone,
     * so callers must call setCallback again before expecting further reports.
     */
    fun disconnect() {
        val prevCallback = callback // Sauvegarder la référence avant de mettre à null
        try {
            if (PermissionHelper.canConnectBle(context)) {
                bluetoothGatt?.disconnect()
                bluetoothGatt?.close()
            }
        } catch (e: Exception) {
            debugLog("Error during disconnect: ${e.message}")
        }
        gattErrorRecoveryRunnable?.let { connectionStateHandler.removeCallbacks(it) }
        gattErrorRecoveryRunnable = null

        callback = null
        connectionTimeoutRunnable?.let { connectionStateHandler.removeCallbacks(it) }
        connectionTimeoutRunnable = null

        bluetoothGatt = null
        connectedGarlezoDeviceAddress = null
        isConnecting = false
        // Stop reading state polling when disconnected
        stopReadingStatePolling()
        lastKnownReadingState = null
        // Clear operation queue when disconnected
        clearBleQueue()
        prevCallback?.onDeviceDisconnected()
    }
    
    /**
     * Also erases the known-address cache that scan results fill, so it resets more than
     * changeGarlezoDevice does, and it starts no scan.
     */
    fun disconnectAndForget() {
        disconnect()
        preferenceManager.clearSavedGarlezo()
        preferenceManager.clearKnownDeviceAddresses()
        debugLog("Device disconnected and forgotten")
    }
    
    /**
     * Returns a copy, so callers can iterate while scan results keep arriving.
     */
    fun getDiscoveredDevices(): List<BluetoothDevice> {
        return discoveredDevices.toList()
    }
    
    /**
     * One entry per MAC, in first-seen order: LinkedHashMap keeps a key's position when it is put
     * again, so a later packet replaces the line in place. Entries are joined with a blank line,
     * and the lock matches the one used by the scan callback and startScan.
     */
    fun getRawScanLog(): String {
        return synchronized(rawScanLog) {
            rawScanLog.entries.joinToString("\n\n", transform = RawScanLogEntryFormatter)
        }
    }

    /**
     * Re-applies the name filter using the live device.name. Without connect permission the result
     * is empty.
     */
    fun getGarlezoDevices(): List<BluetoothDevice> {
        return discoveredDevices.filter { device ->
            PermissionHelper.canConnectBle(context) && 
            isSupportedDeviceName(device.name)
        }
    }
    
    fun getKnownDeviceAddresses(): Set<String> {
        return preferenceManager.getKnownDeviceAddresses()
    }
    
    /**
     * The prefix match ignores case, so "GARLEZO-01" and "sarbatag x" both match. A null name never
     * matches.
     */
    internal fun isSupportedDeviceName(deviceName: String?): Boolean {
        return deviceName != null && SUPPORTED_DEVICE_NAME_PREFIXES.any { prefix ->
            deviceName.startsWith(prefix, ignoreCase = true)
        }
    }
    
    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled == true
    }
    
    /**
     * Both parts are needed: bluetoothGatt is set as soon as connectGatt returns, while
     * connectedGarlezoDeviceAddress is set only after discovery has found the chip scan
     * characteristic.
     */
    fun isConnected(): Boolean {
        return bluetoothGatt != null && connectedGarlezoDeviceAddress != null
    }
    
    fun getSavedGarlezoMacAddress(): String? {
        return preferenceManager.getSavedGarlezoMacAddress()
    }
    
    fun hasSavedGarlezo(): Boolean {
        return preferenceManager.hasSavedGarlezo()
    }
    
    /**
     * Without connect permission the caller gets cachedReadingDuration synchronously, which is
     * null if nothing was ever read or written. With permission, the answer comes later from
     * handleReadingDurationCharacteristicRead.
     */
    private fun continueReadingDuration(service: BluetoothGattService, callback: ((Int?) -> Unit)) {
        val characteristic = service.getCharacteristic(READING_DURATION_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            callback(null)
            return
        }
        readingDurationCallback = callback
        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for reading duration
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            readingDurationCallback = null
            // Return cached value if no permission
            callback(cachedReadingDuration)
        }
    }
    
    /**
     * Gives the same answer as hasConsecutiveLoopRereadDelayCharacteristic. The extra checks here
     * only add log lines explaining a false result.
     */
    fun isConsecutiveLoopRereadDelaySupported(): Boolean {
        if (!isConnected()) {
            debugLog("Consecutive loop reread delay support check: not connected -> supported=false")
            return false
        }
        val gatt = bluetoothGatt
        if (gatt == null) {
            debugLog("Consecutive loop reread delay support check: GATT is null -> supported=false")
            return false
        }
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Consecutive loop reread delay support check: Garlezo service not found -> supported=false")
            return false
        }
        debugLog(
            "Consecutive loop reread delay support check: available characteristics=[" +
                service.characteristics.joinToString(", ", transform = CharacteristicUuidFormatter) +
                "]"
        )

        val requestedUuid = CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID
        val supported = hasConsecutiveLoopRereadDelayCharacteristic()

        debugLog(
            "Consecutive loop reread delay support check: target=${requestedUuid} -> supported=$supported"
        )

        return supported
    }

    /**
     * Uses the same check, so the flash is shown only for readers whose service exposes the
     * consecutive loop reread delay characteristic.
     */
    fun shouldAnimateLastScannedFlash(): Boolean {
        return hasConsecutiveLoopRereadDelayCharacteristic()
    }

    /**
     * Reads only the service map cached at discovery, with no GATT traffic. The result is false
     * when not connected or when the service or characteristic is absent.
     */
    private fun hasConsecutiveLoopRereadDelayCharacteristic(): Boolean {
        if (!isConnected()) {
            return false
        }
        val gatt = bluetoothGatt ?: return false
        val service = gatt.getService(GARLEZO_SERVICE_UUID) ?: return false
        return service.getCharacteristic(CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID) != null
    }
    
    /**
     * Vérifie si l'appareil est réellement connecté
     * @return true si l'appareil est connecté et prêt à recevoir des notifications
     */
    private fun isActuallyConnected(): Boolean {
        // Stricter than isConnected, because it is also false while a new connection attempt is
        // open. The try turns any exception from reading the device into false.
        return try {
            bluetoothGatt != null && 
            connectedGarlezoDeviceAddress != null && 
            !isConnecting &&
            bluetoothGatt?.device != null
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Détermine l'état de connexion actuel basé sur l'état réel de l'appareil
     */
    private fun determineCurrentConnectionState(): ConnectionState {
        // Example: a saved reader with the link down gives LOADING, and with nothing saved it
        // gives DEVICE_SELECTION.
        return when {
            isActuallyConnected() -> ConnectionState.CONNECTED
            preferenceManager.hasSavedGarlezo() -> ConnectionState.LOADING
            else -> ConnectionState.DEVICE_SELECTION
        }
    }
    
    /**
     * Vérifie l'état actuel et déclenche le callback seulement si l'état a changé
     */
    private fun checkAndUpdateConnectionState() {
        // Example: after a disconnect with a saved reader, the next check moves CONNECTED to
        // LOADING and fires once; later checks with the same result fire nothing.
        val newState = determineCurrentConnectionState()
        if (newState != currentConnectionState) {
            debugLog("Connection state changed from $currentConnectionState to $newState")
            currentConnectionState = newState
            callback?.onConnectionStateChanged(newState)
        }
    }
    
    
    
    /**
     * Obtient l'état de connexion actuel
     */
    fun getCurrentConnectionState(): ConnectionState {
        return currentConnectionState
    }
    
    /**
     * Démarre le monitoring périodique de l'état de connexion
     */
    fun startConnectionStateMonitoring() {
        // A second call while active returns here, so only one check chain runs.
        if (isMonitoringActive) return
        
        isMonitoringActive = true
        debugLog("Starting connection state monitoring")
        scheduleConnectionStateCheck()
    }
    
    /**
     * Arrête le monitoring de l'état de connexion
     */
    fun stopConnectionStateMonitoring() {
        // Clearing the flag first also keeps a check that is already running from rescheduling
        // itself.
        isMonitoringActive = false
        connectionStateRunnable?.let { 
            connectionStateHandler.removeCallbacks(it) 
        }
        debugLog("Stopped connection state monitoring")
    }
    
    /**
     * Programme la prochaine vérification de l'état de connexion (toutes les 2 secondes)
     */
    private fun scheduleConnectionStateCheck() {
        if (!isMonitoringActive) return
        
        // Each run replaces connectionStateRunnable, so stopConnectionStateMonitoring always
        // removes the pending one. The chain repeats every 2000 ms while monitoring is active.
        connectionStateRunnable = Runnable {
            checkAndUpdateConnectionState()
            if (isMonitoringActive) {
                scheduleConnectionStateCheck()
            }
        }
        connectionStateHandler.postDelayed(connectionStateRunnable!!, 2000)
    }
    

    // Error handling state
    internal var scanRetryCount = 0
    /**
     * startScan and stopScan both cancel and clear this and reset scanRetryCount to 0.
     */
    internal var scanRetryRunnable: Runnable? = null
    /**
     * Set only by connectToDevice. It is cleared when the link comes up, on disconnect and on the
     * disconnected state report.
     */
    internal var connectionTimeoutRunnable: Runnable? = null
    internal var gattErrorRecoveryRunnable: Runnable? = null
    internal var isRefreshingServices = false

    // Auto-reconnection mechanism
    internal var isAutoReconnecting = false
    internal var connectedGarlezoDeviceAddress: String? = null // Store connected device MAC address

    // Connection state management to prevent multiple simultaneous attempts
    internal var isConnecting = false

    // Scan retry mechanism
    internal var scanRetryContinuous = false
    
    /**
     * Close GattClient.
     *
     * @param mGatt BluetoothGatt
     */
    internal fun closeGatt(mGatt: BluetoothGatt) {
        // Errors from close are only logged, so the rest of the teardown still runs.
        try {
            if (PermissionHelper.canConnectBle(context)) {
                mGatt.close()
            }
        } catch (e: Exception) {
            debugLog("Error while closing GATT: ${e.message}")
        }
        
        // Compared by reference, so closing an older client leaves the current bluetoothGatt in
        // place.
        if (mGatt == bluetoothGatt) {
            bluetoothGatt = null
        }
    }
    
    /**
     * Answers null at once when not connected, when the service or characteristic is missing, or
     * when permission is lacking. Otherwise the answer comes later through
     * handleReadingStateCharacteristicRead, where any non-zero first byte means reading.
     */
    @SuppressLint("MissingPermission")
    fun readReadingState(callback: ((Boolean?) -> Unit)) {
        debugLog("readReadingState called")
        if (!isConnected()) {
            debugLog("readReadingState: Not connected")
            callback(null)
            return
        }
        val gatt = bluetoothGatt
        if (gatt == null) {
            debugLog("readReadingState: GATT is null")
            callback(null)
            return
        }
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("readReadingState: Garlezo service not found")
            callback(null)
            return
        }
        val characteristic = service.getCharacteristic(READING_STATE_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("readReadingState: Reading state characteristic not found")
            callback(null)
            return
        }
        
        debugLog("readReadingState: Characteristic found, properties: ${characteristic.properties}")
        // Set before queueing because the response handler takes this slot. A second call before
        // the response replaces it.
        readingStateCallback = callback
        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for reading state
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            debugLog("readReadingState: No BLUETOOTH_CONNECT permission")
            readingStateCallback = null
            callback(null)
        }
    }

    /**
     * Start polling the reading state every second
     */
    fun startReadingStatePolling() {
        // Returns if already polling or not connected, so only one poll chain runs. The first read
        // happens 1 s after this call, not immediately.
        if (isPollingReadingState || !isConnected()) return
        
        debugLog("Starting reading state polling")
        isPollingReadingState = true
        scheduleNextPoll()
    }
    
    /**
     * Stop polling the reading state
     */
    private fun stopReadingStatePolling() {
        if (!isPollingReadingState) return
        
        debugLog("Stopping reading state polling")
        isPollingReadingState = false
        pollingRunnable?.let { pollingHandler.removeCallbacks(it) }
    }
    
    /**
     * Schedule the next polling iteration (1s)
     */
    private fun scheduleNextPoll() {
        // The connection check ends the chain without notice after a disconnect.
        if (!isPollingReadingState || !isConnected()) return
        
        pollingRunnable = Runnable { pollReadingState() }
        pollingHandler.postDelayed(pollingRunnable!!, POLLING_INTERVAL)
    }
    
    /**
     * Poll the reading state characteristic and update UI only if changed
     */
    private fun pollReadingState() {
        // The next poll is scheduled from inside the read callback, so reads never overlap. Trace
        // for answers null, true, true, false: keep polling, report ON and keep polling, keep
        // polling, report OFF and stop. A false stops polling even when no ON was seen first.
        if (!isPollingReadingState || !isConnected()) return
        
        // Read the reading state characteristic
        readReadingState { currentState ->
            when {
                currentState == true && lastKnownReadingState != true -> {
                    // State changed to ON
                    debugLog("POLLING: Reading state detected as ON")
                    lastKnownReadingState = true
                    callback?.onReadingStateChanged(true)
                    // Continue polling
                    scheduleNextPoll()
                }
                currentState == false -> {
                    // Reading finished (ON → OFF detected)
                    debugLog("POLLING: Reading finished detected, stopping polling")
                    lastKnownReadingState = false
                    callback?.onReadingStateChanged(false)
                    stopReadingStatePolling()
                }
                else -> {
                    // State hasn't changed or pending read, continue polling
                    scheduleNextPoll()
                }
            }
        }
    }
    
    
    /**
     * Starts the head of the queue unless an operation is in flight. A GATT call that returns
     * false, missing permission, or a missing characteristic or descriptor calls
     * operationCompleted immediately, so the queue moves on without waiting for the timeout.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun processNextOperation() {
        if (isProcessingQueue || bleOperationQueue.isEmpty()) return
        
        isProcessingQueue = true
        val operation = bleOperationQueue.removeAt(0)
        
        debugLog("Processing BLE operation: ${operation.type}")
        
        // Add 4-second timeout for this operation
        queueTimeoutRunnable?.let { queueHandler.removeCallbacks(it) }
        // After 4000 ms with no response, the queue advances and the listener gets onError.
        queueTimeoutRunnable = Runnable {
            debugLog("BLE operation timeout - forcing queue advance")
            operationCompleted()
            callback?.onError("Timeout opération BLE")
        }
        queueHandler.postDelayed(queueTimeoutRunnable!!, 4000)
        
        // Execute the operation
        when (operation.type) {
            BleOperationType.READ_CHARACTERISTIC -> {
                operation.characteristic?.let { characteristic ->
                    if (PermissionHelper.canConnectBle(context)) {
                        // readCharacteristic returns false when the stack refuses the request, for
                        // example while another GATT request on this client is still pending.
                        val success = bluetoothGatt?.readCharacteristic(characteristic) ?: false
                        if (!success) {
                            debugLog("Failed to execute read operation")
                            operationCompleted()
                        }
                    } else {
                        operationCompleted()
                    }
                } ?: run { operationCompleted() }
            }
            BleOperationType.WRITE_CHARACTERISTIC -> {
                operation.characteristic?.let { characteristic ->
                    if (PermissionHelper.canConnectBle(context)) {
                        val success = bluetoothGatt?.writeCharacteristic(characteristic) ?: false
                        if (!success) {
                            debugLog("Failed to execute write operation")
                            operationCompleted()
                        }
                    } else {
                        operationCompleted()
                    }
                } ?: run { operationCompleted() }
            }
            BleOperationType.WRITE_DESCRIPTOR -> {
                operation.descriptor?.let { descriptor ->
                    if (PermissionHelper.canConnectBle(context)) {
                        val success = bluetoothGatt?.writeDescriptor(descriptor) ?: false
                        if (!success) {
                            debugLog("Failed to execute descriptor write operation")
                            operationCompleted()
                        }
                    } else {
                        operationCompleted()
                    }
                } ?: run { operationCompleted() }
            }
        }
        
        // Run the operation's callback once the operation has been started
        operation.callback?.let { callback -> 
            callback()
        }
    }
    
    /**
     * Appends at the tail. If nothing is in flight the new operation starts during this call;
     * otherwise it waits for operationCompleted. The JVM monitor is reentrant, so the nested
     * synchronized call to processNextOperation does not block.
     */
    @Synchronized
    internal fun queueBleOperation(
        operationType: BleOperationType,
        characteristic: BluetoothGattCharacteristic? = null,
        descriptor: BluetoothGattDescriptor? = null,
        callback: (() -> Unit)? = null
    ) {
        val operation = BleOperation(operationType, characteristic, descriptor, callback)
        bleOperationQueue.add(operation)
        debugLog("Queued BLE operation: $operationType, queue size: ${bleOperationQueue.size}")
        
        // Start processing if not already processing
        processNextOperation()
    }
    
    /**
     * Frees the busy flag and cancels the timeout, then waits 50 ms on the main looper before
     * starting the next operation, leaving a short gap between GATT requests.
     */
    @Synchronized
    internal fun operationCompleted() {
        isProcessingQueue = false
        queueTimeoutRunnable?.let { queueHandler.removeCallbacks(it) }
        queueTimeoutRunnable = null
        
        debugLog("BLE operation completed, queue size: ${bleOperationQueue.size}")
        
        // Process next operation in queue with a small delay
        queueHandler.postDelayed({ processNextOperation() }, 50)
    }

    
    /**
     * Stops the platform scan and starts it again after 1000 ms. isScanning stays true during the
     * pause, so a startScan call in that window is refused; the delayed Runnable clears it just
     * before startScan(true).
     */
    private fun restartScan() {
        if (!continuousScanning) return
        
        debugLog("Restarting continuous scan")
        if (PermissionHelper.canScanBle(context)) {
            getBluetoothLeScanner()?.stopScan(bleScanCallback)
        }
        
        // Schedule restart after 1 second
        scanRestartRunnable = Runnable {
            if (continuousScanning) {
                isScanning = false
                startScan(true)
            }
        }
        scanHandler.postDelayed(scanRestartRunnable!!, 1000)
    }
    
    private fun getBluetoothLeScanner(): BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner

    internal fun debugLog(message: String) {
    }

    /**
     * Unlike the battery and reading state subscriptions, the descriptor write is queued at once
     * with no delay and no completion lambda, ahead of the two delayed descriptor writes.
     */
    internal fun subscribeToChipScanNotifications(gatt: BluetoothGatt) {
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service != null) {
            val characteristic = service.getCharacteristic(CHIP_SCAN_CHARACTERISTIC_UUID)
            if (characteristic != null) {
                debugLog("Found chip scan characteristic, subscribing to notifications")
                
                // Check if characteristic supports notifications
                val properties = characteristic.properties
                val isNotifySupported = properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                
                if (isNotifySupported) {
                    if (PermissionHelper.canConnectBle(context)) {
                        // Enable local notifications
                        val success = gatt.setCharacteristicNotification(characteristic, true)
                        debugLog("setCharacteristicNotification result: $success")
                        
                        // Find and write to the Client Characteristic Configuration Descriptor
                        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                        if (descriptor != null) {
                            // Set descriptor value to enable notifications
                            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            
                            // Use queuing system for descriptor write
                            queueBleOperation(BleOperationType.WRITE_DESCRIPTOR, descriptor = descriptor)
                        } else {
                            debugLog("Client Characteristic Configuration Descriptor not found")
                        }
                    }
                } else {
                    debugLog("Characteristic does not support notifications")
                }
            } else {
                debugLog("Chip scan characteristic not found")
            }
        } else {
            debugLog("Garlezo service not found")
        }
    }

    /**
     * The bytes are decoded with String(ByteArray), which uses the platform default charset (UTF-8
     * on Android), then trimmed. Empty data or a failed status gives null.
     */
    internal fun handleFirmwareVersionCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle firmware version response
        val callback = firmwareVersionCallback
        firmwareVersionCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                val version = String(data).trim()
                debugLog("Firmware version read: $version")
                callback?.invoke(version)
            } else {
                debugLog("Firmware version characteristic has no data")
                callback?.invoke(null)
            }
        } else {
            debugLog("Failed to read firmware version characteristic, status: $status")
            callback?.invoke(null)
        }
    }

    /**
     * Any non-zero first byte means enabled; empty data or a failed status gives null.
     */
    internal fun handleBeepEnabledCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle beep enabled response
        val callback = beepEnabledCallback
        beepEnabledCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                val isEnabled = data[0].toInt() != 0
                debugLog("Beep enabled read: ${if (isEnabled) "Activé" else "Désactivé"}")
                callback?.invoke(isEnabled)
            } else {
                debugLog("Beep enabled characteristic has no data")
                callback?.invoke(null)
            }
        } else {
            debugLog("Failed to read beep enabled characteristic, status: $status")
            callback?.invoke(null)
        }
    }
    /**
     * Needs at least two bytes, big-endian: 0x01 0x2C gives 256 + 44 = 300. A valid value updates
     * cachedSleepDuration and its stored copy before the caller hears it.
     */
    internal fun handleSleepDurationCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle sleep duration response
        val callback = sleepDurationCallback
        sleepDurationCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.size >= 2) {
                // 2-byte value: high byte first, low byte second
                val highByte = data[0].toInt() and 0xFF
                val lowByte = data[1].toInt() and 0xFF
                val duration = (highByte shl 8) or lowByte
                
                // Cache the sleep duration for future use
                cachedSleepDuration = duration
                saveCachedSleepDuration(duration)
                debugLog("Sleep duration read: $duration seconds")
                
                callback?.invoke(duration)
            } else {
                debugLog("Sleep duration characteristic has no data")
                callback?.invoke(null)
            }
        } else {
            debugLog("Failed to read sleep duration characteristic, status: $status")
            callback?.invoke(null)
        }
    }
    /**
     * Byte 0 read as unsigned, the same decoding as the notification path, so 0xFF gives 255.
     */
    internal fun handleBatteryLevelCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle battery level response
        val callback = batteryLevelCallback
        batteryLevelCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                val batteryLevel = data[0].toInt() and 0xFF
                debugLog("Battery level read: $batteryLevel%")
                callback?.invoke(batteryLevel)
            } else {
                debugLog("Battery level characteristic has no data")
                callback?.invoke(null)
            }
        } else {
            debugLog("Failed to read battery level characteristic, status: $status")
            callback?.invoke(null)
        }
    }
    /**
     * Non-zero means continuous, matching the 0x01 that writeReadingMode sends for continuous
     * mode.
     */
    internal fun handleReadingModeCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle reading mode response
        val callback = readingModeCallback
        readingModeCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                val isContinuous = data[0].toInt() != 0
                debugLog("Reading mode read: ${if (isContinuous) "Continu" else "À la demande"}")
                callback?.invoke(isContinuous)
            } else {
                debugLog("Reading mode characteristic has no data")
                callback?.invoke(null)
            }
        } else {
            debugLog("Failed to read reading mode characteristic, status: $status")
            callback?.invoke(null)
        }
    }
    /**
     * Same big-endian decoding as sleep duration: 0x0E 0x10 gives 14 × 256 + 16 = 3600. Shorter
     * data or a failed status leaves the cache as it was and answers null.
     */
    internal fun handleReadingDurationCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle reading duration response
        val callback = readingDurationCallback
        readingDurationCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.size >= 2) {
                // 2-byte value: high byte first, low byte second
                val high = data[0].toInt() and 0xFF
                val low = data[1].toInt() and 0xFF
                val duration = (high shl 8) or low
                
                // Cache the reading duration for future use
                cachedReadingDuration = duration
                saveCachedReadingDuration(duration)
                
                callback?.invoke(duration)
            } else {
                callback?.invoke(null)
            }
        } else {
            callback?.invoke(null)
        }
    }
    
    /**
     * Takes the slot before decoding, so a failed read still empties it; pollReadingState depends
     * on receiving null here to keep its chain going.
     */
    internal fun handleReadingStateCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Handle reading state response
        debugLog("READ RESPONSE: Reading state characteristic read response received")
        val callback = readingStateCallback
        readingStateCallback = null
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                val rawValue = data[0].toInt()
                val isReading = rawValue != 0
                debugLog("READ RESPONSE: Reading state value: $rawValue -> state: ${if (isReading) "ON" else "OFF"}")
                callback?.invoke(isReading)
            } else {
                debugLog("READ RESPONSE: Reading state data is null or empty")
                callback?.invoke(null)
            }
        } else {
            debugLog("READ RESPONSE: Reading state read failed with status: $status")
            callback?.invoke(null)
        }
    }
    /**
     * callbackProvider is called once, and it both fetches and clears the slot. success is true
     * only for GATT_SUCCESS.
     */
    internal fun handleCharacteristicWriteResult(status: Int, characteristicName: String, callbackProvider: () -> ((Boolean) -> Unit)?) {
        val callback = callbackProvider()
        val success = status == BluetoothGatt.GATT_SUCCESS
        debugLog("$characteristicName write ${if (success) "succeeded" else "failed"}, status: $status")
        callback?.invoke(success)
    }

    // Consecutive loop reread delay read
    fun readConsecutiveLoopRereadDelay(callback: ((Int?) -> Unit)) {
        // Same guard sequence as the other reads. The answer comes from
        // handleConsecutiveLoopRereadDelayCharacteristicRead as one unsigned byte, 0 to 255.
        if (!isConnected()) {
            debugLog("Cannot read consecutive loop reread delay: not connected")
            callback(null)
            return
        }
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(null)
            return
        }
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(null)
            return
        }
        val characteristic = service.getCharacteristic(CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Consecutive loop reread delay characteristic not found")
            callback(null)
            return
        }
        consecutiveLoopRereadDelayCallback = callback
        if (PermissionHelper.canConnectBle(context)) {
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            consecutiveLoopRereadDelayCallback = null
            callback(null)
        }
    }

    /**
     * Masked with 0xFF, so a stored 0xC8 reads back as 200, not -56.
     */
    internal fun handleConsecutiveLoopRereadDelayCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        val callback = consecutiveLoopRereadDelayCallback
        consecutiveLoopRereadDelayCallback = null

        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                val delay = data[0].toInt() and 0xFF
                debugLog("Consecutive loop reread delay read: $delay")
                callback?.invoke(delay)
            } else {
                debugLog("Consecutive loop reread delay characteristic has no data")
                callback?.invoke(null)
            }
        } else {
            debugLog("Failed to read consecutive loop reread delay characteristic, status: $status")
            callback?.invoke(null)
        }
    }

    // Characteristic write methods for settings configuration
    @SuppressLint("MissingPermission")
    fun writeReadingDuration(durationSeconds: Int, callback: ((Boolean) -> Unit)) {
        // The range 1 to 3600 is checked before the link lookup. Example: 300 becomes bytes 0x01,
        // 0x2C, logged as [1, 44] because Kotlin bytes print signed, and 3600 becomes 0x0E, 0x10.
        if (!isConnected()) {
            debugLog("Cannot write reading duration: not connected")
            callback(false)
            return
        }
        
        // Validate range (1-3600 seconds)
        if (durationSeconds < 1 || durationSeconds > 3600) {
            debugLog("Reading duration out of range: $durationSeconds (must be 1-3600)")
            callback(false)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(false)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(false)
            return
        }

        val characteristic = service.getCharacteristic(READING_DURATION_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Reading duration characteristic not found")
            callback(false)
            return
        }

        // The slot is set before queueing. The value is cached and stored when the write is
        // queued, before the device confirms it, so the cache holds the requested duration
        // whatever the write result.
        writeReadingDurationCallback = callback

        // Convert integer to unsigned big endian bytes (high byte first, low byte second)
        val value = byteArrayOf(
            ((durationSeconds shr 8) and 0xFF).toByte(),       // MSB (high byte)
            (durationSeconds and 0xFF).toByte()                // LSB (low byte)
        )

        debugLog("Writing duration $durationSeconds as bytes: [${value[0]}, ${value[1]}]")

        if (PermissionHelper.canConnectBle(context)) {
            characteristic.value = value
            // Cache the value immediately
            cachedReadingDuration = durationSeconds
            saveCachedReadingDuration(durationSeconds)
            debugLog("Cached reading duration: $durationSeconds")
            // Use queuing system for writing duration
            queueBleOperation(BleOperationType.WRITE_CHARACTERISTIC, characteristic)
        } else {
            writeReadingDurationCallback = null
            callback(false)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun writeSleepDuration(durationSeconds: Int, callback: ((Boolean) -> Unit)) {
        // The accepted range is 60 to 3600. Example: 60 becomes bytes 0x00, 0x3C and 3600 becomes
        // 0x0E, 0x10. Like the reading duration, the cache is updated when the write is queued.
        if (!isConnected()) {
            debugLog("Cannot write sleep duration: not connected")
            callback(false)
            return
        }
        
        // Validate range (60-3600 seconds)
        if (durationSeconds < 60 || durationSeconds > 3600) {
            debugLog("Sleep duration out of range: $durationSeconds (must be 60-3600)")
            callback(false)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(false)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(false)
            return
        }

        val characteristic = service.getCharacteristic(SLEEP_DURATION_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Sleep duration characteristic not found")
            callback(false)
            return
        }

        writeSleepDurationCallback = callback

        // Convert integer to unsigned big endian bytes (high byte first, low byte second)
        val value = byteArrayOf(
            ((durationSeconds shr 8) and 0xFF).toByte(),       // MSB (high byte)
            (durationSeconds and 0xFF).toByte()                // LSB (low byte)
        )

        debugLog("Writing sleep duration $durationSeconds as bytes: [${value[0]}, ${value[1]}]")

        if (PermissionHelper.canConnectBle(context)) {
            characteristic.value = value
            // Cache the value immediately
            cachedSleepDuration = durationSeconds
            saveCachedSleepDuration(durationSeconds)
            debugLog("Cached sleep duration: $durationSeconds")
            // Use queuing system for writing sleep duration
            queueBleOperation(BleOperationType.WRITE_CHARACTERISTIC, characteristic)
        } else {
            writeSleepDurationCallback = null
            callback(false)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun writeReadingMode(isContinuous: Boolean, callback: ((Boolean) -> Unit)) {
        // Writes one byte: 0x01 for continuous and 0x00 for on-demand. The value is put on the
        // characteristic before the permission check.
        if (!isConnected()) {
            debugLog("Cannot write reading mode: not connected")
            callback(false)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(false)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(false)
            return
        }

        val characteristic = service.getCharacteristic(READING_MODE_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Reading mode characteristic not found")
            callback(false)
            return
        }

        writeReadingModeCallback = callback

        // Convert boolean to 1-byte array (0x01 = Continuous, 0x00 = On-demand)
        val value = if (isContinuous) {
            byteArrayOf(0x01.toByte())  // Continuous
        } else {
            byteArrayOf(0x00.toByte())  // On-demand
        }

        characteristic.value = value

        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for writing reading mode
            queueBleOperation(BleOperationType.WRITE_CHARACTERISTIC, characteristic, null)
        } else {
            writeReadingModeCallback = null
            callback(false)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun writeReadingState(
        activated: Boolean, 
        callback: ((Boolean) -> Unit)
    ) {
        // The guards answer false without logging. activated writes 0x01, otherwise 0x00, and the
        // result comes back through writeReadingStateCallback.
        if (!isConnected()) {
            callback(false)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(false)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            callback(false)
            return
        }

        val characteristic = service.getCharacteristic(READING_STATE_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            callback(false)
            return
        }

        // Create the value based on the reading state
        val value = byteArrayOf(
            if (activated) 1.toByte() else 0.toByte()
        )
        
        characteristic.value = value
        writeReadingStateCallback = callback
        
        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for writing reading state
            queueBleOperation(BleOperationType.WRITE_CHARACTERISTIC, characteristic, null)
        } else {
            writeReadingStateCallback = null
            callback(false)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun writeBeepEnabled(enabled: Boolean, callback: ((Boolean) -> Unit)) {
        // Writes one byte, 0x01 or 0x00. readBeepEnabled treats any non-zero byte as enabled.
        if (!isConnected()) {
            debugLog("Cannot write beep enabled: not connected")
            callback(false)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(false)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(false)
            return
        }

        val characteristic = service.getCharacteristic(BEEP_ENABLED_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Beep enabled characteristic not found")
            callback(false)
            return
        }

        writeBeepEnabledCallback = callback

        // Convert boolean to 1-byte array (1 = true, 0 = false)
        val value = if (enabled) {
            byteArrayOf(0x01.toByte())
        } else {
            byteArrayOf(0x00.toByte())
        }

        characteristic.value = value

        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for writing beep enabled
            queueBleOperation(BleOperationType.WRITE_CHARACTERISTIC, characteristic, null)
        } else {
            writeBeepEnabledCallback = null
            callback(false)
        }
    }

    @SuppressLint("MissingPermission")
    fun readBeepEnabled(callback: ((Boolean?) -> Unit)) {
        debugLog("readBeepEnabled called")
        // Same guard sequence as readReadingState. The answer comes from
        // handleBeepEnabledCharacteristicRead.
        if (!isConnected()) {
            debugLog("Cannot read beep enabled: not connected")
            callback(null)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            debugLog("readBeepEnabled: GATT is null")
            callback(null)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("readBeepEnabled: Garlezo service not found")
            callback(null)
            return
        }
        
        debugLog("readBeepEnabled: Garlezo service found, looking for beep characteristic...")
        val characteristicUUID = BEEP_ENABLED_CHARACTERISTIC_UUID
        
        val characteristic = service.getCharacteristic(characteristicUUID)
        if (characteristic == null) {
            debugLog("readBeepEnabled: Beep enabled characteristic not found (UUID: $characteristicUUID)")
            callback(null)
            return
        }
        
        debugLog("readBeepEnabled: Beep characteristic found, properties: ${characteristic.properties}")

        beepEnabledCallback = callback

        if (PermissionHelper.canConnectBle(context)) {
            debugLog("readBeepEnabled: Attempting to read characteristic...")
            // Use queuing system for reading beep enabled
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            debugLog("readBeepEnabled: No BLUETOOTH_CONNECT permission")
            beepEnabledCallback = null
            callback(null)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun writeConsecutiveLoopRereadDelay(unitsOf10ms: Int, callback: ((Boolean) -> Unit)) {
        // The value must fit in one unsigned byte, so 0 to 255 is accepted. Example: 200 is sent
        // as 0xC8, which prints as -56 but reads back as 200 through the 0xFF mask.
        if (!isConnected()) {
            debugLog("Cannot write consecutive loop reread delay: not connected")
            callback(false)
            return
        }

        // 1-byte characteristic (0..255)
        if (unitsOf10ms < 0 || unitsOf10ms > 255) {
            debugLog("Consecutive loop reread delay out of range: $unitsOf10ms (must be 0-255)")
            callback(false)
            return
        }

        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(false)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(false)
            return
        }

        val characteristic = service.getCharacteristic(CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Consecutive loop reread delay characteristic not found")
            callback(false)
            return
        }

        writeConsecutiveLoopRereadDelayCallback = callback

        val value = byteArrayOf((unitsOf10ms and 0xFF).toByte())
        characteristic.value = value

        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for writing consecutive loop reread delay
            queueBleOperation(BleOperationType.WRITE_CHARACTERISTIC, characteristic, null)
        } else {
            writeConsecutiveLoopRereadDelayCallback = null
            callback(false)
        }
    }

    @SuppressLint("MissingPermission")
    fun readSleepDuration(callback: ((Int?) -> Unit)) {
        // A successful read also refreshes cachedSleepDuration and its stored copy.
        if (!isConnected()) {
            debugLog("Cannot read sleep duration: not connected")
            callback(null)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(null)
            return
        }
        
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(null)
            return
        }
        
        val characteristic = service.getCharacteristic(SLEEP_DURATION_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Sleep duration characteristic not found")
            callback(null)
            return
        }
        
        sleepDurationCallback = callback
        
        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for reading sleep duration
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            sleepDurationCallback = null
            callback(null)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun readBatteryLevel(callback: ((Int?) -> Unit)) {
        debugLog("readBatteryLevel called")
        // The answer comes from handleBatteryLevelCharacteristicRead; battery notifications arrive
        // separately through onBatteryLevelChanged.
        if (!isConnected()) {
            debugLog("Cannot read battery level: not connected")
            callback(null)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            debugLog("readBatteryLevel: GATT is null")
            callback(null)
            return
        }
        
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("readBatteryLevel: Garlezo service not found")
            callback(null)
            return
        }
        
        val characteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("readBatteryLevel: Battery level characteristic not found")
            callback(null)
            return
        }
        
        debugLog("readBatteryLevel: Battery characteristic found, properties: ${characteristic.properties}")
        batteryLevelCallback = callback

        if (PermissionHelper.canConnectBle(context)) {
            debugLog("readBatteryLevel: Attempting to read characteristic...")
            // Use queuing system for reading battery level
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            debugLog("readBatteryLevel: No BLUETOOTH_CONNECT permission")
            batteryLevelCallback = null
            callback(null)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun readFirmwareVersion(callback: ((String?) -> Unit)) {
        debugLog("readFirmwareVersion called")
        // The answer comes from handleFirmwareVersionCharacteristicRead as trimmed text, or null.
        if (!isConnected()) {
            debugLog("Cannot read firmware version: not connected")
            callback(null)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            debugLog("readFirmwareVersion: GATT is null")
            callback(null)
            return
        }
        
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("readFirmwareVersion: Garlezo service not found")
            callback(null)
            return
        }
        
        val characteristic = service.getCharacteristic(FIRMWARE_VERSION_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("readFirmwareVersion: Firmware version characteristic not found")
            callback(null)
            return
        }
        
        debugLog("readFirmwareVersion: Firmware characteristic found, properties: ${characteristic.properties}")
        firmwareVersionCallback = callback
        
        if (PermissionHelper.canConnectBle(context)) {
            debugLog("readFirmwareVersion: Attempting to read characteristic...")
            // Use queuing system for reading firmware version
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            debugLog("readFirmwareVersion: No BLUETOOTH_CONNECT permission")
            firmwareVersionCallback = null
            callback(null)
        }
    }
    
    @SuppressLint("MissingPermission")
    fun readReadingDuration(callback: ((Int?) -> Unit)) {
        // Stops at the service check. continueReadingDuration then looks up the characteristic and
        // chooses between a GATT read and the cached value.
        if (!isConnected()) {
            callback(null)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(null)
            return
        }
        
        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(null)
            return
        }
        
        continueReadingDuration(service, callback)
    }

    @SuppressLint("MissingPermission")
    fun readReadingMode(callback: ((Boolean?) -> Unit)) {
        // The answer comes from handleReadingModeCharacteristicRead: true for continuous, false
        // for on-demand, or null.
        if (!isConnected()) {
            debugLog("Cannot read reading mode: not connected")
            callback(null)
            return
        }
        
        val gatt = bluetoothGatt
        if (gatt == null) {
            callback(null)
            return
        }

        val service = gatt.getService(GARLEZO_SERVICE_UUID)
        if (service == null) {
            debugLog("Garlezo service not found")
            callback(null)
            return
        }

        val characteristic = service.getCharacteristic(READING_MODE_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            debugLog("Reading mode characteristic not found")
            callback(null)
            return
        }

        readingModeCallback = callback

        if (PermissionHelper.canConnectBle(context)) {
            // Use queuing system for reading reading mode
            queueBleOperation(BleOperationType.READ_CHARACTERISTIC, characteristic)
        } else {
            readingModeCallback = null
            callback(null)
        }
    }
    
    // Cache helper methods using SharedPreferences for app-wide persistence
    private fun saveCachedReadingDuration(duration: Int) {
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so loadCachedReadingDuration sees the new value right away in this process.
        val prefs = context.getSharedPreferences("garlezo_settings", Context.MODE_PRIVATE)
        prefs.edit().putInt("cached_reading_duration", duration).apply()
    }
    
    private fun saveCachedSleepDuration(duration: Int) {
        val prefs = context.getSharedPreferences("garlezo_settings", Context.MODE_PRIVATE)
        prefs.edit().putInt("cached_sleep_duration", duration).apply()
    }
    
    private fun loadCachedReadingDuration(): Int? {
        val prefs = context.getSharedPreferences("garlezo_settings", Context.MODE_PRIVATE)
        // -1 marks a missing value, so a stored -1 would also load as null. The write ranges keep
        // saved durations at 1 or more.
        val duration = prefs.getInt("cached_reading_duration", -1)
        return if (duration == -1) null else duration
    }
    
    private fun loadCachedSleepDuration(): Int? {
        val prefs = context.getSharedPreferences("garlezo_settings", Context.MODE_PRIVATE)
        val duration = prefs.getInt("cached_sleep_duration", -1)
        return if (duration == -1) null else duration
    }
}
