/*
 * Robolectric tests of the JavaScript bridge the Live Board adds to its WebView under the name
 * AirlertAndroid, calling each method the way the page would and checking what the app then does:
 * started activities, dialogs, toasts, tones, vibration, saved files, clipboard, stored settings
 * and accounts. Each test opens a fresh board after preparing the test portal and closes it
 * afterwards. page() runs a bridge call on a separate thread, waits for it, then drains the main
 * looper so work the call posted to the UI thread has run before the asserts; started(), tones(),
 * toast() and later() read or advance what that left behind.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.ContactQueue
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The board page's JS bridge: the page (the outside host here) calls the `AirlertAndroid`
 * interface the Live Board added to its WebView, on a JavaScript thread, and the app acts.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : PortalTest() {

    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp
    private lateinit var controller: ActivityController<LiveBoardWebActivity>
    private val board get() = controller.get()
    /**
     * Looked up on the current board's WebView each time, so after the board is rebuilt calls
     * reach the new bridge.
     */
    private val bridge get() = shadowOf(board.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AirlertAndroid") as AirlertAndroidBridge
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before fun openBoard() {
        readyForTheBoard()
        controller = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup()
        // Clears the recorded tones, so tones() lists only this test's.
        ShadowToneGenerator.reset()
    }

    @After fun closeBoard() { controller.pause().stop().destroy() }

    /** Calls the bridge as the page does: on a JavaScript thread, then the UI thread runs what it posted. */
    private fun <T> page(call: AirlertAndroidBridge.() -> T): T {
        val b = bridge
        var result: Result<T>? = null
        // A thread named JavaBridge, joined before going on; any throw is kept in the Result and
        // rethrown to the test.
        thread(name = "JavaBridge") { result = runCatching { b.call() } }.join()
        main.idle()
        return result!!.getOrThrow()
    }

    /**
     * Reading the next started intent also consumes it; null when none is queued.
     */
    private fun started(): Intent? = shadowOf(board).nextStartedActivity
    /**
     * Each tone as its type and its duration in milliseconds.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Advances the main looper's clock, running anything posted within that time.
     */
    private fun later(ms: Long) = main.idleFor(Duration.ofMillis(ms))

    @Test
    fun pageReadsTheShellIdentity() {
        ShadowBuild.setManufacturer("Pixelworks")
        ShadowBuild.setModel("P9")
        // Bridge answers yes and no as the strings "1" and "0".
        assertEquals("1", page { isAirlertAndroid() })
        assertEquals("Pixelworks P9", page { getDeviceModel() })
        val info = JSONObject(page { getAirlertAppInfoJson() })
        assertEquals(app.packageName, info.getString("package"))
        assertEquals("Pixelworks P9", info.getString("device_model"))
        assertEquals(ContactQueue.installId(app), info.getString("install_id"))
        // The supplier id reported when no branding has been applied.
        assertEquals("fp", info.getString("supplier_id"))
        assertEquals("apk", JSONObject(page { getVersionCheckSnapshotJson() }).getString("update_channel"))
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val snap = JSONObject(page { getVersionCheckSnapshotJson() })
        assertTrue(snap.getBoolean("play_installed"))
        // With the Play store package recorded as installer, the snapshot reports a Play install
        // and switches its update channel.
        assertEquals("play", snap.getString("update_channel"))
    }

    @Test
    fun portalBrandingIsSavedAndShownOnHomeAndSplash() {
        val branding = JSONObject()
            .put("supplier_id", "maplecare").put("supplier_name", "Maple Care")
            .put("product_name", "Maple Alert").put("hide_airlert_mark", true)
            .put("brand_pack", JSONObject().put("copy", JSONObject()
                .put("home_description", "Maple Care watches over your home.")
                .put("splash_footer", "Maple Care since 1998")))
        page { applyDistributorBranding(branding.toString()) }
        // The brand pack and the first-run attach are written off the UI thread.
        waitFor { portal.firstRuns().isNotEmpty() }
        // The first-run attach names the new supplier's id as the group.
        assertEquals("maplecare", (portal.firstRuns().last()["body"] as Map<*, *>)["signed_in_group"])

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("Maple Care watches over your home.", home.findViewById<TextView>(R.id.homeBody).text.toString())
        // The product name is shown with a trademark sign appended.
        assertEquals("Maple Alert\u2122", home.findViewById<TextView>(R.id.homeTitle).text.toString())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Maple Care since 1998", splash.findViewById<TextView>(R.id.splashByline).text.toString())

        // The directory lists the default supplier too: its portal branding still shows, and a
        // forced hidden flag switches products off but never the protected gate.
        page { applyDistributorBranding("""{"supplier_id":"fp","product_name":"Northwind Live","hide_airlert_mark":true,
            "options_off_force":{"app_home_gate":{"hidden":true},"app_home_products":{"hidden":true}}}""") }
        val fpHome = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("Northwind Live\u2122", fpHome.findViewById<TextView>(R.id.homeTitle).text.toString())
        assertEquals(View.VISIBLE, fpHome.findViewById<View>(R.id.gateCard).visibility)
        // The gate card stays visible despite its forced hidden flag, while the product tile is
        // hidden.
        assertEquals(View.GONE, fpHome.findViewById<View>(R.id.tileProducts).visibility)
    }

    @Test
    fun pageOpensHomeAndRunsTheForcedUpdateCheck() {
        assertEquals("1", page { canGoAirlertHome() })
        page { goAirlertHome() }
        val home = started()!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Home opens with CLEAR_TOP, so activities above an existing home are cleared.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        page { checkForAppUpdate() }
        // Waits until the toast is no longer the checking text.
        waitFor { toast() != "Checking for app update…" }
        assertEquals("You are on the latest app (1.5.4).", toast())
        assertTrue(portal.requests().any { it.startsWith("GET live.board.example /php/downloads/AIRlert-LIVE-VERSION.txt") })

        portal.setAppVersion("1.6.0", 70)
        page { checkForAppUpdate() }
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        main.idle()
        // The update dialog's positive button opens the download page.
        assertEquals(AppUpdateChecker.apkPageUrl(), started()?.dataString)

        page { openApkDownloadPage() }
        val apk = started()!!
        assertEquals(Intent.ACTION_VIEW, apk.action)
        assertEquals("https://live.board.example/php/get_airlert_live_apk.php", apk.dataString)

        // A supplier that turns home navigation off hides it from the page.
        page { applyDistributorBranding("""{"supplier_id":"kiosk","supplier_name":"Kiosk Care","app_features":{"app_nav_home":false}}""") }
        // The kiosk supplier's feature flag turns home navigation off for the page.
        assertEquals("0", page { canGoAirlertHome() })
    }

    @Test
    fun forensicsAndChecklistFollowThePhonePermission() {
        var auto = JSONObject(page { getForensicsAutoFillJson() })
        assertFalse(auto.getBoolean("phone_permission_granted"))
        // Without the phone permission the number is empty and the request asks for
        // READ_PHONE_STATE.
        assertEquals("", auto.getString("phone_number"))
        page { requestForensicsPhonePermission() }
        assertTrue(Manifest.permission.READ_PHONE_STATE in shadowOf(board).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("+447700900555")
        auto = JSONObject(page { getForensicsAutoFillJson() })
        assertEquals("+447700900555", auto.getString("phone_number"))
        // With both permissions and a line number set, the number is reported along with its
        // source.
        assertEquals("telephony_line1", auto.getString("phone_number_source"))
        val checklist = JSONObject(page { getAppAlertChecklistJson() })
        assertEquals("+447700900555", checklist.getString("phone_number"))
        // Turns the checklist items into an id to ok map.
        val ok = (0 until checklist.getJSONArray("items").length()).associate {
            checklist.getJSONArray("items").getJSONObject(it).let { i -> i.getString("id") to i.getBoolean("ok") }
        }
        assertEquals(true, ok["phone"])
        assertEquals(false, ok["camera"])

        // Only what is still missing is asked for.
        page { requestBestExperiencePermissions() }
        val asked = shadowOf(board).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(Manifest.permission.CAMERA in asked)
        // Camera is asked for, phone state is not, since it is already granted.
        assertFalse(Manifest.permission.READ_PHONE_STATE in asked)

        page { openAppAlertChecklist() }
        assertEquals(DiagActivity::class.java.name, started()?.component?.className)
    }

    @Test
    fun cameraIsAskedForBeforeCaptureSettingsOpen() {
        assertEquals("0", page { hasCameraPermission() })
        page { requestCameraPermission() }
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(board).lastRequestedPermission.requestedPermissions)
        assertEquals("1", page { canOpenCaptureSettings() })
        // Drains intents, so the check after openCaptureSettings sees only what it started.
        started()
        page { openCaptureSettings() }
        // Without camera permission, opening capture settings starts nothing.
        assertNull(started())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("1", page { hasCameraPermission() })
        page { openCaptureSettings() }
        val settings = started()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // With the permission, it opens this app's details page in system settings.
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun boardShotReachesThePageAsAJpegDataUrl() {
        page { captureBoardJpeg() }
        val web = shadowOf(board.findViewById<WebView>(R.id.webView))
        waitFor { web.lastEvaluatedJavascript.orEmpty().contains("__airlertNativeBoardShot(\"") }
        // Pulls the quoted argument out of the script; parsing it inside a JSON array undoes its
        // escaping.
        val quoted = Regex("__airlertNativeBoardShot\\((\".*?\")\\)").find(web.lastEvaluatedJavascript)!!.groupValues[1]
        val dataUrl = JSONArray("[$quoted]").getString(0)
        assertTrue(dataUrl, dataUrl.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
        // The decoded bytes start with the JPEG start-of-image marker 0xFF 0xD8.
        assertEquals(0xFF, jpeg[0].toInt() and 0xFF)
        assertEquals(0xD8, jpeg[1].toInt() and 0xFF)
    }

    @Test
    fun sensorScreensOpenWithThePageContext() {
        val ctx = """{"hub_id":"hub-1","serial":"SN-20417"}"""
        // The intent has one extra, and its key is read from a built intent rather than written
        // out.
        val key = SensorBleSettingsActivity.onlineIntent(board, ctx).extras!!.keySet().single()
        assertEquals("1", page { canOpenBleSensorSettings() })
        page { openBleSensorSettings(ctx) }
        val settings = started()!!
        assertEquals(SensorBleSettingsActivity::class.java.name, settings.component?.className)
        assertEquals(ctx, settings.getStringExtra(key))
        assertEquals("1", page { canOpenSensorProgrammer() })
        page { openSensorProgrammer(null) }
        val programmer = started()!!
        assertEquals(SensorBleSettingsActivity::class.java.name, programmer.component?.className)
        // A null context reaches the programmer screen as an empty JSON object.
        assertEquals("{}", programmer.getStringExtra(key))
    }

    @Test
    fun chimesAndVibrationFollowThePageSettings() {
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        page { vibrate("120") }
        assertEquals(120L, vibrator.milliseconds)
        page { vibrate("lots") }
        // A number is used as given (120 ms); a value that is not a number gives 40 ms;
        // vibrateShort(1) gives 55 ms.
        assertEquals(40L, vibrator.milliseconds)
        page { vibrateShort(1) }
        assertEquals(55L, vibrator.milliseconds)

        page { syncVibrateMode("0") }
        page { syncEmergencyChimeProfile("Alarm klaxon") }
        page { playEmergencyChime() }
        assertEquals(listOf(53 to 900L), tones())
        // With vibrate mode 0 the chime plays one tone of type 53 for 900 ms and the vibrator is
        // left as it was.
        assertEquals(55L, vibrator.milliseconds)

        page { syncVibrateMode("2") }
        page { ensureEmergencyAlarmRepeat() }
        assertEquals(2, tones().size)
        // With vibrate mode 2, starting the repeat plays a tone at once and vibrates for 600 ms,
        // and another tone follows within 2.2 s.
        assertEquals(600L, vibrator.milliseconds)
        later(2200)
        assertEquals(3, tones().size)
        page { stopEmergencyAlarmRepeat() }
        later(6600)
        // After stop, no tone plays in the next 6.6 s.
        assertEquals(3, tones().size)

        page { previewAlertChime("Gentle ping", 1) }
        later(2200)
        // The preview plays the chosen tone twice within 2.2 s.
        assertEquals(listOf(26 to 150L, 26 to 150L), tones().drop(3))
        page { stopPreviewAlertChime() }
        later(6600)
        assertEquals(5, tones().size)
    }

    @Test
    fun alarmStopsOnceNothingIsPendingAndCancelClearsAlerts() {
        // Pending rule ids, one of them listed twice.
        page { syncEmergencyPendingJson("""{"pendingRules":["r1","r2","r1"]}""") }
        page { ensureEmergencyAlarmRepeat() }
        page { acknowledgeEmergencyRule("r1") }
        var n = tones().size
        later(2200)
        // After acknowledging r1 the alarm still repeats, because r2 is pending.
        assertEquals(n + 1, tones().size)
        page { acknowledgeEmergencyRule("r2") }
        n = tones().size
        later(6600)
        // With r2 acknowledged too, the alarm stops repeating.
        assertEquals(n, tones().size)

        page { ensureEmergencyAlarmRepeat() }
        page { syncEmergencyPendingJson("""{"pendingRules":[]}""") }
        page { syncEmergencyPendingJson("""{"pendingRules":["r3"]}""") }
        page { ensureEmergencyAlarmRepeat() }
        page { clearEmergencyPendingRules() }
        n = tones().size
        later(6600)
        // Clearing the pending rules stops the alarm that r3 had started.
        assertEquals(n, tones().size)

        AlertNotifier.notifyAlert(app, "Hub 1", "Fall detected", true)
        AlertNotifier.notifyAlert(app, "Hub 2", "Door open", false)
        NotificationManagerCompat.from(app).notify(AlertNotifier.MONITOR_NOTIF_ID, AlertNotifier.monitorNotification(app, "Watching"))
        page { ensureEmergencyAlarmRepeat() }
        page { previewAlertChime("Woodblock", 1) }
        page { cancelPostedAlerts() }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        // Cancelling removes both alerts but keeps the monitor notification, and stops both the
        // alarm and the preview.
        assertEquals(listOf(AlertNotifier.MONITOR_NOTIF_ID), nm.activeNotifications.map { it.id })
        n = tones().size
        later(6600)
        assertEquals(n, tones().size)
    }

    @Test
    fun sharingSavingAndCopyingFromThePage() {
        page { share("Board", "All quiet") }
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // share wraps a send intent carrying the text in a chooser.
        assertEquals("All quiet", send.getStringExtra(Intent.EXTRA_TEXT))

        // Downloads: the device's media store takes the bytes of the entries the app inserts.
        // (Entries are numbered from 1 on the board's fresh resolver.)
        val resolver = shadowOf(board.contentResolver)
        val csv = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), csv)
        page { downloadCsvFile("rows.csv", "hub,alert\nA,B") }
        assertEquals("hub,alert\nA,B", csv.toString("UTF-8"))
        // The MIME type written to the store follows the file's extension.
        assertEquals("text/csv", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Saved to Downloads: rows.csv", toast())

        // A save that fails is offered through the share sheet instead.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/2"), object : OutputStream() {
            override fun write(b: Int) = throw IOException("No space left on device")
        })
        // The store write throws, so the text is offered through the share sheet instead.
        page { downloadTextFile("../notes.txt", "shift notes", null) }
        @Suppress("DEPRECATION") val fallback = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("shift notes", fallback.getStringExtra(Intent.EXTRA_TEXT))
        // The slash in the file name comes back as an underscore in the subject.
        assertEquals("AIRlert export: .._notes.txt", fallback.getStringExtra(Intent.EXTRA_SUBJECT))

        val pdf = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/3"), pdf)
        val bytes = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2D, 0x01, 0x7F)
        page { downloadBase64File("report.pdf", Base64.encodeToString(bytes, Base64.NO_WRAP), null) }
        // The bytes decoded from base64 are written unchanged.
        assertArrayEquals(bytes, pdf.toByteArray())
        assertEquals("application/pdf", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        page { openInBrowser("https://portal.example/php/report.php?id=7") }
        assertEquals("https://portal.example/php/report.php?id=7", started()?.dataString)
        assertEquals("Opening browser to download…", toast())
        page { openUrl(" ") }
        // A blank URL starts nothing.
        assertNull(started())

        page { toast("Marked as seen") }
        assertEquals("Marked as seen", toast())
        page { copyDiagnostics("hb ok 12, poll ok 3") }
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("hb ok 12, poll ok 3", clip.getItemAt(0).text.toString())
    }

    @Test
    fun savedAccountsSwitchReconnectOrSendToSignIn() {
        app.keyStore.rememberAccount("lbk_admin_b2", portal.secretFor("lbk_admin_b2"), portal.labelFor("lbk_admin_b2"), portal.usernameFor("lbk_admin_b2"))
        // Ties the current key to its portal username, beside the remembered second account.
        page { rememberPortalAccount("carer.willow") }
        val saved = JSONArray(page { listSavedAccountsJson() })
        val users = (0 until saved.length()).associate { saved.getJSONObject(it).let { a -> a.getString("keyId") to a.getString("username") } }
        // Both accounts are listed, each with its key id and username.
        assertEquals(mapOf("lbk_care_a1" to "carer.willow", "lbk_admin_b2" to "admin.oakridge"), users)

        page { switchSavedAccount("admin.oakridge") }
        assertEquals("lbk_admin_b2", app.keyStore.load()?.keyId)
        assertEquals("Switching to admin.oakridge…", toast())
        // The board reconnects as that account, whose portal asks for a group first.
        waitFor { started()?.component?.className == GroupPickActivity::class.java.name }
        assertFalse(board.isFinishing)

        // Offline, an account that is not on this phone needs the server: the board stays.
        internet(false)
        page { openSavedAccount("night.nurse") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Offline, a name with no saved key shows a dialog that a server is needed, and the stored
        // key is unchanged.
        assertEquals(app.getString(R.string.offline_switch_needs_server), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertEquals("lbk_admin_b2", app.keyStore.load()?.keyId)
        assertFalse(board.isFinishing)

        // Online, it goes to sign-in for that account.
        internet(true)
        page { switchSavedAccount("night.nurse") }
        // A group pick the earlier reconnect asked for again may come first.
        val signIn = generateSequence { started() }.first { it.component?.className != GroupPickActivity::class.java.name }
        assertEquals(SignInActivity::class.java.name, signIn.component?.className)
        assertEquals("night.nurse", signIn.getStringExtra("airlert_signin_username"))
        assertFalse(app.keyStore.hasCredentials())
        // Online, the stored credentials are cleared, sign-in opens with the name prefilled and
        // the board finishes.
        assertTrue(board.isFinishing)
    }

    @Test
    fun changeAppKeySignsOutAndNativeDiagOpens() {
        page { rememberPortalAccount("carer.willow") }
        page { openNativeDiag() }
        assertEquals(DiagActivity::class.java.name, started()?.component?.className)
        page { changeAppKey() }
        val signIn = started()!!
        assertEquals(SignInActivity::class.java.name, signIn.component?.className)
        // Sign-in opens with the signed-out flag and the current username, the extras
        // SignInActivity reads.
        assertTrue(signIn.getBooleanExtra("airlert_signed_out", false))
        assertEquals("carer.willow", signIn.getStringExtra("airlert_signin_username"))
        assertTrue(board.isFinishing)
    }

    @Test
    fun mergeSettingsAreKeptAndReported() {
        page { setSmsMergeEnabled(true) }
        page { setCallLogMergeEnabled(true) }
        page { setCallLogDirections(true, false, true) }
        page { setWatchedNumbersJson("+44 7700 900111") }
        page { addWatchedNumber("07700 900222") }
        // Matches a watched number whose digits are only written differently, so it is not added
        // again.
        page { addWatchedNumber("7700900111") }   // already watched
        page { addWatchedNumber("112") }          // too short
        // A new board (a new bridge) reads what the page set.
        closeBoard()
        controller = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup()
        val state = JSONObject(page { getMergeStateJson() })
        assertTrue(state.getBoolean("include_missed"))
        assertFalse(state.getBoolean("include_incoming"))
        assertTrue(state.getBoolean("include_outgoing"))
        // The new board sees the merge settings and the two watched numbers, joined by a newline.
        assertEquals("+44 7700 900111\n07700 900222", state.getString("watched_numbers"))
    }
}
