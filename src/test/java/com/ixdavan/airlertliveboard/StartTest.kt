package com.ixdavan.airlertliveboard

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start path as the launcher runs it: the app from the manifest, Splash, then Home, then the supplier pick. */
@RunWith(RobolectricTestRunner::class)
class StartTest : PortalTest() {

    @Test
    fun splashOpensHomeWhichAsksForASupplierOnFirstRun() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.application is AirlertLiveBoardApp)
        val status = splash.findViewById<TextView>(R.id.splashStatus).text.toString()
        assertTrue(status, status == "Connecting" || status == "No internet")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        val toHome = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, toHome.component?.className)
        assertTrue(splash.isFinishing)

        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).create().get()
        assertEquals(SupplierPickActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

}
