/*
 * Calls the app's API helper functions and checks the JSON or status each one answers. Most
 * helpers return through kotlin.jvm.internal.Ref holders that the tests read after each suspend
 * call inside runBlocking; a few return their value directly.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiHelpersTest {
    init {
        // Touching the object runs its initializer before any test.
        TestApp
        // the app signs in through CallWebAPI, which sets Fuel's base path and credentials, before any helper runs
        CallWebAPI
    }

    /**
     * The JSON is the failure message, so a miss shows the whole answer; a null answer fails at
     * !!.
     */
    private fun assertHas(expected: String, json: String?) = assertTrue(json, json!!.contains(expected))

    @Test
    fun fetchesAnswerTheApisJson() = runBlocking {
        // One holder is reused; each helper overwrites element, so each assertion reads the latest
        // answer.
        val json = Ref.ObjectRef<String?>()
        fetchClientAccount(101, json)
        assertHas("\"CompanyName\":\"Goldberg Family Fund\"", json.element)
        // An unknown account answers null.
        assertNull(CallWebAPI.getClientAccount(999))
        fetchClosedBatchRecommendations(10, json)
        assertHas("\"VoucherID\":1001", json.element)
        // With id 0 the card is expected to be found by number and expiry; with id 2 and empty
        // number and expiry, by its id.
        fetchOJCCard(0, "6035001234567890", "1228", false, json)
        assertHas("\"OJCCardId\":1", json.element)
        fetchOJCCard(2, "", "", false, json)
        assertHas("\"CardNum\":\"6035009876543210\"", json.element)
        assertHas("\"OrgAppBatchId\":10", fetchClosedBatches(1))

        val text = Ref.ObjectRef<String>()
        fetchOrgSettings(text, 3)
        assertHas("\"PrintReceiptForSignature\":1", text.element)
        fetchOpenBatchVouchers(text, 5)
        // Batch 5 has no open vouchers, answered as an empty JSON array.
        assertEquals("[]", text.element)
        // The path is relative to the API base path.
        fetchJsonContent("clientaccount/102", text)
        assertHas("\"LastName\":\"Katz\"", text.element)
    }

    @Test
    fun donorNameComesFromTheDonationsCard() = runBlocking {
        val voucher = Voucher()
        voucher.throughOJCCardId = 2
        // Both helpers are expected to look up the name through throughOJCCardId.
        fillCardHolderName(voucher)
        assertEquals("Sarah Katz", voucher.cardHolderName)
        voucher.throughOJCCardId = 1
        setCardHolderName(voucher)
        assertEquals("Levi Goldberg", voucher.cardHolderName)
    }

    @Test
    fun putJsonGivesTheMessageForAnAmountOverTheDonorsMaximum() = runBlocking {
        val ok = Ref.BooleanRef()
        val message = Ref.ObjectRef<String>()
        // The values, 600.0 being the amount, travel in the path; no body is sent.
        putJson("clientaccount/RecommendationFromOrg/Save/101/1/4/600.0/1", null, ok, message)
        assertFalse(ok.element)
        // The API's message is matched exactly as it comes.
        assertEquals("The amount entered is more then max allowed by the donor", message.element)
    }

    @Test
    fun statusFlagsFollowTheApisAnswer() = runBlocking {
        val ok = Ref.BooleanRef()
        val answer = Ref.ObjectRef<String>()
        val settings = "{\"OrgId\":3,\"PrintReceiptForSignature\":1}"
        putJson("OrgAppSettings", settings, ok, answer)
        assertTrue(ok.element)
        // A successful PUT answers the text true.
        assertEquals("true", answer.element)

        val saved = Ref.ObjectRef<Pair<Boolean, String>>()
        putSettings(saved, settings)
        assertTrue(saved.element.first)
        // Closing a batch that does not exist gives false as the pair's first value.
        assertFalse(closeBatchResponse(999).first)

        // The same settings sent by POST are expected to fail, with ok false and an empty answer.
        postJson("OrgAppSettings", settings, ok, answer)
        assertFalse(ok.element)
        assertEquals("", answer.element)
    }
}
