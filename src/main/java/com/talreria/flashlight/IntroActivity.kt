/*
 * Shows a seven-slide introduction built on the AppIntro library, each slide an IntroFragment
 * holding one drawable. Skip and Done both store ISINTROSHOW as true, open DashboardActivity with
 * a fade, and finish this activity. The slides therefore do not stay behind it on the back stack.
 */
package com.talreria.flashlight

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Window
import android.view.WindowManager

import com.github.paolorotolo.appintro.AppIntro
import com.talreria.exception.UnCaughtException

class IntroActivity : AppIntro() {
    /**
     * requestWindowFeature must come before any content view is set, so both window changes
     * precede super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        //Hide Status Bar
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)

        // Each slide shows one full drawable. The order of the addSlide calls below is the order
        // in which the slides appear.
        val fragmentOne = IntroFragment.newInstance(R.drawable.screen_1)
        val fragmentTwo = IntroFragment.newInstance(R.drawable.screen_2)
        val fragmentThree = IntroFragment.newInstance(R.drawable.screen_3)
        val fragmentFour = IntroFragment.newInstance(R.drawable.screen_4)
        val fragmentFive = IntroFragment.newInstance(R.drawable.screen_5)
        val fragmentSix = IntroFragment.newInstance(R.drawable.screen_6)
        val fragmentSeven = IntroFragment.newInstance(R.drawable.screen_7)

        this.addSlide(fragmentOne)
        this.addSlide(fragmentTwo)
        this.addSlide(fragmentThree)
        this.addSlide(fragmentFour)
        this.addSlide(fragmentFive)
        this.addSlide(fragmentSix)
        this.addSlide(fragmentSeven)
        // Passing false leaves swiping between slides enabled.
        setSwipeLock(false)

        // Override bar/separator color.
        setBarColor(resources.getColor(R.color.colorTransparent))
        setSeparatorColor(resources.getColor(R.color.colorIntroScreen))

        // Skip, Done, the next arrow and the indicator share one color. colorHint is the
        // indicator's second color.
        setColorSkipButton(resources.getColor(R.color.colorIntroScreen))
        setColorDoneText(resources.getColor(R.color.colorIntroScreen))
        setNextArrowColor(resources.getColor(R.color.colorIntroScreen))
        setIndicatorColor(
            resources.getColor(R.color.colorIntroScreen),
            resources.getColor(R.color.colorHint)
        )

        showSkipButton(true)
        // Shows the progress button, which moves to the next slide, alongside the Skip button
        // enabled above.
        isProgressButtonEnabled = true
        setFadeAnimation()

    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        // Do something when users tap on Skip button.
        Utils.saveSharedSettingBoolean(this, AppConstants.ISINTROSHOW, true)
        // Same stored flag and navigation as onDonePressed, so skipping and completing the intro
        // end in the same state.
        val intent = Intent(this, DashboardActivity::class.java)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes the intro, so Back from the dashboard does not return to it.
        finish()
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // Do something when users tap on Done button.
        Utils.saveSharedSettingBoolean(this, AppConstants.ISINTROSHOW, true)
        val intent = Intent(this, DashboardActivity::class.java)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Each start installs an UnCaughtException built with this activity as the default handler
        // for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this))
    }

}
