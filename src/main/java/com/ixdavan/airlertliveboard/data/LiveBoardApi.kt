/*
 * Wraps the board's HTTP JSON endpoints in blocking calls on one shared OkHttp client that stores
 * cookies through the supplied jar and speaks only HTTP/1.1. Most key-authenticated reads go
 * through getJson and writes through postJson. Both attach the key-id and secret headers via
 * headers, run the request with execute, and retry gateway errors and network failures with a
 * growing pause. execute turns non-2xx replies into HttpStatusException and 2xx bodies into
 * JSONObject. Sign-in, pairing claims and crash reports build their own requests and fold the
 * reply into result objects instead of throwing on HTTP status. Group and BLE sensor endpoints are
 * reached by rewriting a trailing live_board segment of baseUrl, which rebase can switch at
 * runtime.
 */
package com.ixdavan.airlertliveboard.data

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one mutable base URL and one client for the whole instance; the cookie jar is installed
 * into that client, so every call, including those without key headers, sends and stores cookies
 * through it.
 */
class LiveBoardApi(baseUrl: String, private val cookieJar: CookieSyncJar) {
    /**
     * Volatile so that a rebase on one thread is seen by requests built on other threads; only
     * rebase can change it after construction.
     */
    @Volatile
    var baseUrl: String = baseUrl
        private set

    /**
     * Connect is capped at 20 s, read at 45 s and write at 30 s, and callTimeout caps the whole
     * call at 75 s. The pool keeps at most 5 idle connections, each for 8 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 8, TimeUnit.SECONDS))
        // HTTP/1.1 only.
        .protocols(listOf(Protocol.HTTP_1_1))
        .cookieJar(cookieJar)
        .build()

    /**
     * Content type for every JSON request body built in this class.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Switch API host; only https bases are accepted. */
    fun rebase(newApiBase: String) {
        val trimmed = newApiBase.trim()
        if (!trimmed.startsWith("https://")) return
        baseUrl = trimmed
        // Drop pooled connections to the previous host.
        client.connectionPool.evictAll()
    }

    /**
     * Reply of sessionBridge; boardUrl is never blank here, because a blank one throws before this
     * object is built.
     */
    data class SessionBridge(
        val boardUrl: String,
        val username: String,
        val keyId: String,
        val label: String,
    )

    /**
     * Result of claimPairingCode; string fields are empty when the reply lacks them or is not JSON
     * at all.
     */
    data class ClaimResult(
        val ok: Boolean,
        val keyId: String,
        val secret: String,
        val label: String,
        val message: String,
    )

    /**
     * Result of signIn; http holds the raw status code, and error comes from the reply or is built
     * from that code.
     */
    @Suppress("unused")
    data class SignInResult(
        val ok: Boolean,
        val http: Int,
        val error: String,
        val message: String,
        val keyId: String,
        val secret: String,
        val label: String,
        val username: String,
        val role: String,
    )

    /**
     * Carries the status code so the retry loops can tell gateway errors (502–504) from other
     * statuses and can rethrow it unchanged.
     */
    class HttpStatusException(val code: Int, message: String) : IOException(message)

