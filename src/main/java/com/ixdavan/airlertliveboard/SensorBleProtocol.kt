/*
 * Describes the BLE link to AIRlert sensor shields and turns raw readings into text for the UI. A
 * serial number drives most of it. matchFromSerial picks a sensor type from the replaceable
 * catalog by longest letter prefix, lastFiveDigits and serviceUuidFor derive the GATT service
 * UUID, and simpleFields fills the channel and MS1..MS5 message fields from the type's slot
 * templates. Reports read back from the sensor go through parseReport into an ordered key map,
 * which pairingText, dlyMsToSeconds, describeFrequency and firmwareNote render as plain language.
 * Edited settings go back as KEY:value lines built by settingsBlob in SETTINGS_KEYS order, and
 * parseSettingsBlob reads that format back.
 */
package com.ixdavan.airlertliveboard

import java.io.IOException
import java.util.UUID

/**
 * BLE wire constants and parsers for AIRlert sensors.
 */
object SensorBleProtocol {
    /** One MS1..MS5 message slot: text template, what triggers it, and the pin it comes from. */
    data class BleMsSlot(
        val template: String,
        val action: String,
        val pin: String = "",
    )

    /**
     * Attached as pcNotice and appended to the hint by matchFromSerial when a serial matches only
     * a type's alias and not its AA prefix.
     */
    const val PC_NOTICE = "Only AA serials (e.g. AAPM, not APM) can be programmed with this app. A serial starting with a single A or no AA prefix needs the PC programmer. You can still try READ / Submit in the app."

    /** Whether the app may write the frequency offset. */
    const val OFFSET_WRITE_ENABLED = false

    /**
     * Used by matchFromSerial for a non-empty serial that is not all-zero and fits no prefix or
     * alias.
     */
    const val UNKNOWN_NOTICE = "Only sensors whose serial letters start with AA (e.g. AAPM, AAMM, AAPIR) can be read or programmed with this app. This serial is not one of them: it needs the PC programmer."

    /**
     * Key names shared with parsed reports; pairingText reads PBY_KEY and RST_KEY.
     */
    const val DLY_KEY = "DLY"
    const val PBY_KEY = "PBY"
    const val PMD_KEY = "PMD"
    const val RST_KEY = "RST"

    /** Current field firmware build and its flash files. */
    const val SHIELD_FIRMWARE_CURRENT = "2026-09-20-BLE-H10"
    /**
     * Named in the firmwareNote text; only SHIELD_FIRMWARE_CURRENT takes part in the date
     * comparison.
     */
    const val SHIELD_FIRMWARE_BIN = "Shield_BLE-H10_FIELD.bin"
    const val SHIELD_FIRMWARE_FLASH_CMD = "Flash-H10.cmd"

    /** Canonical role name: "admin", "user_pro", or the normalised input. */
    fun normalizeRole(role: String): String {
        // Lowercases the role and turns hyphens and spaces into underscores before matching
        // aliases, so "Pro-User" becomes "pro_user" and then "user_pro". An unmatched role comes
        // back in that normalised form, e.g. "Night Staff" -> "night_staff".
        return role
            .lowercase()
            .replace('-', '_')
            .replace(' ', '_')
            .let { r ->
                when (r) {
                    "pro_user", "userpro", "pro" -> "user_pro"
                    "admin", "administrator" -> "admin"
                    else -> r
                }
            }
    }

    /**
     * True for any alias that normalizeRole maps to admin or user_pro, e.g. "Administrator" or
     * "pro".
     */
    fun isStaffRole(role: String): Boolean =
        normalizeRole(role).let { it == "admin" || it == "user_pro" }

    /** Date prefix from fw= e.g. 2026-03-17-BLE / 2026-09-20-BLE-H10 -> 2026-09-20. */
    fun firmwareDate(fw: String): String? {
        val raw = fw.trim()
        // The pattern is anchored at the start of the trimmed text and checks only digit counts. A
        // string with a leading YYYY-MM-DD gives those ten characters, while one with text before
        // the date, or no date, gives null.
        val m = Regex("^(\\d{4}-\\d{2}-\\d{2})").find(raw) ?: return null
        return m.groupValues[1]
    }

