package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import org.json.JSONObject

internal suspend fun SensorBleSettingsActivity.postLogResult(
    credentials: AppKeyStore.Credentials,
    body: JSONObject?,
): Result<JSONObject> =
    try {
        // A null body throws at the non-null assertion, so it also comes back as a failed Result
        // instead of escaping the caller.
        Result.success(app.api.postSensorBleLog(credentials, body!!))
    } catch (t: Throwable) {
        Result.failure(t)
    }
