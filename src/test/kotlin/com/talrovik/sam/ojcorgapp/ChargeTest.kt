/*
 * Charges donations through the charge screen under Robolectric: a typed card through card.io, and
 * a swiped charity card or a credit card through secure-card intents, whose results the tests
 * deliver by hand with receiveResult. Each path is checked by its toast, its cleared amount field,
 * its receipt in the Printer log and, for charity cards, the reference found in the open batch.
 * The tests use model Station for card.io entry and Flex for swipe and credit card.
 */
package com.talrovik.sam.ojcorgapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.calvotro.sdk.v3.order.Order
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails
import com.calvotro.sdk.v3.payments.Payment
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChargeTest {
    /**
     * Manufacturer and model are set before signing in, so the charge screen sees them when it
     * starts.
     */
    private fun chargeScreen(email: String, password: String, model: String = "Station"): Charge_OJC_Card_Activity {
        ShadowBuild.setManufacturer("Calvotro")
        ShadowBuild.setModel(model)
        val home = TestApp.home(email, password)
        home.findViewById<Button>(R.id.btn_process_recommendation).performClick()
        return TestApp.opened(home, Charge_OJC_Card_Activity::class.java)
    }

    /** Enters the amount and a card on card.io's screen, as the host answers it. */
    private fun enterCard(charge: Charge_OJC_Card_Activity, amount: String, number: String, month: Int, year: Int, result: Int = CardIOActivity.RESULT_CARD_INFO) {
        charge.findViewById<EditText>(R.id.et_amount).setText(amount)
        charge.findViewById<Button>(R.id.btn_enter_card_number).performClick()
        // Takes the started request off the queue; the card comes back under card.io's scan-result
        // extra, with CVV 123.
        val request = shadowOf(charge).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, request.intent.component!!.className)
        shadowOf(charge).receiveResult(request.intent, result, Intent().putExtra("io.card.payment.scanResult", CreditCard(number, month, year, "123", null, null)))
    }

    private fun printed(): String {
        // Waits for the first Printer line, then joins every one logged so far.
        TestApp.waitFor { ShadowLog.getLogsForTag("Printer").isNotEmpty() }
        return ShadowLog.getLogsForTag("Printer").joinToString("\n") { it.msg }
    }

    /**
     * Checks the open batch of login 4 for the voucher, blocking on the suspend call.
     */
    private fun savedInOpenBatch(loginId: Int, voucherId: Int) =
        runBlocking { CallWebAPI.getOpenBatchRecommendations(loginId) }.any { it.voucherId == voucherId }

    @Test
    fun typedCardSavesTheDonationAndPrintsItsReceipt() {
        val charge = chargeScreen("frontdesk@bethshalom.org", "shalom-desk")
        enterCard(charge, "25", "6035001234567890", 12, 2028)
        assertEquals("Recommendation was processed successfully", ShadowToast.getTextOfLatestToast())
        // A successful charge clears the amount field.
        assertEquals("", charge.findViewById<EditText>(R.id.et_amount).text.toString())
        val receipt = printed()
        for (text in listOf("Congregation Beth Shalom", "1200 Ocean Parkway", "Goldberg Family Fund", "Last 4 digits: 7890", "\$25.00")) {
            assertTrue(text, receipt.contains(text))
        }
        // The reference number is read off the receipt and looked up in the open batch.
        val reference = Regex("Reference# (\\d+)").find(receipt)!!.groupValues[1].toInt()
        assertTrue(savedInOpenBatch(4, reference))
    }

    @Test
    fun swipedCardIsFoundByFirstAndLastFourDigits() {
        val charge = chargeScreen("frontdesk@bethshalom.org", "shalom-desk", "Flex")
        charge.findViewById<EditText>(R.id.et_amount).setText("40")
        charge.findViewById<Button>(R.id.btn_swipe_ojc_card).performClick()
        val request = shadowOf(charge).nextStartedActivityForResult
        assertEquals("clover.intent.action.START_SECURE_CARD_DATA", request.intent.action)
        // The card data holds the first and last four digits and the expiry, from which the card
        // must be found.
        shadowOf(charge).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("cardData", PaymentRequestCardDetails("6035", "3210", "0627")))
        // Matched letter for letter; this path's message is spelled differently from the
        // typed-card one.
        assertEquals("Recommendation was processed successfuly", ShadowToast.getTextOfLatestToast())
        val reference = Regex("Reference# (\\d+)").find(printed())!!.groupValues[1].toInt()
        assertTrue(savedInOpenBatch(4, reference))
    }

    /** Presses the credit card button and answers the secure payment screen with RESULT_OK. */
    private fun payByCreditCard(charge: Charge_OJC_Card_Activity, amount: String): Long {
        charge.findViewById<EditText>(R.id.et_amount).setText(amount)
        charge.findViewById<Button>(R.id.btn_swip_cc).performClick()
        // The payment request starts after background work, so the test waits for it.
        TestApp.waitFor { shadowOf(charge).peekNextStartedActivityForResult() != null }
        val request = shadowOf(charge).nextStartedActivityForResult.intent
        assertEquals("clover.intent.action.START_SECURE_PAYMENT", request.action)
        val order = Order()
        // The returned Payment carries the request's order id, so the result matches the order the
        // screen opened.
        order.id = request.getStringExtra("clover.intent.extra.ORDER_ID")
        shadowOf(charge).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("clover.intent.extra.PAYMENT", Payment(order)))
        assertEquals("", charge.findViewById<EditText>(R.id.et_amount).text.toString())
        // Returns the amount the screen asked for, in cents.
        return request.getLongExtra("clover.intent.extra.AMOUNT", 0)
    }

    @Test
    fun creditCardPaysAnOrderOfOneDonationInCents() {
        val charge = chargeScreen("frontdesk@bethshalom.org", "shalom-desk", "Flex")
        assertEquals(1250L, payByCreditCard(charge, "12.5"))
        assertTrue(printed().contains("Donation 1250"))
        assertEquals(1200L, payByCreditCard(charge, "12"))
        // 12.345 gives 1234, not 1235: the half cent is dropped, not rounded.
        assertEquals(1234L, payByCreditCard(charge, "12.345"))
    }

    @Test
    fun refusedAmountsCardsAndScans() {
        val charge = chargeScreen("frontdesk@bethshalom.org", "shalom-desk")
        charge.findViewById<Button>(R.id.btn_enter_card_number).performClick()
        // No amount gives a toast and starts no card screen.
        assertEquals("Please enter an amount to charge", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(charge).nextStartedActivityForResult)

        enterCard(charge, "10", "6035000000000000", 12, 2028)
        // Neither card is accepted, and both answer the same toast.
        assertEquals("The OJC Charity Card is not Valid", ShadowToast.getTextOfLatestToast())
        enterCard(charge, "10", "6035005555444433", 9, 2027)
        assertEquals("The OJC Charity Card is not Valid", ShadowToast.getTextOfLatestToast())
        // A canceled scan reaches the screen as RESULT_CANCELED.
        enterCard(charge, "10", "6035001234567890", 12, 2028, Activity.RESULT_CANCELED)
        assertEquals("Scan was canceled", ShadowToast.getTextOfLatestToast())
        // None of the refused attempts printed.
        assertTrue(ShadowLog.getLogsForTag("Printer").isEmpty())
    }

    @Test
    fun receiptIsAskedForOrNotPrintedAsTheOrganizationSet() {
        val asking = chargeScreen("office@ahavaschesed.org", "chesed-office")
        enterCard(asking, "30", "6035009876543210", 6, 2027)
        // This organization asks before printing; nothing prints until the positive button is
        // pressed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(ShadowLog.getLogsForTag("Printer").isEmpty())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(printed().contains("Katz Charitable Trust"))

        // Clears earlier Printer lines so the empty check below sees this organization's alone.
        ShadowLog.reset()
        val silent = chargeScreen("office@bikurcholim.org", "cholim-office", "Flex")
        payByCreditCard(silent, "18")
        assertEquals("Donation was processed successfuly", ShadowToast.getTextOfLatestToast())
        silent.findViewById<EditText>(R.id.et_amount).setText("18")
        silent.findViewById<Button>(R.id.btn_swipe_ojc_card).performClick()
        shadowOf(silent).receiveResult(shadowOf(silent).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("cardData", PaymentRequestCardDetails("6035", "7890", "1228")))
        assertEquals("Recommendation was processed successfuly", ShadowToast.getTextOfLatestToast())
        // The sleep gives a background print time to reach the log before the empty check.
        Thread.sleep(200)
        TestApp.waitFor { true }
        assertTrue(ShadowLog.getLogsForTag("Printer").isEmpty())
    }
}
