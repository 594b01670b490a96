// Stand-in for the BLE sensor (test double, not app code). The app runs the GATT server and
// advertises the service its serial names (SensorBleProtocol.serviceUuidFor); a sensor finds that
// service, connects, reads SERIAL and CONTROL, writes its report ("RPT:KEY=value,..."), and when
// CONTROL says SUBMIT reads SETTINGS ("KEY:value" lines), applies them and writes its next report,
// which acknowledges them. This plays that side through Robolectric's Bluetooth shadows: [Air] is a
// BluetoothManager shadow that remembers each GATT server the app opens, ShadowBluetoothLeAdvertiser
// shows what is advertised, and ShadowBluetoothGattServer carries the sensor's requests to the app.
//
// Use: @Config(shadows = [SensorStandIn.Air::class]) on the test class, grant BLUETOOTH_CONNECT and
// BLUETOOTH_ADVERTISE, then SensorStandIn("AAPM00003").visit() once the app has opened its server.
package sensorstub

import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.ParcelUuid
import com.ixdavan.airlertliveboard.SensorBleProtocol
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothManager

class SensorStandIn(val serial: String, address: String = "24:6F:28:00:00:03") {

    /** The sensor's settings and state, as it reports them. */
    val state = linkedMapOf(
        "STAGE" to "2", "FW" to "2026-03-17-BLE", "SER" to serial, "CAP" to "1234567",
        "MS1" to "Room 4", "MS2" to "Room 4 RESPONDED", "MS3" to "", "MS4" to "", "MS5" to "Room 4 LOW BATTERY",
        "DLY" to "1500", "CA1" to "1234567", "CA2" to "1234567", "CA3" to "1234567", "CA4" to "1234567",
        "CA5" to "1234567", "BAT" to "1900", "BATOK" to "1", "PMD" to "1", "PWR" to "cells", "BATMIN" to "1850",
        "PBY" to "button", "RST" to "poweron",
    )

    /** CONTROL as read on the last visit, and the SETTINGS lines applied then (null on READ). */
    var lastControl = ""
    var lastSettings: Map<String, String>? = null

    private val device = ShadowBluetoothDevice.newInstance(address)
    private val service: UUID = SensorBleProtocol.serviceUuidFor(serial)
    // The sensor is switched on now: servers opened before (earlier tests) are not in its air.
    private val seenFrom = Air.opened.size
    private var requestId = 0

    /** The app's GATT servers opened since this sensor was switched on and not closed. */
    fun openServers(): List<BluetoothGattServer> = Air.opened.drop(seenFrom).filter { !shadowOf(it).isClosed }

    /** The server a scan for this sensor's service finds, or null when nothing advertises it. */
    fun findServer(): BluetoothGattServer? {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)
        val ad = shadowOf(manager.adapter.bluetoothLeAdvertiser).lastAdvertisingData ?: return null
        if (ParcelUuid(service) !in ad.serviceUuids) return null
        return openServers().lastOrNull { it.getService(service) != null }
    }

    /** One visit: connect, read SERIAL and CONTROL, report; on SUBMIT read SETTINGS, apply, report again. */
    fun visit() {
        val server = checkNotNull(findServer()) { "no GATT server advertises the service of $serial" }
        val gatt = shadowOf(server)
        gatt.notifyConnection(device)
        check(read(server, SensorBleProtocol.SERIAL_UUID).equals(serial, ignoreCase = true)) { "served another serial" }
        lastControl = read(server, SensorBleProtocol.CONTROL_UUID)
        lastSettings = null
        report(server)
        if (lastControl == "SUBMIT") {
            val lines = read(server, SensorBleProtocol.SETTINGS_UUID).lines().filter { it.contains(':') }
            lastSettings = lines.associate { it.substringBefore(':') to it.substringAfter(':') }
            state.putAll(lastSettings!!)
            report(server)
        }
        gatt.notifyDisconnection(device)
    }

    private fun read(server: BluetoothGattServer, uuid: UUID): String {
        val gatt = shadowOf(server)
        gatt.clearResponses()
        gatt.gattServerCallback.onCharacteristicReadRequest(device, ++requestId, 0, server.getService(service).getCharacteristic(uuid))
        return String(gatt.responses.last() ?: ByteArray(0), Charsets.UTF_8)
    }

    private fun report(server: BluetoothGattServer) {
        val text = "RPT:" + state.entries.joinToString(",") { "${it.key}=${it.value}" }
        val ch = server.getService(service).getCharacteristic(SensorBleProtocol.REPORT_UUID)
        check(shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId, ch, false, true, 0, text.toByteArray(Charsets.UTF_8))) {
            "the report characteristic takes no writes"
        }
    }

    /** The air between phone and sensor: every GATT server the app opens is remembered here. */
    @Implements(BluetoothManager::class)
    class Air : ShadowBluetoothManager() {
        @Implementation(minSdk = 26)
        override fun openGattServer(context: Context?, callback: BluetoothGattServerCallback?, transport: Int): BluetoothGattServer? =
            super.openGattServer(context, callback, transport)?.also { opened += it }

        @Implementation(minSdk = 31)
        override fun openGattServer(context: Context?, callback: BluetoothGattServerCallback?, transport: Int, eatt: Boolean): BluetoothGattServer? =
            super.openGattServer(context, callback, transport, eatt)?.also { opened += it }

        companion object {
            @JvmField val opened = mutableListOf<BluetoothGattServer>()
        }
    }
}
