/*
 * Decides renderer housekeeping from device identity and elapsed time. It matches a vendor on
 * manufacturer, brand or model, skips in-place recovery after a crash on matching devices, and
 * runs two timers measured from when the board became ready.
 */
package com.ixdavan.airlertliveboard.data

import java.util.Locale

object HuaweiRendererGuard {

    const val TICK_MS = 60_000L

    const val PREVENT_RECYCLE_MS = 3 * 60 * 60 * 1000L

    const val YIELD_MS = 45 * 60 * 1000L

    fun isHuaweiFamily(manufacturer: String, brand: String = "", model: String = ""): Boolean =
        matchesHuawei(manufacturer) || matchesHuawei(brand) || matchesHuawei(model)

    fun skipInPlaceAfterCrash(
        manufacturer: String,
        brand: String,
        model: String,
        didCrash: Boolean,
    ): Boolean = didCrash && isHuaweiFamily(manufacturer, brand, model)

    fun shouldPreventiveRecycle(
        pageReady: Boolean,
        rendererGone: Boolean,
        boardReadyAtMs: Long,
        nowMs: Long,
    ): Boolean {
        if (!pageReady || rendererGone) return false
        // A board-ready time of zero or less means not ready yet, so neither timer fires before it
        // is set.
        if (boardReadyAtMs <= 0L) return false
        return nowMs - boardReadyAtMs >= PREVENT_RECYCLE_MS
    }

    fun shouldYieldMemory(
        pageReady: Boolean,
        rendererGone: Boolean,
        boardReadyAtMs: Long,
        lastYieldMs: Long,
        nowMs: Long,
    ): Boolean {
        if (!pageReady || rendererGone) return false
        if (boardReadyAtMs <= 0L) return false
        // The timer restarts from the last yield once one is recorded. For example, a board ready
        // at 1,000,000 ms with no yield fires at 3,700,000 ms.
        val since = if (lastYieldMs > 0L) lastYieldMs else boardReadyAtMs
        return nowMs - since >= YIELD_MS
    }

    private fun matchesHuawei(raw: String): Boolean {
        // Root-locale lowercasing keeps matching independent of the device language; blank input
        // never matches.
        val s = raw.trim().lowercase(Locale.ROOT)
        return s.contains("huawei") ||
            s.contains("honor") ||
            s.startsWith("hw")
    }
}
