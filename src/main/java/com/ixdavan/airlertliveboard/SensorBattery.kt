package com.ixdavan.airlertliveboard

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Battery maths for the sensor boards.
 *
 * The board's 12-bit ADC (0..4095, 3.3 V reference) reads the battery
 * through a divider of ratio 2, so the battery voltage is the ADC voltage
 * times two. The percentage maps [EMPTY_VOLTS]..[FULL_VOLTS] onto 0..100 %;
 * the pairing verdict ([Level]) is judged against a per-supply floor, see
 * [floorFor].
 */
object SensorBattery {

    const val FULL_VOLTS = 3.30
    const val EMPTY_VOLTS = 2.30
    // Pairing floor used when the board does not report its supply.
    const val BLE_PAIR_MIN_VOLTS = 3.00

    // Pairing floor for a board running its cells through a boost converter.
    const val BLE_PAIR_MIN_VOLTS_BOOST = 2.30

    // Pairing floor for a plain two-cell board that reports its supply.
    const val BLE_PAIR_MIN_VOLTS_H11 = 2.80

    // Headroom above the pairing floor that still counts as "marginal".
    const val BLE_PAIR_WARN_MARGIN_VOLTS = 0.10

    /**
     * Full scale 4095 is 6.60 V at the battery, and 2048 is about 3.30 V.
     */
    const val ADC_FULL_SCALE = 4095.0
    const val ADC_REF_VOLTS = 3.3
    const val DIVIDER_RATIO = 2.0

    /**
     * Which supply the board reports in `PWR`; [wire] is the reported value.
     */
    enum class PowerSource(val wire: String) {
        CELLS("cells"),
        BOOST("boost"),
        USB("usb"),
        UNKNOWN("");

        val label: String
            get() = when (this) {
                CELLS -> "two cells"
                BOOST -> "cells via boost"
                USB -> "USB power"
                // An unreported supply is described as cells but judged against
                // BLE_PAIR_MIN_VOLTS, not BLE_PAIR_MIN_VOLTS_H11.
                UNKNOWN -> "two cells (pre-H11)"
            }
    }

    /**
     * The span is 1.00 V, so each 0.01 V is one percent. 2.80 V gives 50 and 3.17 V gives 87.
     * Anything at or below 2.30 V gives 0, and anything at or above 3.30 V gives 100.
     */
    fun percentFor(volts: Double): Int =
        ((volts - EMPTY_VOLTS) / (FULL_VOLTS - EMPTY_VOLTS) * 100.0)
            .roundToInt()
            .coerceIn(0, 100)

    /** Wire `PWR` value → [PowerSource]; anything else (absent, blank or an
     * unknown value) → [PowerSource.UNKNOWN]. */
    fun powerSource(raw: String?): PowerSource = when (raw?.trim().orEmpty().lowercase()) {
        "boost" -> PowerSource.BOOST
        "cells" -> PowerSource.CELLS
        "usb" -> PowerSource.USB
        else -> PowerSource.UNKNOWN
    }

    // The pairing voltage floor for [power], or null on USB power where
    // pairing does not depend on the batteries.
    fun floorFor(power: PowerSource): Double? = when (power) {
        PowerSource.CELLS -> BLE_PAIR_MIN_VOLTS_H11
        PowerSource.BOOST -> BLE_PAIR_MIN_VOLTS_BOOST
        PowerSource.UNKNOWN -> BLE_PAIR_MIN_VOLTS
        PowerSource.USB -> null
    }

    /** The voltage below which a reading counts as [Level.BLE_MARGINAL]
     * (the floor plus [BLE_PAIR_WARN_MARGIN_VOLTS]), or null when there is
     * no pairing floor. */
    fun warnVoltsFor(power: PowerSource): Double? =
        floorFor(power)?.plus(BLE_PAIR_WARN_MARGIN_VOLTS)

    /**
     * The app-specific readiness band for Bluetooth pairing.
     * This is not firmware bat.ok.
     */
    enum class Level { OK, BLE_MARGINAL, BLE_TOO_LOW }

