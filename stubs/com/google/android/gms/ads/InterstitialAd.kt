// Stand-in for the Google Mobile Ads SDK, which no registry here serves. With no ad server a load
// stays pending: nothing is ever loaded or shown, and no listener is called.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var isLoading = false
        private set
    val isLoaded = false

    /**
     * Ignored here, whereas the SDK's loadAd throws when no ad unit id has been set.
     */
    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(listener: AdListener) {}

    fun loadAd(request: AdRequest) {
        isLoading = true
    }

    fun show() {}
}
