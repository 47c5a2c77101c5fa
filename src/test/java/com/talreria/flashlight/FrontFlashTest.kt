/*
 * Opens the front-flash screen from the dashboard's button and checks its colour panel and window
 * flags. Keep-screen-on and full brightness must be set while the screen is resumed and cleared on
 * pause, and back must finish the screen.
 */
package com.talreria.flashlight

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FrontFlashTest {

    @Test
    fun screenLightColoursThePanelAndKeepsTheScreenOnAtFullBrightnessWhileInFront() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.findViewById<View>(R.id.frontFlashButton).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(FrontFlash::class.java.name, intent.component?.className)

        val controller = Robolectric.buildActivity(FrontFlash::class.java, intent).setup()
        val screen = controller.get()
        // Reads the panel colour from its ColorDrawable background; a background of another type
        // would fail the cast.
        fun panel() = (screen.findViewById<View>(R.id.bright_display).background as ColorDrawable).color
        assertEquals(Color.WHITE, panel())
        screen.findViewById<View>(R.id.redImageView).performClick()
        assertEquals(Color.RED, panel())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.adView).visibility)

        val window = screen.window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A brightness of 1f is the window's full-brightness override.
        assertEquals(1f, window.attributes.screenBrightness)

        controller.pause()
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Pausing must clear both settings, so they hold only while the screen is in front.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)

        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
