package com.ixdavan.airlertliveboard

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ParcelUuid

import androidx.appcompat.app.AppCompatActivity

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The BLE sensor programmer. The app runs the GATT server a sensor connects to: it serves the
 * serial, the mode and (to Submit) the settings, and takes the sensor's report.
 *
 * Opened offline from the home screens, or online from the board with the page's context JSON.
 */
class SensorBleSettingsActivity : AppCompatActivity() {

    /** What the server is opened for: READ a sensor's report, or Submit settings to it. */
    enum class Mode { READ, SUBMIT }

    internal val app get() = application as AirlertLiveBoardApp

    /** The mode chosen now; a server opened for another mode is stale. */
    @Volatile internal var currentMode: Mode? = null

    /** The sensor's serial; its last five digits name the service the sensor looks for. */
    internal var serial: String = ""

    /** The last report the sensor wrote, parsed; null until one arrives. */
    @Volatile internal var lastReport: Map<String, String>? = null

    private var server: BluetoothGattServer? = null
    private var advertising: AdvertiseCallback? = null
    private val values = ConcurrentHashMap<UUID, ByteArray>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        closeServer()
        super.onDestroy()
    }

    /**
     * Opens the GATT server for [mode] and advertises the sensor's service. To Submit, the
     * settings served are the simple fields for [message] on the sensor type the serial names.
     */
    internal fun openServerAndAdvertise(mode: Mode, message: String) {
        closeServer()
        currentMode = mode
        values.clear()
        values[SensorBleProtocol.SERIAL_UUID] = serial.trim().toByteArray(Charsets.UTF_8)
        values[SensorBleProtocol.CONTROL_UUID] = mode.name.toByteArray(Charsets.UTF_8)
        val settings = if (mode == Mode.SUBMIT) {
            val type = SensorBleProtocol.matchFromSerial(serial).type
            SensorBleProtocol.settingsBlob(SensorBleProtocol.simpleFields(message, type, serial = serial))
        } else ""
        values[SensorBleProtocol.SETTINGS_UUID] = settings.toByteArray(Charsets.UTF_8)
        values[SensorBleProtocol.REPORT_UUID] = ByteArray(0)

        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        try {
            val gatt = manager.openGattServer(this, callback) ?: return
            server = gatt
            val service = BluetoothGattService(
                SensorBleProtocol.serviceUuidFor(serial),
                BluetoothGattService.SERVICE_TYPE_PRIMARY,
            )
            for (uuid in listOf(SensorBleProtocol.SETTINGS_UUID, SensorBleProtocol.SERIAL_UUID, SensorBleProtocol.CONTROL_UUID)) {
                service.addCharacteristic(
                    BluetoothGattCharacteristic(
                        uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ,
                    ),
                )
            }
            // The sensor writes its report here; the CCCD lets it subscribe as well.
            val report = BluetoothGattCharacteristic(
                SensorBleProtocol.REPORT_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            report.addDescriptor(
                BluetoothGattDescriptor(
                    SensorBleProtocol.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
            service.addCharacteristic(report)
            gatt.addService(service)

            val advertiser = manager.adapter?.bluetoothLeAdvertiser ?: return
            val cb = object : AdvertiseCallback() {}
            advertiser.startAdvertising(
                AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .build(),
                AdvertiseData.Builder()
                    .addServiceUuid(ParcelUuid(SensorBleProtocol.serviceUuidFor(serial)))
                    .build(),
                cb,
            )
            advertising = cb
        } catch (_: SecurityException) {
            // Bluetooth permissions not granted: nothing is served.
            closeServer()
        }
    }

    private fun closeServer() {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        try {
            advertising?.let { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
            server?.close()
        } catch (_: SecurityException) {
        }
        advertising = null
        server = null
    }

    private val callback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic?,
        ) {
            val value = characteristic?.uuid?.let { values[it] } ?: ByteArray(0)
            val part = if (offset in 0..value.size) value.copyOfRange(offset, value.size) else ByteArray(0)
            respond(device, requestId, offset, part)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            if (characteristic?.uuid == SensorBleProtocol.REPORT_UUID && value != null) {
                values[SensorBleProtocol.REPORT_UUID] = value
                SensorBleProtocol.parseReport(String(value, Charsets.UTF_8))?.let { lastReport = it }
            }
            if (responseNeeded) respond(device, requestId, offset, null)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?, requestId: Int, descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            if (responseNeeded) respond(device, requestId, offset, null)
        }

        private fun respond(device: BluetoothDevice?, requestId: Int, offset: Int, value: ByteArray?) {
            try {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            } catch (_: SecurityException) {
            }
        }
    }

    companion object {
        private const val EXTRA_CONTEXT_JSON = "sensor_ble_context_json"

        /** Opens the programmer without the board's context. */
        fun offlineIntent(context: Context): Intent = Intent(context, SensorBleSettingsActivity::class.java)

        /** Opens the programmer with the board page's context JSON. */
        fun onlineIntent(context: Context, contextJson: String): Intent =
            Intent(context, SensorBleSettingsActivity::class.java).putExtra(EXTRA_CONTEXT_JSON, contextJson)
    }
}
