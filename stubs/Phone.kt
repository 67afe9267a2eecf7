// Stand-in for the phone the app runs on, under Robolectric: Bluetooth and location on, the app's permissions allowed.
package stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf

object Phone {
    val BLE_PERMISSIONS = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /** Bluetooth on, location on and the permissions the app asks for granted. */
    fun setUp(app: Application) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app).grantPermissions(*BLE_PERMISSIONS)
    }
}
