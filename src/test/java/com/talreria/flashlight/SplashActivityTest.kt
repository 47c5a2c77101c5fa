/*
 * Checks routing from the splash screen after 2 s of looper time: to the intro on a fresh install,
 * and to the dashboard once the intro flag is saved. It also checks that a started screen has
 * installed UnCaughtException as the default handler, which logs once and kills the process.
 */
package com.talreria.flashlight

import android.os.Looper
import android.os.Process
import android.util.Log
import com.talreria.exception.UnCaughtException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun launch(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Routing is checked only after 2000 ms of looper time.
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

    @Test
    fun startedScreenInstallsACrashHandlerThatLogsAndEndsTheProcess() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is UnCaughtException)

        val crash = IllegalStateException("boom")
        // Called directly on the test thread; the shadow only records the kill, so the JVM goes on
        // running.
        handler!!.uncaughtException(Thread.currentThread(), crash)
        val report = ShadowLog.getLogsForTag("UnCaughtException").single()
        assertEquals(Log.ERROR, report.type)
        // The message must include the package name taken from the context.
        assertTrue(report.msg.contains("com.talreria.flashlight"))
        assertEquals(crash, report.throwable)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