    /**
     * Where a measured voltage sits relative to the pairing floor of the
     * reported supply: OK above the floor + margin, MARGINAL inside the
     * margin band, TOO-LOW below the floor. Always OK when there is no floor.
     */
    fun levelFor(volts: Double, power: PowerSource = PowerSource.UNKNOWN): Level {
        // USB has no floor, so any voltage, even 0, is OK.
        val floor = floorFor(power) ?: return Level.OK
        return when {
            volts < floor -> Level.BLE_TOO_LOW
            // With two reported cells (floor 2.80): 2.75 V is TOO_LOW, 2.85 V is MARGINAL, 3.00 V
            // is OK.
            volts < floor + BLE_PAIR_WARN_MARGIN_VOLTS -> Level.BLE_MARGINAL
            else -> Level.OK
        }
    }

    /** Everything a battery reading can yield, from one ADC value plus the
     * report it came in. [loadedVolts] is the voltage from `BATMIN`, the
     * lowest reading taken while sending; null when absent. When present it
     * is ≤ [volts] (see [fromAdc]). */
    data class Reading(
        val adc: Int,
        val volts: Double,
        val percent: Int,
        val level: Level,
        val power: PowerSource = PowerSource.UNKNOWN,
        val loadedVolts: Double? = null,
    ) {
        // The pairing floor this reading is judged against.
        val floorVolts: Double? get() = floorFor(power)

        // The voltage a pairing decision turns on: the loaded figure when
        // there is one, else the idle [volts].
        val effectiveVolts: Double get() = loadedVolts ?: volts

        // How far the voltage falls while sending, never negative.
        val sagVolts: Double? get() = loadedVolts?.let { (volts - it).coerceAtLeast(0.0) }

        // Distance of the effective voltage above the pairing floor
        // (negative below it), 0 when there is no floor.
        val headroomVolts: Double
            get() = floorVolts?.let { effectiveVolts - it } ?: 0.0
        /**
         * Both ends go through percentFor, which clamps to 0..100. With cells, 3.17 V loaded
         * against 2.80 gives 87 − 50 = 37. On boost the floor maps to 0, so this equals the
         * effective percentage.
         */
        val headroomPercent: Int
            get() = floorVolts?.let { SensorBattery.percentFor(effectiveVolts) - SensorBattery.percentFor(it) } ?: 0

        fun voltsText(): String = SensorBattery.fmtV(volts)
        fun percentText(): String = "$percent %"
        fun short(): String = "${voltsText()} · ${percentText()}"

        // "3.17 V when sending (0.17 V drop)" — null without a loaded figure.
        fun sagText(): String? {
            val sag = sagVolts ?: return null
            return "${fmtV(loadedVolts ?: volts)} when sending " +
                "(${fmtV(sag)} drop)"
        }

        // "3.34 V (80 %), 3.17 V when sending"
        fun plain(): String = buildString {
            append("${voltsText()} (${percentText()})")
            loadedVolts?.let { append(", ${fmtV(it)} when sending") }
        }
    }

    /** Battery voltage from the raw ADC sample, undoing the divider. */
    fun voltsFor(adc: Int): Double =
        adc / ADC_FULL_SCALE * ADC_REF_VOLTS * DIVIDER_RATIO

    private fun adcOf(raw: String?): Int? {
        val adc = raw?.trim()?.toIntOrNull() ?: return null
        // The bound repeats ADC_FULL_SCALE. A value outside it makes the whole reading null, not
        // clamped.
        return if (adc in 0..4095) adc else null // 12-bit range only
    }

    /**
     * Without PWR the supply is UNKNOWN, so the stricter 3.00 V floor applies.
     */
    fun fromAdc(raw: String?): Reading? = fromAdc(raw, null, null)

    /** The reading for a sensor: live [raw] BAT plus the lowest voltage
     * [batMin] seen while sending, [pwr] naming the reported supply. A
     * loaded figure above the idle one is dropped. The level keys off the
     * loaded figure when present; the percentage stays on the idle one. */
    fun fromAdc(raw: String?, batMin: String?, pwr: String?): Reading? {
        // With no usable BAT there is no Reading, so callers fall back to the bat.ok label and the
        // raw text.
        val adc = adcOf(raw) ?: return null
        val volts = voltsFor(adc)
        val power = powerSource(pwr)
        // A BATMIN reading above the idle one is discarded rather than clamped, so a present
        // loadedVolts is always ≤ volts. An out-of-range or unparseable BATMIN just leaves it
        // null.
        val loadedVolts = adcOf(batMin)?.let { voltsFor(it) }?.takeIf { it <= volts }
        return Reading(
            adc = adc,
            volts = volts,
            percent = percentFor(volts),
            level = levelFor(loadedVolts ?: volts, power),
            power = power,
            loadedVolts = loadedVolts,
        )
    }

