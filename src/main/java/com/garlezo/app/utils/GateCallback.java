/*
 * Routes the results of the BLE access gate's requests back to the gate. Kind 0 passes the
 * permission result map to onPermissionsResult, 1 passes an ActivityResult to onBluetoothResult,
 * and any other kind passes one to onSettingsResult.
 */
package com.garlezo.app.utils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/** Result callback of the BLE access gate's requests. */
public final class GateCallback implements ActivityResultCallback {
    public final int kind;
    public final BleAccessGate gate;

    public GateCallback(BleAccessGate gate, int kind) {
        this.kind = kind;
        this.gate = gate;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                BleAccessGate.onPermissionsResult(gate, (Map) result);
                break;
            case 1:
                BleAccessGate.onBluetoothResult(gate, (ActivityResult) result);
                break;
            default:
                BleAccessGate.onSettingsResult(gate, (ActivityResult) result);
                break;
        }
    }
}
