package com.ixdavan.airlertliveboard

/**
 * Heartbeat failed: say "link weak" in the status line, and retry with a short backoff while the page isn't ready.
 */
private fun LiveBoardWebActivity.reportLinkWeak(reason: Throwable) {
    setStatus("Link weak — ${reason.message ?: "retrying"}")
    // Once the page is ready, only the status line changes.
    if (!pageReady) scheduleReconnect(delayMs = 2_000L)
}
