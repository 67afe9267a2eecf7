package com.garlezo.app.utils

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garlezo.app.R

/**
 * Gates BLE work behind:
 *
 *   1. the BLE runtime permissions ([PermissionHelper.missingBlePermissions]),
 *   2. system Bluetooth being turned on, and
 *   3. the system Location service being on.
 *
 * When a blocker is found a dialog explains it and routes the user to
 * whichever system screen can fix it; the checks re-run on return.
 *
 * State:
 *  - [isBusy] is true while a prompt or settings screen is open, from the moment
 *    it is shown until the matching callback arrives.
 *  - [ensureReady] is the only entry point; its onReady callback fires once every
 *    blocker has cleared.
 *
 * The activity-result launchers are registered in the constructor. The dialog and
 * the pending callbacks are dropped when the host is destroyed.
 */
@Suppress("UNCHECKED_CAST") // GateCallback takes every result type and dispatches on its kind
class BleAccessGate(private val activity: AppCompatActivity) {

    private val isActivityGone: Boolean
        get() = activity.isFinishing || activity.isDestroyed

    private var onReady: ((promptedUser: Boolean) -> Unit)? = null
    private var onBlocked: (() -> Unit)? = null

    /** True while a system prompt (dialog OR a settings screen) is on screen. */
    var isBusy: Boolean = false
        private set

    /**
     * True if any blocker was found since the most recent [ensureReady] call; passed
     * to its onReady callback. Resets at the start of every [ensureReady].
     */
    private var promptedSinceEnsure: Boolean = false

    /** The currently-showing dialog, if any — dismissed on host destruction. */
    private var dialog: AlertDialog? = null

    /**
     * registerForActivityResult must run before the host reaches STARTED, so the gate has to be
     * constructed while the activity is being created.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            GateCallback(this, 0) as ActivityResultCallback<Map<String, Boolean>>
        )

    private val bluetoothLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            GateCallback(this, 1) as ActivityResultCallback<ActivityResult>
        )

    private val settingsLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            GateCallback(this, 2) as ActivityResultCallback<ActivityResult>
        )

    init {
        // Drop the dialog and the pending callbacks together with the host.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                dialog?.dismiss()
                dialog = null
                onReady = null
                onBlocked = null
            }
        })
    }

    /**
     * Runs [onReady] once permissions, Bluetooth and Location are all good, walking the
     * user through any dialogs needed along the way. Does nothing while [isBusy].
     *
     * [onBlocked] fires only when the user cancels one of this gate's own dialogs.
     */
    fun ensureReady(onBlocked: (() -> Unit)? = null, onReady: (promptedUser: Boolean) -> Unit) {
        // Already mid-sequence: never stack two concurrent prompts.
        if (isBusy) return
        this.onReady = onReady
        this.onBlocked = onBlocked
        promptedSinceEnsure = false
        check()
    }