    fun isFirmwareBehindCurrent(fw: String): Boolean {
        // An unparseable sensor version returns false, so firmwareNote stays silent instead of
        // flagging a build it cannot date; an equal date also counts as current.
        val sensor = firmwareDate(fw) ?: return false
        val field = firmwareDate(SHIELD_FIRMWARE_CURRENT) ?: return false
        // ISO dates compare lexicographically
        return sensor < field
    }

    fun firmwareNote(fw: String): String? {
        if (!isFirmwareBehindCurrent(fw)) return null
        // The trimmed fw text is quoted as reported, with the current build and its flash files
        // named for the reflash step.
        return "Sensor firmware ${fw.trim()} is older than the current field build " +
            "$SHIELD_FIRMWARE_CURRENT. Reflash with $SHIELD_FIRMWARE_FLASH_CMD " +
            "($SHIELD_FIRMWARE_BIN)."
    }

    /** Plain-language pairing/boot summary from a parsed report. */
    fun pairingText(report: Map<String, String>): String {
        // Each recognised field adds at most one phrase; with nothing recognised the result is an
        // empty string.
        val parts = mutableListOf<String>()
        // A missing or blank PBY adds nothing; an unrecognised value is shown trimmed in its
        // original case, e.g. PBY=Remote gives "paired by Remote".
        when (report.get(PBY_KEY)?.trim()?.lowercase().orEmpty()) {
            "button" -> parts.add("paired by button hold")
            "poweron", "power_on", "power-on" -> parts.add("paired by power-on")
            "" -> Unit
            else -> parts.add("paired by ${report.get(PBY_KEY).orEmpty().trim()}")
        }
        if (report.get("PWR").orEmpty().trim().equals("usb", ignoreCase = true)) {
            parts.add("USB powered")
        }
        // RST is lowercased and shown unless it is a power-on reset, e.g. PBY=button, PWR=USB,
        // RST=Sleep gives "paired by button hold · USB powered · last reset: sleep".
        val rst = report.get(RST_KEY)?.trim()?.lowercase()
        if (!rst.isNullOrEmpty() && rst != "poweron" && rst != "power-on") {
            parts.add("last reset: $rst")
        }
        return parts.joinToString(" · ")
    }

    /** DLY is reported in milliseconds; the UI shows seconds. */
    fun dlyMsToSeconds(ms: String): String {
        val raw = ms.trim()
        // Blank input stays blank so an unset field is not shown as 0.
        if (raw.isEmpty()) return ""
        // A non-numeric value comes back unchanged so the UI still shows what the sensor sent.
        return raw.toDoubleOrNull()?.let { m ->
            val s = m / 1000.0
            // Whole seconds print without decimals (5000 -> "5"); other values print to one
            // decimal with any trailing zero and dot removed (1500 -> "1.5").
            if (s == kotlin.math.floor(s)) s.toLong().toString() else String.format(java.util.Locale.UK, "%.1f", s).trimEnd('0').trimEnd('.')
        } ?: raw
    }

    fun dlySecondsToMs(seconds: String): String {
        val raw = seconds.trim()
        if (raw.isEmpty()) return ""
        // Inverse of dlyMsToSeconds, rounding to the nearest millisecond: "1.5" -> "1500", "2" ->
        // "2000"; non-numeric text is passed through unchanged.
        return raw.toDoubleOrNull()?.let { s -> Math.round(s * 1000.0).toString() } ?: raw
    }

    /** Plain-language delay read-back: 1 step = 1 second. */
    fun describeDelaySeconds(seconds: String): String {
        // Non-numeric input yields an empty string rather than an error; zero and negative values
        // both read as no pause.
        val s = seconds.trim().toDoubleOrNull() ?: return ""
        if (s <= 0) return "no pause"
        if (s < 60) {
            // Under a minute, a fractional value keeps the caller's own text, e.g. "2.5" -> "2.5
            // seconds", while "1.0" -> "1 second".
            val whole = if (s == kotlin.math.floor(s)) s.toLong().toString() else seconds.trim()
            return "$whole second${if (s == 1.0) "" else "s"}"
        }
        // From a minute up, the value is rounded to whole seconds and split: 90 -> "1 minute 30
        // seconds", 120 -> "2 minutes", 90.6 -> 91 -> "1 minute 31 seconds".
        val total = Math.round(s).toInt()
        val m = total / 60
        val secs = total % 60
        val minPart = "$m minute${if (m == 1) "" else "s"}"
        return if (secs == 0) minPart else "$minPart $secs second${if (secs == 1) "" else "s"}"
    }

