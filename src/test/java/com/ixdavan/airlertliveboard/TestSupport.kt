package com.ixdavan.airlertliveboard

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import java.time.Duration
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import portalstub.PortalStandIn

/**
 * Base of the tests that reach the portal: the stand-in runs and is trusted before the
 * application (and its OkHttp clients) is created, and each test starts from its seed state.
 */
abstract class PortalTest {
    val portal: PortalStandIn = PortalStandIn.start().also { it.reset() }

    /** What the board needs to open: WorkManager, internet, the terms accepted and [keyId]'s key stored. */
    fun readyForTheBoard(keyId: String = "lbk_care_a1") {
        val app = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp
        initWorkManager()
        internet(true)
        TermsWaiverPrefs.markAccepted(app)
        app.keyStore.save(keyId, portal.secretFor(keyId), portal.labelFor(keyId))
    }

    companion object {
        @BeforeClass @JvmStatic fun trustPortal() { PortalStandIn.trustItInThisJvm() }
    }
}

/** WorkManager as the androidx.startup provider would give it on a device. */
fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())

/** Runs the main looper until [done] holds: coroutines hop to IO threads and back. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Lets [ms] of main-looper time pass (delayed posts run; IO threads are not waited for). */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Whether the active network claims internet access (Robolectric's default network does not). */
fun internet(on: Boolean, vararg transports: Int) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    transports.forEach { shadowOf(caps).addTransportType(it) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
