/*
 * Runs one heartbeat round: an optional refresh of the cached feeds and account info, then the
 * heartbeat call, whose outcome updates the activity's counters and status. Each refresh has its
 * own runCatching, so one failing call does not stop the others or the heartbeat. On failure, a
 * second heartbeat carrying the error is attempted and reportWeakLink is launched on the main
 * dispatcher. On success, resetWeakStatus is launched there instead. The Result of the first
 * heartbeat is returned, never that of the fallback send.
 */
package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.DiagSnapshot
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every other tick while the board is up, refreshes the cached feeds and account info;
 * then sends the heartbeat telemetry.
 */
internal suspend fun CoroutineScope.heartbeatTick(
    activity: LiveBoardWebActivity,
    tick: Int,
    credentials: AppKeyStore.Credentials,
): Result<DiagSnapshot> {
    // Refreshes happen only on even ticks: tick 4 refreshes and tick 5 skips. They are also
    // skipped while the page isn't ready or the network isn't usable.
    if (activity.pageReady && tick % 2 == 0 && activity.isNetworkUsable()) {
        runCatching {
            val page = activity.app.api.messages(credentials, 0, 80)
            MessageFeedCache.save(activity, page.messages, "LIVE board · kept for offline")
        }
        runCatching {
            val outbound = activity.app.api.outboundLogs(credentials, 80)
            OutboundLogCache.save(activity, outbound.messages)
        }
        runCatching {
            val who = activity.app.api.whoAmI(credentials)
            activity.rememberAccount(
                username = who.username,
                role = who.role,
                label = who.label,
                keyId = who.keyId,
            )
        }
    }

    val result = runCatching {
        activity.app.api.heartbeat(
            credentials,
            DeviceTelemetry.heartbeatBody(activity) { it.put("poll_ok", true); it.put("bg_ok", true) },
        )
    }
    result.onFailure { e ->
        activity.hbFailCount++
        activity.lastHbError = e.message ?: "heartbeat fail"
        activity.slog("heartbeat FAIL ${activity.lastHbError}")
        // A failure of this follow-up send is swallowed, so the returned result stays the original
        // failure.
        runCatching {
            activity.app.api.heartbeat(
                credentials,
                DeviceTelemetry.heartbeatBody(activity) {
                    it.put("poll_fail", true)
                    it.put("last_error", e.message ?: "heartbeat fail")
                    it.put("event_type", "bg_fail")
                    it.put("message", e.message ?: "heartbeat fail")
                },
            )
        }
        launch(Dispatchers.Main) { reportWeakLink(activity, e) }
    }
    result.onSuccess {
        activity.hbOkCount++
        activity.lastHbOkMs = System.currentTimeMillis()
        launch(Dispatchers.Main) { resetWeakStatus(activity) }
    }
    return result
}
