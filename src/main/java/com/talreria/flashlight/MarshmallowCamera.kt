/*
 * Switches the camera torch on or off through CameraManager, for API 23 and up, using the first
 * camera id found at construction. Any failure, including having no camera id, is reported by
 * posting Events.CameraUnavailable to the given Otto bus on the main thread.
 */
package com.talreria.flashlight

import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler

import com.squareup.otto.Bus

class MarshmallowCamera(val context: Context) {

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraId: String? = null

    init {
        try {
            // An empty camera list throws on index 0. That is caught here and leaves cameraId
            // null.
            cameraId = manager.cameraIdList[0] ?: "0"
        } catch (e: Exception) {
            // No camera available; cameraId stays null
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun toggleMarshmallowFlashlight(bus: Bus, enable: Boolean) {
        try {
            // A null cameraId makes this throw, and it is handled like a setTorchMode failure.
            manager.setTorchMode(cameraId!!, enable)
        } catch (e: Exception) {
            // Posting through the main looper delivers the event on the main thread whatever
            // thread called this method.
            Handler(context.mainLooper).post {
                bus.post(Events.CameraUnavailable())
            }
        }
    }
}
