package com.ixdavan.airlertliveboard

import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portalstub.PortalStandIn

/**
 * Base of the tests that reach the portal: the stand-in runs and is trusted before the
 * application (and its OkHttp clients) is created, and each test starts from its seed state.
 */
abstract class PortalTest {
    val portal: PortalStandIn = PortalStandIn.start().also { it.reset() }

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
