/*
 * Exercises the sensor programmer screen against SensorStandIn, whose Air shadow keeps an opened
 * list that grows each time the activity opens a server. Each test types a serial and taps READ or
 * Submit, then has the sensor visit the open server. It checks both what the sensor was sent and
 * what the screen shows. Timing is driven by idle(ms): switching between READ and Submit closes
 * the current server and reopens after 400 ms. Online mode adds the portal's role check and sensor
 * logs, while offline mode sends nothing to the portal.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sensorstub.SensorStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SensorStandIn.Air::class])
class SensorBleTest : PortalTest() {
    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    @Before fun grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    }

    /**
     * open defaults to the offline intent and serial AAPM00003. Passing null leaves the serial
     * field as the screen sets it.
     */
    private fun open(intent: Intent = SensorBleSettingsActivity.offlineIntent(app), serial: String? = "AAPM00003") =
        Robolectric.buildActivity(SensorBleSettingsActivity::class.java, intent).setup().get()
            .also { a -> serial?.let { a.findViewById<EditText>(R.id.inputSerial).setText(it) } }
    private fun SensorBleSettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SensorBleSettingsActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * tap runs work posted with no delay. Anything delayed, such as the 400 ms reopen, still needs
     * a further idle.
     */
    private fun SensorBleSettingsActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle(0) }
    /**
     * Taps READ, then lets the sensor visit the server READ opened.
     */
    private fun SensorBleSettingsActivity.readFrom(sensor: SensorStandIn) { tap(R.id.btnRead); sensor.visit() }

    @Test
    fun typingASerialShowsTheSensorAndPickingATypeKeepsItsDigits() {
        val a = open(serial = null)
        // Each serial maps to the exact text shown. AAPM names the leaving sensor, APM without the
        // leading A adds the PC notice, an unknown prefix adds the retry hint, and 00000 marks an
        // unprogrammed shield.
        val cases = mapOf(
            "AAPM00003" to "AIRlert LEAVING sensor",
            "APM00003" to "AIRlert LEAVING sensor — ${SensorBleProtocol.PC_NOTICE}",
            "XY00003" to SensorBleProtocol.UNKNOWN_NOTICE + " You can still try READ / Submit to see if it works.",
            "AAPM00000" to "Factory / unprogrammed shield (use 00000 to READ).",
        )
        for ((serial, shown) in cases) {
            a.type(R.id.inputSerial, serial)
            assertEquals(shown, a.text(R.id.textSensorInfo))
        }
        a.type(R.id.inputSerial, "AAPM00003")
        // Spinner positions sit one above catalog indexes, so the AAMM entry is selected at its
        // catalog index plus one. Choosing it swaps the prefix and keeps the digits 00003.
        a.findViewById<Spinner>(R.id.spinnerSensorType).setSelection(SensorBleProtocol.catalog.indexOfFirst { it.prefix == "AAMM" } + 1)
        // idle(100) lets the selection listener rewrite the serial before it is read back.
        idle(100)
        assertEquals("AAMM00003", a.text(R.id.inputSerial))
        assertEquals("Convulsion sensor", a.text(R.id.textSensorInfo))
    }

    @Test
    fun readShowsTheReportTheSensorWrites() {
        val sensor = SensorStandIn("AAPM00003")
        val a = open()
        a.readFrom(sensor)
        assertEquals("READ", sensor.lastControl)
        val settings = a.text(R.id.textSettings)
        for (line in listOf("MS1: Room 4", "MS5: Room 4 LOW BATTERY", "Channel: 1234567", "Delay: 1.5 s", "Pairing mode: 1 Both")) {
            assertTrue(settings, settings.contains(line))
        }
        val battery = a.text(R.id.textBattery)
        assertTrue(battery, battery.startsWith("Battery 3.06 V (76 %), 2.98 V when sending · paired by button hold\nBluetooth pairing is reliable down to 2.8 V"))
        assertTrue(a.text(R.id.textFirmware).startsWith("Sensor firmware 2026-03-17-BLE is older than the current field build"))
        assertEquals("paired by button hold", a.text(R.id.textPairing))
    }

    @Test
    fun submitSendsOnlyTheChangedFieldsAndTheNextReportConfirmsThem() {
        val sensor = SensorStandIn("AAPM00003")
        val a = open()
        a.readFrom(sensor)
        a.type(R.id.inputMessage, "Room 9")
        a.type(R.id.inputDelay, "2")
        a.tap(R.id.btnSubmit)
        // READ's server is still open, so Submit reopens only after 400 ms and the sensor can
        // visit only after this idle.
        idle(400)
        sensor.visit()
        // Only the message and the delay were edited. MS1, MS2 and MS5 are rebuilt from Room 9
        // with their suffixes, the 2 s delay goes as DLY 2000, and channel and pairing mode are
        // not sent.
        assertEquals(mapOf("MS1" to "Room 9", "MS2" to "Room 9 RESPONDED", "MS5" to "Room 9 LOW BATTERY", "DLY" to "2000"), sensor.lastSettings)
        assertEquals(a.getString(R.string.sensor_ble_submit_done), a.text(R.id.textStatus))
        assertTrue(a.text(R.id.textSettings).contains("MS1: Room 9"))

        // Refused before anything is sent: a pairing mode outside 0-2, an empty serial.
        val opened = SensorStandIn.Air.opened.size
        a.type(R.id.inputPairingMode, "3")
        a.tap(R.id.btnSubmit)
        assertEquals(a.getString(R.string.sensor_ble_bad_pairing_mode), a.text(R.id.textStatus))
        a.type(R.id.inputPairingMode, "2")
        a.type(R.id.inputSerial, "")
        a.tap(R.id.btnSubmit)
        assertEquals(a.getString(R.string.sensor_ble_need_serial), a.text(R.id.textStatus))
        idle(400)
        assertEquals(opened, SensorStandIn.Air.opened.size)
    }

    @Test
    fun switchingModesReopensAfter400msAndDropsAStaleRequest() {
        val sensor = SensorStandIn("AAPM00003")
        val a = open()
        // With no server open, READ opens one at once.
        a.tap(R.id.btnRead)
        assertEquals(1, sensor.openServers().size)
        a.tap(R.id.btnSubmit)
        assertEquals(0, sensor.openServers().size)
        // At 399 ms nothing has reopened. One more millisecond opens the Submit server.
        idle(399)
        assertEquals(0, sensor.openServers().size)
        idle(1)
        sensor.visit()
        assertEquals("SUBMIT", sensor.lastControl)

        a.tap(R.id.btnRead) // closes the Submit server; READ waits 400 ms
        idle(100)
        a.tap(R.id.btnSubmit) // no server open: opens now, and the pending READ is stale
        // Only one server is open after the wait and it serves Submit, so the READ scheduled 100
        // ms earlier was dropped rather than opening a second.
        idle(400)
        assertEquals(1, sensor.openServers().size)
        sensor.visit()
        assertEquals("SUBMIT", sensor.lastControl)
    }

    @Test
    fun onlineTheRoleLastLogAndEachReadComeFromThePortal() {
        val sensor = SensorStandIn("AAPM00003")
        app.keyStore.save("lbk_admin_b2", portal.secretFor("lbk_admin_b2"))
        val online = SensorBleSettingsActivity.onlineIntent(app, """{"serial":"AAPM00003"}""")
        val a = open(online, serial = null)
        // With the admin key the portal returns a role that shows the advanced group. With no
        // earlier log the screen shows the no-log text.
        waitFor { a.text(R.id.textRole).isNotEmpty() && a.text(R.id.textLastLog).isNotEmpty() }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.groupAdvanced).visibility)
        assertEquals(a.getString(R.string.sensor_ble_no_log), a.text(R.id.textLastLog))
        a.readFrom(sensor)
        // After READ the last-log line updates, and the single log the portal stored carries the
        // serial in its body.
        waitFor { a.text(R.id.textLastLog).startsWith("Last log: READ at ") }
        assertEquals("AAPM00003", (portal.sensorLogs().single()["body"] as Map<*, *>)["serial"])

        // Not staff: channel, delay and pairing mode are not offered.
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"))
        val b = open(online, serial = null)
        waitFor { b.text(R.id.textRole).isNotEmpty() }
        assertEquals(View.GONE, b.findViewById<View>(R.id.groupAdvanced).visibility)

        // Offline the portal is not asked, and READ still works.
        val asked = portal.requests().count { "sensor_ble" in it }
        val c = open()
        c.readFrom(sensor)
        assertEquals(c.getString(R.string.sensor_ble_read_done), c.text(R.id.textStatus))
        idle(100)
        assertEquals(asked, portal.requests().count { "sensor_ble" in it })
    }
}
