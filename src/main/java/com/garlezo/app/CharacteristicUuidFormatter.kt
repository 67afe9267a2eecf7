/*
 * Turns a GATT characteristic into its UUID string, for use as a joinToString transform.
 */
package com.garlezo.app

import android.bluetooth.BluetoothGattCharacteristic

object CharacteristicUuidFormatter : (BluetoothGattCharacteristic) -> CharSequence {
    override fun invoke(characteristic: BluetoothGattCharacteristic): CharSequence = characteristic.uuid.toString()
}
