/*
 * Turns the screen into a light source: a full-screen colour panel that starts white and changes
 * to the colour of whichever swatch the user taps. onCreate paints each of the nine swatch
 * ImageViews with its colour and gives each one a click listener that repaints the panel. Each
 * swatch's colour is therefore kept in two places by hand. While the activity is in front it keeps
 * the screen on and forces full window brightness, and onPause undoes both. A banner ad loads on
 * every resume, and onStart installs an uncaught-exception handler.
 */
package com.talreria.flashlight

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.talreria.exception.UnCaughtException

class FrontFlash : AppCompatActivity() {
    /**
     * Banner from the layout; null until onCreate, loaded in onResume.
     */
    private var mAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_front_flash)
        // The panel starts white, matching the white swatch.
        setBackgroundColor(Color.WHITE)
        // This must follow setContentView, since the swatch views exist only after the layout is
        // inflated.
        setColorsOnImageView()
        MobileAds.initialize(this, getString(R.string.admobAppId))
        mAdView = findViewById(R.id.adView)

        // FLAG_LAYOUT_NO_LIMITS lets the window extend outside the screen bounds, so the colour
        // can fill the display; it is applied only from KitKat up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }


        // Each listener only repaints the panel. The colour it applies must match the one
        // setColorsOnImageView gave the same swatch, or the swatch will show a different colour
        // than it produces.
        findViewById<ImageView>(R.id.blackImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.BLACK)
            }
        })

        findViewById<ImageView>(R.id.whiteImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.WHITE)
            }
        })

        findViewById<ImageView>(R.id.redImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.RED)
            }
        })

        findViewById<ImageView>(R.id.blueImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.BLUE)
            }
        })

        findViewById<ImageView>(R.id.yellowImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.YELLOW)
            }
        })
        findViewById<ImageView>(R.id.cyanImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.CYAN)
            }
        })
        findViewById<ImageView>(R.id.magentaImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.MAGENTA)
            }
        })

        findViewById<ImageView>(R.id.greyImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.GRAY)
            }
        })

        findViewById<ImageView>(R.id.greenImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackgroundColor(Color.GREEN)
            }
        })

    }

    /**
     * Paints each swatch with the colour its click applies. Adding a colour needs a view in the
     * layout, a line here and a listener in onCreate.
     */
    private fun setColorsOnImageView() {
        findViewById<ImageView>(R.id.blackImageView).setBackgroundColor(Color.BLACK)
        findViewById<ImageView>(R.id.whiteImageView).setBackgroundColor(Color.WHITE)
        findViewById<ImageView>(R.id.redImageView).setBackgroundColor(Color.RED)
        findViewById<ImageView>(R.id.blueImageView).setBackgroundColor(Color.BLUE)
        findViewById<ImageView>(R.id.yellowImageView).setBackgroundColor(Color.YELLOW)
        findViewById<ImageView>(R.id.cyanImageView).setBackgroundColor(Color.CYAN)
        findViewById<ImageView>(R.id.magentaImageView).setBackgroundColor(Color.MAGENTA)
        findViewById<ImageView>(R.id.greyImageView).setBackgroundColor(Color.GRAY)
        findViewById<ImageView>(R.id.greenImageView).setBackgroundColor(Color.GREEN)
    }

    /**
     * Keep-screen-on and full brightness are set here and cleared in onPause, so they hold only
     * while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Make the screen max bright
        toggleBrightness(true)

        mAdView?.let { loadAds(it) }
    }

    /**
     * Undoing both in onPause rather than onStop gives the user's own brightness back as soon as
     * the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        // Disable keep on
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Un-set the max brightness
        toggleBrightness(false)
    }

    /**
     * Each call sets a new ColorDrawable on the bright_display layout, replacing the previous
     * background.
     */
    private fun setBackgroundColor(color: Int) {
        val brightDisplay = findViewById<FrameLayout>(R.id.bright_display)
        brightDisplay.background = ColorDrawable(color)
    }

    /**
     * screenBrightness is a 0..1 override for this window only. true sets 1f (full); false drops
     * the override, back to the user's brightness.
     */
    private fun toggleBrightness(increase: Boolean) {
        // The attributes are read, changed and then assigned back to the window; that assignment
        // is what applies the new brightness.
        val layoutParams = window.attributes
        layoutParams.screenBrightness = if (increase) 1f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layoutParams
    }

    /**
     * Finishes with the slide-down animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        super.finish()
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down)
    }

    /**
     * This is the same ad flow as in CameraViewActivity: the banner becomes visible once an ad
     * loads, and a failed load sends the same request again from the listener.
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

    /**
     * Each start sets an UnCaughtException built on this activity as the process-wide default
     * handler, replacing any handler set before, including the one CameraViewActivity installs.
     */
    override fun onStart() {
        super.onStart()
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this))
    }
}
