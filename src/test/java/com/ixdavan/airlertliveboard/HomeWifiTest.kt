/*
 * Drives the home WiFi feature under Robolectric through its settings screen, its background
 * service and the portal fixture from PortalTest. setUp saves a key the portal accepts, turns
 * system location on and clears the static openGraphPending flag, so each test starts signed in
 * with location available but without the location permission. Tests grant that permission through
 * grantLocation only where they need it. joinWifi plays the phone joining a network by handing an
 * SSID to every connectivity callback already registered. Assertions then read prefs, started
 * services, notifications, dialogs, toasts and the reports or status the portal ends up holding.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixdavan.airlertliveboard.bg.HomeWifiService
import com.ixdavan.airlertliveboard.data.HomeWifi
import com.ixdavan.airlertliveboard.data.HomeWifiPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Home WiFi presence: the screen as the board opens it, the service as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class HomeWifiTest : PortalTest() {

    /**
     * A getter rather than a stored value, so each access resolves to the application Robolectric
     * built for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    @Before fun setUp() {
        // Uses the portal's own secret for lbk_care_a1, so requests made by the screen, the
        // service and app.api are accepted.
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"), "Willow Ward tablet")
        // Location stays on but no permission is granted, which is why the trouble test sees
        // WHY_NO_PERMISSION first.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // The flag is static and outlives a single test, so it is cleared here to keep one test's
        // pending graph request out of the next.
        HomeWifiActivity.openGraphPending = false
    }

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** The phone joins a WiFi network: the connectivity callbacks hear it with the SSID. */
    private fun joinWifi(ssid: String) {
        // The SSID travels inside a WifiInfo set as the transport info, next to the WIFI transport
        // type, so a listener learns both that the network is WiFi and what it is called.
        val info = ShadowWifiInfo.newInstance().also { Shadow.extract<ShadowWifiInfo>(it).setSSID(ssid) }
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        Shadow.extract<ShadowNetworkCapabilities>(caps).setTransportInfo(info as WifiInfo)
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Only callbacks registered by this point hear the change, so the screen or service must
        // already be running; with no callbacks the call does nothing.
        cm.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps) }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and first loads
     * exist before the test reads them.
     */
    private fun openScreen() = Robolectric.buildActivity(HomeWifiActivity::class.java,
        Intent(app, HomeWifiActivity::class.java)).setup()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Order matters: the first switch click only shows the disclosure, and the pref, the
     * disclosure flag and the service start follow the positive button. The second click sends
     * ACTION_STOP, which Robolectric merely records, so the test delivers it to a built service.
     * The portal's last report must then say feature_on false, and a freshly opened screen must
     * show the switch off.
     */
    @Test
    fun switchShowsTheDisclosureOnceThenStartsTheServiceAndOffStopsItForGood() {
        grantLocation()
        val screen = openScreen().get()
        screen.findViewById<View>(R.id.switchHomeWifi).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { HomeWifiPrefs.isOn(app) }
        assertTrue(HomeWifiPrefs.disclosureShown(app))
        assertEquals(HomeWifiService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        screen.findViewById<View>(R.id.switchHomeWifi).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(HomeWifiService.ACTION_STOP, stop.action)
        // Building the service from the recorded stop intent and calling startCommand makes it
        // actually handle ACTION_STOP.
        val service = Robolectric.buildService(HomeWifiService::class.java, stop).create().startCommand(0, 1)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(false, (portal.homeWifiReports().last()["body"] as Map<*, *>)["feature_on"])

        val again = openScreen().get()
        assertFalse(again.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchHomeWifi).isChecked)
    }

    /**
     * The service is started as the app would start it, then built from the recorded intent.
     * onAnswer is a static hook, so it is cleared and the service destroyed at the end to keep
     * them out of later tests.
     */
    @Test
    fun serviceReportsEachNetworkChangeAndShowsThePortalsAnswer() {
        grantLocation()
        HomeWifiPrefs.setOn(app, true)
        HomeWifiService.start(app)
        val service = Robolectric.buildService(HomeWifiService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The foreground notification id is asserted here and reused below to read the
        // notification's text.
        assertEquals(71100, shadowOf(service.get()).lastForegroundNotificationId)
        var heard: Boolean? = null
        HomeWifiService.onAnswer = { heard = it.optBoolean("holding_back") }
        // The first report shows the service is running before the network change is fed to it.
        waitFor { portal.homeWifiReports().isNotEmpty() }

        joinWifi("WillowWard-Staff")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = nm.getNotification(71100)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // The text quotes the SSID and says calls are held back, matching the holding_back answer
        // that onAnswer and lastAnswer also carry.
        waitFor { text() == "At home on \"WillowWard-Staff\" — calls held back" }
        assertEquals(true, heard)
        assertEquals(true, HomeWifiService.lastAnswer?.optBoolean("holding_back"))
        assertEquals("WillowWard-Staff", (portal.homeWifiReports().last()["body"] as Map<*, *>)["ssid"])
        HomeWifiService.onAnswer = null
        service.destroy()
    }

    /**
     * The saved list starts with one network. Joining Flat-5G shows it as seen now with an empty
     * presence reason. The second child of the first suggestion row adds it, and the second child
     * of the first saved row removes the original. After saving, only Flat-5G is left at the
     * portal.
     */
    @Test
    fun homeNetworksAreListedAddedFromSeenNowRemovedAndSaved() {
        grantLocation()
        val screen = openScreen().get()
        val saved = screen.findViewById<ViewGroup>(R.id.llSsids)
        waitFor { saved.childCount == 1 }
        joinWifi("Flat-5G")
        waitFor { screen.findViewById<TextView>(R.id.tvSeenNow).text == "Flat-5G" }
        assertEquals("", screen.findViewById<TextView>(R.id.tvPresenceWhy).text.toString())

        ((screen.findViewById<ViewGroup>(R.id.llSuggest).getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        // Checked without waiting, because the add updates the list during the click.
        assertEquals(2, saved.childCount)
        assertEquals("Flat-5G · home network", screen.findViewById<TextView>(R.id.tvSeenNow).text.toString())
        ((saved.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        screen.findViewById<View>(R.id.btnSaveSsids).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Home networks saved" }
        // Reads back through app.api with the stored key, so the save is confirmed at the portal
        // and not only on screen.
        val status = app.api.homeWifiStatus(app.keyStore.load()!!)
        assertEquals("[\"Flat-5G\"]", status.getJSONArray("ssids").toString())
    }

    /**
     * One report posted through the API gives the history an entry, and the dialog's message must
     * end with the home flag and the SSID. The History click also sets openGraphPending for the
     * board to consume.
     */
    @Test
    fun historyShowsTheLastDaysAndAsksTheBoardForItsGraph() {
        val creds = app.keyStore.load()!!
        app.api.homeWifiReport(creds, HomeWifi.reportPayload("dev-1", true, true, "WillowWard-Staff", "", "Pixel", "Android 15", "1.5.4"))
        val screen = openScreen().get()
        screen.findViewById<View>(R.id.btnHistory).performClick()
        // Set during the click itself, before the history dialog has shown.
        assertTrue(HomeWifiActivity.openGraphPending)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.endsWith("home  WillowWard-Staff"))

        // The board opens its Home Wi-Fi graph once it is next ready, and only once.
        readyForTheBoard()
        val board = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup().get()
        waitFor { shadowOf(board.web).lastLoadedUrl.orEmpty().contains("iot_live") }
        // Robolectric's WebView never finishes a page, so the test fires onPageFinished itself to
        // let the board run its pending JavaScript.
        shadowOf(board.web).webViewClient.onPageFinished(board.web, shadowOf(board.web).lastLoadedUrl)
        assertTrue(shadowOf(board.web).lastEvaluatedJavascript.contains("window.AirlertHomeWifi.open()"))
        // Cleared once used, so a later board load does not open the graph again.
        assertFalse(HomeWifiActivity.openGraphPending)
    }

    /**
     * The reasons come in a fixed order: no permission, then location off, then battery
     * optimisation, then none. After each system change a pause and resume makes the screen check
     * again.
     */
    @Test
    fun troubleNamesWhatStopsReadingAndOpensTheMatchingSettings() {
        HomeWifiPrefs.setOn(app, true)
        val controller = openScreen()
        val screen = controller.get()
        // Asserts the fix button is shown, clicks it and returns the action of the settings screen
        // it started.
        fun fix(): String? {
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnTroubleFix).visibility)
            screen.findViewById<View>(R.id.btnTroubleFix).performClick()
            return shadowOf(screen).nextStartedActivity.action
        }
        val trouble = screen.findViewById<TextView>(R.id.tvTrouble)
        assertEquals(HomeWifi.WHY_NO_PERMISSION, trouble.text.toString())
        assertEquals(HomeWifi.WHY_NO_PERMISSION, screen.findViewById<TextView>(R.id.tvPresenceWhy).text.toString())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fix())

        grantLocation()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // The screen reads the new system state on resume, so every change is followed by a pause
        // and resume.
        controller.pause().resume()
        assertEquals(HomeWifi.WHY_LOCATION_OFF, trouble.text.toString())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, fix())

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        controller.pause().resume()
        assertEquals(HomeWifi.WHY_BATTERY, trouble.text.toString())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, fix())

        // With the app exempt from battery optimisation no reason is left, and the trouble view is
        // hidden.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertEquals(View.GONE, trouble.visibility)
    }
}
