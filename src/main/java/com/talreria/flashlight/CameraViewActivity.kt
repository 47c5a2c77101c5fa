/*
 * A full-screen camera viewfinder that lights the torch, lets the user zoom with a seek bar, and
 * switches the torch off and on with a button. onCreate builds the layout, starts the ad SDK and
 * wires the button. onStart opens the camera, sets torch mode, fits the preview to the display
 * rotation, attaches a CameraPreview and sizes the zoom bar. The button and the bar both read and
 * write the shared params and mCamera fields, so they depend on onStart having set them. onStop
 * releases the camera and finishes the activity.
 */
package com.talreria.flashlight

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Camera.Parameters
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.talreria.exception.UnCaughtException

class CameraViewActivity : AppCompatActivity() {

    /**
     * Parameters last read from or written to mCamera; the zoom listener writes this whole object
     * back, so it also carries the flash mode last set through it.
     */
    private var params: Camera.Parameters? = null
    /**
     * Open camera; null before onStart, after a failed open and after onStop releases it.
     */
    private var mCamera: Camera? = null

    private var mPreview: CameraPreview? = null
    /**
     * Container that receives the CameraPreview in onStart.
     */
    lateinit var preview: FrameLayout
    /**
     * Tracks the flash mode last written. onStart turns the torch on where there is a flash, so
     * this starts as true.
     */
    private var isFlashOn = true
    private var mAdView: AdView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_view)

        preview = findViewById(R.id.camera_preview)

        MobileAds.initialize(this, getString(R.string.admobAppId))
        mAdView = findViewById(R.id.adView)

        // On devices without a flash the button is hidden; onStart checks the same feature before
        // asking for torch mode.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            val button = findViewById<ImageView>(R.id.flashButton)
            button.visibility = View.GONE
        }

        findViewById<ImageView>(R.id.flashButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each tap re-reads the parameters, flips the flash mode, writes them back,
                // restarts the preview and swaps the icon. Example: with isFlashOn true, the tap
                // sets FLASH_MODE_OFF, sets the flag to false and shows the off icon. It needs the
                // mCamera opened in onStart.
                if (isFlashOn) {
                    params = mCamera!!.parameters
                    params!!.flashMode = Parameters.FLASH_MODE_OFF
                    mCamera!!.parameters = params
                    mCamera!!.startPreview()
                    isFlashOn = false
                    findViewById<ImageView>(R.id.flashButton).setImageResource(R.drawable.flash_btn_off)
                } else {
                    params = mCamera!!.parameters
                    params!!.flashMode = Parameters.FLASH_MODE_TORCH
                    mCamera!!.parameters = params
                    mCamera!!.startPreview()
                    isFlashOn = true

                    findViewById<ImageView>(R.id.flashButton).setImageResource(R.drawable.flash_btn_on)
                }
            }
        })
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    override fun onStart() {
        super.onStart()

        // getCameraInstance returns null when the camera is busy or absent; the screen then
        // closes.
        mCamera = getCameraInstance() // Local object of camera
        if (mCamera == null) {
            finish()
            return
        }
        params = mCamera!!.parameters // Getting camera parameters
        // Torch mode is set only where onCreate found a flash; a camera without one refuses it.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            params!!.flashMode = Parameters.FLASH_MODE_TORCH
            mCamera!!.parameters = params
        }
        isFlashOn = true

        // Takes the sensor orientation of the first camera id in the camera2 list, parsed to an
        // int for the older Camera API.
        val info = Camera.CameraInfo()
        val mgr = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = mgr.cameraIdList[0]
        Camera.getCameraInfo(Integer.parseInt(id ?: "0"), info)
        // Each display rotation constant maps to degrees; any other value leaves 0.
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        // Worked examples: a back camera with sensor 90 and display 0 gives (90-0+360)%360 = 90. A
        // front camera with sensor 270 and display 0 gives 270, then (360-270)%360 = 90.
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        mCamera?.setDisplayOrientation(result)

        // Once the view's surface exists, CameraPreview.surfaceCreated starts the preview.
        mPreview = CameraPreview(this, mCamera!!)
        mPreview?.let { preview.addView(it) }

        val zoomBar = findViewById<SeekBar>(R.id.stroboscope_bar)
        // The bar runs from 0 to maxZoom, so every progress value is a valid zoom index; 0 is no
        // zoom.
        zoomBar.max = params!!.maxZoom
        findViewById<SeekBar>(R.id.stroboscope_bar).progress = 0
        findViewById<SeekBar>(R.id.stroboscope_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Log.d("zoom", "" + progress)

                // Each move writes the whole params object back, so the flash mode stored in it is
                // sent again along with the zoom.
                params?.zoom = progress


                mCamera!!.parameters = params
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // On every start this sets an UnCaughtException built on this activity as the process-wide
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this))
    }

    /**
     * Camera.open() opens the first back-facing camera; any exception becomes null, and onStart
     * then closes the screen.
     */
    fun getCameraInstance(): Camera? {
        var c: Camera? = null
        try {
            c = Camera.open() // attempt to get a Camera instance
        } catch (e: Exception) {
            // Camera is not available (in use or does not exist)
        }
        return c // returns null if camera is unavailable
    }

    /**
     * Releasing here frees the camera for other apps. finish then ends the activity, so coming
     * back means a new launch rather than a restart.
     */
    protected override fun onStop() {
        super.onStop()


        mCamera?.release()       // release the camera
        mCamera = null
        super.finish()

    }

    /**
     * Finishes with the slide-down animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        super.finish()
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down)
    }

    override fun onDestroy() {
        super.onDestroy()
        MyCameraImpl.setFlashlightOn(false)
    }

    /**
     * A banner is requested on every resume.
     */
    override fun onResume() {
        super.onResume()
        mAdView?.let { loadAds(it) }
    }

    /**
     * The banner is shown once one loads; a failed load sends the same request again from the
     * listener.
     */
    private fun loadAds(mAdView: AdView) {
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                mAdView.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                mAdView.loadAd(adRequest)

            }
        }
    }
}