    /** Plain-language RF frequency read-back. The offset is signed kHz from 433.92 MHz. */
    fun describeFrequency(offsetKhz: String?): String {
        val f = offsetKhz?.trim().orEmpty()
        if (f.isEmpty()) return "Not reported by this firmware"
        val o = f.toDoubleOrNull() ?: return "Reported offset $f (not a number)"
        // The offset is in kHz, so it is divided by 1000 before adding: "-25" -> 433.895, printed
        // as "433.8950 MHz (-25.0 kHz from 433.92 MHz)".
        val mhz = BASE_FREQUENCY_MHZ + (o / 1000.0)
        // Zero counts as positive and shows "+0.0 kHz"; the magnitude is formatted separately so
        // the sign is printed only once.
        val side = if (o >= 0) "+" else "-"
        // Locale.UK keeps a dot as the decimal separator whatever the device locale.
        val khz = String.format(java.util.Locale.UK, "%.1f", kotlin.math.abs(o))
        val mhzStr = String.format(java.util.Locale.UK, "%.4f MHz", mhz)
        val baseStr = String.format(java.util.Locale.UK, "%.2f", BASE_FREQUENCY_MHZ)
        return "$mhzStr ($side$khz kHz from $baseStr MHz)"
    }

    fun isValidPairingMode(value: String): Boolean {
        // Accepts only integer text from PMD_BUTTON_ONLY to PMD_POWER_ON_ONLY; padded text such as
        // " 1" fails toIntOrNull and is rejected.
        val n = value.toIntOrNull() ?: return false
        return n in PMD_BUTTON_ONLY..PMD_POWER_ON_ONLY
    }

    const val BASE_FREQUENCY_MHZ = 433.92

    /**
     * One catalog entry. prefix is the AA letter code, aliases are shorter codes that match with a
     * PC notice, and ms maps each of MS1..MS5 to its slot.
     */
    data class BleSensorType(
        val id: String,
        val prefix: String,
        val aliases: List<String> = emptyList(),
        val name: String,
        val kind: String,
        val iconKey: String,
        val pinNotes: String,
        val ms: Map<String, BleMsSlot>,
    )

    /**
     * Result of matchFromSerial. allowTry is true in every branch, type is null for empty, factory
     * and unknown serials, and prefix holds the catalog prefix even when an alias matched.
     */
    data class BleSensorMatch(
        val known: Boolean,
        val aliasMatch: Boolean,
        val allowTry: Boolean,
        val name: String,
        val hint: String,
        val pcNotice: String,
        val prefix: String,
        val type: BleSensorType?,
    )

    /**
     * Shorthand used by the catalog builders.
     */
    private fun ms(template: String, action: String, pin: String = "") =
        BleMsSlot(template, action, pin)

    /**
     * Shared MS5 slot; every built-in type uses this same instance.
     */
    private val lowBattery = ms("{message} LOW BATTERY", "LOW battery sidecar — always the same. Sent ONCE after a message when the cell is low.", pin = "Battery monitor")
    /**
     * Shared RESPONDED slot, placed in MS2 on most types and in MS3 on occupancy types.
     */
    private val responded = ms("{message} RESPONDED", "Yellow RESPOND / reset — short press of the yellow button.", pin = "RESPOND button")

