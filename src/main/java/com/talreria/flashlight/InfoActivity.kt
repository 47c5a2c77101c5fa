/*
 * Shows an info screen with rate, share, feedback and more-apps links, plus a switch that stores
 * whether the flash is on, and runs a repeating interstitial ad cycle. The ad is created in
 * initAds. resumeAdCycle builds and starts a CountDownTimer. When it finishes, showInterstitial
 * either shows a loaded ad or calls startAdCycle, which requests an ad if none is pending and
 * starts a new 20 s timer. Closing a shown ad calls startAdCycle again. onPause stops the timer,
 * and onResume restarts it from the milliseconds remaining when it stopped.
 */
package com.talreria.flashlight

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.ShareCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.talreria.exception.UnCaughtException

class InfoActivity : AppCompatActivity() {

    /**
     * Created in initAds. Its listener starts a fresh cycle each time a shown ad is closed.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Starts true with mTimerMilliseconds at 0, so the first onResume runs a 0 ms timer whose
     * finish calls startAdCycle and requests the first ad.
     */
    private var mAdCycleInProgress: Boolean=true
    /**
     * Updated on every 50 ms tick, so a pause keeps roughly what was left. For example, a pause 12
     * s into a 20000 ms cycle leaves about 8000, which onResume then counts down.
     */
    private var mTimerMilliseconds: Long = 0
    /**
     * Only one timer is kept, because createTimer cancels the previous one before replacing it.
     */
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * True until the first timer finishes. Both branches in onFinish still end in
     * showInterstitial.
     */
    private var isAppStarted:Boolean=true
    private var isCountDownTimerRunning: Boolean=false

