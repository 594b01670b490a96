/*
 * Programs a BLE sensor by acting as the GATT server that the sensor connects to. A READ or Submit
 * tap checks the serial, the pairing mode and the Bluetooth permissions, closes any open server,
 * then hands off to openServerAfterDelay on the lifecycle scope. openServerAndAdvertise fills the
 * values map with the serial, the mode, a settings blob and an empty report, then adds a primary
 * service named from the serial and advertises that service. The GATT callback answers reads from
 * values, notes when the settings are read, builds up written reports and passes each parsed
 * report to showReport on the UI thread. When the screen was opened with context JSON, it also
 * fetches the user's role and the portal's last log, and posts one log per server opening.
 */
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
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

    /**
     * The open GATT server or null; it is set only after openGattServer succeeds and nulled by
     * closeServer().
     */
    private var server: BluetoothGattServer? = null
    /**
     * The callback passed to startAdvertising, kept because stopAdvertising needs that same
     * object.
     */
    private var advertising: AdvertiseCallback? = null
    /**
     * The bytes served for each characteristic UUID; a written report is also built up here. It is
     * a concurrent map because the GATT callback uses it on binder threads while
     * openServerAndAdvertise fills it.
     */
    private val values = ConcurrentHashMap<UUID, ByteArray>()

    /** The fields served to Submit; the sensor's next report after it read them confirms them. */
    private var sent: Map<String, String> = emptyMap()
    /**
     * Set when the sensor reads the settings characteristic and cleared for each new server. A
     * later report confirms a Submit only while this is set.
     */
    @Volatile private var settingsRead = false
    /**
     * Limits postLog to one post per server opening; openServerAndAdvertise resets it.
     */
    private var logged = false

    /** The board page's context JSON; null when opened offline. */
    private var contextJson: String? = null

    private lateinit var inputSerial: EditText
    private lateinit var inputMessage: EditText
    private lateinit var inputChannel: EditText
    private lateinit var inputDelay: EditText
    private lateinit var inputPairingMode: EditText
    private lateinit var groupAdvanced: View
    private lateinit var textSensorInfo: TextView
    private lateinit var textStatus: TextView
    private lateinit var textRole: TextView
    private lateinit var textLastLog: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_ble)
        title = getString(R.string.sensor_ble_title)
        // Null when opened with offlineIntent.
        contextJson = intent.getStringExtra(EXTRA_CONTEXT_JSON)
        inputSerial = findViewById(R.id.inputSerial)
        inputMessage = findViewById(R.id.inputMessage)
        inputChannel = findViewById(R.id.inputChannel)
        inputDelay = findViewById(R.id.inputDelay)
        inputPairingMode = findViewById(R.id.inputPairingMode)
        groupAdvanced = findViewById(R.id.groupAdvanced)
        textSensorInfo = findViewById(R.id.textSensorInfo)
        textStatus = findViewById(R.id.textStatus)
        textRole = findViewById(R.id.textRole)
        textLastLog = findViewById(R.id.textLastLog)

        // Every edit updates serial and the sensor description at once, so start() and the server
        // use the field's current text.
        inputSerial.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                serial = s?.toString().orEmpty()
                textSensorInfo.text = SensorBleProtocol.describeSensorFromSerial(serial)
            }
        })
        // Position 0 is the prompt string, so catalog entry i sits at position i + 1.
        val spinner = findViewById<Spinner>(R.id.spinnerSensorType)
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.sensor_ble_pick_type)) + SensorBleProtocol.catalog.map { it.name },
        )
        spinner.onItemSelectedListener = SensorTypeSpinnerListener(inputSerial)
        findViewById<View>(R.id.btnRead).setOnClickListener { start(Mode.READ) }
        findViewById<View>(R.id.btnSubmit).setOnClickListener { start(Mode.SUBMIT) }

        // Context JSON that does not parse gives null here. The serial then starts empty and the
        // advanced group is left as laid out, but contextJson is still non-null, so showLastLog
        // and postLog still run their online requests.
        val online = contextJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        inputSerial.setText(online?.optString("serial").orEmpty())
        // Online, the advanced fields wait for the role; offline the programmer shows them all.
        if (online != null) {
            groupAdvanced.visibility = View.GONE
            // Without stored credentials onCreate returns here. Neither the role nor the last log
            // is fetched, and the advanced fields stay hidden.
            val credentials = app.keyStore.load() ?: return
            lifecycleScope.launch {
                // Only a success updates the screen; on failure the role line stays hidden and so
                // do the advanced fields.
                withContext(Dispatchers.IO) { hubWhoAmIResult(credentials) }.onSuccess { o ->
                    val user = o.optJSONObject("bound_user") ?: JSONObject()
                    val role = user.optString("role")
                    textRole.text = getString(R.string.sensor_ble_role, user.optString("username"), role)
                    textRole.visibility = View.VISIBLE
                    // Only a role that isStaffRole accepts shows the advanced fields. While they
                    // are hidden, start() and changedFields treat them as not offered.
                    if (SensorBleProtocol.isStaffRole(role)) groupAdvanced.visibility = View.VISIBLE
                }
            }
            // showLastLog reads serial, which the setText above has already set through the text
            // watcher.
            showLastLog()
        }
    }

    /** Online only: the portal's last log of this serial. */
    private fun showLastLog() {
        val credentials = app.keyStore.load() ?: return
        // Captured now, so the request is for the serial as it was at call time.
        val forSerial = serial.trim()
        if (contextJson == null || forSerial.isEmpty()) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { lastLogResult(credentials, forSerial) }.onSuccess { o ->
                val log = o.optJSONObject("log")
                // A found=false reply, or one without a log object, shows the no-log text.
                textLastLog.text = if (!o.optBoolean("found") || log == null) getString(R.string.sensor_ble_no_log)
                else getString(R.string.sensor_ble_last_log, log.optString("mode"), log.optString("received_at"))
                textLastLog.visibility = View.VISIBLE
            }
        }
    }

    /** READ or Submit tapped: checks the input, then (re)opens the server for [mode]. */
    private fun start(mode: Mode) {
        // The serial is trimmed, so a field holding only spaces counts as empty.
        if (serial.trim().isEmpty()) {
            textStatus.setText(R.string.sensor_ble_need_serial)
            return
        }
        // Whether the advanced fields are offered is read from the group's visibility, which
        // onCreate sets.
        val advanced = groupAdvanced.visibility == View.VISIBLE
        val pmd = inputPairingMode.text.toString().trim()
        // The pairing mode is checked only for Submit, only while the advanced fields are shown,
        // and only when it is not blank; READ ignores it.
        if (mode == Mode.SUBMIT && advanced && pmd.isNotEmpty() && !SensorBleProtocol.isValidPairingMode(pmd)) {
            textStatus.setText(R.string.sensor_ble_bad_pairing_mode)
            return
        }
        // From Android 12 on, BLE connect and advertise need runtime permissions. If either is
        // missing, they are requested and this tap opens nothing, so the user must tap again after
        // granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
                .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
                textStatus.setText(R.string.sensor_ble_need_bluetooth)
                return
            }
        }
        // Whether a server was open before this tap is recorded before closeServer() clears it,
        // and is passed on to openServerAfterDelay.
        val hadServer = server != null
        closeServer()
        currentMode = mode
        textStatus.text = getString(R.string.sensor_ble_waiting, serial.trim(), mode.name)
        // The message is read here on the main thread, before the coroutine starts.
        val message = inputMessage.text.toString()
        lifecycleScope.launch { openServerAfterDelay(hadServer, mode, message) }
    }

    /** The fields to Submit that differ from the sensor's last report. */
    private fun changedFields(message: String): Map<String, String> {
        // With no report yet, every field counts as changed, because report[k] is null.
        val report = lastReport.orEmpty()
        val advanced = groupAdvanced.visibility == View.VISIBLE
        // Where the channel is not offered, the sensor keeps the one it reported.
        val channel = if (advanced) inputChannel.text.toString() else report["CAP"].orEmpty()
        val type = SensorBleProtocol.matchFromSerial(serial).type
        // The LinkedHashMap keeps simpleFields' order and makes the map mutable, so the delay and
        // pairing mode can be added.
        val fields = LinkedHashMap(SensorBleProtocol.simpleFields(message, type, channel, serial = serial))
        if (advanced) {
            val delay = inputDelay.text.toString()
            // The seconds typed are converted with dlySecondsToMs before being sent.
            if (delay.isNotBlank()) fields[SensorBleProtocol.DLY_KEY] = SensorBleProtocol.dlySecondsToMs(delay)
            val pmd = inputPairingMode.text.toString().trim()
            if (pmd.isNotEmpty()) fields[SensorBleProtocol.PMD_KEY] = pmd
        }
        // Fields equal to the sensor's report are left out. For example, fields {A=1, B=2} against
        // report {A=1, B=3} leave {B=2}.
        return fields.filter { (k, v) -> report[k] != v }
    }

    /** Shows a report the sensor wrote; after a Submit it tells whether the sensor took the settings. */
    private fun showReport(report: Map<String, String>, mode: Mode, acknowledges: Boolean) {
        // The delay shown in the text is the same seconds value that is put back into inputDelay
        // below.
        val delay = SensorBleProtocol.dlyMsToSeconds(report[SensorBleProtocol.DLY_KEY].orEmpty())
        val pmd = report[SensorBleProtocol.PMD_KEY].orEmpty()
        findViewById<TextView>(R.id.textSettings).text = (
            SensorBleProtocol.MESSAGE_KEYS.map { "$it: ${report[it].orEmpty()}" } + listOf(
                "Channel: ${report["CAP"].orEmpty()}",
                "Delay: $delay s (${SensorBleProtocol.describeDelaySeconds(delay)})",
                "Pairing mode: $pmd ${pmd.toIntOrNull()?.let { SensorBleProtocol.PMD_LABELS.getOrNull(it) }.orEmpty()}",
                "Frequency: ${SensorBleProtocol.describeFrequency(report["OFS"])}",
            )
        ).joinToString("\n")
        findViewById<TextView>(R.id.textBattery).text = SensorBattery.statusBlock(report)
        val fw = report["FW"].orEmpty()
        findViewById<TextView>(R.id.textFirmware).text = SensorBleProtocol.firmwareNote(fw) ?: "Firmware $fw"
        findViewById<TextView>(R.id.textPairing).text = SensorBleProtocol.pairingText(report)
        // The report's values are written back into the inputs, so the next Submit starts from the
        // sensor's current settings and changedFields sends only what the user edits afterwards.
        inputChannel.setText(report["CAP"].orEmpty())
        inputDelay.setText(delay)
        inputPairingMode.setText(pmd)
        if (mode == Mode.READ) {
            textStatus.setText(R.string.sensor_ble_read_done)
        } else if (acknowledges) {
            // Each field sent is compared with the new report. For example, sent {CAP=5} with a
            // report giving CAP=4 names CAP as not taken. An empty sent map shows the done text.
            val notTaken = sent.keys.filter { report[it] != sent[it] }
            textStatus.text = if (notTaken.isEmpty()) getString(R.string.sensor_ble_submit_done)
            else getString(R.string.sensor_ble_submit_not_taken, notTaken.joinToString(", "))
        }
        // A Submit report that arrives before the settings were read neither confirms nor logs.
        if (mode == Mode.READ || acknowledges) postLog(report, mode)
    }

    /** Online only: one log per READ or Submit, then the last log is shown again. */
    private fun postLog(report: Map<String, String>, mode: Mode) {
        val credentials = app.keyStore.load() ?: return
        // logged is set before the request, so a failed post is not tried again until the next
        // server opening.
        if (contextJson == null || logged) return
        logged = true
        // For a READ, sent is empty, so the settings part is built from an empty map.
        val body = JSONObject()
            .put("serial", serial.trim())
            .put("mode", mode.name)
            .put("report", JSONObject(report))
            .put("settings", SensorBleProtocol.settingsBlob(sent))
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { postLogResult(credentials, body) }.onSuccess { showLastLog() }
        }
    }

    override fun onDestroy() {
        // Destroying the screen stops advertising and closes the server.
        closeServer()
        super.onDestroy()
    }

    /**
     * Opens the GATT server for [mode] and advertises the sensor's service. To Submit, the
     * settings served are the simple fields for [message] on the sensor type the serial names
     * (with the channel, delay and pairing mode where offered) that differ from the last report.
     */
    internal fun openServerAndAdvertise(mode: Mode, message: String) {
        closeServer()
        currentMode = mode
        // Clearing values drops the previous report and all other served bytes before the new ones
        // are set.
        values.clear()
        values[SensorBleProtocol.SERIAL_UUID] = serial.trim().toByteArray(Charsets.UTF_8)
        // The mode name, READ or SUBMIT, is served as UTF-8 text on the control characteristic.
        values[SensorBleProtocol.CONTROL_UUID] = mode.name.toByteArray(Charsets.UTF_8)
        // Only the fields that differ from the sensor's last report go out.
        sent = if (mode == Mode.SUBMIT) changedFields(message) else emptyMap()
        // These are reset for each opening: a report confirms a Submit only if the settings were
        // read from this server, and one log may be posted again.
        settingsRead = false
        logged = false
        val settings = SensorBleProtocol.settingsBlob(sent)
        values[SensorBleProtocol.SETTINGS_UUID] = settings.toByteArray(Charsets.UTF_8)
        values[SensorBleProtocol.REPORT_UUID] = ByteArray(0)

        // Without a BluetoothManager nothing is opened, although values has already been filled.
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        try {
            // If openGattServer returns null, the method returns and server stays null.
            val gatt = manager.openGattServer(this, callback) ?: return
            server = gatt
            // The service UUID comes from the serial, and the same UUID is advertised below.
            val service = BluetoothGattService(
                SensorBleProtocol.serviceUuidFor(serial),
                BluetoothGattService.SERVICE_TYPE_PRIMARY,
            )
            // Settings, serial and control are read-only. Their bytes come from values in
            // onCharacteristicReadRequest, not from the characteristic objects.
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

            // Without an advertiser the method returns with the server open but not advertised;
            // closeServer() still closes that server later.
            val advertiser = manager.adapter?.bluetoothLeAdvertiser ?: return
            // The callback overrides nothing, so the result of starting the advertisement is not
            // acted on.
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
            // Kept so that closeServer() can stop this advertisement.
            advertising = cb
        } catch (_: SecurityException) {
            // Bluetooth permissions not granted: nothing is served.
            closeServer()
        }
    }

    private fun closeServer() {
        // The manager may be null; the safe calls below then skip stopping the advertisement.
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        try {
            advertising?.let { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
            server?.close()
        } catch (_: SecurityException) {
        }
        // Both fields are nulled even when stopping threw a SecurityException, so the next opening
        // starts from null.
        advertising = null
        server = null
    }

    private val callback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic?,
        ) {
            // A null or unknown characteristic reads back as empty bytes.
            val value = characteristic?.uuid?.let { values[it] } ?: ByteArray(0)
            // This read is what later lets a report count as confirming a Submit.
            if (characteristic?.uuid == SensorBleProtocol.SETTINGS_UUID) settingsRead = true
            // Long values are read in parts at rising offsets, and each response returns the tail
            // from that offset. For example, 30 bytes read at offset 22 return the last 8 bytes.
            // An offset outside 0 to size returns nothing.
            val part = if (offset in 0..value.size) value.copyOfRange(offset, value.size) else ByteArray(0)
            respond(device, requestId, offset, part)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            if (characteristic?.uuid == SensorBleProtocol.REPORT_UUID && value != null) {
                // A long report comes in parts at rising offsets; a prepared write is taken on execute.
                val whole = if (offset > 0) (values[SensorBleProtocol.REPORT_UUID] ?: ByteArray(0)).copyOf(offset) + value else value
                values[SensorBleProtocol.REPORT_UUID] = whole
                // Each part of a long write that is not prepared reaches takeReport on its own;
                // takeReport returns when parseReport gives null.
                if (!preparedWrite) takeReport(whole)
            }
            // The response echoes the offset and carries no value.
            if (responseNeeded) respond(device, requestId, offset, null)
        }

        override fun onExecuteWrite(device: BluetoothDevice?, requestId: Int, execute: Boolean) {
            // With execute false the stored bytes are kept but not taken. A response is sent in
            // both cases.
            if (execute) values[SensorBleProtocol.REPORT_UUID]?.let { takeReport(it) }
            respond(device, requestId, 0, null)
        }

        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            // Only connections change the status; a disconnect leaves the text as it is.
            if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                runOnUiThread { textStatus.setText(R.string.sensor_ble_connected) }
            }
        }

        /** A report written after the sensor read the settings acknowledges a Submit. */
        private fun takeReport(value: ByteArray) {
            // Text that does not parse is dropped, and lastReport keeps its previous value.
            val report = SensorBleProtocol.parseReport(String(value, Charsets.UTF_8)) ?: return
            lastReport = report
            // With no mode chosen, the report is stored but not shown.
            val mode = currentMode ?: return
            // settingsRead is read when the report arrives, so the UI is shown the confirmation
            // state of that moment.
            val acknowledges = settingsRead
            runOnUiThread { showReport(report, mode, acknowledges) }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?, requestId: Int, descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Descriptor writes are not stored; they are only acknowledged, so the sensor's
            // subscription request gets an answer.
            if (responseNeeded) respond(device, requestId, offset, null)
        }

        private fun respond(device: BluetoothDevice?, requestId: Int, offset: Int, value: ByteArray?) {
            try {
                // Every request is answered with GATT_SUCCESS. A SecurityException is swallowed,
                // and that request then gets no response.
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
