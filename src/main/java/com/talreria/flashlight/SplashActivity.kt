/*
 * Shows the splash layout for two seconds, then opens the dashboard if the stored intro flag is
 * set or the intro screen otherwise, and finishes so it is not left in the back stack. The delayed
 * launch is posted on a Handler owned by the activity, and onDestroy clears that Handler so
 * nothing launches after the splash is gone.
 */
package com.talreria.flashlight

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.talreria.exception.UnCaughtException

class SplashActivity : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        handler.postDelayed(
            Runnable {
                // An unset flag reads as false, so a first launch goes to the intro.
                val isIntroShow = Utils.readSharedSettingBoolean(applicationContext, AppConstants.ISINTROSHOW, false)
                // intro already seen: go straight to the dashboard
                if (isIntroShow){
                    startActivity(Intent(applicationContext, DashboardActivity::class.java))
                }else {
                    startActivity(Intent(applicationContext, IntroActivity::class.java))
                }
                finish()
            }, 2000

        )


    }

    /**
     * Leaving the splash before the delay cancels the next screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // Each start replaces the process-wide handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this))
    }
}
