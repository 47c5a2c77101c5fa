/*
 * Drives CameraViewActivity under Robolectric. Each test first registers camera 0 with the
 * CameraManager and legacy Camera shadows, and may add the flash feature, then builds the
 * activity. The activity's changes are read back through the Camera.Parameters object obtained
 * before start. The tests cover torch and zoom control and release on leaving, a camera without
 * flash, and a camera that cannot be opened.
 */
package com.talreria.flashlight

import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraViewActivityTest {

    @Test
    fun cameraViewSwitchesTheTorchAndZoomsAndReleasesTheCameraOnLeaving() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT
            // A front camera mounted at 270 on a display at rotation 0 gives (270 + 0) % 360 =
            // 270, mirrored to (360 - 270) % 360 = 90, the value checked below.
            orientation = 270
        })
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // The shadow camera shares one parameter set per camera id.
        val params = Camera.open().parameters.apply {
            set("max-zoom", "30")
            set("zoom-supported", "true")
        }

        val controller = Robolectric.buildActivity(CameraViewActivity::class.java).setup()
        val view = controller.get()
        // Reads the private field mCamera by reflection, so renaming that field breaks this test.
        val camera = CameraViewActivity::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(view) as Camera
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.flashMode)
        // A front camera at 270 degrees on an upright display, mirrored.
        assertEquals(90, shadowOf(camera).displayOrientation)
        assertTrue(view.findViewById<FrameLayout>(R.id.camera_preview).getChildAt(0) is CameraPreview)
        assertEquals(View.GONE, view.findViewById<View>(R.id.adView).visibility)

        val flashButton = view.findViewById<ImageView>(R.id.flashButton)
        assertEquals(View.VISIBLE, flashButton.visibility)
        flashButton.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.flashMode)
        // Drawables loaded from the same resource share one constant state, so identity here
        // checks which image is shown without comparing bitmaps.
        assertTrue(flashButton.drawable.constantState === view.resources.getDrawable(R.drawable.flash_btn_off, view.theme).constantState)
        flashButton.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.flashMode)

        val zoomBar = view.findViewById<SeekBar>(R.id.stroboscope_bar)
        assertEquals(30, zoomBar.max)
        // Progress maps one to one onto the zoom index: 12 on the bar gives zoom 12.
        zoomBar.progress = 12
        assertEquals(12, params.zoom)

        // Release and finishing are both expected by the time onStop has run.
        controller.pause().stop()
        assertTrue(shadowOf(camera).isReleased)
        assertTrue(view.isFinishing)
    }

    @Test
    fun cameraWithoutAFlashIsNotSetToTorch() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // A default CameraInfo and no FEATURE_CAMERA_FLASH declared, so the flash button must be
        // hidden and the torch left unset.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val params = Camera.open().parameters
        val view = Robolectric.buildActivity(CameraViewActivity::class.java).setup().get()
        assertEquals(View.GONE, view.findViewById<View>(R.id.flashButton).visibility)
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, params.flashMode)
    }

    /** A camera that another app holds. */
    @Implements(Camera::class)
    class BusyCamera {
        companion object {
            @JvmStatic
            @Implementation
            fun open(): Camera = throw RuntimeException("Fail to connect to camera service")
        }
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun cameraHeldElsewhereClosesTheScreen() {
        val view = Robolectric.buildActivity(CameraViewActivity::class.java).setup().get()
        assertTrue(view.isFinishing)
    }
}
