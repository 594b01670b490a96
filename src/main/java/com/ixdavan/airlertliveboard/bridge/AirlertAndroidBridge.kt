/*
 * Exposes native Android services to the JavaScript of a WebView page. Each @JavascriptInterface
 * method either answers at once with a string, often JSON built from device permissions,
 * preferences or the supplier store, or posts work to the main thread through mainHandler. Host
 * callbacks from the constructor, toasts, downloads and account switches run there. Sound and
 * vibration keep state in this instance: the page syncs a vibrate mode and two chime profiles, and
 * the emergency and preview repeats are Runnable chains on the main looper that re-post every 2200
 * ms while their flag is true. Once the pending-rule set empties, the emergency repeat stops, and
 * release frees the tone generator.
 */
package com.ixdavan.airlertliveboard.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.ContactQueue
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.DownloadSaver
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.SupplierStore
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.Locale

/**
 * JS interface exposed to the WebView.
 */
class AirlertAndroidBridge(
    private val context: Context,
    private val onOpenDiag: () -> Unit,
    private val onChangeKey: () -> Unit,
    private val onRequestRuntimePermissions: () -> Unit = {},
    private val onCheckUpdate: () -> Unit = {},
    private val onOpenSensorSettings: (contextJson: String) -> Unit = {},
    private val onOpenSensorProgrammer: (contextJson: String) -> Unit = {},
    private val onSwitchAccount: (match: String, autoConnect: Boolean) -> Unit = { _, _ -> },
    private val onOpenCaptureSettings: () -> Unit = {},
    private val onRequestCameraPermission: () -> Unit = {},
    private val onCaptureBoardJpeg: () -> Unit = {},
    private val onGoAirlertHome: () -> Unit = {},
) {
    // JavaScript interface methods are called on a WebView background thread, so anything that
    // touches UI, toasts, activities or host callbacks is posted here to run on the main looper.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Created lazily by playMappedTone and shared by the alarm and preview chimes, so stopping
    // either one calls stopTone on the same generator; release nulls it so the next tone makes a
    // new one.
    private var tone: ToneGenerator? = null
    // 0 suppresses vibration unless a caller forces it; 1, 2 and 3 let the emergency tick pulse, 2
    // with a longer pulse; 3 also makes an unforced playProfileTone vibrate instead of sounding.
    private var vibrateMode = 1
    // Profile indexes run 0..11 as mapped by parseProfileIdx; 2 is the default and also the
    // last-resort tone.
    private var chimeProfileIdx = 2
    private var emergencyChimeProfileIdx = 2
    // Kept apart from previewRingtone so stopping one sound path leaves the other playing.
    private var alarmRingtone: Ringtone? = null
    private var previewRingtone: Ringtone? = null
    // Read at the start of each tick; clearing it ends the chain even if a tick is already queued.
    private var emergencyRepeat = false
    private var previewRepeat = false
    // Rule ids still awaiting acknowledgement; the LinkedHashSet drops duplicates, and once it is
    // empty after a sync or acknowledge the emergency repeat is stopped.
    private val pendingRules = LinkedHashSet<String>()
    private var unreadCount = 0

    // Lazy, so the preferences file is opened on first use; it holds the merge toggles, call
    // directions and the raw watched-numbers text.
    private val mergePrefs by lazy {
        context.getSharedPreferences("airlert_savedmsg_bridge", Context.MODE_PRIVATE)
    }

    // One pass of the emergency alarm: sound the emergency profile, pulse if the mode allows, then
    // reschedule 2200 ms later. In mode 2 the device buzzes 600 ms per 2200 ms cycle; in mode 1 or
    // 3, 220 ms; in mode 0 or any other value, not at all.
    private val emergencyTick = object : Runnable {
        override fun run() {
            if (!emergencyRepeat) return
            playProfileTone(emergencyChimeProfileIdx, force = true)
            if (vibrateMode == 1 || vibrateMode == 2 || vibrateMode == 3) {
                val pulse = if (vibrateMode == 2) 600L else 220L
                vibrateMs(pulse)
            }
            mainHandler.postDelayed(this, 2200)
        }
    }

    // Same 2200 ms cadence as the emergency tick, but sound only and in the preview ringtone slot,
    // so stopPreviewAlertChime can cut it. It plays emergencyChimeProfileIdx, which
    // previewAlertChime sets to the previewed profile before starting a repeat.
    private val previewTick = object : Runnable {
        override fun run() {
            if (!previewRepeat) return
            playProfileTone(emergencyChimeProfileIdx, force = true, preview = true)
            mainHandler.postDelayed(this, 2200)
        }
    }

    /** AIRlert app UI — native surface marker. */
    @JavascriptInterface
    fun isAirlertAndroid(): String = "1"

    @JavascriptInterface
    fun canGoAirlertHome(): String {
        // featureOn defaults to true, so home navigation stays available unless the resolved
        // supplier settings turn "app_nav_home" off.
        val store = SupplierStore(context).resolved(context)
        return if (store.featureOn("app_nav_home", true)) "1" else "0"
    }

    @JavascriptInterface
    fun goAirlertHome() {
        mainHandler.post { onGoAirlertHome() }
    }

    /** Apply distributor branding JSON from the portal. */
    @JavascriptInterface
    fun applyDistributorBranding(json: String) {
        // Blank input is ignored; malformed JSON or a failure inside applyFromPortal is swallowed
        // by runCatching on the main thread, leaving branding unchanged.
        if (json.isBlank()) return
        mainHandler.post {
            runCatching {
                val store = SupplierStore(context)
                store.applyFromPortal(context, JSONObject(json))
            }
        }
    }

    // Blank parts are dropped, so a blank manufacturer with model "X1" gives "X1" with no leading
    // space.
    @JavascriptInterface
    fun getDeviceModel(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    // The version values here are literals, repeated in the snapshot, forensics and checklist
    // methods, so they must all be edited together to stay consistent.
    @JavascriptInterface
    fun getAirlertAppInfoJson(): String {
        val store = SupplierStore(context)
        val obj = JSONObject()
            .put("ok", true)
            .put("app", "AIRlert LIVE")
            .put("package", context.packageName)
            .put("version_name", "1.4.48")
            .put("version_code", 63)
            .put("flavor", "production")
            .put("android_release", Build.VERSION.RELEASE ?: "")
            .put("device_model", getDeviceModel())
            .put("surface", "airlert_live_native")
            .put("install_id", ContactQueue.installId(context))
            .put("supplier_typed", store.typedText())
            .put("supplier_id", store.resolvedId())
            .put("supplier_matched", store.wasMatched())
        return obj.toString()
    }

    @JavascriptInterface
    fun getVersionCheckSnapshotJson(): String {
        // The install check decides update_channel: "play" when AppUpdateChecker reports a Play
        // install, otherwise "apk". checked_at is simply the time of this call.
        val play = AppUpdateChecker.isPlayInstalled(context)
        val obj = JSONObject()
            .put("ok", true)
            .put("installed_version", "1.4.48")
            .put("installed_version_name", "1.4.48")
            .put("installed_version_code", 63)
            .put("checked_at", System.currentTimeMillis())
            .put("channel", "production")
            .put("flavor", "production")
            .put("play_installed", play)
            .put("update_channel", if (play) "play" else "apk")
        return obj.toString()
    }

    @JavascriptInterface
    fun checkForAppUpdate() {
        mainHandler.post { onCheckUpdate() }
    }

    /**
     * Forensics auto-fill — phone number and its source only (no SMS bodies or call logs).
     */
    @JavascriptInterface
    fun getForensicsAutoFillJson(): String {
        // The number is looked up only when phone permission is granted; otherwise phone_number,
        // its source and the carer label are empty strings. The SMS and call-log flags are fixed
        // false.
        val hasPhone = DevicePermissions.hasPhonePermission(context)
        val phoneReading = if (hasPhone) DevicePermissions.lookupPhoneNumber(context) else null
        val phoneNumber = phoneReading?.number ?: ""
        val obj = JSONObject()
            .put("device_model", getDeviceModel())
            .put("device_manufacturer", Build.MANUFACTURER ?: "")
            .put("device_hint", getDeviceModel())
            .put("android_release", Build.VERSION.RELEASE ?: "")
            .put("apk_version", "1.4.48")
            .put("apk_version_name", "1.4.48")
            .put("apk_version_code", 63)
            .put("app_package", context.packageName)
            .put("surface", "live_board_apk")
            .put("phone_permission_granted", hasPhone)
            .put("phone_number", phoneNumber)
            .put("phone_number_source", phoneReading?.source ?: "")
            .put("carer_autofill_label", phoneNumber)
            .put("sms_permission_granted", false)
            .put("call_log_permission_granted", false)
            .put("notification_permission_granted", DevicePermissions.hasNotificationPermission(context))
            .put("camera_permission_granted", DevicePermissions.hasCameraPermission(context))
        return obj.toString()
    }
    @JavascriptInterface
    fun getAppAlertChecklistJson(): String {
        val hasPhone = DevicePermissions.hasPhonePermission(context)
        val hasNotif = DevicePermissions.hasNotificationPermission(context)
        val hasCamera = DevicePermissions.hasCameraPermission(context)
        val items = JSONArray()
        // Local helper that appends one {id, label, ok} entry to items, so the array keeps the
        // order of the calls below.
        fun item(id: String, label: String, ok: Boolean) {
            items.put(JSONObject().put("id", id).put("label", label).put("ok", ok))
        }
        // The app key, session bridge, emergency chime and background poll entries are always
        // reported ok; only the three permission entries vary.
        item("app_key", "App Key installed", true)
        item("session_bridge", "Session bridge ready", true)
        item("notifications", "Notification permission", hasNotif)
        item("phone", "Phone number (tick / respond forensics)", hasPhone)
        item("camera", "Camera (LIVE help photo / screen grab)", hasCamera)
        item("emergency_chime", "Native emergency chime", true)
        item("background_poll", "Background alert poll", true)
        // A null reading, whatever its cause, yields an empty phone_number.
        val phoneNumber = DevicePermissions.lookupPhoneNumber(context)?.number ?: ""
        val obj = JSONObject()
            .put("ok", true)
            .put("phone_number", phoneNumber)
            .put("apk_version_name", "1.4.48")
            .put("apk_version_code", 63)
            .put("items", items)
        return obj.toString()
    }

    @JavascriptInterface
    fun openAppAlertChecklist() {
        mainHandler.post { onOpenDiag() }
    }

    @JavascriptInterface
    fun requestForensicsPhonePermission() {
        mainHandler.post { onRequestRuntimePermissions() }
    }

    // Posts the same host callback as requestForensicsPhonePermission; the host decides which
    // runtime permissions to ask for.
    @JavascriptInterface
    fun requestBestExperiencePermissions() {
        mainHandler.post { onRequestRuntimePermissions() }
    }

    @JavascriptInterface
    fun hasCameraPermission(): String =
        if (DevicePermissions.hasCameraPermission(context)) "1" else "0"

    /** Request the CAMERA permission for capture features. */
    @JavascriptInterface
    fun requestCameraPermission() {
        mainHandler.post { onRequestCameraPermission() }
    }

    // Delegates to requestCameraPermission, so both names post the same callback.
    @JavascriptInterface
    fun requestCapturePermissions() {
        requestCameraPermission()
    }

    @JavascriptInterface
    fun canOpenCaptureSettings(): String = "1"

    @JavascriptInterface
    fun openCaptureSettings() {
        mainHandler.post { onOpenCaptureSettings() }
    }

    // The argument is ignored; this overload and the no-argument one post the same callback.
    @JavascriptInterface
    fun openCaptureSettings(@Suppress("UNUSED_PARAMETER") contextJson: String?) {
        mainHandler.post { onOpenCaptureSettings() }
    }

    @JavascriptInterface
    fun canCaptureBoardJpeg(): String = "1"

    /** Capture the board as a JPEG via the host callback. */
    @JavascriptInterface
    fun captureBoardJpeg() {
        mainHandler.post { onCaptureBoardJpeg() }
    }

    @JavascriptInterface
    fun canOpenBleSensorSettings(): String = "1"

    @JavascriptInterface
    fun openBleSensorSettings(contextJson: String?) {
        // A null context from the page becomes "{}", so the host always receives JSON text.
        mainHandler.post { onOpenSensorSettings(contextJson ?: "{}") }
    }

    @JavascriptInterface
    fun canOpenSensorProgrammer(): String = "1"

    @JavascriptInterface
    fun openSensorProgrammer(contextJson: String?) {
        mainHandler.post { onOpenSensorProgrammer(contextJson ?: "{}") }
    }

    @JavascriptInterface
    fun vibrate(patternMs: String?) {
        // Null or non-numeric input falls back to 40 ms, so "abc" gives 40, while "5000" is
        // clamped to 2000 in vibrateMs. force means vibrate mode 0 does not silence it.
        val ms = patternMs?.toLongOrNull() ?: 40L
        vibrateMs(ms, force = true)
    }

    @JavascriptInterface
    fun vibrateShort(strong: Int) {
        // Any non-zero value counts as strong and gives 55 ms; zero gives 28 ms.
        vibrateMs(if (strong != 0) 55L else 28L, force = true)
    }

    @JavascriptInterface
    fun syncVibrateMode(mode: String?) {
        // Null or non-numeric text resets the mode to 1, not to off.
        vibrateMode = mode?.toIntOrNull() ?: 1
    }

    // Accepts a numeric index or a profile name. Examples: null or "" gives 2; " 7 " gives 7; "15"
    // gives 11 and "-3" gives 0 through coerceIn; " Soft Chime " is trimmed and lowercased to give
    // 1; an unknown name gives 2.
    private fun parseProfileIdx(raw: String?): Int {
        if (raw.isNullOrBlank()) return 2
        raw.trim().toIntOrNull()?.let { return it.coerceIn(0, 11) }
        return when (raw.trim().lowercase()) {
            "default bell" -> 0
            "soft chime" -> 1
            "urgent siren" -> 2
            "digital alert" -> 3
            "alarm klaxon" -> 4
            "pager triple" -> 5
            "hospital double" -> 6
            "gentle ping" -> 7
            "loud buzz" -> 8
            "european siren" -> 9
            "woodblock" -> 10
            "phone notification sound" -> 11
            else -> 2
        }
    }

    @JavascriptInterface
    fun syncWebChimeProfile(profileJson: String?) {
        // The argument goes straight to parseProfileIdx, so it must be a bare index or a profile
        // name; JSON object text matches neither and gives 2.
        chimeProfileIdx = parseProfileIdx(profileJson)
    }

    @JavascriptInterface
    fun syncEmergencyChimeProfile(profileJson: String?) {
        // Parsed the same way as the web chime profile; this index drives emergencyTick,
        // playEmergencyChime and repeating previews.
        emergencyChimeProfileIdx = parseProfileIdx(profileJson)
    }

    @JavascriptInterface
    fun playEmergencyChime() {
        // Plays a single shot, not a repeat, and vibrates 400 ms unless the mode is 0.
        playProfileTone(emergencyChimeProfileIdx, force = true)
        if (vibrateMode != 0) vibrateMs(400)
    }

    @JavascriptInterface
    fun ensureEmergencyAlarmRepeat() {
        // Removing before posting keeps a single tick chain alive even if this is called
        // repeatedly. Both run on the main thread, where the ticks run, so no tick is mid-run
        // while the chain is replaced. The first tick runs at once.
        emergencyRepeat = true
        mainHandler.post {
            mainHandler.removeCallbacks(emergencyTick)
            mainHandler.post(emergencyTick)
        }
    }

    @JavascriptInterface
    @Synchronized
    fun stopEmergencyAlarmRepeat() {
        // The flag is cleared first so any tick still queued returns at its check instead of
        // re-posting; removeCallbacks may be called from any thread.
        emergencyRepeat = false
        mainHandler.removeCallbacks(emergencyTick)
        stopRingtone(alarmRingtone)
        alarmRingtone = null
        // The generator is shared, so this also cuts a preview tone still sounding from it.
        try { tone?.stopTone() } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun cancelPostedAlerts() {
        // Clears the posted system notifications first, then silences both the alarm and the
        // preview paths.
        AlertNotifier.cancelPostedAlerts(context)
        stopEmergencyAlarmRepeat()
        stopPreviewAlertChime()
    }

    @JavascriptInterface
    fun previewAlertChime(profile: String?, repeat: Int) {
        val idx = parseProfileIdx(profile)
        // A repeating preview saves the profile as the emergency profile, which previewTick plays;
        // a one-shot preview saves it as the web chime profile. Either way the choice persists
        // after the preview ends.
        if (repeat != 0) emergencyChimeProfileIdx = idx else chimeProfileIdx = idx
        // Stops any earlier preview before starting, so previews never overlap.
        stopPreviewAlertChime()
        // The first sound plays on the caller's thread right away; only the repeats go through the
        // main looper, the first of them 2200 ms later.
        playProfileTone(idx, force = true, preview = true)
        if (repeat != 0) {
            previewRepeat = true
            // Removing before posting keeps a single preview chain even when this is called again.
            mainHandler.removeCallbacks(previewTick)
            mainHandler.postDelayed(previewTick, 2200)
        }
    }

    @JavascriptInterface
    @Synchronized
    fun stopPreviewAlertChime() {
        previewRepeat = false
        mainHandler.removeCallbacks(previewTick)
        stopRingtone(previewRingtone)
        previewRingtone = null
        try { tone?.stopTone() } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun syncEmergencyPendingJson(json: String?) {
        try {
            // Null becomes an empty object, which clears the set and so stops the alarm. Invalid
            // JSON throws before clear, so the set and the unread count stay as they were.
            val o = JSONObject(json ?: "{}")
            val arr = o.optJSONArray("pendingRules")
            pendingRules.clear()
            if (arr != null) {
                // Blank entries are skipped and repeats collapse, so ["r1","","r1","r2"] gives
                // {r1, r2}.
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i)
                    if (id.isNotBlank()) pendingRules.add(id)
                }
            }
            if (o.optBoolean("clearUnread")) unreadCount = 0
            // The alarm is only ever stopped here, never started; a non-empty set leaves any
            // running repeat alone.
            if (pendingRules.isEmpty()) stopEmergencyAlarmRepeat()
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun clearEmergencyPendingRules() {
        pendingRules.clear()
        stopEmergencyAlarmRepeat()
    }

    @JavascriptInterface
    fun acknowledgeEmergencyRule(ruleId: String?) {
        // A null or blank id removes nothing, but an already empty set still stops the alarm.
        if (!ruleId.isNullOrBlank()) pendingRules.remove(ruleId)
        if (pendingRules.isEmpty()) stopEmergencyAlarmRepeat()
    }

    @JavascriptInterface
    fun bumpUnreadEventCount() {
        unreadCount++
    }

    @JavascriptInterface
    fun markLiveBoardViewed() {
        unreadCount = 0
    }

    // ── Share — native chooser ───
    @JavascriptInterface
    fun share(title: String?, body: String?) {
        shareText(title, body)
    }

    @JavascriptInterface
    fun shareText(title: String?, body: String?) {
        // FLAG_ACTIVITY_NEW_TASK is set on both intents because the context is not assumed to be
        // an Activity, and starting an activity from a non-Activity context requires it. A null
        // title gives the default subject and the chooser title "Share".
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title ?: "AIRlert LIVE")
            putExtra(Intent.EXTRA_TEXT, body ?: "")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(
            Intent.createChooser(send, title ?: "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    // ── Downloads ───────────────────
    @JavascriptInterface
    fun downloadCsvFile(filename: String?, text: String?) {
        downloadTextFile(filename ?: "export.csv", text, "text/csv")
    }

    @JavascriptInterface
    fun downloadTextFile(filename: String?, text: String?, mime: String?) {
        mainHandler.post {
            // safeName supplies a default name when the given one is unusable. If the save fails,
            // the text is offered through the share sheet instead, so the content still reaches
            // the user.
            val safe = DownloadSaver.safeName(filename, "airlert-export.txt")
            val ok = DownloadSaver.saveText(
                context = context,
                filename = safe,
                text = text,
                mime = mime,
            )
            if (ok) {
                DownloadSaver.toastSaved(context, safe)
            } else {
                shareText("AIRlert export: $safe", text)
            }
        }
    }

    @JavascriptInterface
    fun downloadBase64File(filename: String?, base64: String?, mime: String?) {
        mainHandler.post {
            // Binary content has no share fallback: a failed save only shows a toast naming the
            // file.
            val safe = DownloadSaver.safeName(filename, "airlert-export.bin")
            val ok = DownloadSaver.saveBase64(
                context = context,
                filename = safe,
                b64 = base64,
                mime = mime,
            )
            if (ok) {
                DownloadSaver.toastSaved(context, safe)
            } else {
                Toast.makeText(context, "Could not save $safe", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Open URL in the default browser. */
    @JavascriptInterface
    fun openInBrowser(url: String?) {
        mainHandler.post {
            // The toast appears only when DownloadSaver reports that the browser opened; a failure
            // is silent here.
            val ok = DownloadSaver.openInBrowser(context, url)
            if (ok) DownloadSaver.toastOpenedBrowser(context)
        }
    }

    @JavascriptInterface
    fun openUrl(url: String?) {
        openInBrowser(url)
    }

    /** Open the AIRlert LIVE APK download page. */
    @JavascriptInterface
    fun openApkDownloadPage() {
        openInBrowser(AppUpdateChecker.apkPageUrl())
    }

    // ── SMS — always an empty list
    @JavascriptInterface
    fun getSmsMessages(): String = "[]"

    // Keeps only digit characters, so "+44 (0) 12-34" gives "4401234" and null gives "".
    private fun digitsOnly(raw: String?): String =
        (raw ?: "").filter { c -> c.isDigit() }

    // Splits the stored text on any run of commas, semicolons or line breaks, reduces each part to
    // digits and keeps parts with at least 8 digits. For example, "012 3456 78; 99" gives
    // {"012345678"}.
    private fun watchedDigits(): Set<String> {
        val raw = mergePrefs.getString("watched_numbers", "") ?: ""
        if (raw.isBlank()) return emptySet()
        return raw.split(Regex("[,\\n\\r;]+"))
            .map { digitsOnly(it) }
            .filter { it.length >= 8 }
            .toSet()
    }

    // Parsed with the UK pattern in the device's default time zone; blank or unparseable text
    // gives 0, which callers treat as unknown.
    private fun createdAtToMs(createdAt: String?): Long {
        if (createdAt.isNullOrBlank()) return 0L
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                .parse(createdAt)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    // With no watched numbers, everything matches. Otherwise the location and body are joined and
    // reduced to digits, and they match when that string contains a watched number or lies inside
    // one. With 12345678 watched, both "4412345678" and "345" match, and so does empty text.
    private fun matchesWatched(locationOrAddr: String?, body: String?): Boolean {
        val watched = watchedDigits()
        if (watched.isEmpty()) return true
        val hay = digitsOnly("$locationOrAddr $body")
        return watched.any { w -> hay.contains(w) || w.contains(hay) }
    }

    // For call and SMS rows the hub label prefers the location and falls back to the hub name when
    // the location is blank, so kind "sms" with an empty location gives "SMS · " plus the hub
    // name. Other kinds use the hub name alone. A createdAt of 0 sorts as the current time.
    private fun liveMessageToBridgeRow(msg: LiveMessage, kind: String): JSONObject {
        val loc = msg.location ?: ""
        val hub = when (kind) {
            "call" -> "CALL · ${(if (loc.isBlank()) msg.hubName else loc)}"
            "sms" -> "SMS · ${(if (loc.isBlank()) msg.hubName else loc)}"
            else -> msg.hubName
        }
        val sortMs = createdAtToMs(msg.createdAt).let { if (it > 0L) it else System.currentTimeMillis() }
        return JSONObject()
            .put("kind", kind)
            .put("stable_id", msg.id)
            .put("hub", hub)
            .put("body", msg.message)
            .put("sort_ms", sortMs)
            .put("outbound_status", msg.outboundStatus)
            .put("severity", msg.severity)
    }

    /** Merged rows — always an empty list. */
    @JavascriptInterface
    fun getMergedRowsJson(limit: Int): String = "[]"

    @JavascriptInterface
    fun getMergeStateJson(): String {
        // The merge and permission flags are reported as constant false. The direction flags
        // default to true when never set, and watched_numbers is returned as the raw stored text.
        val obj = JSONObject()
            .put("sms_merge_on", false)
            .put("call_log_merge_on", false)
            .put("include_missed", mergePrefs.getBoolean("include_missed", true))
            .put("include_incoming", mergePrefs.getBoolean("include_incoming", true))
            .put("include_outgoing", mergePrefs.getBoolean("include_outgoing", true))
            .put("has_read_sms_permission", false)
            .put("has_read_call_log_permission", false)
            .put("watched_numbers", mergePrefs.getString("watched_numbers", "") ?: "")
        return obj.toString()
    }

    @JavascriptInterface
    fun setSmsMergeEnabled(enabled: Boolean) {
        // Stored in mergePrefs; getMergeStateJson does not read this key back.
        mergePrefs.edit().putBoolean("sms_merge_on", enabled).apply()
    }

    @JavascriptInterface
    fun setCallLogMergeEnabled(enabled: Boolean) {
        mergePrefs.edit().putBoolean("call_log_merge_on", enabled).apply()
    }

    @JavascriptInterface
    fun setCallLogDirections(missed: Boolean, incoming: Boolean, outgoing: Boolean) {
        mergePrefs.edit()
            .putBoolean("include_missed", missed)
            .putBoolean("include_incoming", incoming)
            .putBoolean("include_outgoing", outgoing)
            .apply()
    }

    @JavascriptInterface
    fun setWatchedNumbersJson(raw: String?) {
        // Replaces the whole list with the raw text; watchedDigits parses it on every read, so any
        // mix of separators is accepted.
        mergePrefs.edit().putString("watched_numbers", raw ?: "").apply()
    }

    /** Add a single watched number without replacing the whole list. */
    @JavascriptInterface
    fun addWatchedNumber(number: String?) {
        val trimmed = (number ?: "").trim()
        if (trimmed.isEmpty()) return
        val stored = mergePrefs.getString("watched_numbers", "") ?: ""
        val digits = digitsOnly(trimmed)
        // Input with fewer than 8 digits is rejected. A number is treated as a duplicate when its
        // digits appear within the digits of one stored entry.
        if (digits.length < 8 || watchedDigits().any { it.contains(digits) }) return
        // New entries are appended on their own line, which watchedDigits splits on; the trimmed
        // text is stored, not just its digits.
        val merged = if (stored.isBlank()) trimmed else "$stored\n$trimmed"
        mergePrefs.edit().putString("watched_numbers", merged).apply()
    }

    /** AIRlert messaging centre number. */
    @JavascriptInterface
    fun getAirlertMessagingCentreNumber(): String = "+447700900123"

    // Echoes the input without storing it; a timestamp of 0 or below becomes the current time.
    @JavascriptInterface
    fun appendPastedSms(from: String?, body: String?, tsMs: Long): String =
        JSONObject()
            .put("ok", true)
            .put("from", from ?: "")
            .put("body", body ?: "")
            .put("ts", if (tsMs > 0) tsMs else System.currentTimeMillis())
            .toString()

    // ── Native diag ──────────────────────────────────
    @JavascriptInterface
    fun openNativeDiag() {
        mainHandler.post { onOpenDiag() }
    }

    @JavascriptInterface
    fun changeAppKey() {
        mainHandler.post { onChangeKey() }
    }

    /**
     * JSON array of saved App Keys (keyId, label, username).
     */
    @JavascriptInterface
    fun listSavedAccountsJson(): String {
        return try {
            // If the application is not an AirlertLiveBoardApp, or reading the key store fails,
            // the page gets "[]" rather than an error.
            val app = context.applicationContext as? AirlertLiveBoardApp ?: return "[]"
            val arr = JSONArray()
            for (acc in app.keyStore.listSavedAccounts()) {
                arr.put(
                    JSONObject()
                        .put("keyId", acc.keyId)
                        .put("label", acc.label)
                        .put("username", acc.username),
                )
            }
            arr.toString()
        } catch (_: Exception) {
            "[]"
        }
    }

    /** Remember the portal username in the key store. */
    @JavascriptInterface
    fun rememberPortalAccount(username: String?) {
        // A null username is passed as "", and errors are swallowed so the page call never throws.
        try {
            (context.applicationContext as? AirlertLiveBoardApp)
                ?.keyStore?.rememberPortalUsername(username ?: "")
        } catch (_: Exception) {}
    }

    /**
     * Switch to the saved App Key matching [match].
     */
    @JavascriptInterface
    fun switchSavedAccount(match: String?) {
        mainHandler.post {
            // switched is true only for a non-empty match that the key store accepted; it is
            // passed on as the autoConnect argument.
            val m = match?.trim().orEmpty()
            var switched = false
            try {
                val app = context.applicationContext as? AirlertLiveBoardApp
                switched = m.isNotEmpty() && app?.keyStore?.switchToSavedAccount(m) == true
                // The toast text is chosen in this order: switched, a named match with no saved
                // key, or a blank match.
                val msg = when {
                    switched -> "Switching to $m…"
                    m.isNotEmpty() -> "No saved token for $m — pair one in Setup"
                    else -> "Opening Setup to choose another token…"
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
            // The callback runs even when the lookup or the toast failed; if it throws, the
            // change-key flow opens instead.
            try {
                onSwitchAccount(m, switched)
            } catch (_: Exception) {
                onChangeKey()
            }
        }
    }

    @JavascriptInterface
    fun openSavedAccount(match: String?) {
        switchSavedAccount(match)
    }

    @JavascriptInterface
    fun toast(msg: String?) {
        mainHandler.post {
            Toast.makeText(context, msg ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    // ── Quick Debug — one-tap snapshot to clipboard for support ──────────
    @JavascriptInterface
    fun copyDiagnostics(text: String?) {
        mainHandler.post {
            try {
                // If the clipboard cannot be used, the snapshot is offered through the share sheet
                // so it still reaches the user.
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("AIRlert LIVE debug snapshot", text ?: ""))
                Toast.makeText(
                    context,
                    "Debug snapshot copied — paste it into the support chat",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (_: Exception) {
                shareText("AIRlert LIVE debug snapshot", text)
            }
        }
    }

    // Host teardown: stops both sound paths under the same lock as playProfileTone, then frees the
    // generator. A later tone call creates a new one.
    @Synchronized
    fun release() {
        stopEmergencyAlarmRepeat()
        stopPreviewAlertChime()
        tone?.release()
        tone = null
    }

    // force skips the mode-0 check. The duration is clamped to 10..2000 ms, so 0 gives 10 and 5000
    // gives 2000. On API 31 and above the default vibrator is reached through VibratorManager.
    // Failures are swallowed.
    private fun vibrateMs(ms: Long, force: Boolean = false) {
        if (!force && vibrateMode == 0) return
        try {
            val duration = ms.coerceIn(10, 2000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)
                    ?.defaultVibrator
                    ?.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (_: Exception) {}
    }

    // Synchronized with the stop methods: the page's thread and the main thread's ticks share the
    // tone generator and the ringtones.
    @Synchronized
    private fun playProfileTone(profileIdx: Int, force: Boolean, preview: Boolean = false) {
        // Unforced calls in mode 3 vibrate 500 ms instead of making sound. Every call in this
        // class passes force = true.
        if (!force && vibrateMode == 3) {
            try { vibrateMs(500) } catch (_: Exception) { playMappedTone(2) }
            return
        }
        try {
            // A ToneGenerator tone is tried first, and the ringtone is used only when that fails.
            // Profile 11, the phone's notification sound, goes to the ringtone straight away.
            if (profileIdx != 11 && playMappedTone(profileIdx)) return
            // Profile 11 uses the notification sound; other profiles use the notification sound,
            // or the alarm sound when there is no notification default.
            val ringtoneUri = when (profileIdx) {
                11 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            }
            if (ringtoneUri != null) {
                // The previous ringtone is stopped so repeated ticks don't stack sounds. A preview
                // keeps its own, so stopping the preview stops it.
                stopRingtone(if (preview) previewRingtone else alarmRingtone)
                val played = RingtoneManager.getRingtone(context, ringtoneUri)?.apply {
                    // Looping and audio attributes are set only on API 28 and above; older
                    // versions play with the ringtone's defaults.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        isLooping = false
                        audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    }
                    play()
                }
                // Stored so the matching stop method can stop it; it stays null if no ringtone
                // could be created.
                if (preview) previewRingtone = played else alarmRingtone = played
                return
            }
        } catch (_: Exception) {}
        // Reached when the URI is null or the ringtone path threw. It plays profile 2 through the
        // generator and ignores that call's result.
        playMappedTone(2)
    }

    // Returns false only when creating the generator or starting the tone throws, which sends the
    // caller to a ringtone. The generator uses the alarm stream at volume 95 of 100.
    private fun playMappedTone(profileIdx: Int): Boolean {
        return try {
            if (tone == null) {
                tone = ToneGenerator(AudioManager.STREAM_ALARM, 95)
            }
            // ToneGenerator tone type to duration (ms) for each chime profile
            val (toneType, dur) = when (profileIdx.coerceIn(0, 11)) {
                0 -> 24 to 450
                1 -> 25 to 400
                2 -> 92 to 900
                3 -> 93 to 400
                4 -> 53 to 900
                5 -> 27 to 450
                6 -> 44 to 350
                7 -> 26 to 150
                8 -> 86 to 400
                9 -> 92 to 1100
                10 -> 1 to 150
                11 -> 93 to 800
                else -> 92 to 900
            }
            // The Boolean returned by startTone is not checked, so true means only that no
            // exception was thrown.
            tone?.startTone(toneType, dur)
            true
        } catch (_: Exception) { false }
    }

    private fun stopRingtone(rt: Ringtone?) {
        try {
            // Only a playing ringtone is stopped; a null or finished one is ignored.
            if (rt?.isPlaying == true) rt.stop()
        } catch (_: Exception) {}
    }

    // No-op: call-log and SMS permissions are never requested, which matches the fixed false flags
    // reported by the state methods.
    @JavascriptInterface
    fun requestCallLogPermission() {}

    @JavascriptInterface
    fun requestSmsPermission() {}

    @JavascriptInterface
    fun stopNfcReader() {}
}
