package com.ixdavan.airlertliveboard

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Re-run the recovery decision tree after a short pause.
 */
internal suspend fun LiveBoardWebActivity.reconnectAfterDelay(delayMs: Long) {
    delay(delayMs)
    // Stops if the job was cancelled just as the delay ended.
    if (!currentCoroutineContext().isActive) return
    // No network: note the outage, then open the last board from the device, show the offline panel, or wait and retry.
    if (!isNetworkUsable()) {
        noteOfflineOutage()
        val url = lastBoardUrl()
        // Before the page is up, with no offline panel, reopen the last board from device cache.
        if (!pageReady && !offlinePanelVisible && !url.isNullOrBlank()) {
            boardUrl = url
            applyOfflineAwareCacheMode()
            setStatus("Dashboard · opening from device…")
            web.loadUrl(withOpenAi(withFocusDataId(url)))
            startBootWatchdog()
            return
        }
        // With no saved board, boot falls back to the native offline panel.
        if (!pageReady && !offlinePanelVisible) {
            showNativeOfflinePanel("Dashboard · no internet on boot")
            return
        }
        // Page already up or panel showing: keep it and poll again in 4 s.
        setStatus("Dashboard · waiting for internet…")
        scheduleReconnect(4_000L)
        return
    }
    connectAndLoad()
}
