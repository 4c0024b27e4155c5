// Stand-in for the Google Mobile Ads SDK (not served here): it initialises at once and never
// fills an ad, so the app's code runs on as it does when no ad is available.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class LoadAdError(val code: Int, val message: String)

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

/** A banner that stays empty: no ad is ever filled. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) {}
}
