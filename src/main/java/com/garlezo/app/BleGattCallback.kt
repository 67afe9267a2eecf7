/*
 * Receives Android GATT events for one BleManager and turns them into state changes on that
 * manager and calls to its listener callback. A successful connection saves the device address,
 * stops auto-reconnection and starts service discovery. Discovery then subscribes to the chip
 * scan, reading state and battery notifications, reports the device as connected and posts a
 * delayed follow-up task. Every read, write and descriptor completion first calls
 * operationCompleted, then dispatches by characteristic UUID to the matching BleManager handler or
 * pending write callback. A disconnect closes the GATT and may start auto-reconnection.
 */
package com.garlezo.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

import com.garlezo.app.utils.PermissionHelper

import java.util.regex.Pattern

/**
 * Holds no state of its own; every flag, runnable and pending callback it reads or clears lives on
 * bleManager.
 */
class BleGattCallback(
    private val bleManager: BleManager
) : BluetoothGattCallback() {

    /**
     * The error branch does not return, so a failing status is still followed by the newState
     * handling below.
     */
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            bleManager.debugLog("Connection state change error: status=$status")
            bleManager.callback?.onError("Erreur de connexion BLE: $status")

            // For status 147, recovery is scheduled on top of the normal error report.
            if (status == 147) {
                bleManager.debugLog("GATT_ERROR 147 detected, forcing reset and delayed auto-reconnect")
                // Any recovery task already queued is cancelled first, so repeated 147 errors
                // within 3000 ms leave only one pending task.
                bleManager.gattErrorRecoveryRunnable?.let { bleManager.connectionStateHandler.removeCallbacks(it) }
                bleManager.gattErrorRecoveryRunnable = BleManagerTask(bleManager, 9)
                bleManager.gattErrorRecoveryRunnable?.let {
                    bleManager.connectionStateHandler.postDelayed(
                        it,
                        3000L
                    )
                }
            }
        }

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                bleManager.debugLog("Connected to GATT server")
                // Cancels the connection timeout so it cannot fire on a link that is already up.
                bleManager.connectionTimeoutRunnable?.let { bleManager.connectionStateHandler.removeCallbacks(it) }
                bleManager.connectionTimeoutRunnable = null
                // The attempt is over once the link is up.
                bleManager.isConnecting = false

                bleManager.connectedGarlezoDeviceAddress = gatt.device.address

                // The saved address is what hasSavedGarlezo later checks before auto-reconnecting
                // after a drop.
                bleManager.preferenceManager.saveGarlezoMacAddress(gatt.device.address)
                bleManager.debugLog("Saved Garlezo MAC address: ${gatt.device.address}")
                // Auto-reconnection stops here because the link is established.
                bleManager.stopAutoReconnection()

                // Without the connect permission, services are never discovered, so no
                // notifications are subscribed and onDeviceConnected is not reported.
                if (PermissionHelper.canConnectBle(bleManager.context)) {
                    gatt.discoverServices()
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                bleManager.debugLog("Disconnected from GATT server")
                bleManager.connectionTimeoutRunnable?.let { bleManager.connectionStateHandler.removeCallbacks(it) }
                bleManager.connectionTimeoutRunnable = null

                bleManager.connectedGarlezoDeviceAddress = null
                bleManager.isConnecting = false

                // The GATT is closed before listeners are told, so a listener that reconnects does
                // not reuse this handle.
                bleManager.closeGatt(gatt)
                bleManager.callback?.onDeviceDisconnected()

                // The isAutoReconnecting check keeps a second reconnection loop from starting
                // while one is already running.
                if (bleManager.preferenceManager.hasSavedGarlezo() && !bleManager.isAutoReconnecting) {
                    bleManager.debugLog("Starting auto-reconnection after disconnection")
                    bleManager.startAutoReconnection()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A refresh finishes through this same success path, so the flag is only cleared on
            // success.
            if (bleManager.isRefreshingServices) {
                bleManager.debugLog("Services refreshed")
                bleManager.isRefreshingServices = false
            }

            bleManager.debugLog("Services discovered successfully")

            // Logs each service and its characteristics with their property bitmask, only for
            // debugging.
            gatt.services.forEach { service ->
                bleManager.debugLog("Service discovered: ${service.uuid}")
                service.characteristics.forEach { characteristic ->
                    bleManager.debugLog("  Characteristic: ${characteristic.uuid}")
                    bleManager.debugLog("    Properties: ${characteristic.properties}")
                }
            }

            // Subscriptions are requested before onDeviceConnected, so listeners are told of the
            // connection after all three have been asked for.
            bleManager.subscribeToChipScanNotifications(gatt)
            bleManager.subscribeToReadingStateNotifications(gatt)
            bleManager.subscribeToBatteryLevelNotifications(gatt)

            bleManager.callback?.onDeviceConnected(gatt.device)

            // The follow-up task runs 1500 ms later on the main looper, after the descriptor
            // writes have had time to complete.
            Handler(Looper.getMainLooper()).postDelayed(BleManagerTask(bleManager, 8), 1500L)
        } else {
            bleManager.debugLog("Service discovery failed with status: $status")
            bleManager.callback?.onError("\u00c9chec de d\u00e9couverte des services BLE")
            // On a failed discovery the link is dropped rather than left half set up.
            bleManager.disconnect()
        }
    }

    /**
     * This two-argument overload reads the payload from characteristic.value; an empty or null
     * value is ignored for all three UUIDs.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        when (characteristic.uuid) {
            BleManager.CHIP_SCAN_CHARACTERISTIC_UUID -> {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    // Trimming drops surrounding whitespace or a trailing newline, so
                    // "123456789012345\n" still passes the check below.
                    val chipData = String(value, Charsets.UTF_8).trim()

                    // matches() needs the whole string to be exactly 15 ASCII digits; 14 digits or
                    // any letter is only logged and never forwarded.
                    val pattern = Pattern.compile("\\d{15}")
                    if (pattern.matcher(chipData).matches()) {
                        bleManager.debugLog("Chip scan data received: $chipData")
                        bleManager.callback?.onDataReceived(chipData)
                    } else {
                        bleManager.debugLog("Invalid chip data received: $chipData")
                    }
                }
            }
            BleManager.BATTERY_LEVEL_CHARACTERISTIC_UUID -> {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    // Masking treats the byte as unsigned: 0x64 gives 100, and 0xFF gives 255
                    // rather than -1.
                    val batteryLevel = value[0].toInt() and 0xFF
                    bleManager.debugLog("Battery level notification received: $batteryLevel%")
                    bleManager.callback?.onBatteryLevelChanged(batteryLevel)
                }
            }
            BleManager.READING_STATE_CHARACTERISTIC_UUID -> {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    // Only a first byte of exactly 1 means ON; 0, 2 or any other value means OFF.
                    val readingState = value[0] == 1.toByte()
                    bleManager.debugLog("\ud83d\udd14 READING STATE NOTIFICATION received from BLE device: ${if (readingState) "ON" else "OFF"} (value=${value[0]})")

                    // The cached state is updated before listeners are notified, so a listener
                    // reading it sees the new value.
                    bleManager.lastKnownReadingState = readingState
                    bleManager.callback?.onReadingStateChanged(readingState)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        // The pending operation is marked complete whether the write succeeded or failed.
        bleManager.operationCompleted()

        val success = status == BluetoothGatt.GATT_SUCCESS
        bleManager.debugLog("Descriptor write ${if (success) "succeeded" else "failed"}, status: $status")
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // Completion is signalled before dispatch, even for a UUID not listed below.
        bleManager.operationCompleted()

        when (characteristic.uuid) {
            BleManager.READING_MODE_CHARACTERISTIC_UUID -> {
                // The lambda returns the stored callback and clears its field when called, so one
                // completion cannot fire the same callback twice.
                bleManager.handleCharacteristicWriteResult(status, "Reading mode") {
                    val callback = bleManager.writeReadingModeCallback
                    bleManager.writeReadingModeCallback = null
                    callback
                }
            }
            BleManager.READING_DURATION_CHARACTERISTIC_UUID -> {
                bleManager.handleCharacteristicWriteResult(status, "Reading duration") {
                    val callback = bleManager.writeReadingDurationCallback
                    bleManager.writeReadingDurationCallback = null
                    callback
                }
            }
            BleManager.CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID -> {
                bleManager.handleCharacteristicWriteResult(status, "Consecutive loop reread delay") {
                    val callback = bleManager.writeConsecutiveLoopRereadDelayCallback
                    bleManager.writeConsecutiveLoopRereadDelayCallback = null
                    callback
                }
            }
            BleManager.READING_STATE_CHARACTERISTIC_UUID -> {
                bleManager.handleCharacteristicWriteResult(status, "Reading state") {
                    val callback = bleManager.writeReadingStateCallback
                    bleManager.writeReadingStateCallback = null
                    callback
                }
            }
            BleManager.BEEP_ENABLED_CHARACTERISTIC_UUID -> {
                bleManager.handleCharacteristicWriteResult(status, "Beep enabled") {
                    val callback = bleManager.writeBeepEnabledCallback
                    bleManager.writeBeepEnabledCallback = null
                    callback
                }
            }
            BleManager.SLEEP_DURATION_CHARACTERISTIC_UUID -> {
                bleManager.handleCharacteristicWriteResult(status, "Sleep duration") {
                    val callback = bleManager.writeSleepDurationCallback
                    bleManager.writeSleepDurationCallback = null
                    callback
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // As with writes, completion comes first, and reads of an unlisted UUID are only marked
        // complete.
        bleManager.operationCompleted()

        when (characteristic.uuid) {
            BleManager.READING_MODE_CHARACTERISTIC_UUID -> {
                bleManager.handleReadingModeCharacteristicRead(characteristic, status)
            }
            BleManager.READING_DURATION_CHARACTERISTIC_UUID -> {
                bleManager.handleReadingDurationCharacteristicRead(characteristic, status)
            }
            BleManager.CONSECUTIVE_LOOP_REREAD_DELAY_CHARACTERISTIC_UUID -> {
                bleManager.handleConsecutiveLoopRereadDelayCharacteristicRead(characteristic, status)
            }
            BleManager.READING_STATE_CHARACTERISTIC_UUID -> {
                bleManager.handleReadingStateCharacteristicRead(characteristic, status)
            }
            BleManager.BEEP_ENABLED_CHARACTERISTIC_UUID -> {
                bleManager.handleBeepEnabledCharacteristicRead(characteristic, status)
            }
            BleManager.SLEEP_DURATION_CHARACTERISTIC_UUID -> {
                bleManager.handleSleepDurationCharacteristicRead(characteristic, status)
            }
            BleManager.BATTERY_LEVEL_CHARACTERISTIC_UUID -> {
                bleManager.handleBatteryLevelCharacteristicRead(characteristic, status)
            }
            BleManager.FIRMWARE_VERSION_CHARACTERISTIC_UUID -> {
                bleManager.handleFirmwareVersionCharacteristicRead(characteristic, status)
            }
        }
    }

    companion object {

        /**
         * Starts a battery level read and a firmware version read; a null result from either is
         * logged as a failure and not sent to listeners.
         */
        @JvmStatic
        fun runServicesDiscoveredAction(bleManager: BleManager) {
            bleManager.debugLog("Reading battery level and firmware version after service discovery...")

            bleManager.readBatteryLevel { batteryLevel ->
                if (batteryLevel != null) {
                    bleManager.debugLog("Battery level retrieved from service discovery: $batteryLevel%")
                    bleManager.callback?.onBatteryLevelChanged(batteryLevel)
                } else {
                    bleManager.debugLog("Failed to read battery level from service discovery")
                }
            }

            bleManager.readFirmwareVersion { firmwareVersion ->
                if (firmwareVersion != null) {
                    bleManager.debugLog("Firmware version retrieved from service discovery: $firmwareVersion")
                    bleManager.callback?.onFirmwareVersionReceived(firmwareVersion)
                } else {
                    bleManager.debugLog("Failed to read firmware version from service discovery")
                }
            }
        }

        @JvmStatic
        fun runConnectionStateChangeAction(bleManager: BleManager) {
            // Disconnects, then restarts auto-reconnection only when a device address has been
            // saved.
            bleManager.disconnect()

            if (bleManager.preferenceManager.hasSavedGarlezo()) {
                bleManager.startAutoReconnection()
            }
        }

    }

}
