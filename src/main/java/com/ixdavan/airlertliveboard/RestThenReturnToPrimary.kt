package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.HostFailover

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * After the rest delay, tells the host walk the rest is over and handles its
 * next step. Scoped so a teardown mid-rest cancels it.
 */
internal suspend fun LiveBoardWebActivity.restThenReturnToPrimary(scope: CoroutineScope, step: HostFailover.Step.Rest) {
    // delay throws if this coroutine is cancelled; the check below covers the passed scope.
    delay(step.delayMs)
    if (!scope.isActive) return // scope cancelled mid-rest
    // onRestOver is reached only after the full delayMs with the scope active.
    val next = hostWalk.onRestOver()
    // A healthy probe may have moved the app to another host; it goes back to the primary here.
    val primary = hostWalk.current()
    if (!app.currentPortalBase.equals(primary.portalBase, ignoreCase = true)) switchToHost(primary, "rest over")
    handleFailoverStep(next, "rest over — back to primary")
}
