/*
 * Runs the intro twice, once for skip and once for done, each on a fresh activity. It checks seven
 * slides and that the first slide shows screen_1. The button under test must save the intro-seen
 * flag, open the dashboard and finish the intro.
 */
package com.talreria.flashlight

import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {

    @Test
    fun sevenSlidesAndSkipOrDoneSaveTheFlagAndOpenTheDashboard() {
        for (button in listOf(R.id.skip, R.id.done)) {
            val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
            // The flag is reset to false before each click, so reading true afterwards proves that
            // this button saved it.
            Utils.saveSharedSettingBoolean(intro, AppConstants.ISINTROSHOW, false)
            // Lets the pager lay out its first page before its child is read.
            shadowOf(Looper.getMainLooper()).idle()
            val pager = intro.findViewById<ViewPager>(R.id.view_pager)
            assertEquals(7, pager.adapter!!.count)
            val slide = pager.getChildAt(0).findViewById<ImageView>(R.id.image)
            assertTrue(slide.drawable.constantState === intro.resources.getDrawable(R.drawable.screen_1, intro.theme).constantState)

            intro.findViewById<View>(button).performClick()
            assertTrue(Utils.readSharedSettingBoolean(intro, AppConstants.ISINTROSHOW, false))
            assertEquals(DashboardActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
            assertTrue(intro.isFinishing)
        }
    }
}
