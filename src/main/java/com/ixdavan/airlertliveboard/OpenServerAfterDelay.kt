/*
 * Opens the server and advertises for a mode. It waits 400 ms first only when a server was already
 * open, and drops the call if the activity's mode changed meanwhile.
 */
package com.ixdavan.airlertliveboard

import kotlinx.coroutines.delay

internal suspend fun SensorBleSettingsActivity.openServerAfterDelay(
    hadServer: Boolean,
    mode: SensorBleSettingsActivity.Mode,
    message: String,
) {
    if (hadServer) {
        delay(400L)
    }
    if (currentMode != mode) return
    openServerAndAdvertise(mode, message)
}
