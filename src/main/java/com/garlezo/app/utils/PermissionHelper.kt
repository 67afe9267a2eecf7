package com.garlezo.app.utils

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Permission helper for runtime permissions, BLE permissions, and hardware detection.
 * 
 * Handles:
 * - Runtime permission checks and requests
 * - BLE scanning permissions (version-aware for Android 12+)
 * - Hardware detection (Bluetooth, Location)
 * - Permission rationale checking
 */
object PermissionHelper {

    /**
     * Checks if a specific permission is granted.
     * @param context The context to check permission from
     * @param permission The permission string to check (e.g., Manifest.permission.CAMERA)
     * @return true if permission is granted, false otherwise
     */
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks if all of the given permissions are granted.
     * @param context The context to check permissions from
     * @param permissions Array of permission strings to check
     * @return true if all permissions are granted, false if any are denied
     */
    fun arePermissionsGranted(context: Context, permissions: Array<String>): Boolean {
        // An empty array returns true. The loop stops at the first permission that is not granted.
        for (permission in permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false
            }
        }
        return true
    }

    /**
     * Gets the required BLE permissions based on Android version.
     * Android 12+ (API 31+) requires BLUETOOTH_SCAN and BLUETOOTH_CONNECT in addition to ACCESS_FINE_LOCATION.
     * @return Array of required BLE permission strings
     */
    fun blePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Checks if BLE scanning can be performed.
     * Android 12+ requires BLUETOOTH_SCAN permission.
     * Earlier versions require ACCESS_FINE_LOCATION.
     * @param context The context to check permissions from
     * @return true if BLE scanning permissions are granted
     */
    fun canScanBle(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ only BLUETOOTH_SCAN is checked, although blePermissions() also lists
            // ACCESS_FINE_LOCATION. So this can return true while missingBlePermissions() is not
            // empty.
            isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Checks if BLE connection can be established.
     * Android 12+ requires BLUETOOTH_CONNECT permission.
     * Earlier versions don't require explicit connect permission.
     * @param context The context to check permissions from
     * @return true if BLE connection permissions are granted
     */
    fun canConnectBle(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Before API 31 this is always true, without checking any permission.
            true // Not required on pre-Android 12
        }

    /**
     * Gets the list of missing BLE permissions.
     * @param context The context to check permissions from
     * @return List of permission strings that are not granted
     */
    fun missingBlePermissions(context: Context): List<String> {
        // The result keeps the order of blePermissions(). An empty list means every listed
        // permission is granted.
        return blePermissions().filter { !isPermissionGranted(context, it) }
    }

    /**
     * Checks if the Bluetooth adapter is enabled.
     * @param context The context to get BluetoothManager
     * @return true if Bluetooth is enabled, false otherwise
     */
    fun isBluetoothEnabled(context: Context): Boolean {
        // as? yields null when the service is unavailable, and adapter is null on devices without
        // Bluetooth. Both cases report false rather than throwing.
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return btManager?.adapter?.isEnabled == true
    }

    /**
     * Checks if location services are enabled.
     * @param context The context to get LocationManager
     * @return true if location services are enabled
     */
    fun isLocationServiceEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // A missing LocationManager is treated as location being off.
        if (locationManager == null) return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Launches permission request for a single permission.
     * @param launcher The ActivityResultLauncher to use for permission request
     * @param permission The permission string to request
     */
    fun requestPermission(
        launcher: ActivityResultLauncher<String>,
        permission: String
    ) {
        // The launcher must already be registered with its activity or fragment. The grant result
        // arrives in that registration's callback, not here.
        launcher.launch(permission)
    }

    /**
     * Launches permission request for multiple permissions.
     * @param launcher The ActivityResultLauncher to use for permission request
     * @param permissions Array of permission strings to request
     */
    fun requestPermissions(
        launcher: ActivityResultLauncher<Array<String>>,
        permissions: Array<String>
    ) {
        launcher.launch(permissions)
    }

    /**
     * Checks if permission rationale should be shown to the user.
     * Rationale should be shown if the permission was denied previously but not permanently.
     * @param context The context to check from
     * @param permission The permission string to check
     * @return true if rationale should be shown, false otherwise
     */
    fun shouldShowPermissionRationale(context: Context, permission: String): Boolean {
        // A non-Activity context, such as the application context, always gives false. Before the
        // first request the system also returns false, so false does not separate "never asked"
        // from "denied with don't ask again".
        return if (context is Activity) {
            context.shouldShowRequestPermissionRationale(permission)
        } else {
            false
        }
    }

    /**
     * Determines the first BLE-related blocker preventing scanning.
     * Returns the blocking condition in priority order:
     * 1. Permissions not granted
     * 2. Bluetooth not enabled
     * 3. Location services not enabled
     * @param permissionsMissing Whether BLE permissions are missing
     * @param bluetoothEnabled Whether Bluetooth is enabled
     * @param locationEnabled Whether location services are enabled
     * @return BleBlocker type or null if no blockers exist
     */
    fun firstBleBlocker(
        permissionsMissing: Boolean,
        bluetoothEnabled: Boolean,
        locationEnabled: Boolean
    ): BleBlocker? = when {
        // Branch order sets the priority. Missing permissions win even when Bluetooth and location
        // are also off, so reordering changes which blocker the caller reports.
        permissionsMissing -> BleBlocker.PERMISSIONS
        !bluetoothEnabled -> BleBlocker.BLUETOOTH_OFF
        !locationEnabled -> BleBlocker.LOCATION_OFF
        else -> null
    }

    /**
     * Enum representing BLE-related blockers.
     */
    enum class BleBlocker {
        PERMISSIONS,    // BLE permissions not granted
        BLUETOOTH_OFF,  // Bluetooth is not enabled
        LOCATION_OFF    // Location services are not enabled
    }
}
