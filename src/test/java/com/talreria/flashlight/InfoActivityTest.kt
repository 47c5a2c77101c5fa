/*
 * Checks InfoActivity, reached from the dashboard. The flash switch writes ISFLASHON, and later
 * InfoActivity and DashboardActivity starts read it back. Rate, feedback, share and more-apps
 * links are each checked through the intent they start. A third test uses resolvable intents only,
 * to check the web fallback for rating and a feedback tap with no mail app.
 */
package com.talreria.flashlight

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Web store page expected when no app handles market links.
     */
    private val storePage = "https://play.google.com/store/apps/details?id=" + app.packageName

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns the next started intent and drains it, giving null when the click started nothing.
     */
    private fun InfoActivity.click(id: Int): Intent {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun flashSwitchSavesTheSettingThatTheNextDashboardStartFollows() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.findViewById<View>(R.id.infoButton).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, intent.component?.className)

        val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        val switch = info.findViewById<Switch>(R.id.flashLightSwitch)
        assertTrue(switch.isChecked)
        switch.performClick()
        // The read uses true as its default, so false proves the switch wrote the value.
        assertFalse(Utils.readSharedSettingBoolean(app, AppConstants.ISFLASHON, true))
        // The 20 s interstitial cycle runs on through the stand-in, with no ad.
        idle(60000)

        val again = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        // A fresh InfoActivity and a fresh dashboard both follow the saved off value.
        assertFalse(again.findViewById<Switch>(R.id.flashLightSwitch).isChecked)
        val next = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val power = next.findViewById<ImageView>(R.id.flashButtonOn)
        assertTrue(power.drawable.constantState === next.resources.getDrawable(R.drawable.power_btn_off, next.theme).constantState)
    }

    @Test
    fun linksOpenTheStoreMailAndAShareChooser() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        assertEquals(Uri.parse("market://details?id=" + app.packageName), info.click(R.id.rateUs).data)

        val mail = info.click(R.id.feedback)
        assertEquals("mailto", mail.data?.scheme)
        assertEquals(info.getString(R.string.mailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT))

        val chooser = info.click(R.id.shareUs)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(info.getString(R.string.share_text), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("text/plain", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.type)
        // Share is disabled after a tap and enabled again after 1000 ms of looper time.
        assertFalse(info.findViewById<View>(R.id.shareUs).isClickable)
        idle(1000)
        assertTrue(info.findViewById<View>(R.id.shareUs).isClickable)

        assertEquals(Intent.ACTION_VIEW, info.click(R.id.moreApps).action)
        info.findViewById<View>(R.id.backButton).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun rateOpensTheStoreWebPageWhenNothingHandlesMarketLinksAndFeedbackWithoutAMailAppStays() {
        // With activity checks on, an intent that no activity resolves is not started. Only a
        // browser is registered for the web page, so the market link fails and rating falls back
        // to it, and the mailto intent starts nothing.
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser)
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        assertEquals(Uri.parse(storePage), info.click(R.id.rateUs).data)
        info.findViewById<View>(R.id.feedback).performClick()
        assertNull(shadowOf(info).nextStartedActivity)
        assertFalse(info.isFinishing)
    }
}
