/*
 * Builds offline-mode status text from a last-contact epoch time. stamp formats it as day, month
 * and time in the default time zone. Each line builder switches to no-contact wording when stamp
 * returns empty, which happens for non-positive times or a formatting error.
 */
package com.ixdavan.airlertliveboard.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LastContact {

    const val NOTHING_SAVED_YET =
        "No saved messages for this login yet. Connect to AIRlert once to download them."

    fun stamp(ms: Long): String {
        if (ms <= 0L) return ""
        return try {
            SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(ms))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Example: strip(0, 1) gives the not-yet-in-contact wording ending with "1 message held".
     * Counts other than 0 and 1, including negatives, use the plural form.
     */
    fun strip(lastContactMs: Long, heldCount: Int): String {
        val held = when (heldCount) {
            0 -> "no messages held"
            1 -> "1 message held"
            else -> "$heldCount messages held"
        }
        val at = stamp(lastContactMs)
        return if (at.isEmpty()) {
            "Showing saved data · not yet in contact with AIRlert · $held"
        } else {
            "Showing saved data · last contact with AIRlert $at" + " · " + held
        }
    }

    fun boardLine(lastContactMs: Long): String {
        val at = stamp(lastContactMs)
        return if (at.isEmpty()) "Board messages kept on this device"
        else "Board messages kept on device · last contact $at"
    }

    fun msgCentreLine(lastContactMs: Long): String {
        val at = stamp(lastContactMs)
        return if (at.isEmpty()) "Message Centre kept on this device"
        else "Twilio / FP Message Centre · last contact $at"
    }
}
