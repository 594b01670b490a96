/*
 * Checks ReadyActivity, the consent page on the way to the board. The tests cover cancel and agree
 * as reached from Get Started, the permission and battery-exemption requests that follow
 * agreement, and the board's missed-alerts bar that leads back to the page.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import com.ixdavan.airlertliveboard.bg.BatteryGuard
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReadyTest : PortalTest() {
    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    /**
     * Grants every permission DevicePermissions reports as missing and marks the app exempt from
     * battery optimisation, so only the terms step or the bar state is left under test.
     */
    private fun everythingGranted() {
        shadowOf(app).grantPermissions(*DevicePermissions.missingForBestExperience(app))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @Test
    fun cancelAsksAgainAgreeGoesHomeAndTheNextAskRunsAtOnce() {
        everythingGranted()
        val getStarted = Robolectric.buildActivity(GetStartedActivity::class.java).setup().get()
        val board = getStarted.findViewById<View>(R.id.btnGetStartedBoard)
        board.performClick()
        // The intent Get Started started is replayed into ReadyActivity so it sees the same
        // extras. Cancelling finishes it and starts nothing.
        val cancelled = Robolectric.buildActivity(ReadyActivity::class.java, shadowOf(getStarted).nextStartedActivity).setup().get()
        cancelled.findViewById<View>(R.id.btnReadyCancel).performClick()
        assertTrue(cancelled.isFinishing)
        assertNull(shadowOf(cancelled).nextStartedActivity)

        // A second board tap still goes to ReadyActivity, so cancel did not record acceptance.
        board.performClick()
        val toReady = shadowOf(getStarted).nextStartedActivity
        assertEquals(ReadyActivity::class.java.name, toReady.component?.className)
        val ready = Robolectric.buildActivity(ReadyActivity::class.java, toReady).setup().get()
        ready.findViewById<View>(R.id.btnReadyAgree).performClick()
        // Agreeing stores a non-zero acceptance time, and the third tap below then goes straight
        // to LiveBoardWebActivity.
        assertTrue(TermsWaiverPrefs.acceptedAtMs(app) > 0)
        assertEquals(HomeActivity::class.java.name, shadowOf(ready).nextStartedActivity.component?.className)
        assertTrue(ready.isFinishing)

        board.performClick()
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(getStarted).nextStartedActivity.component?.className)
    }

    @Test
    fun agreeAsksForThePermissionsThenTheExemptionOnce() {
        // A key is saved and nothing is granted before ReadyActivity is built, so agreeing must
        // ask for permissions.
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"))
        val ready = Robolectric.buildActivity(ReadyActivity::class.java).setup().get()
        ready.findViewById<View>(R.id.btnReadyAgree).performClick()
        val asked = shadowOf(ready).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The grant is applied to the shadow app before the result callback, so any re-check the
        // activity makes sees the permissions held.
        ready.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // After the permission result, two activities start in order: the system battery-exemption
        // request, then the board.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(ready).nextStartedActivity.action)
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(ready).nextStartedActivity.component?.className)
        // promptOnce shows no dialog here, because the exemption was already asked for once.
        BatteryGuard.promptOnce(ready)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun theBoardShowsTheBarWhileAlertsMayBeMissedAndTheBarOpensTheReadyPage() {
        // Nothing is granted before the board opens, so the missed-alerts bar starts visible.
        readyForTheBoard()
        val controller = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup()
        val bar = controller.get().findViewById<View>(R.id.alertsMissedBar)
        assertEquals(View.VISIBLE, bar.visibility)
        bar.performClick()
        assertEquals(ReadyActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)

        everythingGranted()
        // Pausing and resuming makes the board re-check, and with everything granted the bar is
        // hidden.
        controller.pause().resume()
        assertEquals(View.GONE, bar.visibility)
    }
}
