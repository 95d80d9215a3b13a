/*
 * Bridges analytics calls from WebView JavaScript to AppsFlyer, Firebase Analytics, Amplitude and
 * Adjust. Plain and parameterized events go to the first three, while attribution and revenue
 * events go only to Adjust. User properties go to Amplitude, and the user id goes to Amplitude and
 * Firebase. Event parameters arrive as a JSON string and are converted with toMap before they
 * reach AppsFlyer and Firebase.
 */
package com.cytero.buddy

import android.content.Context
import android.webkit.JavascriptInterface

import androidx.core.os.bundleOf

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.amplitude.api.AmplitudeClient
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics

import kotlin.sequences.asSequence

import org.json.JSONArray
import org.json.JSONObject

internal class EventsInterface(
    private val context: Context,
    private val appsFlyerLib: AppsFlyerLib,
    private val firebaseAnalytics: FirebaseAnalytics,
    private val amplitude: AmplitudeClient
) {

    @JavascriptInterface
    fun reportEvent(event: String) {
        appsFlyerLib.logEvent(context, event, emptyMap())
        firebaseAnalytics.logEvent(event, null)
        amplitude.logEvent(event)
    }

    @JavascriptInterface
    fun reportEventWithParams(event: String, paramsJson: String) {
        // Malformed JSON throws JSONException here, before any SDK is called.
        val params = JSONObject(paramsJson)
        val paramsMap = params.toMap()
        appsFlyerLib.logEvent(context, event, paramsMap)
        val paramsBundle = paramsMap
            .map { (k, v) -> k to v }
            .toTypedArray()
            .let { bundleOf(*it) }

        firebaseAnalytics.logEvent(event, paramsBundle)
        // Amplitude gets the original JSONObject, while Firebase gets the Bundle built from the
        // converted pairs.
        amplitude.logEvent(event, params)
    }

    @JavascriptInterface
    fun reportAttributionEvent(eventId: String) {
        val event = AdjustEvent(eventId)
        Adjust.trackEvent(event)
    }

    @JavascriptInterface
    fun reportRevenueAttributionEvent(eventId: String, price: Double, currency: String) {
        val event = AdjustEvent(eventId)
        event.setRevenue(price, currency)
        Adjust.trackEvent(event)
    }

    @JavascriptInterface
    fun reportUserProperty(propertiesJson: String) {
        amplitude.setUserProperties(JSONObject(propertiesJson))
    }

    @JavascriptInterface
    fun setUserId(userId: String) {
        amplitude.setUserId(userId)
        firebaseAnalytics.setUserId(userId)
    }

    companion object {

        /**
         * Converts recursively: nested objects become nested maps, JSON null becomes Kotlin null,
         * and any array throws. For example, {"a":1,"b":{"c":null}} gives {a=1, b={c=null}}.
         */
        internal fun JSONObject.toMap(): Map<String, Any?> =
            keys()
                .asSequence()
                .associateWith {
                    when (val value = get(it)) {
                        is JSONArray ->
                            throw IllegalArgumentException("Can't use arrays as an event param")
                        is JSONObject -> value.toMap()
                        JSONObject.NULL -> null
                        else -> value
                    }

                }
    }
}
