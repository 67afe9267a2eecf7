package com.garlezo.app

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.garlezo.app.utils.PermissionHelper

/**
 * Reacts to scan results and failures for BleManager, changing its scan state, retry timers, raw
 * scan log and discovered device list.
 */
internal class BleScanCallback(private val manager: BleManager) : ScanCallback() {

    override fun onScanFailed(errorCode: Int) {
        manager.debugLog("BLE Scan failed with error: $errorCode")
        manager.isScanning = false
        // Cancel any restart or retry already queued, so at most one retry is pending after this
        // failure.
        manager.scanRestartRunnable?.let { manager.scanHandler.removeCallbacks(it) }
        manager.scanRestartRunnable = null
        manager.scanRetryRunnable?.let { manager.scanHandler.removeCallbacks(it) }
        manager.scanRetryRunnable = null
        // Snapshot the mode now: the retry must restart in the same mode even if
        // continuousScanning changes before it runs.
        manager.scanRetryContinuous = manager.continuousScanning

        // While auto-reconnecting or scanning continuously, retry up to 5 times
        // before giving up and reporting the error.
        if ((manager.isAutoReconnecting || manager.continuousScanning) && manager.scanRetryCount < 5) {
            // The count is not reset here, so five failures in a row end the retries.
            manager.scanRetryCount++
            manager.debugLog("Scheduling scan retry ${manager.scanRetryCount}/5 in 3000ms")
            manager.scanRetryRunnable = BleManagerTask(manager, 10)
            manager.scanRetryRunnable?.let { manager.scanHandler.postDelayed(it, 3000L) }
        } else {
            // Giving up also ends continuous mode, so later failures report at once.
            manager.continuousScanning = false
            manager.callback?.onError("Erreur de scan BLE: $errorCode")
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device
        val rssi = result.rssi
        // Prefer the advertised name; fall back to the device's cached name, which can only be read
        // with the connect permission.
        val advertisedName = result.scanRecord?.deviceName
        val systemName = if (PermissionHelper.canConnectBle(manager.context)) device.name else null
        val deviceName = advertisedName ?: systemName
        val address = device.address
        // Only log device names when the BLE connect permission is granted
        if (PermissionHelper.canConnectBle(manager.context)) {
            manager.debugLog("BLE Device discovered: $deviceName ($address) RSSI: $rssi")
        }

        // Remember every address seen during scans
        manager.preferenceManager.addKnownDeviceAddress(address!!)

        val hasGarlezoService = result.scanRecord?.serviceUuids?.any { it.uuid == BleManager.GARLEZO_SERVICE_UUID } == true
        val savedMac = manager.preferenceManager.getSavedGarlezoMacAddress()
        val isSavedDevice = savedMac != null && address == savedMac

        synchronized(manager.rawScanLog) {
            val rawHex = result.scanRecord?.bytes?.let { bytes ->
                val end = bytes.indexOfLast { it != 0.toByte() } + 1
                bytes.take(if (end > 0) end else 0)
                    .joinToString(" ", transform = RawHexByteFormatter)
            }
            val line = buildString {
                append(deviceName ?: "(sans nom)")
                append("  ")
                append(rssi)
                append(" dBm")
                if (advertisedName == null && systemName != null) append("  [nom système]")
                if (hasGarlezoService) append("  [service Garlezo]")
                if (isSavedDevice) append("  [enregistré]")
                if (rawHex != null) {
                    append("\n  ")
                    append(rawHex)
                }
            }
            // Keyed by address, so each device keeps only its latest line.
            manager.rawScanLog[address] = line
        }

        // A device is worth listing if it is named like a supported reader,
        // advertises the Garlezo service, or is the saved device.
        if (manager.isSupportedDeviceName(deviceName) || hasGarlezoService || isSavedDevice) {
            // Devices are deduplicated by address, so onDeviceDiscovered fires once per device
            // while it stays in the list.
            if (!manager.discoveredDevices.any { it.address == address }) {
                manager.discoveredDevices.add(device)
                manager.callback?.onDeviceDiscovered(device, rssi)
            }
        }

        // Check if this is our saved device during auto-reconnection
        if (manager.isAutoReconnecting && isSavedDevice) {
            manager.debugLog("Found saved Garlezo device during auto-reconnection: $address")
            // Stop scanning before connecting, which also stops later results from starting a
            // second connection.
            manager.stopScan()
            manager.connectToDevice(device)
        }
    }

    companion object {
        /** Scan retry after a failure: skipped if a scan was started again during the wait. */
        @JvmStatic
        fun restartScanIfIdle(manager: BleManager) {
            if (!manager.isScanning) {
                manager.startScan(manager.scanRetryContinuous)
            }
        }
    }
}