    /**
     * Builds the three occupancy types, which differ only in id, prefix and aliases; here MS2
     * carries OUT of Bed, so RESPONDED moves to MS3.
     */
    private fun occupancyType(id: String, prefix: String, aliases: List<String>): BleSensorType {
        val ms =
            mapOf(
                "MS1" to ms("{message} IN Bed", "IN Bed — occupied contact.", pin = "Bell / sensor line (IN / occupied pin)"),
                "MS2" to ms("{message} OUT of Bed", "OUT of Bed — vacated contact.", pin = "Assist line (OUT / vacated pin)"),
                "MS3" to responded,
                "MS4" to ms("", "Unused on this sensor"),
                "MS5" to lowBattery,
            )
        return BleSensorType(
            id = id,
            prefix = prefix,
            aliases = aliases,
            name = "Occupancy bed sensor",
            kind = "occupancy",
            iconKey = "pressure",
            pinNotes = "IN Bed = Bell / sensor line (MS1). OUT of Bed = Assist line (MS2). LOW battery is always MS5.",
            ms = ms,
        )
    }

    @Volatile
    var catalog: List<BleSensorType> = builtinCatalog()

    /**
     * Returns a new list on each call with nine types, each defining all five MS keys; a slot with
     * an empty template marks an unused pin.
     */
    fun builtinCatalog(): List<BleSensorType> {
        val sensors = mutableListOf<BleSensorType>()

        sensors +=
            BleSensorType(
                id = "aapm",
                prefix = "AAPM",
                aliases = listOf("APM"),
                name = "AIRlert LEAVING sensor",
                kind = "leaving",
                iconKey = "pressure",
                pinNotes = "Leave / get-up uses the Bell / sensor line (MS1). BED or CHAIR. LOW battery is always MS5.",
                ms =
                    mapOf(
                        "MS1" to ms("{message}", "Leave / get-up — Bell / sensor line.", pin = "Bell / sensor line (leave pin)"),
                        "MS2" to responded,
                        "MS3" to ms("", "Unused on this sensor"),
                        "MS4" to ms("", "Unused on this sensor"),
                        "MS5" to lowBattery,
                    ),
            )

        // AADOD must win over AADO for serials such as AADOD00001; matchFromSerial ensures this by
        // sorting codes by length, not by this insertion order.
        sensors += occupancyType("aadod", "AADOD", listOf("DOD"))
        sensors += occupancyType("aado", "AADO", listOf("ADO"))
        sensors += occupancyType("aaod", "AAOD", listOf("AOD"))

        sensors +=
            BleSensorType(
                id = "aamm",
                prefix = "AAMM",
                aliases = listOf("AMM"),
                name = "Convulsion sensor",
                kind = "convulsion",
                iconKey = "convulsion",
                pinNotes = "Convulsion / seizure uses the Bell / sensor line (MS1). LOW battery is always MS5.",
                ms =
                    mapOf(
                        "MS1" to ms("{message}", "Convulsion / seizure — Bell / sensor line.", pin = "Bell / sensor line"),
                        "MS2" to responded,
                        "MS3" to ms("", "Unused on this sensor"),
                        "MS4" to ms("", "Unused on this sensor"),
                        "MS5" to lowBattery,
                    ),
            )

        sensors +=
            BleSensorType(
                id = "aadmm",
                prefix = "AADMM",
                aliases = listOf("ADMM", "DMM"),
                name = "Digital Convulsion sensor",
                kind = "convulsion_digital",
                iconKey = "convulsion",
                pinNotes = "Digital convulsion uses the Bell / sensor line (MS1). LOW battery is always MS5.",
                ms =
                    mapOf(
                        "MS1" to ms("{message}", "Digital convulsion — Bell / sensor line.", pin = "Bell / sensor line"),
                        "MS2" to responded,
                        "MS3" to ms("", "Unused on this sensor"),
                        "MS4" to ms("", "Unused on this sensor"),
                        "MS5" to lowBattery,
                    ),
            )

        sensors +=
            BleSensorType(
                id = "aasq",
                prefix = "AASQ",
                aliases = listOf("SQ"),
                name = "Squash Button",
                kind = "squash",
                iconKey = "pager",
                pinNotes = "Button press uses the Bell / sensor line (MS1). LOW battery is always MS5.",
                ms =
                    mapOf(
                        "MS1" to ms("{message}", "Squash / call button — Bell / sensor line.", pin = "Bell / sensor line"),
                        "MS2" to responded,
                        "MS3" to ms("", "Unused on this sensor"),
                        "MS4" to ms("", "Unused on this sensor"),
                        "MS5" to lowBattery,
                    ),
            )

        // PIR keeps the MOTION template on both MS1 and MS3 so either board revision sends the
        // same text.
        sensors +=
            BleSensorType(
                id = "aapir",
                prefix = "AAPIR",
                aliases = listOf("PIR"),
                name = "PIR Motion sensor",
                kind = "pir",
                iconKey = "generic",
                pinNotes = "Motion detect uses the Assist line (MS3) on current PIR shields; early boards may use the Bell / sensor line (MS1). Both carry the MOTION message. LOW battery is always MS5.",
                ms =
                    mapOf(
                        "MS1" to ms("{message} MOTION", "PIR motion — Bell / sensor line (early boards).", pin = "Bell / sensor line"),
                        "MS2" to responded,
                        "MS3" to ms("{message} MOTION", "PIR motion — Assist line (current PIR shields).", pin = "Assist line (PIR output)"),
                        "MS4" to ms("", "Unused on this sensor"),
                        "MS5" to lowBattery,
                    ),
            )

        // AAS is a prefix of AASQ; a serial such as AASQ00001 still resolves to the Squash Button
        // because longer codes are tried first.
        sensors +=
            BleSensorType(
                id = "aas",
                prefix = "AAS",
                aliases = emptyList(),
                name = "Floor sensor",
                kind = "floor",
                iconKey = "pressure",
                pinNotes = "Floor / step uses the Bell / sensor line (MS1). LOW battery is always MS5.",
                ms =
                    mapOf(
                        "MS1" to ms("{message}", "Floor mat / step — Bell / sensor line.", pin = "Bell / sensor line"),
                        "MS2" to responded,
                        "MS3" to ms("", "Unused on this sensor"),
                        "MS4" to ms("", "Unused on this sensor"),
                        "MS5" to lowBattery,
                    ),
            )

        return sensors
    }