    private fun check() {
        val missingPerms = PermissionHelper.missingBlePermissions(activity).isNotEmpty()
        val bluetoothOn = PermissionHelper.isBluetoothEnabled(activity)
        val locationOn = PermissionHelper.isLocationServiceEnabled(activity)
        // Only the first blocker is handled. The others are picked up by the check that runs when
        // this prompt's result comes back.
        when (PermissionHelper.firstBleBlocker(missingPerms, bluetoothOn, locationOn)) {
            PermissionHelper.BleBlocker.PERMISSIONS -> {
                promptedSinceEnsure = true
                isBusy = true
                // The check above kept only whether any permission was missing. The list itself is
                // fetched here for the request.
                permissionLauncher.launch(
                    PermissionHelper.missingBlePermissions(activity).toTypedArray()
                )
            }

            PermissionHelper.BleBlocker.BLUETOOTH_OFF -> {
                promptedSinceEnsure = true
                // requestBluetooth sets isBusy itself, while the location branch gets it from
                // showBlocked.
                requestBluetooth()
            }

            PermissionHelper.BleBlocker.LOCATION_OFF -> {
                promptedSinceEnsure = true
                showBlocked(R.string.ble_gate_location_off, R.string.ble_gate_open_settings) {
                    openSettings(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }

            // The callbacks are cleared before onReady runs, so an ensureReady called from inside
            // onReady keeps the callbacks it stores.
            null -> {
                val ready = onReady
                this.onReady = null
                this.onBlocked = null
                ready?.invoke(promptedSinceEnsure)
            }
        }
    }

    private fun requestBluetooth() {
        isBusy = true
        bluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    private fun openSettings(intent: Intent) {
        isBusy = true
        settingsLauncher.launch(intent)
    }

    /** Permissions were denied: offer another in-app ask, or the app-info screen once the system has silenced the prompt. */
    private fun showPermissionsDenied(deniedKeys: Set<String>) {
        // shouldShowRequestPermissionRationale returns false once the system stops showing the
        // prompt. One such permission is enough to send the user to the app-info screen instead of
        // asking again.
        val permanentlyDenied = deniedKeys.any {
            !activity.shouldShowRequestPermissionRationale(it)
        }
        if (permanentlyDenied) {
            showBlocked(R.string.ble_gate_permissions_settings, R.string.ble_gate_open_settings) {
                openSettings(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.packageName, null)
                    )
                )
            }
        } else {
            showBlocked(R.string.ble_gate_permissions_denied, R.string.ble_gate_retry) { check() }
        }
    }

    private fun showBlocked(
        @StringRes bodyRes: Int,
        @StringRes actionRes: Int,
        onAction: () -> Unit
    ) {
        if (isActivityGone) return
        isBusy = true
        // The dialog is not cancelable, so the user can close it only through one of its two
        // buttons, and each button resets isBusy.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.ble_gate_title)
            .setMessage(bodyRes)
            .setCancelable(false)
            .setPositiveButton(actionRes, DialogButtonListener(0, this, onAction))
            // Decline == the user backed out of our ask: report it as blocked.
            .setNegativeButton(android.R.string.cancel, GateDialogListener(4, this))
            .show()
    }

    companion object {
        @JvmStatic
        fun onPermissionsResult(gate: BleAccessGate, results: Map<String, Boolean>) {
            gate.isBusy = false
            // isBusy is cleared first, so a result that arrives after the host finishes still
            // leaves the flag reset. Nothing else runs in that case.
            if (gate.isActivityGone) return
            // A single denial blocks. check runs again only when every permission is granted, and
            // it then moves on to Bluetooth and Location.
            val denied = results.filterValues { !it }
            if (denied.isEmpty()) gate.check() else gate.showPermissionsDenied(denied.keys)
        }

        @JvmStatic
        fun onBluetoothResult(gate: BleAccessGate, result: ActivityResult) {
            gate.isBusy = false
            if (gate.isActivityGone) return
            // The adapter state is read again here instead of relying on the result code.
            if (PermissionHelper.isBluetoothEnabled(gate.activity)) {
                gate.check()
            } else {
                // Bluetooth is still off: offer to ask again.
                gate.showBlocked(R.string.ble_gate_bluetooth_off, R.string.ble_gate_retry) {
                    gate.requestBluetooth()
                }
            }
        }

        @JvmStatic
        fun onSettingsResult(gate: BleAccessGate, result: ActivityResult) {
            gate.isBusy = false
            if (gate.isActivityGone) return
            gate.check() // re-check after a round-trip through system settings
        }

        @JvmStatic
        fun onBlockedRetry(gate: BleAccessGate, onAction: () -> Unit, dialog: DialogInterface, which: Int) {
            gate.isBusy = false
            // isBusy is already false here, so if the retry reaches onReady, an ensureReady
            // made from inside it is not ignored.
            onAction()
        }

        @JvmStatic
        fun onBlockedCancel(gate: BleAccessGate, dialog: DialogInterface, which: Int) {
            gate.isBusy = false
            val blocked = gate.onBlocked
            // One shot: drop both callbacks before reporting the block.
            gate.onReady = null
            gate.onBlocked = null
            blocked?.invoke()
        }
    }
}
