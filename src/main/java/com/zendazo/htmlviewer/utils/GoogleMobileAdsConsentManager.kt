package com.zendazo.htmlviewer.utils

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Gathers the user's consent through the User Messaging Platform before ads are requested.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /**
     * As a fun interface it can be passed as a lambda.
     */
    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    /** True once consent was obtained or is not required. */
    val canRequestAds: Boolean
        get() = consentInformation.canRequestAds()

    /**
     * Updates the consent information, shows the consent form when it is required, then hands
     * the form's or the update's error, or null, to the listener.
     */
    fun gatherConsent(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        // Default parameters: no debug settings and no under-age tag.
        val params = ConsentRequestParameters.Builder().build()
        // The form is considered only after the update succeeds. When the update fails, the form
        // is not shown.
        consentInformation.requestConsentInfoUpdate(activity, params, {
            // The form appears only when required. The listener gets null when no form was needed
            // or none failed.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                listener.consentGatheringComplete(formError)
            }
        }, { requestConsentError ->
            listener.consentGatheringComplete(requestConsentError)
        })
    }

    /**
     * Single shared instance, created on first use under a lock.
     */
    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees the instance once it is set.
         */
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null

        fun getInstance(context: Context) = instance ?: synchronized(this) {
            // The application context is kept so that no activity is held. Contexts passed on
            // later calls are ignored.
            instance ?: GoogleMobileAdsConsentManager(context.applicationContext).also { instance = it }
        }
    }
}
