// Stand-in for the Google Mobile Ads SDK, which no registry here serves: does nothing unless
// overridden.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}
