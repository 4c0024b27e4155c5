package com.zendazo.htmlviewer.utils

import android.app.Activity
import android.util.DisplayMetrics
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.zendazo.htmlviewer.R

object AdaptiveBanner {

    private lateinit var adView: AdView


    /**
     * Each call creates a new AdView and replaces the stored reference, so only the most recent
     * banner is reachable here.
     */
    fun show(activity: Activity, layoutAdContainer: FrameLayout) {
        adView = AdView(activity)
        layoutAdContainer.addView(adView)
        loadBanner(activity, layoutAdContainer)
    }

    private fun loadBanner(activity: Activity, layoutAdContainer: FrameLayout) {
        // Ad unit id and size must both be set before loadAd is called.
        adView.adUnitId = activity.getString(R.string.banner_ad)
        adView.adSize = getAdSize(activity, layoutAdContainer)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun getAdSize(activity: Activity, layoutAdContainer: FrameLayout): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // Width is zero until the container has been laid out.
        var adWidthPixels = layoutAdContainer.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Adaptive sizing expects a width in dp, so pixels are divided by density: 1080 px at
        // density 3.0 gives 360 dp.
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
}
