package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.WhoAmI

/** One whoAmI call for [credentials]; any failure becomes null. */
internal suspend fun LiveBoardWebActivity.fetchWhoAmI(credentials: AppKeyStore.Credentials): WhoAmI? = try {
    app.api.whoAmI(credentials)
} catch (_: Throwable) {
    // Every failure gives the same null, so its cause cannot be told apart.
    null
}
