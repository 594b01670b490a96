/*
 * Fetches the last sensor BLE log for one serial through the app API, wrapping either the JSON or
 * any thrown error in a Result.
 */
package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import org.json.JSONObject

internal suspend fun SensorBleSettingsActivity.lastLogResult(
    credentials: AppKeyStore.Credentials,
    serial: String,
): Result<JSONObject> =
    try {
        Result.success(app.api.getSensorBleLastLog(credentials, serial))
    } catch (t: Throwable) {
        Result.failure(t)
    }
