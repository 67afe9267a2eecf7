// Stand-in for the Garlezo chip reader, a BLE device, built on Robolectric's Bluetooth shadows; not the app's code.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID

/**
 * A reader that advertises to the app's active scan, accepts its GATT connection, offers the
 * Garlezo service and keeps what the app writes: every read is answered from that state, in the
 * formats the reader uses (durations on two bytes big-endian, flags and battery on one byte,
 * firmware as text). Writing the reading state switches reading on or off and notifies it.
 */
class GarlezoReaderStandIn(
    val address: String = "C4:DE:E2:10:20:30",
    val name: String = "Garlezo-01",
    withRereadDelay: Boolean = true
) {
    var readingMode = false        // true: continuous, false: on demand
    var readingDuration = 30       // seconds
    var reading = false
    var rereadDelay = 2            // units of 10 ms, 0 = off
    var beep = true
    var sleepDuration = 600        // seconds
    var battery = 87
    var firmware = "2.4.1"
    var failNextWrite = false
    /** Characteristics whose reads the reader refuses. */
    val unreadable = mutableSetOf<UUID>()
    private var dropping = false
    var link: BluetoothGatt? = null
        private set
    /** Bytes of every write the app made, in order, with the characteristic written. */
    val writes = mutableListOf<Pair<UUID, ByteArray>>()

    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
    private val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    init {
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        add(CHIP_SCAN, read or notify)
        add(READING_MODE, read or write)
        add(READING_DURATION, read or write)
        add(READING_STATE, read or write or notify)
        if (withRereadDelay) add(REREAD_DELAY, read or write)
        add(BEEP, read or write)
        add(SLEEP_DURATION, read or write)
        add(BATTERY, read or notify)
        add(FIRMWARE, read)
        shadowDevice().setName(name)
        shadowDevice().setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    private fun add(uuid: UUID, properties: Int) {
        val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        service.addCharacteristic(characteristic)
        characteristics[uuid] = characteristic
    }

    private fun shadowDevice(): ShadowBluetoothDevice = Shadow.extract(device)

    private fun scanner(): ShadowBluetoothLeScanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** Switches the reader on: it advertises, so a running or later scan sees it. */
    fun switchOn() = advertise()

    /** Comes back in range after a drop: the same advertisement reaches the running scan. */
    fun comeBackInRange() = advertise()

    private fun advertise() {
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -58, System.nanoTime())
        scanner().addScanResult(result)
        scanner().scanCallbacks.toList().forEach { it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, the complete local name and the 128-bit Garlezo service UUID, as AD structures. */
    private fun advertisement(): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(17, 0x07) + uuid
    }

    /** The app opened a GATT connection: offer the service and answer through [ReaderLink]. */
    private fun accept(gatt: BluetoothGatt) {
        val shadowGatt: ShadowBluetoothGatt = Shadow.extract(gatt)
        shadowGatt.addDiscoverableService(service)
        characteristics.values
            .filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            .forEach { shadowGatt.allowCharacteristicNotification(it) }
        shadowGatt.setGattCallback(ReaderLink(shadowGatt.gattCallback))
        link = gatt
        refreshValues()
        // The link comes up once connectGatt has returned, as on a phone.
        Handler(Looper.getMainLooper()).post { shadowGatt.notifyConnection(address) }
    }

    /** Drops the link from the reader's side; a status other than success comes as a GATT error. */
    fun dropLink(status: Int = BluetoothGatt.GATT_SUCCESS) {
        val gatt = link ?: return
        link = null
        dropping = true
        val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(gatt)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            shadowGatt.notifyDisconnection(address)
        } else {
            shadowGatt.gattCallback.onConnectionStateChange(gatt, status, BluetoothGatt.STATE_DISCONNECTED)
        }
        dropping = false
    }

    /** Reading ends on the reader (its duration ran out) and the notification is lost on the way. */
    fun stopReadingUnnoticed() {
        reading = false
        refreshValues()
    }

    /** The reader scanned a chip: its 15-digit code goes out as a notification. */
    fun scanChip(code: String) = notify(CHIP_SCAN, code.toByteArray(Charsets.US_ASCII))

    fun changeBattery(level: Int) {
        battery = level
        notify(BATTERY, byteArrayOf(level.toByte()))
    }

    private fun notify(uuid: UUID, value: ByteArray) {
        val gatt = link ?: return
        val characteristic = characteristics.getValue(uuid)
        characteristic.value = value
        Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    /** Puts the state into the characteristics, so a read returns it. */
    private fun refreshValues() {
        characteristics[CHIP_SCAN]?.value = ByteArray(0)
        characteristics[READING_MODE]?.value = byteArrayOf(if (readingMode) 1 else 0)
        characteristics[READING_DURATION]?.value = twoBytes(readingDuration)
        characteristics[READING_STATE]?.value = byteArrayOf(if (reading) 1 else 0)
        characteristics[REREAD_DELAY]?.value = byteArrayOf(rereadDelay.toByte())
        characteristics[BEEP]?.value = byteArrayOf(if (beep) 1 else 0)
        characteristics[SLEEP_DURATION]?.value = twoBytes(sleepDuration)
        characteristics[BATTERY]?.value = byteArrayOf(battery.toByte())
        characteristics[FIRMWARE]?.value = firmware.toByteArray(Charsets.UTF_8)
    }

    private fun twoBytes(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun unsigned(bytes: ByteArray, index: Int) = bytes[index].toInt() and 0xFF

    /** Takes a written value into the state; false when the reader refuses it. */
    private fun take(uuid: UUID, bytes: ByteArray): Boolean {
        writes.add(uuid to bytes.copyOf())
        when (uuid) {
            READING_MODE -> readingMode = bytes[0].toInt() != 0
            READING_DURATION -> readingDuration = (unsigned(bytes, 0) shl 8) or unsigned(bytes, 1)
            READING_STATE -> reading = bytes[0].toInt() != 0
            REREAD_DELAY -> rereadDelay = unsigned(bytes, 0)
            BEEP -> beep = bytes[0].toInt() != 0
            SLEEP_DURATION -> sleepDuration = (unsigned(bytes, 0) shl 8) or unsigned(bytes, 1)
            else -> return false
        }
        return true
    }

    /** Sits between the phone's GATT stack and the app's callback: the reader's side of the link. */
    private inner class ReaderLink(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState != BluetoothGatt.STATE_DISCONNECTED || dropping) {
                app.onConnectionStateChange(gatt, status, newState)
                return
            }
            // The app hung up: the answer comes later, and not at all once the app closed the GATT.
            link = null
            Handler(Looper.getMainLooper()).post {
                if (!Shadow.extract<ShadowBluetoothGatt>(gatt).isClosed) app.onConnectionStateChange(gatt, status, newState)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value,
                if (characteristic.uuid in unreadable) BluetoothGatt.GATT_READ_NOT_PERMITTED else status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(gatt, characteristic, value)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val wasReading = reading
            val accepted = !failNextWrite && take(characteristic.uuid, characteristic.value)
            failNextWrite = false
            refreshValues()
            app.onCharacteristicWrite(gatt, characteristic, if (accepted) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            if (accepted && reading != wasReading) {
                Handler(Looper.getMainLooper()).post { notify(READING_STATE, byteArrayOf(if (reading) 1 else 0)) }
            }
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("c3fd454c-2c4b-481e-ad07-49a40ce36435")
        val CHIP_SCAN: UUID = UUID.fromString("00000a0a-0000-1000-8000-00805f9b34fb")
        val READING_MODE: UUID = UUID.fromString("00000a0b-0000-1000-8000-00805f9b34fb")
        val READING_DURATION: UUID = UUID.fromString("00000a0c-0000-1000-8000-00805f9b34fb")
        val READING_STATE: UUID = UUID.fromString("00000a0d-0000-1000-8000-00805f9b34fb")
        val REREAD_DELAY: UUID = UUID.fromString("00000a0e-0000-1000-8000-00805f9b34fb")
        val BEEP: UUID = UUID.fromString("00000b0a-0000-1000-8000-00805f9b34fb")
        val SLEEP_DURATION: UUID = UUID.fromString("00000b0b-0000-1000-8000-00805f9b34fb")
        val BATTERY: UUID = UUID.fromString("00000b0c-0000-1000-8000-00805f9b34fb")
        val FIRMWARE: UUID = UUID.fromString("00000c0a-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
