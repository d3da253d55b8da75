/*
 * Wraps a remote REST service in one Kotlin object: the init block points Fuel's shared
 * FuelManager at a base path and sets default headers, and three helpers send GET, POST or PUT
 * requests on GlobalScope and wait for them. The public methods build a relative path, call a
 * helper, and turn the JSON text into model objects with Klaxon's Parser, or return the helper's
 * result as is. GET results arrive as a String that is empty when the request throws. PUT and POST
 * results are a Pair of a success flag and the response body. Voucher and batch timestamps pass
 * through localDate, which uses the shared formatter.
 */
package com.talrovik.sam.ojcorgapp

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut

import java.io.StringReader
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Kotlin runs the init block once, on the first access to any member, so the Fuel base path and
 * headers are set before the first request goes out.
 */
object CallWebAPI {
    // object variables
    val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", java.util.Locale.US)

    // server dates are New York time; convert them to the device's zone
    private fun localDate(serverDate: String) = Date(Utility.toLocalTime(Utility.toUTC(formatter.parse(serverDate).time, TimeZone.getTimeZone("America/New_York")), TimeZone.getDefault()))

    init {
        // When the ojc.api system property is set, it replaces the default base path; the relative
        // paths built below are appended to it.
        FuelManager.instance.basePath = System.getProperty("ojc.api", "https://api.service.example:3391/api")
        // The credential text is ASCII-encoded here so it can be Base64-encoded for the Basic
        // Authorization header.
        var bArray = "api_user:api_password".toByteArray(Charsets.US_ASCII)
        // NO_WRAP keeps the Base64 text on one line, because a line break would end the header
        // value. Every request sends these headers, GETs included.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/json",
                "Authorization" to "Basic " + android.util.Base64.encodeToString(bArray, android.util.Base64.NO_WRAP))
    }

    // HTTP calls; httpGetJson and httpPutJson are also called from the helper files
    suspend fun httpGetJson(subUrl: String): String {
        // Any exception, including the one result.get() throws on a failed request, lands in the
        // catch, so an empty string stands for both a failure and an empty body.
        try {
            var content = ""
            // responseString blocks its thread, so it runs inside async on GlobalScope, and await
            // suspends this call until content has been set.
            val job = GlobalScope.async {
                val (_, _, result) = subUrl.httpGet().responseString()
                content = result.get()
            }
            // await rethrows any exception from the async block, which is how a request failure
            // reaches the catch below.
            job.await()

            return content
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * An HTTP error does not throw here: the Result is split into data and error, so an error
     * gives success=false and an empty body.
     */
    private suspend fun httpPostJson(subUrl: String, content: String? = null): Pair<Boolean, String> {
        try {
            var success = false
            var responseText = ""
            val job = GlobalScope.async {
                val request = subUrl.httpPost()
                // A null content sends no body at all; closeBatch passes an empty string instead.
                if (content != null) request.body(content)
                val (_, _, result) = request.responseString()
                val (data, error) = result
                success = error == null
                responseText = data ?: ""
            }
            job.await()
            return Pair(success, responseText)
        } catch (e: Exception) {
            return Pair(false, "")
        }
    }

    /**
     * Works the same way as httpPostJson, but sends a PUT.
     */
    suspend fun httpPutJson(subUrl: String, content: String? = null): Pair<Boolean, String> {
        try {
            var success = false
            var responseText = ""
            val job = GlobalScope.async {
                val request = subUrl.httpPut()
                if (content != null) request.body(content)
                val (_, _, result) = request.responseString()
                val (data, error) = result
                success = error == null
                responseText = data ?: ""
            }
            job.await()

            return Pair<Boolean, String>(success, responseText)

        } catch (e: Exception) {
            // Only exceptions raised outside Fuel's Result reach this catch, such as one rethrown
            // by await.
            return Pair<Boolean, String>(false, "")
        }
    }

    // Public functions and methods
    suspend fun getOrganizationFull(orgID: Int, orgName: String, taxID: String): String {
        // The name and tax ID are URL-encoded as query values. The Int ID needs no escaping in the
        // path.
        val params = "Organizations/${orgID}?orgName=${URLEncoder.encode(orgName, "UTF-8")}&taxID=${URLEncoder.encode(taxID, "UTF-8")}"
        return httpGetJson(params)
    }

    suspend fun getOrgLogins(emailAddress: String, pass: String): String {
        // Both values are URL-encoded, so characters such as & or + in them don't split or change
        // the query.
        val params = "orglogin/getorglogin?loginEmailAddress=" + URLEncoder.encode(emailAddress, "UTF-8") + "&loginPass=" + URLEncoder.encode(pass, "UTF-8")
        return httpGetJson(params)
    }

    /**
     * The defaults of 0 and empty strings let a caller search either by ID or by card number and
     * expiry. notAllDigits is sent as the onlyOne parameter.
     */
    suspend fun getOJCCard(ojcCardId: Int = 0, cardNum: String = "", expDate: String = "", notAllDigits: Boolean = true): OJCCard? {
        val params = "OJCCards/?ojcCardID=$ojcCardId&cardNum=${URLEncoder.encode(cardNum, "UTF-8")}&expDate=${URLEncoder.encode(expDate, "UTF-8")}&onlyOne=$notAllDigits"
        var bResult = ""
        runBlocking {
            bResult = httpGetJson(params)
        }
        // An empty string (the request failed) or the literal JSON null gives null instead of a
        // card.
        if (bResult.isNullOrEmpty() or (bResult == "null")) return null
        val parser = Parser()

        // Each field is read by turning the JsonObject value into a string and converting it. A
        // missing key becomes the text "null", which toInt rejects with NumberFormatException.
        val jsonResult = parser.parse(StringReader(bResult)) as JsonObject

        val ojCCard = OJCCard()

        ojCCard.OJCCardId = jsonResult["OJCCardId"].toString().toInt()
        ojCCard.CardNum = jsonResult["CardNum"].toString()
        ojCCard.expDate = jsonResult["ExpDate"].toString()
        ojCCard.forClientId = jsonResult["ForClientId"].toString().toInt()
        // toBoolean gives true only for the text "true" in any letter case; every other value
        // reads as false.
        ojCCard.IsActive = jsonResult["IsActive"].toString().toBoolean()
        ojCCard.cardHolderName = jsonResult["CardHolderName"].toString()

        return ojCCard
    }

    suspend fun getClientAccount(clientId: Int): ClientAccount? {
        val params = "clientaccount/$clientId"
        var bResult = ""
        runBlocking {
            bResult = httpGetJson(params)
        }

        if (bResult.isNullOrEmpty() or (bResult == "null")) return null

        val parser = Parser()

        val jsonResult = parser.parse(StringReader(bResult)) as JsonObject

        val clientAccount = ClientAccount()
        clientAccount.clientAccountId = jsonResult["ClientAccountID"].toString().toInt()
        clientAccount.firstName = jsonResult["FirstName"].toString()
        clientAccount.lastName = jsonResult["LastName"].toString()
        clientAccount.companyName = jsonResult["CompanyName"].toString()

        return clientAccount
    }

    /**
     * Loads the open batch for a login. Each voucher goes to ojcOrgApp.saveVoucher and is returned
     * in server order. An empty response or an empty array gives an empty list, not null.
     */
    suspend fun getOpenBatchRecommendations(loginId: Int): ArrayList<Voucher> {
        val params = "vouchers/OrgAppBatchFromApp/Org/" + loginId
        var bResult = ""
        runBlocking {
            bResult = httpGetJson(params)
        }

        val vouchers = ArrayList<Voucher>()
        if(bResult.isNullOrEmpty()) {
            return vouchers
        }


        val parser = Parser()

        // The body must be a JSON array; any other shape makes this cast throw ClassCastException.
        val jsonResult = parser.parse(StringReader(bResult)) as JsonArray<JsonObject>
        if (jsonResult.isNullOrEmpty()) return vouchers


        jsonResult.forEach {
            var voucher = Voucher()
            voucher.voucherId = it["VoucherID"].toString().toInt()
            voucher.voucherNo = it["VoucherNo"].toString().toInt()
            // localDate turns the server's New York wall-clock time into the device's zone.
            voucher.voucherDate = localDate(it["VoucherDate"].toString())
            voucher.voucherValue = it["VoucherValue"].toString().toDouble()
            voucher.last4Digits = it["Last4Digits"].toString()
            voucher.throughOJCCardId = it["ThroughOJCCardId"].toString().toInt()
            voucher.processedByBatchId = it["ProcessedByBatchId"].toString().toInt()

            // runBlocking waits for each save to finish before the voucher is added, so saves
            // happen one at a time in list order.
            runBlocking {
                ojcOrgApp.saveVoucher(voucher)
            }
            vouchers.add(voucher)
        }

        return vouchers
    }

    /**
     * Parses and saves exactly like getOpenBatchRecommendations, but looks the batch up by its own
     * ID.
     */
    suspend fun getClosedBatchRecommendations(orgAppBatchId: Int): ArrayList<Voucher> {
        val params = "vouchers/OrgAppBatch/" + orgAppBatchId
        var bResult = ""
        runBlocking {
            bResult = httpGetJson(params)
        }

        val vouchers = ArrayList<Voucher>()
        if(bResult.isNullOrEmpty()) {
            return vouchers
        }


        val parser = Parser()

        val jsonResult = parser.parse(StringReader(bResult)) as JsonArray<JsonObject>
        if (jsonResult.isNullOrEmpty()) return vouchers


        jsonResult.forEach {
            var voucher = Voucher()
            voucher.voucherId = it["VoucherID"].toString().toInt()
            voucher.voucherNo = it["VoucherNo"].toString().toInt()
            voucher.voucherDate = localDate(it["VoucherDate"].toString())
            voucher.voucherValue = it["VoucherValue"].toString().toDouble()
            voucher.last4Digits = it["Last4Digits"].toString()
            voucher.throughOJCCardId = it["ThroughOJCCardId"].toString().toInt()
            voucher.processedByBatchId = it["ProcessedByBatchId"].toString().toInt()

            runBlocking {
                ojcOrgApp.saveVoucher(voucher)
            }
            vouchers.add(voucher)
        }

        return vouchers
    }

    suspend fun putRecommendation(amount: Double, orgId: Int, clientId: Int, loginId: Int, ojcCardId: Int): Pair<Boolean, String> {
        // The amount goes into the path through Double.toString, so 12.5 becomes "/12.5/" and 10.0
        // becomes "/10.0/".
        val params = "clientaccount/RecommendationFromOrg/Save/${clientId}/${orgId}/${loginId}/${amount}/$ojcCardId"
        return httpPutJson(params)

    }

    suspend fun cancelRecommendation(voucherId: Int): Pair<Boolean, String> {
        // The two trailing zeros are fixed path segments sent with every cancel.
        val params = "vouchers/CancelVoucher/$voucherId/0/0"
        return httpPutJson(params)
    }

    /**
     * This method is not suspend: runBlocking blocks the calling thread until the PUT finishes.
     */
    fun closeBatch(batchId: Int) : Pair<Boolean, String> =
            runBlocking {
                val params = "OrgAppBatch/CloseBatch/${batchId}"
                // An empty string, unlike null, still calls request.body, so the PUT carries an
                // empty body.
                httpPutJson(params, "")
            }


    /**
     * Returns null only when the GET gives an empty string. Any other text is parsed as a single
     * JSON object.
     */
    fun getSettings(orgId: Int): OrgAppSettings?{
        val params = "OrgAppSettings/$orgId"
        var bResult = ""
        runBlocking {
            bResult = httpGetJson(params)
        }
        if (bResult.length > 0) {

            val parser = Parser()

            val jsonResult = parser.parse(StringReader(bResult)) as JsonObject

            val orgAppSettings = OrgAppSettings()

            orgAppSettings.useACH = jsonResult["UseACH"].toString().toBoolean()
            // PrintReceiptForSignature is read as an Int, while UseACH is read as a Boolean.
            orgAppSettings.printReceiptForSignature = jsonResult["PrintReceiptForSignature"].toString().toInt()
            orgAppSettings.autoBatchAt = jsonResult["AutoBatchAt"].toString()
            orgAppSettings.achRoutingNum = jsonResult["ACHRoutingNum"].toString()
            orgAppSettings.achAccountNum = jsonResult["ACHAccountNum"].toString()

            return orgAppSettings
        } else {
            return null
        }
    }

    fun putSettings(settings: OrgAppSettings) : Pair<Boolean, String>? {
        // Klaxon turns the settings object into JSON text, which becomes the body of the PUT.
        val jsonSettings = Klaxon().toJsonString(settings)
        val method = "OrgAppSettings/Save"
        var pResult: Pair<Boolean, String>? = null
        runBlocking {
            pResult = httpPutJson(method, jsonSettings)
        }
        return pResult
    }

    /**
     * Unlike the voucher methods, an empty response gives null here, while an empty JSON array
     * gives an empty list.
     */
    fun getClosedBatches(loginId: Int): ArrayList<OrgAppBatch>? {
        val params = "OrgAppBatch/ClosedBatches/$loginId"
        var bResult = ""
        runBlocking {
            bResult = httpGetJson(params)
        }

        if (bResult.isNullOrEmpty()) return null

        val closedBatches = ArrayList<OrgAppBatch>()

        val parser = Parser()

        val jsonResult = parser.parse(StringReader(bResult)) as JsonArray<JsonObject>

        jsonResult.forEach {
            var batch = OrgAppBatch()
            batch.orgAppBatchId = it["OrgAppBatchId"].toString().toInt()
            batch.openedOn = localDate(it["OpenedOn"].toString())
            // ClosedOn must match the formatter's pattern; otherwise parse throws, and the
            // exception reaches the caller.
            batch.closedOn = localDate(it["ClosedOn"].toString())
            batch.batchTotal = it["BatchTotal"].toString().toDouble()

            closedBatches.add(batch)
        }

        return closedBatches

    }
}
