package com.ixdavan.airlertliveboard

import android.os.Looper
import android.widget.TextView
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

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

    @Test
    fun theSplashBadgeSettlesWhenStilledDuringABurst() {
        // Frames come as test time passes (in small steps), so the badge's animations run for the
        // time let pass.
        ShadowChoreographer.setPaused(true)
        fun pass(ms: Long) = repeat((ms / 100).toInt()) { idle(100) }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val badge = splash.findViewById<AirlertLogoBadgeView>(R.id.splashBadge)
        idle(100)
        badge.performClick()
        pass(2_500)
        assertTrue(badge.alpha < 1f)   // the burst fades out
        badge.setIdleStill()
        val still = badge.rotation
        pass(2_000)
        assertEquals(still, badge.rotation)
        assertEquals(1f, badge.alpha)
    }
}