    fun matchFromSerial(serial: String, types: List<BleSensorType> = catalog): BleSensorMatch {
        // Matching works on the trimmed upper-case serial, with its letters and digits also pulled
        // out separately.
        val raw = serial.trim().uppercase()
        val letters = raw.filter { it.isLetter() }
        val digits = raw.filter { it.isDigit() }

        if (raw.isEmpty()) {
            return BleSensorMatch(
                known = false,
                aliasMatch = false,
                allowTry = true,
                name = "",
                hint = "Type the full serial from the label, or pick a compatible sensor.",
                pcNotice = "",
                prefix = "",
                type = null,
            )
        }

        // Any serial whose digits are all zero counts as a factory shield, letters or not, so
        // AAPM00000 is reported as unprogrammed rather than as a LEAVING sensor.
        if (raw == "00000" || (digits.isNotEmpty() && digits.all { it == '0' })) {
            return BleSensorMatch(
                known = true,
                aliasMatch = false,
                allowTry = true,
                name = "Factory / unprogrammed shield",
                hint = "Factory / unprogrammed shield (use 00000 to READ).",
                pcNotice = "",
                prefix = "00000",
                type = null,
            )
        }

        // Every prefix and alias becomes one (code, isAlias, type) entry, sorted longest code
        // first; the sort is stable, so codes of equal length keep catalog order.
        val sorted =
            types
                .flatMap { t ->
                    buildList {
                        add(t.prefix to false)
                        t.aliases.forEach { add(it to true) }
                    }.map { (px, isAlias) -> Triple(px, isAlias, t) }
                }
                .sortedByDescending { it.first.length }

        for ((px, isAlias, type) in sorted) {
            // Testing the letters-only form as well lets separators and stray digits inside the
            // prefix pass, e.g. "A-APM3" has letters "AAPM".
            if (raw.startsWith(px) || letters.startsWith(px)) {
                // An alias hit, e.g. "APM00003" matching APM, sets aliasMatch and adds PC_NOTICE
                // to the hint; a prefix hit shows just the type name.
                val notice = if (isAlias) PC_NOTICE else ""
                val hint = if (notice.isEmpty()) type.name else "${type.name} — $notice"
                return BleSensorMatch(
                    known = true,
                    aliasMatch = isAlias,
                    allowTry = true,
                    name = type.name,
                    hint = hint,
                    pcNotice = notice,
                    prefix = type.prefix,
                    type = type,
                )
            }
        }

        // Reached when no code matches, including serials made only of digits with at least one
        // non-zero digit.
        return BleSensorMatch(
            known = false,
            aliasMatch = false,
            allowTry = true,
            name = "Unknown sensor",
            hint = UNKNOWN_NOTICE + " You can still try READ / Submit to see if it works.",
            pcNotice = UNKNOWN_NOTICE,
            prefix = "",
            type = null,
        )
    }

