/*
 * Turns one refresh into a single Result the caller can branch on, holding the identity and first
 * page or the first error.
 */
package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.MessagesPage
import com.ixdavan.airlertliveboard.data.WhoAmI
import kotlinx.coroutines.coroutineScope

/**
 * Fetches the caller's identity and the first messages page, then sends a
 * heartbeat reporting a successful poll. A failed heartbeat is ignored and
 * never fails a poll that otherwise succeeded.
 */

internal suspend fun LiveBoardActivity.fetchRefreshResult(
    credentials: AppKeyStore.Credentials,
): Result<Pair<WhoAmI, MessagesPage>> = coroutineScope {
    runCatching {
        // Calls run in order, so a whoAmI failure skips the messages fetch.
        val who = app.api.whoAmI(credentials)
        val msgs = app.api.messages(credentials)
        // The inner Result is dropped, so a heartbeat exception stops here.
        runCatching {
            app.api.heartbeat(
                credentials,
                DeviceTelemetry.heartbeatBody(this@fetchRefreshResult) {
                    it.put("poll_ok", true)
                },
            )
        }
        // Identity comes first in the pair, then messages.
        who to msgs
    }
}