    fun claimPairingCode(code: String): ClaimResult {
        val body = JSONObject().put("code", code).toString()
        val req = Request.Builder()
            .url("$baseUrl/claim.php")
            .post(body.toRequestBody(jsonMedia))
            .build()
        /**
         * The status code is not checked here. Success is read only from the body's ok flag, and a
         * body that fails to parse becomes an empty object, giving ok=false with empty strings.
         * Transport failures from execute() still propagate as IOException.
         */
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            return ClaimResult(
                ok = obj.optBoolean("ok", false),
                keyId = obj.optString("key_id"),
                secret = obj.optString("secret"),
                label = obj.optString("label"),
                message = obj.optString("message"),
            )
        }
    }

    /**
     * Username + password sign-in; the account key is returned for storage on the device.
     * Pairing codes use [claimPairingCode].
     */
    fun signIn(
        username: String,
        password: String,
        installId: String,
        device: String,
    ): SignInResult {
        // The app version name and version code are fixed literals sent with every sign-in
        // request.
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("install_id", installId)
            .put("device", device)
            .put("app_version", "1.5.4")
            .put("app_version_code", 68)
            .toString()
        val req = Request.Builder()
            .url(url("sign_in.php"))
            .post(body.toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .header("User-Agent", "AIRlertLIVE/1.5.4 AirlertAndroidShell/1")
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            // Prefers the server's error field. When that is blank and the status is non-2xx, a
            // code such as http_401 is used; a 2xx reply leaves it empty.
            val err = obj.optString("error").ifBlank {
                if (!resp.isSuccessful) "http_${resp.code}" else ""
            }
            // Both conditions must hold: a 2xx whose body lacks ok:true is a failure, and so is a
            // non-2xx even if the body says ok.
            val ok = resp.isSuccessful && obj.optBoolean("ok", false)
            return SignInResult(
                ok = ok,
                http = resp.code,
                error = err,
                message = obj.optString("message"),
                keyId = obj.optString("key_id"),
                secret = obj.optString("secret"),
                label = obj.optString("label"),
                username = obj.optString("username"),
                role = obj.optString("role"),
            )
        }
    }

    /** POST crash reports to crash_report.php. Returns false on any failure. */
    fun postCrashReports(body: JSONObject, credentials: AppKeyStore.Credentials?): Boolean {
        val builder = Request.Builder()
            .url(url("crash_report.php"))
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .header("User-Agent", "AIRlertLIVE/1.5.4 AirlertAndroidShell/1")
        // Credentials are optional here, so reports can go out before a key exists; without them
        // no key headers are sent.
        credentials?.let {
            builder.header("X-Airlert-Key-Id", it.keyId).header("X-Airlert-Key-Secret", it.secret)
        }
        // Every exception, timeouts included, maps to false, so callers need no try block; only
        // the status is read, never the reply body.
        return try {
            client.newCall(builder.build()).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /** Arc status and bound user. */
    fun arcStatus(credentials: AppKeyStore.Credentials): JSONObject = getJson("arc_status.php", credentials, retries = 2)

    /** Home Wi-Fi status (home_wifi.php). */
    fun homeWifiStatus(credentials: AppKeyStore.Credentials): JSONObject =
        getJson("home_wifi.php?action=status", credentials, retries = 2)

    /** Report Wi-Fi state to home_wifi.php. */
    fun homeWifiReport(credentials: AppKeyStore.Credentials, report: JSONObject): JSONObject =
        postJson("home_wifi.php", credentials, report, retries = 1)

    /** Save home SSID list from the app UI. */
    fun homeWifiSaveSsids(credentials: AppKeyStore.Credentials, ssids: List<String>): JSONObject {
        val arr = JSONArray()
        ssids.forEach { arr.put(it) }
        // Sent as action=save with the list as a JSON array; an empty list sends an empty array.
        val body = JSONObject().put("action", "save").put("ssids", arr)
        return postJson("home_wifi.php", credentials, body, retries = 1)
    }

    /** Pause or enable the Home Wi-Fi alarm from the app UI. */
    fun homeWifiSavePaused(credentials: AppKeyStore.Credentials, paused: Boolean): JSONObject {
        val body = JSONObject().put("action", "save").put("paused", paused)
        return postJson("home_wifi.php", credentials, body, retries = 1)
    }

    /** Home Wi-Fi history for the last [days] days. */
    fun homeWifiHistory(credentials: AppKeyStore.Credentials, days: Int = 7): JSONObject =
        getJson("home_wifi.php?action=history&days=$days", credentials, retries = 2)

    /** Key and bound-user identity from whoami.php, including whether the simple view applies. */
    fun whoAmI(credentials: AppKeyStore.Credentials): WhoAmI {
        // Up to four attempts, pausing 500, 1000 and 1500 ms between them; a failure that outlasts
        // them throws from getJson.
        val o = getJson("whoami.php", credentials, retries = 4)
        val bound = o.optJSONObject("bound_user")
        val hubs = o.optJSONArray("hubs")
        // hub_count wins when present, and a non-numeric value gives -1. Otherwise the length of
        // the hubs array is used, and -1 marks an unknown count.
        val hubCount = when {
            o.has("hub_count") -> o.optInt("hub_count", -1)
            hubs != null -> hubs.length()
            else -> -1
        }
        val role = bound?.optString("role").orEmpty()
        // Without simple_view, only role=user gets the simple view.
        val simpleView = when {
            // Example: with no simple_view key and role " User ", the role is trimmed and compared
            // ignoring case, so simpleView is true; role admin gives false.
            o.has("simple_view") -> o.optBoolean("simple_view", false)
            else -> role.trim().equals("user", ignoreCase = true)
        }
        return WhoAmI(
            ok = o.optBoolean("ok", false),
            keyId = o.optString("key_id"),
            label = o.optString("label"),
            username = bound?.optString("username").orEmpty(),
            role = role,
            hubCount = hubCount,
            simpleView = simpleView,
        )
    }

    /** Requests a board session URL from session_bridge.php. */
    fun sessionBridge(credentials: AppKeyStore.Credentials): SessionBridge {
        val o = getJson("session_bridge.php", credentials, retries = 4)
        // A reply with ok=false throws, carrying the server's error text or a default message,
        // instead of returning a partial bridge.
        if (!o.optBoolean("ok", false)) {
            throw IOException(o.optString("error", "Session bridge failed"))
        }
        val bound = o.optJSONObject("bound_user")
        val url = o.optString("board_url")
        if (url.isBlank()) throw IOException("No board_url from session bridge")
        return SessionBridge(
            boardUrl = url,
            username = bound?.optString("username").orEmpty(),
            keyId = o.optString("key_id"),
            label = o.optString("label"),
        )
    }

    /**
     * Example: a base ending in /live_board or /live_board/ becomes the same prefix followed by
     * /groups/pick.php. A base without that ending is returned unchanged, so the request goes to
     * the base itself.
     */
    private fun pickUrl(): String {
        // Derive the groups pick endpoint from the live_board base.
        return baseUrl.replace(Regex("/live_board/?$"), "/groups/pick.php")
    }

    /** GET groups/pick.php → login choices, need_pick and active group. */
    fun groupLogin(): GroupLogin {
        // No key headers are added; only cookies from the client's jar go with this request, and
        // Connection: close asks the server not to keep the socket open.
        val req = Request.Builder()
            .url(pickUrl())
            .get()
            .header("Accept", "application/json")
            .header("Connection", "close")
            .build()
        // A non-2xx reply throws HttpStatusException here and is not retried.
        val resp = execute(req)
        val login = resp.optJSONObject("login") ?: JSONObject()
        val choices = login.optJSONArray("choices")
        val list = mutableListOf<GroupChoice>()
        if (choices != null) {
            for (i in 0 until choices.length()) {
                // Entries that are not objects are skipped; a choice's name falls back to its
                // label field when name is blank.
                val c = choices.optJSONObject(i) ?: continue
                list.add(
                    GroupChoice(
                        id = c.optString("id"),
                        name = c.optString("name").ifBlank { c.optString("label") },
                        isFp = c.optBoolean("is_fp"),
                    ),
                )
            }
        }
        return GroupLogin(
            needPick = login.optBoolean("need_pick"),
            canUseFpDefault = login.optBoolean("can_use_fp_default"),
            useFpDefault = login.optBoolean("use_fp_default"),
            active = login.optString("active"),
            choices = list,
        )
    }

    /** POST groups/pick.php — switch group (or FP default when flagged). */
    fun pickGroup(groupId: String, useFpDefault: Boolean = false): Boolean {
        val body = JSONObject()
            .put("group_id", groupId)
            .put("use_fp_default", useFpDefault)
            .toString()
        val req = Request.Builder()
            .url(pickUrl())
            .post(body.toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .header("Connection", "close")
            .build()
        val o = execute(req)
        // Only the body's ok flag decides the result; HTTP errors throw from execute instead of
        // returning false.
        return o.optBoolean("ok", false)
    }

    fun outboundLogs(credentials: AppKeyStore.Credentials, limit: Int = 80): MessagesPage {
        // Asks only for the sms, voice and whatsapp channels, up to limit rows (80 by default),
        // with three attempts.
        val o = getJson("outbound_logs.php?limit=$limit&channels=sms,voice,whatsapp", credentials, retries = 3)
        val arr = o.optJSONArray("logs")
        val list = mutableListOf<LiveMessage>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                // Example: a blank channel_label with channel "sms" gives SMS; if both are blank
                // the label is Outbound.
                val channel = firstNonBlank(
                    m.optString("channel_label"),
                    m.optString("channel").uppercase(Locale.ROOT),
                    "Outbound",
                )
                // The title is the hub name, a middle dot and the channel; with no hub name it
                // starts with the separator, as in " · SMS".
                list.add(
                    LiveMessage(
                        m.optString("id"),
                        firstNonBlank(m.optString("hub_name"), "") + " · " + channel,
                        firstNonBlank(m.optString("message"), "(no body)"),
                        m.optString("severity", "info"),
                        jsonString(m, "destination"),
                        jsonString(m, "created_at"),
                        jsonString(m, "outbound_status"),
                    ),
                )
            }
        }
        // total falls back to the number of parsed rows when the reply omits it.
        return MessagesPage(list, o.optInt("total", list.size))
    }

    /** Paged message list; optional from_ts = cursor (rows newer than this timestamp). */
    fun messages(
        credentials: AppKeyStore.Credentials,
        skip: Int = 0,
        limit: Int = 200,
        fromTs: Long? = null,
    ): MessagesPage {
        // from_ts is sent only for a positive cursor. A null or 0 cursor leaves it out, so only
        // skip and limit go out; fromTs=1500 appends &from_ts=1500.
        val tail = when {
            fromTs != null && fromTs > 0L -> "&from_ts=$fromTs"
            else -> ""
        }
        val o = getJson("messages.php?skip=$skip&limit=$limit$tail", credentials, retries = 4)
        val arr = o.optJSONArray("messages")
        val list = mutableListOf<LiveMessage>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                // The title falls back from hub_name to device_code, and the text from message to
                // sensor_raw to (no text). Here the fifth argument is the location, where
                // outboundLogs passes the destination.
                list.add(
                    LiveMessage(
                        m.optString("id"),
                        firstNonBlank(m.optString("hub_name"), m.optString("device_code"), ""),
                        firstNonBlank(m.optString("message"), m.optString("sensor_raw"), "(no text)"),
                        m.optString("severity", "info"),
                        jsonString(m, "location"),
                        jsonString(m, "created_at"),
                        jsonString(m, "outbound_status"),
                    ),
                )
            }
        }
        return MessagesPage(list, o.optInt("total", list.size))
    }

    /** Saved hubs/locations for the offline cache. */
    fun hubsForOffline(credentials: AppKeyStore.Credentials): List<AccountProfileStore.Hub> {
        // A missing hubs array yields an empty list rather than an error; request failures still
        // throw from getJson.
        val arr = getJson("hubs.php", credentials, retries = 2).optJSONArray("hubs") ?: return emptyList()
        val out = ArrayList<AccountProfileStore.Hub>(arr.length())
        for (i in 0 until arr.length()) {
            val h = arr.optJSONObject(i) ?: continue
            val name = firstNonBlank(jsonString(h, "name"), jsonString(h, "hub_name"), "")
            val place = firstNonBlank(jsonString(h, "place_name"), jsonString(h, "location"))
            // The device falls back to a positive numeric device_id as text; a device_id of 0 or
            // none at all gives an empty string.
            val device = firstNonBlank(
                jsonString(h, "device_code"),
                h.optInt("device_id", 0).takeIf { it > 0 }?.toString().orEmpty(),
            )
            val lastSeen = jsonString(h, "last_seen_display")
            // tier falls back to status, and place_name to location, both empty when neither is
            // set.
            val tier = firstNonBlank(jsonString(h, "tier"), jsonString(h, "status"))
            out.add(AccountProfileStore.Hub(name, place, device, lastSeen, tier))
        }
        return out
    }

    /** Alert contacts for the offline cache (contacts.php). */
    fun contactsForOffline(credentials: AppKeyStore.Credentials): List<AccountProfileStore.Contact> {
        val arr = getJson("contacts.php", credentials, retries = 2).optJSONArray("contacts") ?: return emptyList()
        val out = ArrayList<AccountProfileStore.Contact>(arr.length())
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            // Unnamed contacts are labelled Contact; only the masked destination is read, and
            // order defaults to 0.
            out.add(
                AccountProfileStore.Contact(
                    name = firstNonBlank(jsonString(c, "name"), "Contact"),
                    channel = jsonString(c, "channel"),
                    order = c.optInt("order", 0),
                    destination = jsonString(c, "destination_masked"),
                    hubName = jsonString(c, "hub_name"),
                ),
            )
        }
        return out
    }

    /**
     * Three attempts, and the whole reply is handed to parseDiag.
     */
    fun diag(credentials: AppKeyStore.Credentials): DiagSnapshot = parseDiag(getJson("diag.php", credentials, retries = 3))

    /** POST a heartbeat; the reply's diag block (or the whole reply) is parsed. */
    fun heartbeat(credentials: AppKeyStore.Credentials, body: JSONObject): DiagSnapshot {
        val o = postJson("heartbeat.php", credentials, body, retries = 3)
        val diag = o.optJSONObject("diag")
        // A nested diag object is preferred; otherwise the top-level reply is parsed, and missing
        // sections just yield empty fields.
        return parseDiag(diag ?: o)
    }

    fun postEvent(credentials: AppKeyStore.Credentials, body: JSONObject) {
        // The reply is discarded; failures after two attempts throw to the caller.
        postJson("event.php", credentials, body, retries = 2)
    }

    /** POST a BLE sensor log (/sensor_ble/log.php). */
    fun postSensorBleLog(credentials: AppKeyStore.Credentials, body: JSONObject): JSONObject {
        // Uses the same trailing live_board rewrite as pickUrl; this call is single-shot, with no
        // retry, and returns the raw reply.
        val url = baseUrl.replace(Regex("/live_board/?$"), "/sensor_ble/log.php")
        val req = headers(
            Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia)),
            credentials,
        )
            .header("Connection", "close")
            .build()
        return execute(req)
    }

    fun getSensorBleWhoAmI(credentials: AppKeyStore.Credentials): JSONObject {
        val url = baseUrl.replace(Regex("/live_board/?$"), "/sensor_ble/whoami.php")
        val req = headers(
            Request.Builder()
                .url(url)
                .get(),
            credentials,
        )
            .header("Connection", "close")
            .build()
        return execute(req)
    }

    fun getSensorBleLastLog(credentials: AppKeyStore.Credentials, serial: String): JSONObject {
        val root = baseUrl.replace(Regex("/live_board/?$"), "/sensor_ble/last_log.php")
        // The serial is trimmed and form-encoded, so a space becomes + and reserved characters are
        // percent-escaped before going into the query.
        val encoded = URLEncoder.encode(serial.trim(), "UTF-8")
        val url = "$root?serial=$encoded"
        val req = headers(
            Request.Builder()
                .url(url)
                .get(),
            credentials,
        )
            .header("Connection", "close")
            .build()
        return execute(req)
    }

    private fun parseDiag(o: JSONObject): DiagSnapshot {
        // Each section defaults to an empty object, so absent sections give empty strings, false
        // and 0 instead of exceptions.
        val key = o.optJSONObject("key") ?: JSONObject()
        val bound = o.optJSONObject("bound_user") ?: JSONObject()
        val device = o.optJSONObject("device") ?: JSONObject()
        val traffic = o.optJSONObject("traffic") ?: JSONObject()
        val events = o.optJSONArray("recent_events")
        val eventLines = mutableListOf<String>()
        if (events != null) {
            for (i in 0 until events.length()) {
                val e = events.optJSONObject(i) ?: continue
                // Each event becomes one line of the form created_at · event_type: message.
                eventLines.add("${e.optString("created_at")} · ${e.optString("event_type")}: ${e.optString("message")}")
            }
        }
        // battery, charging and bg_ok stay null when the key is absent or JSON null, which keeps
        // unknown apart from 0 or false. deviceModel joins only the non-blank parts, so a blank
        // manufacturer with model X gives X. lastHeartbeat falls back to last_seen_at.
        return DiagSnapshot(
            connection = key.optString("connection"),
            needsRotate = key.optBoolean("needs_rotate"),
            needsReconnect = key.optBoolean("needs_reconnect"),
            keyId = key.optString("key_id"),
            label = key.optString("label"),
            status = key.optString("status"),
            createdAt = key.optString("created_at"),
            rotatedAt = key.optString("rotated_at"),
            expiresAt = key.optString("expires_at"),
            rotateDueAt = key.optString("rotate_due_at"),
            supportEmail = key.optString("support_email"),
            username = bound.optString("username"),
            apkVersion = device.optString("apk_version"),
            androidRelease = device.optString("android_release"),
            deviceModel = listOf(device.optString("device_manufacturer"), device.optString("device_model"))
                .filter { it.isNotBlank() }.joinToString(" "),
            batteryPct = device.takeIf { it.has("battery_pct") && !it.isNull("battery_pct") }?.optInt("battery_pct"),
            charging = device.takeIf { it.has("charging") && !it.isNull("charging") }?.optBoolean("charging"),
            bgOk = device.takeIf { it.has("bg_ok") && !it.isNull("bg_ok") }?.optBoolean("bg_ok"),
            lastHeartbeat = traffic.optString("last_heartbeat_at").ifBlank { traffic.optString("last_seen_at") },
            pollOk = traffic.optInt("poll_ok_count"),
            pollFail = traffic.optInt("poll_fail_count"),
            lastError = traffic.optString("last_error"),
            recentEvents = eventLines,
        )
    }

    private fun getJson(
        path: String,
        creds: AppKeyStore.Credentials,
        retries: Int = 2,
    ): JSONObject {
        // A retries value of zero or less still makes one attempt.
        val attempts = retries.coerceAtLeast(1)
        var last: Exception? = null
        for (i in 0 until attempts) {
            try {
                // The request is rebuilt on every attempt, so a rebase between attempts moves the
                // retry to the new base.
                val req = headers(
                    Request.Builder()
                        .url(url(path))
                        .get(),
                    creds,
                )
                    .header("Connection", "close")
                    .build()
                return execute(req)
            } catch (e: Exception) {
                last = e
                // Only gateway HTTP errors (502/503/504) and non-HTTP failures are retried.
                val retry = when {
                    e is HttpStatusException -> e.code in listOf(502, 503, 504)
                    else -> true
                }
                // Any other HTTP status, such as 401 or 404, is rethrown at once with its code.
                if (!retry) throw e
                // After a dropped connection or TLS failure the pool is emptied, so the next
                // attempt cannot reuse a dead socket.
                if (isTransientNetwork(e)) client.connectionPool.evictAll()
                // Linear backoff: with retries=4 the pauses are 500, 1000 and 1500 ms, and there
                // is no pause after the last attempt. The sleep blocks the calling thread.
                if (i < retries - 1) Thread.sleep(500L * (i + 1))
            }
        }
        // When attempts run out, a gateway HttpStatusException is rethrown as is, so callers still
        // see its code. Any other failure, including a JSON parse error on a 2xx reply, is wrapped
        // in IOException with a humanized message.
        throw if (last is HttpStatusException) last else IOException(humanizeError(last), last)
    }

    private fun postJson(
        path: String,
        creds: AppKeyStore.Credentials,
        body: JSONObject,
        retries: Int = 1,
    ): JSONObject {
        // Follows the same retry rules as getJson, but with a 450 ms step. The default of one
        // attempt means no retry and no pause; retries=3 pauses 450 and then 900 ms.
        val attempts = retries.coerceAtLeast(1)
        var last: Exception? = null
        for (i in 0 until attempts) {
            try {
                // The body is serialized again on each attempt, so the same JSONObject is sent
                // every time.
                val req = headers(
                    Request.Builder()
                        .url(url(path))
                        .post(body.toString().toRequestBody(jsonMedia)),
                    creds,
                )
                    .header("Connection", "close")
                    .build()
                return execute(req)
            } catch (e: Exception) {
                last = e
                val retry = when {
                    e is HttpStatusException -> e.code in listOf(502, 503, 504)
                    else -> true
                }
                if (!retry) throw e
                if (isTransientNetwork(e)) client.connectionPool.evictAll()
                if (i < retries - 1) Thread.sleep(450L * (i + 1))
            }
        }
        throw if (last is HttpStatusException) last else IOException(humanizeError(last), last)
    }

    /**
     * Every key-authenticated call gets its headers here. header() replaces an existing value
     * rather than adding a second one.
     */
    private fun headers(builder: Request.Builder, creds: AppKeyStore.Credentials): Request.Builder =
        builder
            .header("X-Airlert-Key-Id", creds.keyId)
            .header("X-Airlert-Key-Secret", creds.secret)
            .header("Accept", "application/json")
            .header("User-Agent", "AIRlertLIVE/1.5.4 AirlertAndroidShell/1")

    /**
     * Joins base and path with one slash; the path may carry a query string, as in
     * messages.php?skip=0.
     */
    private fun url(path: String): String = "$baseUrl/$path"

    /**
     * Runs the request and parses the JSON reply. Non-2xx replies throw [HttpStatusException]
     * carrying the server's error (or detail) text; an empty body throws [IOException].
     */
    private fun execute(req: Request): JSONObject {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The error text is the JSON error field, else detail, else HTTP and the code;
                // runCatching absorbs a non-JSON error body. Example: a 503 with an HTML body
                // gives HTTP 503.
                val msg = runCatching {
                    JSONObject(text).optString("error").ifBlank { JSONObject(text).optString("detail") }
                }.getOrNull().orEmpty().ifBlank { "HTTP ${resp.code}" }
                throw HttpStatusException(resp.code, msg)
            }
            // A 2xx reply with a blank body throws here; a non-JSON body throws from the
            // JSONObject constructor.
            if (text.isBlank()) throw IOException("Empty response")
            return JSONObject(text)
        }
    }

    private fun jsonString(obj: JSONObject, key: String): String {
        // Absent keys and JSON null give an empty string, because optString alone would turn JSON
        // null into the text null.
        if (!obj.has(key) || obj.isNull(key)) return ""
        val value = obj.optString(key, "").trim()
        // Literal null or undefined text, in any case, also counts as empty; other values come
        // back trimmed.
        return if (value.equals("null", ignoreCase = true) || value.equals("undefined", ignoreCase = true)) "" else value
    }

    /**
     * Returns the first argument that, once trimmed, is neither blank nor the text null. Example:
     * ("", "null", " Hub ") gives Hub, and all-blank input gives an empty string.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstNotNullOfOrNull { v ->
            v.trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        } ?: ""

    companion object {
        /** True when [e] or one of its causes looks like a dropped connection or TLS failure. */
        fun isTransientNetwork(e: Throwable?): Boolean {
            // Walks the whole cause chain, so a socket error wrapped in another exception still
            // counts.
            var cur: Throwable? = e
            while (cur != null) {
                if (cur is SSLException || cur is SocketTimeoutException ||
                    cur is SocketException
                ) return true
                // Also matches on lowercased message text, which catches failures thrown as plain
                // IOException that only describe the drop in words.
                val msg = cur.message.orEmpty().lowercase()
                if (msg.contains("connection abort") ||
                    msg.contains("connection reset") ||
                    msg.contains("broken pipe") ||
                    msg.contains("software caused") ||
                    msg.contains("unexpected end of stream") ||
                    msg.contains("ssl=") ||
                    msg.contains("i/o error")
                ) return true
                cur = cur.cause
            }
            return false
        }

        /**
         * Transient network errors get one fixed message. Others use the exception message cut to
         * 180 characters, or Connection failed when it is null or blank.
         */
        fun humanizeError(e: Throwable?): String = when {
            e == null -> "Connection failed"
            isTransientNetwork(e) ->
                "Network blip (TLS) — retrying with a fresh connection"
            else -> e.message?.take(180)?.ifBlank { "Connection failed" } ?: "Connection failed"
        }
    }

    /**
     * One entry from login.choices in the pick.php reply; isFp comes from is_fp.
     */
    data class GroupChoice(
        val id: String,
        val name: String,
        val isFp: Boolean,
    )

    /**
     * Parsed login block of groups/pick.php; the booleans default to false, active to empty and
     * choices to an empty list when missing.
     */
    data class GroupLogin(
        val needPick: Boolean,
        val canUseFpDefault: Boolean,
        val useFpDefault: Boolean,
        val active: String,
        val choices: List<GroupChoice>,
    )
}
