package com.zendazo.htmlviewer

import android.content.Context
import android.net.ConnectivityManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun click(id: Int) = activity.findViewById<LinearLayout>(id).performClick()

    @Test
    fun startShowsTheFourEntriesAndTheBannerOnceConsentIsGathered() {
        val labels = listOf(R.id.layoutWebPageCode, R.id.layoutWebView, R.id.layoutLoadHtmlFile, R.id.layoutRateUs)
            .map { (activity.findViewById<LinearLayout>(it).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("Web page code", "Web view", "Load HTML file", "Rate us"), labels)
        // The ads SDK is initialised only after consent: its callback puts the banner in place.
        assertTrue(activity.findViewById<FrameLayout>(R.id.layoutAdContainer).getChildAt(0) is AdView)
    }

    @Test
    fun rateUsOpensTheStorePage() {
        click(R.id.layoutRateUs)
        assertEquals("market://details?id=com.zendazo.htmlviewer", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun rateUsRefusesWithoutAStoreOrANetwork() {
        shadowOf(activity.application).checkActivities(true)
        click(R.id.layoutRateUs)
        assertEquals("No app is able to perform this action", ShadowToast.getTextOfLatestToast())

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(R.id.layoutRateUs)
        assertEquals("No internet connection found, Please Connect to the internet", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