    /**
     * Length of each cycle between starting an ad request and trying to show it: 20000 ms, that is
     * 20 s.
     */
    private val AD_CYCLE_MILLISECONDS:Long = 20000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_activity)

        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen's normal bounds. It is
        // only applied on API 19 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        // Goes through onBackPressed so closing also plays the slide-down transition.
        findViewById<ImageView>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
            onBackPressed()
            }
        })
        findViewById<ImageView>(R.id.rateUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    // The market: scheme targets the store app. If starting it throws, for example
                    // when nothing handles that scheme, the web store URL is opened instead.
                    val uri = Uri.parse("market://details?id=" + packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(goToMarket)
                } catch (e: Exception) {
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(goToMarket)
                }
            }
        })

        findViewById<ImageView>(R.id.shareUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Disables the four link buttons for 1000 ms so rapid taps cannot open several
                // choosers. The Handler is created on the main thread inside the click, so
                // enableButtons runs there.
                disableButtons()
                val builder = ShareCompat.IntentBuilder
                        .from(this@InfoActivity)
                builder.setType("text/plain")
                    .setChooserTitle(R.string.share_text)
                    .setText("http://play.google.com/store/apps/details?id=" + packageName)
                    .startChooser()

                Handler().postDelayed({ enableButtons() }, 1000)
            }
        })

        findViewById<ImageView>(R.id.feedback).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // ACTION_VIEW on a mailto: URI opens a mail app, with the subject taken from
                // resources.
                val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@flashlight.example"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mailSubject))
                // Without a mail app nothing handles mailto, and the tap does nothing.
                try {
                    startActivity(emailIntent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        })

        findViewById<ImageView>(R.id.moreApps).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer")))
            }
        })

        val flashLightSwitch = findViewById<Switch>(R.id.flashLightSwitch)
        // Shows the stored ISFLASHON value, or true when nothing has been saved. It is set before
        // the listener is attached, so this initial value is not written back.
        flashLightSwitch.setChecked(Utils.readSharedSettingBoolean(this@InfoActivity, AppConstants.ISFLASHON, true))
        findViewById<Switch>(R.id.flashLightSwitch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Every toggle is saved at once, so the stored value always matches the
                    // switch.
                    Utils.saveSharedSettingBoolean(
                        this@InfoActivity,
                        AppConstants.ISFLASHON, isChecked
                    )
                }
            })
        initAds()
    }

    /** Initiate ads  */
    private fun initAds() {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.admobAppId))

        // Created without loading; the first request is made in startAdCycle.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.setAdUnitId(getString(R.string.adsUnitID))
        mInterstitialAd?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                startAdCycle()
            }
        })
    }

    /** Start an ad cycle.  */
    private fun startAdCycle() {
        // A request is made only when no ad is loading or ready, so a pending or unshown ad is
        // never replaced. The timer restarts either way.
        if((!mInterstitialAd!!.isLoading && !mInterstitialAd!!.isLoaded)) {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd?.loadAd(adRequest)
        }
        resumeAdCycle(AD_CYCLE_MILLISECONDS)
    }

    /** Resume the ad cycle.  */
    private fun resumeAdCycle(milliseconds: Long) {
        // Records the full duration before any tick, so a pause before the first tick resumes with
        // the whole amount.
        mAdCycleInProgress = true
        mTimerMilliseconds = milliseconds
        createTimer(milliseconds)
        mCountDownTimer?.start()
    }

    /** Create the timer, which counts down to the end of the cycle  */
    private fun createTimer(milliseconds: Long) {
        // Cancelling first keeps an older timer from also reaching onFinish.
        mCountDownTimer?.cancel()
        mCountDownTimer = object : CountDownTimer(milliseconds, 50) {

            override fun onTick(millisUntilFinished: Long) {
                mTimerMilliseconds = millisUntilFinished
            }

            override fun onFinish() {

                // Cleared before showing the ad, so onResume does not restart the cycle while it
                // is over. startAdCycle sets it again.
                mAdCycleInProgress = false
                if(isAppStarted) {
                    isAppStarted=false
                    showInterstitial()
                } else {
                    isCountDownTimerRunning=false
                    showInterstitial()
                }
            }
        }
    }

    /** Show the ad if it's ready. Otherwise start a new cycle.  */
    private fun showInterstitial() {
        if (mInterstitialAd?.isLoaded == true) {
            // Without a network the ready ad is kept and the cycle restarts; startAdCycle will not
            // request another while it is loaded.
            if (Utils.isNetworkConnected(this))
                mInterstitialAd?.show()
            else
                startAdCycle()
        } else {
            // No ready ad: request one and wait another full cycle.
            startAdCycle()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish runs regardless of what super.onBackPressed did, so the screen always closes, and
        // the transition set after it slides the screen down.
        super.finish()
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down)
    }

    override fun onStart() {
        super.onStart()
        // Installs an UnCaughtException built with this activity as the default handler for
        // uncaught exceptions on all threads, each time the screen starts.
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this))
    }
    override fun onPause() {
        // Stops the countdown while the screen is not in the foreground, so no ad is shown then.
        // mTimerMilliseconds keeps the remainder.
        mCountDownTimer?.cancel()
        super.onPause()
    }
    override fun onResume() {
        super.onResume()

        // Only continues a cycle that was interrupted. After a timer finish it waits for
        // startAdCycle instead.
        if (mAdCycleInProgress) resumeAdCycle(mTimerMilliseconds)

    }

    /**
     * Affects only the four link buttons. The back button and the switch stay active.
     */
    fun disableButtons() {
        findViewById<ImageView>(R.id.rateUs).isClickable=false
        findViewById<ImageView>(R.id.shareUs).isClickable=false
        findViewById<ImageView>(R.id.feedback).isClickable=false
        findViewById<ImageView>(R.id.moreApps).isClickable=false
    }

    fun enableButtons() {
        findViewById<ImageView>(R.id.rateUs).isClickable=true
        findViewById<ImageView>(R.id.shareUs).isClickable=true
        findViewById<ImageView>(R.id.feedback).isClickable=true
        findViewById<ImageView>(R.id.moreApps).isClickable=true
    }
}
