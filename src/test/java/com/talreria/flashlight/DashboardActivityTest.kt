/*
 * Exercises DashboardActivity against a shadow CameraManager with camera 0. Torch changes are
 * observed two ways: the shadow's torch mode, and the events an Otto subscriber records from the
 * shared bus. The main looper is paused, so posted work runs only when idle advances its clock.
 * Strobe and SOS run on a real background thread and need real Thread.sleep as well. The last two
 * tests follow the camera permission request through grant and "never ask again" denial.
 */
package com.talreria.flashlight

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cameraManager = app.getSystemService(CameraManager::class.java)
    /**
     * Holds, in post order, the Boolean of each StateChanged and each CameraUnavailable object.
     */
    private val events = mutableListOf<Any>()
    /**
     * The bus is a process-wide singleton, so this subscriber is registered in setUp and
     * unregistered in tearDown to keep one test's events out of the next.
     */
    private val subscriber = object {
        @Subscribe
        fun onStateChanged(event: Events.StateChanged) {
            events.add(event.isEnabled)
        }

        @Subscribe
        fun onCameraUnavailable(event: Events.CameraUnavailable) {
            events.add(event)
        }
    }

    @Before
    fun setUp() {
        // Clears MyCameraImpl's process-wide torch flag, which would otherwise carry over from an
        // earlier test.
        MyCameraImpl.setFlashlightOn(false)
        BusProvider.instance.register(subscriber)
    }

    @After
    fun tearDown() {
        BusProvider.instance.unregister(subscriber)
    }

    private fun start(withCamera: Boolean = true): DashboardActivity {
        // torch() reads camera "0", so withCamera = false leaves no camera for the torch to be set
        // on.
        if (withCamera) shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // idle(0) runs the switch that setTorch posted, so the torch is already on when start
        // returns.
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get().also { idle(0) }
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun torch() = shadowOf(cameraManager).getTorchMode("0")

    /**
     * Each true event is one switch on, so this counts flashes.
     */
    private fun flashes() = events.count { it == true }

    private fun DashboardActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun DashboardActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun DashboardActivity.shows(id: Int, drawable: Int) =
        findViewById<ImageView>(id).drawable.constantState === resources.getDrawable(drawable, theme).constantState

    @Test
    fun powerButtonSwitchesTorchAndPostsEachChange() {
        val dashboard = start()
        assertTrue(torch())
        assertTrue(dashboard.shows(R.id.flashButtonOn, R.drawable.power_btn_on))
        assertEquals(View.GONE, dashboard.visibility(R.id.adView))

        dashboard.click(R.id.flashButtonOn)
        idle(0)
        assertFalse(torch())
        assertTrue(dashboard.shows(R.id.flashButtonOn, R.drawable.power_btn_off))

        // The second switch on is checked only after 50 ms of looper time; idle(0) is not enough
        // for it.
        dashboard.click(R.id.flashButtonOn)
        idle(50)
        assertTrue(torch())
        // On at start, off after the first tap, on after the second.
        assertEquals(listOf<Any>(true, false, true), events)

        // A torch change made elsewhere updates the power image.
        cameraManager.setTorchMode("0", false)
        assertTrue(dashboard.shows(R.id.flashButtonOn, R.drawable.power_btn_off))
    }

    @Test
    fun leavingTheDashboardTurnsTheTorchOffAndStopsFollowingIt() {
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        idle(0)
        assertTrue(torch())
        // The switch off is posted, so idle(0) must run before the torch is checked.
        controller.pause().stop().destroy()
        idle(0)
        assertFalse(torch())
        // The torch went off, and the closed screen's power image did not follow it.
        assertTrue(controller.get().shows(R.id.flashButtonOn, R.drawable.power_btn_on))
    }

    @Test
    fun savedSettingOffStartsWithTorchOff() {
        // Saved before the activity starts, so the dashboard never enables the torch and no
        // StateChanged is posted.
        Utils.saveSharedSettingBoolean(app, AppConstants.ISFLASHON, false)
        val dashboard = start()
        assertTrue(dashboard.shows(R.id.flashButtonOn, R.drawable.power_btn_off))
        assertTrue(events.isEmpty())
    }

    @Test
    fun torchThatCantBeSetIsPostedAsCameraUnavailable() {
        start(withCamera = false)
        // Only the last event is checked, so any events before it do not matter.
        assertTrue(events.last() is Events.CameraUnavailable)
    }

    @Test
    fun oneTouchLightsTheTorchForThreeHundredMillis() {
        val dashboard = start()
        dashboard.click(R.id.oneTouchButton)
        // Looper time since the tap: still off at 0 ms, on by 50 ms and still on at 299 ms, off at
        // exactly 300 ms.
        idle(0)
        assertFalse(torch())
        idle(50)
        assertTrue(torch())
        assertFalse(dashboard.findViewById<View>(R.id.oneTouchButton).isClickable)
        idle(249)
        assertTrue(torch())
        idle(1)
        assertFalse(torch())
        assertTrue(dashboard.shows(R.id.oneTouchButton, R.drawable.one_touch_off))
        assertTrue(dashboard.findViewById<View>(R.id.oneTouchButton).isClickable)
    }

    @Test
    fun strobeFlashesUntilBlinkIsTappedAgain() {
        val dashboard = start()
        // Progress 470 is the shortest delay, 30 ms.
        dashboard.findViewById<SeekBar>(R.id.seekBar).progress = 470
        dashboard.click(R.id.blinkButton)
        assertEquals(View.VISIBLE, dashboard.visibility(R.id.seekBar))
        assertEquals(View.VISIBLE, dashboard.visibility(R.id.cancelButton))
        assertEquals(View.GONE, dashboard.visibility(R.id.flashButtonOn))

        events.clear()
        // The strobe sleeps on its own thread, so real time must pass; idle(0) then delivers the
        // switches it posted. At 30 ms, one cycle is 60 ms, so 600 ms allows up to ten flashes,
        // and four leaves slack.
        Thread.sleep(600)
        idle(0)
        // At the first delay of 250 ms, 600 ms would hold two flashes at most.
        assertTrue("flashes: ${flashes()}", flashes() >= 4 && events.contains(false))

        dashboard.click(R.id.cancelButton)
        assertEquals(View.VISIBLE, dashboard.visibility(R.id.flashButtonOn))
        assertEquals(View.GONE, dashboard.visibility(R.id.seekBar))

        // A second tap on blink stops the strobe; 100 ms of real time plus idle(0) lets the last
        // posted switch off run.
        dashboard.click(R.id.blinkButton)
        assertTrue(dashboard.shows(R.id.blinkButton, R.drawable.blink_off))
        Thread.sleep(100)
        idle(0)
        assertFalse(torch())
    }

    @Test
    fun anotherModeTappedWhileStrobingStopsTheStrobeFirst() {
        val dashboard = start()
        dashboard.findViewById<SeekBar>(R.id.seekBar).progress = 470
        dashboard.click(R.id.blinkButton)
        // Back during a strobe returns to the power button instead of closing the screen.
        dashboard.onBackPressed()
        assertEquals(View.VISIBLE, dashboard.visibility(R.id.flashButtonOn))
        assertFalse(dashboard.isFinishing)

        dashboard.click(R.id.flashButtonOn)
        idle(0)
        assertFalse(torch())
        // The tap is handled one strobe delay later.
        idle(29)
        assertFalse(dashboard.shows(R.id.flashButtonOn, R.drawable.power_btn_on))
        idle(1)
        assertTrue(dashboard.shows(R.id.flashButtonOn, R.drawable.power_btn_on))
        idle(50)
        Thread.sleep(100)
        idle(0)
        assertTrue(torch())
        assertTrue(dashboard.shows(R.id.blinkButton, R.drawable.blink_off))
    }

    @Test
    fun sosFlashesMorseAndLocksTheButtonsForSevenSeconds() {
        val dashboard = start()
        events.clear()
        dashboard.click(R.id.sosButton)
        assertFalse(dashboard.findViewById<View>(R.id.flashButtonOn).isClickable)

        // The real-time 10 s deadline makes a stuck sequence fail instead of hanging the run.
        val deadline = System.currentTimeMillis() + 10000
        while ((flashes() < 9 || torch()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            idle(0)
        }
        // The extra half second would catch any flash after the ninth.
        Thread.sleep(500)
        idle(0)
        // "... --- ..." is nine flashes, and the torch ends off.
        assertEquals(9, flashes())
        assertFalse(torch())
        assertFalse(dashboard.findViewById<View>(R.id.flashButtonOn).isClickable)

        // The buttons stay locked until 7 s of looper time have passed.
        idle(7000)
        assertTrue(dashboard.findViewById<View>(R.id.flashButtonOn).isClickable)
        assertTrue(dashboard.shows(R.id.sosButton, R.drawable.sos_off))
    }

    @Test
    fun cameraButtonAsksForThePermissionAndAGrantOpensTheCameraView() {
        val dashboard = start()
        dashboard.click(R.id.cameraButton)
        val request = shadowOf(dashboard).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Robolectric shows a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dashboard).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not answer the request itself, so the test grants the permission and
        // delivers the result by hand.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CameraViewActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component?.className)
        // The dashboard released its camera, and the torch with it.
        idle(0)
        assertFalse(torch())
    }

    @Test
    fun neverAskAgainDenialShowsADialogWhoseOkOpensTheAppSettings() {
        val dashboard = start()
        dashboard.click(R.id.cameraButton)
        val request = shadowOf(dashboard).lastRequestedPermission
        // Drains the permission-request intent, so the next read returns whatever the dialog
        // starts.
        shadowOf(dashboard).nextStartedActivity
        // A denial while no rationale may be shown is the "never ask again" case that leads to the
        // dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        val settings = shadowOf(dashboard).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
