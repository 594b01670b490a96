package com.ixdavan.airlertliveboard

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest : PortalTest() {

    @Before fun setUp() { initWorkManager() }

    @Test
    fun savingAKeyChecksItAndOpensTheBoard() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        setup.findViewById<android.widget.EditText>(R.id.inputKeyId).setText("lbk_care_a1")
        setup.findViewById<android.widget.EditText>(R.id.inputSecret).setText(portal.secretFor("lbk_care_a1"))
        setup.findViewById<android.view.View>(R.id.btnSave).performClick()
        waitFor { setup.isFinishing }
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        assertEquals("lbk_care_a1", (setup.application as AirlertLiveBoardApp).keyStore.load()?.keyId)
    }
}
