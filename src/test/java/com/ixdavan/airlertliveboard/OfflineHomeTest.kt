/*
 * Drives the offline home screen through its buttons and its retry. It checks which screen each
 * button starts, and that retry leaves only once the portal's health check answers.
 * HomeFixtures.choose() runs before the activity is built. The internet and host switches on
 * PortalTest decide how each retry ends.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The offline home the board opens when the portal cannot be reached, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineHomeTest : PortalTest() {

    @Test
    fun discoverAndProgrammerWorkOfflineAndRetryOpensHomeOnceThePortalAnswers() {
        HomeFixtures.choose()
        val intent = Intent(RuntimeEnvironment.getApplication(), OfflineHomeActivity::class.java)
        val offline = Robolectric.buildActivity(OfflineHomeActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.offlineStrip).visibility)
        offline.findViewById<View>(R.id.btnOfflineDiscover).performClick()
        assertEquals(DiscoverActivity::class.java.name, shadowOf(offline).nextStartedActivity.component?.className)
        offline.findViewById<View>(R.id.btnOfflineProgrammer).performClick()
        assertEquals(SensorBleSettingsActivity::class.java.name, shadowOf(offline).nextStartedActivity.component?.className)

        val retry = offline.findViewById<View>(R.id.btnOfflineRetry)
        val stillOffline = offline.getString(R.string.offline_home_still_offline)
        // The network is up but the portal's probe fails.
        internet(true)
        portal.setHostDown("portal.example", true)
        retry.performClick()
        // The test waits for both the still-offline toast and an enabled button, so the first
        // probe has ended before the host is brought back up. The assertion after it shows that
        // probe was a GET on /healthz.
        waitFor(HomeFixtures.NET_MS) { ShadowToast.getTextOfLatestToast() == stillOffline && retry.isEnabled }
        assertTrue(portal.requests().any { it.startsWith("GET portal.example /healthz") })

        portal.setHostDown("portal.example", false)
        retry.performClick()
        // With the host answering, the second retry is expected to finish the offline screen and
        // start HomeActivity.
        waitFor(HomeFixtures.NET_MS) { offline.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(offline).nextStartedActivity.component?.className)
    }
}
