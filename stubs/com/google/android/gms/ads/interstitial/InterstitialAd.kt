// Stand-in for the Google Mobile Ads SDK's interstitials (not served here): no ad is ever filled,
// so every load fails and the app goes straight on.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // This fails at once, on the caller's thread; the SDK reports back asynchronously.
            callback.onAdFailedToLoad(LoadAdError(3, "No fill."))
        }
    }
}

abstract class InterstitialAdLoadCallback {
    abstract fun onAdLoaded(interstitialAd: InterstitialAd)
    abstract fun onAdFailedToLoad(adError: LoadAdError)
}
