/*
 * Checks the contract the page relies on: the names WebEvents get, the data they carry, and how
 * EventsInterface turns the page's JSON params into a map.
 */
package com.cytero.buddy

import com.cytero.buddy.EventsInterface.Companion.toMap
import com.cytero.features.billing.BillingManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What crosses between the page and the app: the events' names and data, and the page's event params.
 */
@RunWith(RobolectricTestRunner::class)
class PageProtocolTest {

    @Test
    fun webEventsNameAndCarryTheirData() {
        // Names follow product_<id>_status_<status in lower case>. A failure has no purchase, so
        // currency and amount are null.
        val failed = WebEvent.Payment("abc", WebEvent.Payment.Status.FAILED, null, "declined")
        assertEquals("product_abc_status_failed", failed.name)
        assertEquals(WebEventData.PaymentData(null, null, "declined"), failed.data)
        val paid = WebEvent.Payment("abc", WebEvent.Payment.Status.SUCCESSFUL, BillingManager.Purchase("t", "EUR", 5), null)
        assertEquals("product_abc_status_successful", paid.name)
        assertEquals(WebEventData.PaymentData("EUR", 5, null), paid.data)
        assertEquals("permission_granted", WebEvent.Permission.Granted.name)
        assertEquals("permission_not_granted", WebEvent.Permission.NotGranted.name)
        assertNull(WebEvent.Permission.Granted.data)
        assertEquals("fcm_token", WebEvent.FcmToken("t").name)
        assertEquals(WebEventData.FcmTokenData("t"), WebEvent.FcmToken("t").data)
    }

    @Test
    fun eventParamsKeepNestedObjectsAndNullsAndRejectArrays() {
        // JSON null becomes Kotlin null, nested objects become nested maps, and the number stays
        // an Int.
        assertEquals(
            mapOf("a" to 1, "b" to mapOf("c" to null, "d" to "e")),
            JSONObject("""{"a":1,"b":{"c":null,"d":"e"}}""").toMap()
        )
        // An array anywhere in the params is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { JSONObject("""{"a":[1]}""").toMap() }
    }
}