    /** Same, taking the whole report map. */
    fun fromReport(report: Map<String, String>): Reading? =
        fromAdc(report["BAT"], report["BATMIN"], report["PWR"])

    /** "OK"/"Low"/"n/a" from the raw `bat.ok` report value; anything else
     * passes through trimmed, as reported. */
    fun batOkLabel(batOk: String?): String = when (batOk?.trim().orEmpty()) {
        "1" -> "OK"
        "0" -> "Low"
        "" -> "n/a"
        else -> batOk.orEmpty().trim()
    }

    /** One-line summary of a reading, for the sensor card. */
    fun summary(bat: String?, batOk: String?): String =
        summary(fromAdc(bat), bat, batOk)

    /** Summary from an already parsed [reading]; without one, falls back to
     * the firmware bat.ok label and the raw [bat] value. */
    fun summary(reading: Reading?, bat: String?, batOk: String?): String {
        // Firmware's own low verdict is appended to a measured reading.
        val lowNote = if (batOk?.trim().orEmpty() == "0") " · sensor says LOW" else ""
        // Without a reading the low note is not appended, because batOkLabel already says "Low".
        if (reading == null) {
            return "Battery ${batOkLabel(batOk)}" +
                if (bat.isNullOrBlank()) "" else " (${bat.trim()})"
        }
        return "Battery ${reading.plain()}$lowNote"
    }

    // "3.34 V" — the one formatting rule every number this app shows follows.
    private fun fmtV(v: Double): String = String.format(Locale.UK, "%.2f V", v)

    /** Plain-language what-to-do line for [reading], about whether
     * Bluetooth pairing will still work. */
    fun advice(reading: Reading): String {
        val pairMin = reading.floorVolts
            ?: return "On USB power: Bluetooth pairing does not depend on the batteries."
        // The floor is shown to one decimal, so 2.80 reads "2.8 V".
        val pairMinText = String.format(Locale.UK, "%.1f V", pairMin)
        val onBoost = reading.power == PowerSource.BOOST
        val boostClause = if (onBoost) " on this boost board" else ""
        // Clamped so the text never shows a negative margin.
        val headroom = fmtV(reading.headroomVolts.coerceAtLeast(0.0))
        return when (reading.level) {
            Level.OK ->
                "Bluetooth pairing is reliable down to $pairMinText$boostClause " +
                    "($headroom to spare)."
            Level.BLE_MARGINAL ->
                "Bluetooth pairing is reliable down to $pairMinText$boostClause and this " +
                    "sensor is close to it ($headroom to spare). Sensing and sending " +
                    "messages will keep working at a much lower voltage, but to READ or " +
                    "Submit this sensor again you may need a fresh set of batteries next time."
            Level.BLE_TOO_LOW ->
                "This sensor is below the $pairMinText that Bluetooth pairing needs$boostClause" +
                    ". Sensing and sending messages keep working at a much lower voltage, " +
                    "but put a fresh set of batteries in before you READ or Submit it again."
        }
    }

    /** The full status block the app shows for a sensor: [summary]'s
     * one-liner, plus [advice] as a second line whenever we have a
     * real reading + its [Level] to explain it. */
    fun statusBlock(bat: String?, batOk: String?): String =
        statusBlock(fromAdc(bat), bat, batOk)

    /** Status block plus the firmware pairing text. */
    fun statusBlock(report: Map<String, String>): String {
        val pairing = SensorBleProtocol.pairingText(report)
        // The firmware verdict is read from the BATOK key.
        val base = statusBlock(fromReport(report), report["BAT"], report["BATOK"])
        // Empty pairing text leaves the block exactly as built.
        if (pairing.isEmpty()) return base
        // Insert the pairing verdict into the first line, before the advice.
        val firstBreak = base.indexOf('\n')
        // No newline means there was no reading and no advice line, so the verdict goes at the
        // end.
        return if (firstBreak < 0) "$base · $pairing"
        else base.substring(0, firstBreak) + " · $pairing" + base.substring(firstBreak)
    }

    /** Status block when both a raw [bat] value and its parsed [reading] are
     * available. */
    private fun statusBlock(reading: Reading?, bat: String?, batOk: String?): String {
        val s = summary(reading, bat, batOk)
        // The advice needs a level, so an unparsed battery value yields the summary line alone.
        if (reading == null) return s
        return "$s\n${advice(reading)}"
    }
}
