package com.ixdavan.airlertliveboard.data

/**
 * A plain-English recap of a sign-in's saved messages, built entirely on
 * this phone from what is already cached: how much there is, how bad it
 * was, which hub was doing the talking, and whether anything went unsent.
 *
 * It is worded as built on this phone from saved data, not the AIRlert
 * summary.
 */
object OfflineSummary {

    /** A hub quiet for this long, relative to the newest message, is worth a line. */
    private const val QUIET_MS = 24 * 60 * 60 * 1000L

    data class Summary(
        /** Worded as the summary of the records, with the time of last contact named. */
        val header: String,
        /** Short plain sentences, most useful first. */
        val lines: List<String>,
    ) {
        /** The whole recap as one block of text. */
        fun asText(): String = (listOf(header) + lines).joinToString("\n")
    }

    /**
     * Builds the recap of [messages], naming [lastContactMs] in the header.
     */
    fun build(
        messages: List<LiveMessage>,
        lastContactMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Summary {
        val lastStamp = LastContact.stamp(lastContactMs)
        // An empty stamp picks the "not yet in contact" wording instead of naming a time.
        val header = if (lastStamp.isEmpty()) {
            "Summary from saved data — not yet in contact with AIRlert"
        } else {
            "Summary from saved data — no connection since $lastStamp"
        }
        if (messages.isEmpty()) {
            // Returning here means every later step sees at least one message, which the byHub[0]
            // lookup below relies on.
            return Summary(header, listOf("Nothing saved on this phone for this login yet."))
        }

        val lines = ArrayList<String>()

        // Size and reach.
        val stamps = messages.mapNotNull { m ->
            FeedMerge.parseTs(m.createdAt).takeIf { it > 0L }
        }
        // Timestamps that fail to parse or are not positive are dropped, so when none remain both
        // ends are 0 and the range is left out.
        val oldest = stamps.minOrNull() ?: 0L
        val newest = stamps.maxOrNull() ?: 0L
        val count = messages.size
        // A range needs two distinct times, so three messages all stamped the same moment give
        // just "3 messages held."
        lines += if (oldest > 0L && newest > 0L && oldest != newest) {
            "$count messages held, ${LastContact.stamp(oldest)} to ${LastContact.stamp(newest)}."
        } else {
            "$count messages held."
        }

        // Severity.
        val alarms = messages.count { isUrgent(it.severity) }
        lines += if (alarms == 0) {
            "None of them were critical or a warning."
        } else {
            "$alarms needed attention (critical or warning)."
        }

        // Which hubs were talking. One hub is not a busiest, it is just
        // the whole story, so say that rather than naming a winner.
        val byHub = messages.groupingBy { it.hubName.trim().ifBlank { "Unnamed hub" } }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        // byHub is never empty here, since messages is non-empty and blank names fold into
        // "Unnamed hub". It is ordered by count, highest first, with ties broken alphabetically,
        // and at most three hubs are named.
        lines += if (byHub.size == 1) {
            "All from ${byHub[0].key}."
        } else {
            "Busiest: " + byHub.take(3).joinToString(", ") { "${it.key} (${it.value})" } + "."
        }

        // Messages whose delivery looks to have failed or not happened yet.
        val unanswered = messages.count { unsent(it.outboundStatus) }
        if (unanswered > 0) {
            lines += "$unanswered still showing as not sent when the connection went."
        }

        // Hubs that went quiet well before the newest saved message.
        if (newest > 0L && messages.size >= 5) {
            // Blank hub names are skipped in lastSeenPerHub, so "Unnamed hub" is never listed as
            // quiet. If newest is 48h and a hub was last heard at 20h, the 28h gap reaches
            // QUIET_MS and the hub is listed.
            val lastSeen = lastSeenPerHub(messages)
            val gone = lastSeen
                .filter { (_, ts) -> ts > 0L && newest - ts >= QUIET_MS }
                .keys
                .sorted()
            if (gone.isNotEmpty()) {
                lines += "Nothing heard lately from: " + gone.take(3).joinToString(", ") + "."
            }
        }

        // This closing line is added on every non-empty recap.
        lines += "Worked out on this phone from saved messages. It is not the AIRlert summary."
        return Summary(header, lines)
    }

    private fun isUrgent(severity: String): Boolean {
        return severity.equals("critical", ignoreCase = true) || severity.equals("warning", ignoreCase = true)
    }

    /**
     * Does delivery look like it failed? Plain substring matching on the
     * lowercased status.
     */
    private fun unsent(status: String): Boolean {
        val s = status.trim().lowercase()
        // An empty or all-space status is never counted as unsent.
        if (s.isEmpty()) return false
        // Matches anywhere in the text, so "send failed" and "queued for retry" both count.
        return s.contains("fail") ||
            s.contains("error") ||
            s.contains("not sent") ||
            s.contains("unsent") ||
            s.contains("pending") ||
            s.contains("queued")
    }

    private fun lastSeenPerHub(messages: List<LiveMessage>): Map<String, Long> {
        val out = HashMap<String, Long>()
        for (m in messages) {
            val name = m.hubName.trim()
            if (name.isEmpty()) continue
            val ts = FeedMerge.parseTs(m.createdAt)
            if (ts > 0L) {
                val prev = out[name] ?: 0L
                // Keeps the latest time per hub whatever order the messages arrive in.
                if (prev < ts) out[name] = ts
            }
        }
        return out
    }
}
