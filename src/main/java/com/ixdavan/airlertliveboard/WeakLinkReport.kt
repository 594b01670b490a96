package com.ixdavan.airlertliveboard

/** Shows a weak-link status and retries the connection while the board isn't ready. */
internal suspend fun reportWeakLink(activity: LiveBoardWebActivity, e: Throwable) {
    activity.setStatus("Link weak — ${e.message ?: "retrying"}")
    // Once the board is ready, no retry is scheduled from here.
    if (!activity.pageReady) {
        activity.scheduleReconnect(2000)
    }
}
