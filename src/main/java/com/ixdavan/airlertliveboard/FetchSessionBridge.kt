package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.LiveBoardApi

/** Request a session bridge for [credentials], with any failure kept in the [Result]. */
internal suspend fun LiveBoardWebActivity.fetchSessionBridge(credentials: AppKeyStore.Credentials): Result<LiveBoardApi.SessionBridge> =
    runCatching { app.api.sessionBridge(credentials) }
