/*
 * Runs the flashlight dashboard, where a row of image buttons drives a MyCameraImpl through torch,
 * one-touch, strobe, SOS, front-flash, camera and info actions. The drawable shown on each button
 * is the mode state, and checkImageResource reads it back, so the branches change images and the
 * flash together. Clicks enter onClick, which stops a running strobe and waits one strobe period
 * before handleClick acts. A permission grant returns through onRequestPermissionsResult, which
 * re-clicks the button that asked. The camera object is built in onStart when absent, and it is
 * released before the camera screen opens and in onDestroy.
 */
package com.talreria.flashlight

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.talreria.exception.UnCaughtException

class DashboardActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * The strobe period bounds are in milliseconds. The seek bar range is derived from them, and
     * onClick uses the upper bound as its wait when no camera object exists.
     */
    private val MAX_STROBO_DELAY = 500L
    private val MIN_STROBO_DELAY = 30L
    private var mAdView: AdView? = null
    private var mCameraImpl: MyCameraImpl? = null

    /**
     * These ids exist only to be mapped to manifest permission names by getPermissionString.
     */
    val PERMISSION_READ_STORAGE = 1
    val PERMISSION_WRITE_STORAGE = 2
    val PERMISSION_CAMERA = 3
    /**
     * These request codes tell onRequestPermissionsResult which button to re-click after a grant:
     * GENERIC_PERM_HANDLER re-clicks the strobe button and CAMERA_HANDLER re-clicks the camera
     * button.
     */
    val GENERIC_PERM_HANDLER = 100
    val CAMERA_HANDLER = 200



    /**
     * handlePermission sets this to true just before it requests a permission, and
     * onRequestPermissionsResult clears it when any result arrives.
     */
    var isAskingPermissions = false
    /**
     * The torch callback is kept so that onDestroy can unregister the same instance. It stays null
     * below API 23, where nothing is registered.
     */
    private var torchCallback: CameraManager.TorchCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard)
        // The ad view is only looked up here. Ads load on each onResume.
        MobileAds.initialize(this, getString(R.string.admobAppId))

        mAdView = findViewById(R.id.adView)
        // The seek bar is configured before any camera object exists, so its listener forwards
        // values only once onStart has created mCameraImpl.
        setupStroboSeekBar()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        findViewById<ImageView>(R.id.flashButtonOn)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.oneTouchButton)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.blinkButton)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.infoButton)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.cameraButton)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.sosButton)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.frontFlashButton)?.setOnClickListener(this)
        // Cancel only shows on the strobe screen, and this restores the normal button layout.
        findViewById<ImageView>(R.id.cancelButton).setOnClickListener {
            allButtonsVisible()
        }

        val camManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the torch turns on, the power button shows on only if no other mode's image is
            // on. When it turns off, the power button is reset. A null handler delivers these
            // callbacks on the current thread's looper, until onDestroy unregisters them.
            camManager.registerTorchCallback(object : CameraManager.TorchCallback() {
                override fun onTorchModeUnavailable(cameraId: String) {
                    super.onTorchModeUnavailable(cameraId)
                    Log.d("onTorchModeUnavailable", "" + cameraId)
                }

                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    super.onTorchModeChanged(cameraId, enabled)
                    Log.d("onTorchModeChanged", "" + enabled)
                    if (enabled) {
                        if (checkImageResource(this@DashboardActivity, findViewById(R.id.oneTouchButton), R.drawable.one_touch_off) &&
                                checkImageResource(this@DashboardActivity, findViewById(R.id.blinkButton), R.drawable.blink_off) &&
                                checkImageResource(this@DashboardActivity, findViewById(R.id.sosButton), R.drawable.sos_off)) {
                            findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_on)
                        }
                    } else {
                        if (checkImageResource(this@DashboardActivity, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
                            findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
                        }
                    }
                }
            }.also { torchCallback = it }, null)
        }

        // These initial images give checkImageResource a drawable to compare, because it returns
        // false for an ImageView that has no drawable. The torch callback above and the first
        // clicks depend on these off states.
        findViewById<ImageView>(R.id.oneTouchButton).setImageResource(R.drawable.one_touch_off)
        findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
        findViewById<ImageView>(R.id.sosButton).setImageResource(R.drawable.sos_off)
    }

    /**
     * Every button click goes through here. Buttons are disabled first so that a second tap can't
     * start another action while the strobe is being stopped.
     */
    override fun onClick(v: View?) {
        val item_id = v!!.id
        disableButtons()
        // When the strobe image shows on and a different button was pressed, the strobe is toggled
        // off first. The click is then handled after one strobe period so the flash has finished
        // its last cycle. For example, with the seek bar at its initial 250, the wait is 250 ms,
        // and with no camera object the wait is 500 ms.
        if (item_id != R.id.blinkButton && checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
            mCameraImpl?.toggleStroboscope()
            Handler().postDelayed({
                enableButtons()
                handleClick(item_id)
            }, if (mCameraImpl == null) MAX_STROBO_DELAY else mCameraImpl!!.getStroboFrequency())
        } else {
            enableButtons()
            handleClick(item_id)
        }
    }

    /**
     * Dispatches on the clicked view id. The flash-using branches first call stopFlash and reset
     * whichever power or strobe image was showing on, so only one mode appears active at a time.
     */
    private fun handleClick(item_id: Int) {
        when (item_id) {
            R.id.blinkButton -> {
                // From API 24 the strobe starts with no permission check. Below that, the CAMERA
                // permission must be granted, otherwise it is requested, and a grant re-clicks
                // this button from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startStrobe()
                } else {
                    if (checkPermission(Manifest.permission.CAMERA)) {
                        startStrobe()
                    } else {
                        ActivityCompat.requestPermissions(this@DashboardActivity, arrayOf(getPermissionString(PERMISSION_CAMERA)), GENERIC_PERM_HANDLER)
                    }
                }
            }

            R.id.cameraButton -> {
                mCameraImpl?.stopFlash()
                if (checkImageResource(this, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
                    findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
                } else if (checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
                    findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
                    findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
                }

                // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
                if (hasPermission(PERMISSION_CAMERA) >= PackageManager.PERMISSION_GRANTED) {
                    // The camera object is released and nulled before the camera screen opens, so
                    // that onStart builds a fresh one when the dashboard comes back.
                    releaseCamera()
                    startActivity(Intent(applicationContext, CameraViewActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }else{
                    // A grant for this request re-clicks the camera button, which then takes the
                    // branch above.
                    ActivityCompat.requestPermissions(this@DashboardActivity, arrayOf(getPermissionString(PERMISSION_CAMERA)), CAMERA_HANDLER)
                }
            }

            // The power button toggles. Turning it off needs only the image change because
            // stopFlash already ran. Turning it on sets the image at once and enables the flash 50
            // ms later, after the stop has taken effect.
            R.id.flashButtonOn -> {
                mCameraImpl?.stopFlash()
                if (checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
                    findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
                    findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
                }

                if (checkImageResource(this, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
                    findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
                } else {
                    findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_on)
                    Handler().postDelayed({ mCameraImpl?.enableFlashlight() }, 50)
                }
            }

            R.id.oneTouchButton -> {
                mCameraImpl?.stopFlash()
                // The one-touch image is flipped here and flipped again by scheduleOneTouchOff, so
                // after the 300 ms pulse it is back where it started.
                if (checkImageResource(this, findViewById(R.id.oneTouchButton), R.drawable.one_touch_on)) {
                    findViewById<ImageView>(R.id.oneTouchButton).setImageResource(R.drawable.one_touch_off)
                } else {
                    findViewById<ImageView>(R.id.oneTouchButton).setImageResource(R.drawable.one_touch_on)
                }

                if (checkImageResource(this, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
                    findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
                } else if (checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
                    findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
                    findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
                }

                // The flash turns on 50 ms after stopFlash. scheduleOneTouchOff turns it off again
                // 300 ms later and flips the image back, and the button stays unclickable until then.
                Handler().postDelayed({ mCameraImpl?.enableFlashlight() }, 50)

                scheduleOneTouchOff()
                findViewById<ImageView>(R.id.oneTouchButton).isClickable = false
            }

            R.id.sosButton -> {
                mCameraImpl?.stopFlash()
                if (checkImageResource(this, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
                    findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
                } else if (checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
                    findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
                    findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
                }

                // A second press while the SOS image shows on only resets the image, because
                // stopFlash has already run above.
                if (checkImageResource(this, findViewById(R.id.sosButton), R.drawable.sos_on)) {
                    findViewById<ImageView>(R.id.sosButton).setImageResource(R.drawable.sos_off)
                } else {

                    // onClick re-enabled the buttons just before this call, so they are disabled
                    // again for the length of the Morse sequence. The 7000 ms timer then restores
                    // the SOS image and the buttons.
                    disableButtons()
                    findViewById<ImageView>(R.id.sosButton).setImageResource(R.drawable.sos_on)
                    val morseCode = "... --- ..."
                    mCameraImpl?.morseToFlash(morseCode)


                    Handler().postDelayed({
                        findViewById<ImageView>(R.id.sosButton).setImageResource(R.drawable.sos_off)
                        enableButtons()
                    }, 7000)
                }
            }
            R.id.frontFlashButton -> {
                // The button is locked and shown pressed while the front-flash screen opens. After
                // 150 ms it is unlocked and its off image is restored.
                findViewById<ImageView>(R.id.frontFlashButton).isClickable = false
                findViewById<ImageView>(R.id.frontFlashButton).setImageResource(R.drawable.front_flash_on)

                mCameraImpl?.stopFlash()
                if (checkImageResource(this, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
                    findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
                } else if (checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
                    findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
                    findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
                }
                // open frontflash intent
                startActivity(Intent(applicationContext, FrontFlash::class.java))
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)

                Handler().postDelayed({
                    findViewById<ImageView>(R.id.frontFlashButton).isClickable = true
                    findViewById<ImageView>(R.id.frontFlashButton).setImageResource(R.drawable.front_flash_off)
                }, 150)
            }
            R.id.infoButton -> {
                findViewById<ImageView>(R.id.infoButton).isClickable = false
                findViewById<ImageView>(R.id.infoButton).setImageResource(R.drawable.info_on)
                // The flash is stopped only when the strobe is running. Any other torch state is
                // left as it is while the info screen is open.
                if (checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
                    mCameraImpl?.stopFlash()
                    findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)
                }
                startActivity(Intent(applicationContext, InfoActivity::class.java))
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                Handler().postDelayed({
                    findViewById<ImageView>(R.id.infoButton).isClickable = true
                    findViewById<ImageView>(R.id.infoButton).setImageResource(R.drawable.info_off)
                }, 150)

            }
        }
    }

    /**
     * Starts or stops the strobe depending on whether the strobe image shows on. From API 24 the
     * flash is stopped first. In either branch, setStroboscopeRunning receives the state being
     * left (false when starting, true when stopping), and toggleStroboscope is called last in
     * both.
     */
    private fun startStrobe() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mCameraImpl?.stopFlash()
        }
        if (checkImageResource(this, findViewById(R.id.flashButtonOn), R.drawable.power_btn_on)) {
            findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
        }


        if (!checkImageResource(this, findViewById(R.id.blinkButton), R.drawable.blink_on)) {
            mCameraImpl?.setStroboscopeRunning(false)
            findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_on)


            // Strobe mode hides all the other buttons and shows cancel and the seek bar.
            // onBackPressed detects this mode through the hidden power button.
            allButtonsGone()
        } else {
            mCameraImpl?.setStroboscopeRunning(true)
            findViewById<ImageView>(R.id.blinkButton).setImageResource(R.drawable.blink_off)

            allButtonsVisible()
        }
        mCameraImpl?.toggleStroboscope()
    }

    /**
     * Restores the normal layout. Cancel and the seek bar are hidden again, and the strobe
     * screen's hidden buttons come back.
     */
    private fun allButtonsVisible() {
        findViewById<ImageView>(R.id.oneTouchButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.blinkButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.infoButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.cameraButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.sosButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.frontFlashButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.flashButtonOn).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.separatorLineBottom).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.cancelButton).visibility = View.GONE

        findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE

    }

    private fun allButtonsGone() {
        findViewById<ImageView>(R.id.oneTouchButton).visibility = View.GONE
        findViewById<ImageView>(R.id.blinkButton).visibility = View.GONE
        findViewById<ImageView>(R.id.infoButton).visibility = View.GONE
        findViewById<ImageView>(R.id.cameraButton).visibility = View.GONE
        findViewById<ImageView>(R.id.sosButton).visibility = View.GONE
        findViewById<ImageView>(R.id.frontFlashButton).visibility = View.GONE
        findViewById<ImageView>(R.id.flashButtonOn).visibility = View.GONE
        findViewById<ImageView>(R.id.separatorLineBottom).visibility = View.GONE
        findViewById<ImageView>(R.id.cancelButton).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.VISIBLE
    }

    /**
     * Covers the seven action buttons. Cancel and the seek bar stay usable.
     */
    private fun disableButtons() {
        findViewById<ImageView>(R.id.flashButtonOn).isClickable = false
        findViewById<ImageView>(R.id.oneTouchButton).isClickable = false
        findViewById<ImageView>(R.id.infoButton).isClickable = false
        findViewById<ImageView>(R.id.blinkButton).isClickable = false
        findViewById<ImageView>(R.id.cameraButton).isClickable = false
        findViewById<ImageView>(R.id.sosButton).isClickable = false
        findViewById<ImageView>(R.id.frontFlashButton).isClickable = false
    }

    private fun enableButtons() {
        findViewById<ImageView>(R.id.flashButtonOn).isClickable = true
        findViewById<ImageView>(R.id.oneTouchButton).isClickable = true
        findViewById<ImageView>(R.id.blinkButton).isClickable = true
        findViewById<ImageView>(R.id.infoButton).isClickable = true
        findViewById<ImageView>(R.id.cameraButton).isClickable = true
        findViewById<ImageView>(R.id.sosButton).isClickable = true
        findViewById<ImageView>(R.id.frontFlashButton).isClickable = true
    }

    /**
     * After 300 ms, flips the one-touch image to its opposite state, makes the button clickable
     * again and stops the flash. This ends the pulse started in handleClick.
     */
    private fun scheduleOneTouchOff() {
        Handler().postDelayed({
            if (checkImageResource(this, findViewById(R.id.oneTouchButton), R.drawable.one_touch_on)) {
                findViewById<ImageView>(R.id.oneTouchButton).setImageResource(R.drawable.one_touch_off)

            } else {
                findViewById<ImageView>(R.id.oneTouchButton).setImageResource(R.drawable.one_touch_on)
            }
            findViewById<ImageView>(R.id.oneTouchButton).isClickable = true
            mCameraImpl?.stopFlash()
        }, 300)
    }

    private fun setupStroboSeekBar() {

        // The range is 500 - 30 = 470, and it starts at 250.
        findViewById<SeekBar>(R.id.seekBar).max = (MAX_STROBO_DELAY - MIN_STROBO_DELAY).toInt()// Milliseconds
        findViewById<SeekBar>(R.id.seekBar).progress = 250
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // The bar is inverted so that dragging right shortens the period: progress 0 gives
                // 470 + 30 = 500 ms, 470 gives 0 + 30 = 30 ms and 250 gives 220 + 30 = 250 ms.
                // Values that change while mCameraImpl is null are dropped.
                val frequency = (seekBar.max - i) + MIN_STROBO_DELAY
                mCameraImpl?.setStroboFrequency(frequency)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    override fun onResume() {
        super.onResume()

        // On the first resume this runs on the object onStart just built. It is skipped when the
        // camera has been released.
        mCameraImpl?.handleCameraSetup()


        // Load banner ad
        mAdView?.let {
            loadAds(it)
        }
    }

    /**
     * Tells whether imageView currently shows imageResource by comparing ConstantState references.
     * This relies on drawables loaded from the same resource sharing one constant state. It
     * returns false when either argument is null or the view has no drawable. It loads the
     * resource's drawable on every call.
     */
    private fun checkImageResource(ctx: Context?, imageView: ImageView?, imageResource: Int): Boolean {
        var result = false // Assume image has changed
        var constantState: Drawable.ConstantState? = null
        if (ctx != null && imageView != null) {
            if (imageView.drawable == null) {
                return result
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                constantState = ctx.resources.getDrawable(imageResource, ctx.theme).constantState
            } else {
                constantState = ctx.resources.getDrawable(imageResource).constantState
            }

            val drawable = imageView.drawable

            if (drawable.constantState === constantState) {
                result = true
            }
        }
        return result
    }

    /**
     * When the permission is already granted, callback runs at once with true. Otherwise the
     * callback is stored in actionOnPermission and the request is sent with GENERIC_PERM_HANDLER,
     * so a grant re-clicks the strobe button. The stored callback is cleared at the start of each
     * call.
     */
    fun handlePermission(permissionId: Int, callback: (result: Boolean)->Unit){
        actionOnPermission = null
        if (hasPermission(permissionId) >= PackageManager.PERMISSION_GRANTED){
            callback(true)
        }
        else{
            isAskingPermissions = true
            actionOnPermission = callback
            ActivityCompat.requestPermissions(this@DashboardActivity, arrayOf(getPermissionString(permissionId)), GENERIC_PERM_HANDLER)
        }
    }

    fun checkPermission(permission: String) : Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns the raw checkSelfPermission value instead of a Boolean, so callers compare it
     * against PERMISSION_GRANTED themselves.
     */
    fun hasPermission(permId: Int): Int{
         return ContextCompat.checkSelfPermission(this, getPermissionString(permId))
    }

    /**
     * Maps the PERMISSION_* ids to manifest permission names. Any other id falls to the else
     * branch.
     */
    fun getPermissionString(i:Int) : String {
        when (i){
            PERMISSION_READ_STORAGE -> return Manifest.permission.READ_EXTERNAL_STORAGE
            PERMISSION_WRITE_STORAGE -> return Manifest.permission.WRITE_EXTERNAL_STORAGE
            PERMISSION_CAMERA -> return Manifest.permission.CAMERA

            else -> return ""
        }
    }

    /**
     * Holds the callback from the latest handlePermission call that had to ask. It is null after a
     * call that found the permission already granted.
     */
    var actionOnPermission: ((result:Boolean)->Unit)? = null

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        this.isAskingPermissions = false;
        // An interrupted request delivers empty results
        if (permissions.isEmpty() || grantResults.isEmpty()) return
        // Only the first permission and result are examined, which matches the single-permission
        // requests this class sends.
        val permission = permissions[0]
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Permission denied
            // check if we should show message for 'never ask again'
            if (!shouldShowRequestPermissionRationale(permission)) {
                // show permission info
                val alertDialogBuilder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(getString(R.string.info))
                        .setMessage(getString(R.string.camera_permission))
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            // Starts the settings screen as a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .setCancelable(false)

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
        else{
            // A grant re-clicks the button that triggered the request, so the original action runs
            // again through onClick, this time with permission.
            if (requestCode == GENERIC_PERM_HANDLER && grantResults.isNotEmpty()){
                if (grantResults[0] >= PackageManager.PERMISSION_GRANTED){
                    findViewById<ImageView>(R.id.blinkButton).performClick()
                }
            }
            else if (requestCode == CAMERA_HANDLER && grantResults.isNotEmpty()){
                findViewById<ImageView>(R.id.cameraButton).performClick()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // mCameraImpl is null on the first start and after releaseCamera, so this builds it in
        // both cases and keeps an existing one across plain stop and start.
        if (mCameraImpl == null) setupCameraImpl()
        // Enable uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this))
    }

    private fun setupCameraImpl() {
        mCameraImpl = MyCameraImpl.newInstance(this)
        // When the ISFLASHON setting reads true, the power image is set to on before the flash is
        // enabled. Later toggles then read the correct state from the image.
        if (Utils.readSharedSettingBoolean(this, AppConstants.ISFLASHON, true)) {
            findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_on)
            mCameraImpl?.enableFlashlight()
        } else {
            findViewById<ImageView>(R.id.flashButtonOn).setImageResource(R.drawable.power_btn_off)
        }
    }

    /**
     * Leaving the dashboard releases the camera, and the torch with it.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
        // This is skipped below API 23, where torchCallback was never set.
        torchCallback?.let { (getSystemService(Context.CAMERA_SERVICE) as CameraManager).unregisterTorchCallback(it) }
    }

    private fun releaseCamera() {
        if (mCameraImpl != null) {
            mCameraImpl!!.releaseCamera()
            // Clearing the reference makes later mCameraImpl?. calls no-ops and lets onStart
            // rebuild the object.
            mCameraImpl = null
        }
    }

    private fun loadAds(mAdView: AdView) {
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        // Once an ad loads, the view is made visible. A failed load issues the same request again.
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

    override fun onBackPressed() {
        // A hidden power button means the strobe layout is showing, so Back restores the normal
        // buttons instead of leaving the activity.
        if (findViewById<View>(R.id.flashButtonOn).visibility == View.GONE) {
            allButtonsVisible()
        } else {
            super.onBackPressed()
        }
    }
}
