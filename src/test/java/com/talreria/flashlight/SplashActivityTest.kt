package com.talreria.flashlight

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun launch(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun freshInstallOpensIntroAfterTwoSeconds() {
        assertEquals(IntroActivity::class.java.name, launch())
    }

    @Test
    fun seenIntroOpensDashboard() {
        Utils.saveSharedSettingBoolean(RuntimeEnvironment.getApplication(), AppConstants.ISINTROSHOW, true)
        assertEquals(DashboardActivity::class.java.name, launch())
    }
}
