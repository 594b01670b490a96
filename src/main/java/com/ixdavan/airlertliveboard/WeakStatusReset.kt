package com.ixdavan.airlertliveboard

/** Clears a stale weak-link, error or offline status after a successful heartbeat. */
internal suspend fun resetWeakStatus(activity: LiveBoardWebActivity) {
    val current = activity.binding.statusText.text?.toString().orEmpty()
    // "weak" and "Offline" match case-sensitively, "error" in any case; other statuses stay as
    // they are.
    if (current.contains("weak") || current.contains("error", ignoreCase = true) ||
        current.contains("Offline")
    ) {
        activity.setStatus("Live")
    }
}