    /** Keep the typed serial tail in sync when BLE prefix changes (e.g. PM -> MM keeps 00003). */
    fun applyPrefixToSerial(serial: String, prefix: String): String {
        // Only the prefix's letters and the serial's digits are kept, so "AAPM00003" with prefix
        // "AAMM" gives "AAMM00003". A letterless prefix leaves the serial untouched, and a
        // digitless serial becomes just the prefix.
        val px = prefix.filter { it.isLetter() }.uppercase()
        val digits = serial.filter { it.isDigit() }
        if (px.isEmpty()) return serial
        if (digits.isEmpty()) return px
        return px + digits
    }


    fun expandTemplate(template: String, message: String, serial: String = ""): String {
        // Placeholders are replaced case-insensitively, then whitespace is collapsed and trimmed,
        // so a blank message turns "{message} RESPONDED" into "RESPONDED".
        return template
            .replace("{message}", message, ignoreCase = true)
            .replace("{serial}", serial, ignoreCase = true)
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** Message slot keys MS1..MS5. */
    val MESSAGE_KEYS = listOf("MS1", "MS2", "MS3", "MS4", "MS5")

    @Throws(IOException::class)
    fun simpleFields(message: String, type: BleSensorType?, channel: String = "1234567", serial: String = ""): Map<String, String> {
        // A channel with no digits falls back to the default; the same digits go into CAP and
        // CA1..CA5.
        val ch = channel.filter { it.isDigit() }.ifBlank { "1234567" }
        // linkedMapOf keeps CAP, CA1..CA5 and MS1..MS5 in this insertion order for callers that
        // iterate it.
        val m = linkedMapOf(
            "CAP" to ch,
            "CA1" to ch,
            "CA2" to ch,
            "CA3" to ch,
            "CA4" to ch,
            "CA5" to ch,
            "MS1" to "",
            "MS2" to "",
            "MS3" to "",
            "MS4" to "",
            "MS5" to "",
        )
        // With no type, MS1 takes the trimmed message, and MS2 and MS5 get RESPONDED and LOW
        // BATTERY forms only for a non-blank message; MS3 and MS4 stay empty.
        if (type == null) {
            m["MS1"] = message.trim()
            if (message.isNotBlank()) {
                m["MS2"] = "${message.trim()} RESPONDED"
                m["MS5"] = "${message.trim()} LOW BATTERY"
            }
            return m
        }
        for (key in MESSAGE_KEYS) {
            val slot = type.ms[key]
            // A missing slot or empty template writes an empty field. Otherwise the template is
            // expanded even for a blank message, so a blank message still yields "RESPONDED" in
            // the slot that uses it.
            val tpl = slot?.template.orEmpty()
            m[key] = if (tpl.isEmpty()) "" else expandTemplate(tpl, message, serial)
        }
        // Supplies a low-battery text for catalog types whose MS5 expands to blank, as a replaced
        // catalog might define.
        if (m["MS5"].isNullOrBlank() && message.isNotBlank()) {
            m["MS5"] = expandTemplate("{message} LOW BATTERY", message, serial)
        }
        return m
    }

    fun lastFiveDigits(serial: String): String {
        // Builds the five-digit tail for the service UUID: "AAPM123456" -> "23456", "AAPM3" ->
        // "00003", and no digits -> "00000".
        val digits = serial.filter { it.isDigit() }
        if (digits.isEmpty()) return "00000"
        return if (digits.length > 5) digits.takeLast(5) else digits.padStart(5, '0')
    }

    fun describeSensorFromSerial(serial: String): String = matchFromSerial(serial).hint

    /**
     * Seven trailing zeros here plus the five digits from lastFiveDigits fill the twelve-character
     * last group of the UUID.
     */
    private const val SVC_PREFIX = "a1e70001-fb0c-4b1d-9c5e-0000000"
    val SETTINGS_UUID: UUID = UUID.fromString("a1e70002-fb0c-4b1d-9c5e-000000000000")
    val REPORT_UUID: UUID = UUID.fromString("a1e70003-fb0c-4b1d-9c5e-000000000000")
    val SERIAL_UUID: UUID = UUID.fromString("a1e70004-fb0c-4b1d-9c5e-000000000000")
    val CONTROL_UUID: UUID = UUID.fromString("a1e70005-fb0c-4b1d-9c5e-000000000000")
    /**
     * The standard Bluetooth Client Characteristic Configuration Descriptor, the descriptor used
     * to turn notifications or indications on.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Serials that share their last five digits resolve to the same service UUID; a serial without
     * digits maps to the 00000 tail.
     */
    fun serviceUuidFor(serial: String): UUID =
        UUID.fromString(SVC_PREFIX + lastFiveDigits(serial))

    /**
     * parseReport looks for keys in exactly this order, so a key sent earlier in the line than a
     * key listed before it is not found as a known key.
     */
    val REPORT_KEYS_IN_ORDER = listOf(
        "STAGE", "FW", "SER", "CAP", "MS1", "MS2", "MS3", "MS4", "MS5",
        "DLY", "CA1", "CA2", "CA3", "CA4", "CA5",
        "RP1", "RP2", "RP3", "RP4",
        "BAT", "BATOK", "PMD", "PWR", "BATMIN", "PBY", "RST", "OFS",
    )

    /** De-framer: find ",KEY=" only at known keys or after a known key boundary. */
    fun parseReport(text: String): LinkedHashMap<String, String>? {
        // keyAt is where the key name starts, and valueAt is where its value starts, right after
        // '='.
        data class Mark(val key: String, val keyAt: Int, val valueAt: Int)

        var t = text.trim()
        // An optional RPT: prefix, in any case, is dropped before parsing.
        if (t.startsWith("RPT:", ignoreCase = true)) {
            t = t.substring(4)
        }
        if (t.isBlank()) return null

        val marks = mutableListOf<Mark>()
        var search = 0
        // Each key is searched for only after the previous match, and only as ",KEY=", so a key
        // name inside a value is not taken unless a comma precedes it. Only the first matched key
        // may sit at position 0 without a comma.
        for (key in REPORT_KEYS_IN_ORDER) {
            val prefix = "$key="
            val atStart = search == 0 && t.startsWith(prefix)
            val idx = if (atStart) {
                0
            } else {
                val comma = t.indexOf(",$prefix", search)
                // Keys absent from the report are skipped, leaving search where it was.
                if (comma < 0) continue
                comma + 1
            }
            marks += Mark(key, idx, idx + prefix.length)
            search = idx + prefix.length
        }
        // Text with no known key is not treated as a report.
        if (marks.isEmpty()) return null

        val lastValueAt = marks.last().valueAt
        val knownKeys = marks.map { it.key }.toSet()
        // An unknown/extra key after the last known key (firmware newer than this table) caps the
        // last known value at the first fresh ",KEY=" instead of running to the end of the line.
        val firstUnknown = nextUnknownKeyAt(t, lastValueAt, knownKeys)

        val result = LinkedHashMap<String, String>()
        for (i in marks.indices) {
            // A known value runs up to the comma before the next known key, so commas inside
            // values survive: "MS1=Hi, there,DLY=5000" gives MS1 "Hi, there".
            val end = if (i + 1 < marks.size) marks[i + 1].keyAt - 1 else (firstUnknown?.first ?: t.length)
            val value = if (marks[i].valueAt <= end) t.substring(marks[i].valueAt, end) else ""
            result[marks[i].key] = value
        }
        // Capture any unknown keys that follow, stopping each value at the next fresh unknown
        // ",KEY=" rather than the end of the line (same boundary rule as the known keys above).
        var unknownCursor = firstUnknown?.first ?: t.length
        // Unknown keys already captured join this set, so a repeated name is not a boundary and
        // stays inside the previous value.
        val seen = result.keys.toMutableSet()
        // For a tail like ",OFS=12,NEW=7,XTRA=a,b", OFS ends at ",NEW=", NEW gets "7" and XTRA
        // gets "a,b"; each pass moves the cursor to the comma that ends the value just stored.
        while (unknownCursor < t.length) {
            val u = nextUnknownKeyAt(t, unknownCursor, seen) ?: break
            val valueStart = u.second
            val next = nextUnknownKeyAt(t, valueStart, seen)
            val end = next?.first ?: t.length
            result[u.third] = if (valueStart <= end) t.substring(valueStart, end) else ""
            seen.add(u.third)
            unknownCursor = end
        }
        return result
    }

    /** Find the next fresh ",KEY=" at or after [from]; returns (commaIndex, valueStart, key). */
    private fun nextUnknownKeyAt(t: String, from: Int, known: Set<String>): Triple<Int, Int, String>? {
        var search = from
        while (search < t.length) {
            // Each comma is tried in turn; the candidate is the text up to the next '=', which
            // fails the letters-and-digits check if it spans another comma or a space.
            val comma = t.indexOf(',', search)
            if (comma < 0) return null
            val equals = t.indexOf('=', comma + 1)
            // No '=' after the comma means no further key can follow.
            if (equals < 0) return null
            val candidate = t.substring(comma + 1, equals)
            if (candidate.isNotEmpty() &&
                candidate.all { it.isLetterOrDigit() } &&
                candidate !in known
            ) {
                return Triple(comma, equals + 1, candidate)
            }
            search = comma + 1
        }
        return null
    }

    /**
     * Writable keys, in the order settingsBlob emits them; report-only keys such as FW, SER, BAT
     * and OFS are absent, so settingsBlob never writes them.
     */
    val SETTINGS_KEYS = listOf("CAP", "MS1", "MS2", "MS3", "MS4", "MS5", "DLY", "CA1", "CA2", "CA3", "CA4", "CA5", "RP1", "RP2", "RP3", "RP4", "PMD")

    fun parseSettingsBlob(blob: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Each line is split at its first colon, so values may contain colons. Lines without a
        // colon or starting with one are skipped, a repeated key keeps its last value, and keys
        // and values are not trimmed.
        blob.lineSequence().forEach { line ->
            val colon = line.indexOf(':')
            if (colon > 0) {
                val k = line.substring(0, colon)
                val v = line.substring(colon + 1)
                out[k] = v
            }
        }
        return out
    }

    /** Changed fields only, one KEY:value line each, in SETTINGS_KEYS order. */
    fun settingsBlob(changed: Map<String, String>): String {
        // Keys outside SETTINGS_KEYS are dropped; an empty value still produces a "KEY:" line,
        // which parseSettingsBlob reads back as an empty string.
        val lines = SETTINGS_KEYS.mapNotNull { k -> if (changed.containsKey(k)) "$k:${changed.getValue(k)}" else null }
        if (lines.isEmpty()) return ""
        // Every line, the last included, ends in a newline, e.g. {DLY=5000, CAP=123} ->
        // "CAP:123\nDLY:5000\n"; an empty change set gives an empty string.
        return lines.joinToString("\n", postfix = "\n")
    }

    /**
     * A missing key reads as an empty string, the same as a blank field.
     */
    fun fieldValue(map: Map<String, String>, key: String): String = map[key].orEmpty()

    /**
     * PMD values run 0..2 and index PMD_LABELS directly; PMD_DEFAULT equals PMD_BOTH.
     */
    const val PMD_BUTTON_ONLY = 0
    const val PMD_BOTH = 1
    const val PMD_POWER_ON_ONLY = 2
    const val PMD_DEFAULT = 1
    val PMD_LABELS = listOf(
        "Button only (RESPOND held 10 s)",
        "Both (button, and 30 s after power-on)",
        "Power-on only (boards with no button)",
    )

    /**
     * Matches MS followed by any number of digits and is case-sensitive, so MS12 passes while ms1
     * does not.
     */
    fun isMessageKey(key: String): Boolean = key.matches(Regex("^MS\\d+$"))
}
