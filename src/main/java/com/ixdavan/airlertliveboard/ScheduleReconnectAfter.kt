/*
 * Waits delayMs, then either reconnects or, with no usable network, falls back to offline
 * handling. Offline, it loads the last board URL only if neither a page nor the offline panel is
 * showing yet. If nothing is shown and there is no URL, it shows the native offline panel.
 * Otherwise it sets a waiting status and retries after 4000 ms.
 */
package com.ixdavan.airlertliveboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.scheduleReconnectAfter(delayMs: Long, activity: LiveBoardWebActivity) {
    delay(delayMs)
    // Stops here if the scope was cancelled during the delay.
    if (!isActive) return
    if (!activity.isNetworkUsable()) {
        activity.noteOfflineOutage()
        // No network: open the last known board URL from the device cache if nothing is shown yet.
        val lastUrl = activity.lastBoardUrl()
        if (activity.pageReady || activity.offlinePanelVisible || lastUrl.isNullOrBlank()) {
            if (!activity.pageReady && !activity.offlinePanelVisible) {
                activity.showNativeOfflinePanel("Dashboard · no internet on boot")
            } else {
                activity.setStatus("Dashboard · waiting for internet…")
                activity.scheduleReconnect(4000)
            }
        } else {
            activity.boardUrl = lastUrl
            activity.applyOfflineAwareCacheMode()
            activity.setStatus("Dashboard · opening from device…")
            activity.binding.webView.loadUrl(activity.withFocusDataId(lastUrl))
            activity.startBootWatchdog()
        }
        return
    }
    activity.connectAndLoad()
}
