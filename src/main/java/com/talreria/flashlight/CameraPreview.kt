/*
 * Shows the live image of a given Camera on a SurfaceView. Construction registers this view as its
 * holder's callback, so surfaceCreated starts the preview once a surface exists, and
 * surfaceChanged stops and restarts it after each size or format change. Camera errors are logged,
 * not thrown, and the view never stops or releases the camera, which stays the owner's job.
 */
package com.talreria.flashlight

import android.content.ContentValues.TAG
import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

class CameraPreview(context: Context, private val mCamera: Camera) : SurfaceView(context), SurfaceHolder.Callback {
    private val mHolder: SurfaceHolder = holder.apply {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        addCallback(this@CameraPreview)
        // deprecated setting
        setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mCamera.apply {
            try {
                setPreviewDisplay(holder)
                startPreview()
            } catch (e: IOException) {
                Log.d(TAG, "Error setting camera preview: ${e.message}")
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        // Without a surface there is nothing to draw into, so the change is ignored.
        if (mHolder.surface == null) {
            return
        }

        // The preview is stopped before the display is reset; the exception is swallowed because
        // the preview may not have been started yet.
        try {
            mCamera.stopPreview()
        } catch (e: Exception) {
        }

        mCamera.apply {
            try {
                setPreviewDisplay(mHolder)
                startPreview()
            } catch (e: Exception) {
                Log.d(TAG, "Error starting camera preview: ${e.message}")
            }
        }
    }
}
