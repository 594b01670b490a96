package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.LiveBoardApi

/**
 * Fetch the per-group login configuration. Swallows errors into null.
 */
internal suspend fun LiveBoardWebActivity.fetchGroupLogin(): LiveBoardApi.GroupLogin? = try {
    app.api.groupLogin()
} catch (_: Throwable) {
    // Null covers every failure, so callers cannot tell which one occurred.
    null
}
