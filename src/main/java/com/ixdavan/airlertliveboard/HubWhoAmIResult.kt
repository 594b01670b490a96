/*
 * Fetches the sensor BLE who-am-I JSON through the app API and turns any thrown error into a
 * failed Result.
 */
package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import org.json.JSONObject

internal suspend fun SensorBleSettingsActivity.hubWhoAmIResult(
    credentials: AppKeyStore.Credentials,
): Result<JSONObject> =
    try {
        Result.success(app.api.getSensorBleWhoAmI(credentials))
    } catch (t: Throwable) {
        Result.failure(t)
    }
