// Stand-in for the Google Mobile Ads SDK, which no registry here serves. With no ad server a load
// never completes: nothing shows and no listener is called.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}
}
