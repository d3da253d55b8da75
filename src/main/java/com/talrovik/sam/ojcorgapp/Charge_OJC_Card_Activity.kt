/*
 * Takes a donation amount and a card, then either records a charity-card recommendation through
 * the web API or charges a regular card through the device's secure payment screen, with an
 * optional receipt. Each button handler first checks the amount field. It then starts another
 * activity with its own request code, and onActivityResult routes the returned data by that code.
 * The amount field is shared state: the handlers read it, onActivityResult reads it again, and it
 * is cleared after processing. Whether Platform.isCloverFlex() is true decides which buttons
 * appear and whether the order connector is created, connected in onCreate and disconnected in
 * onDestroy.
 */
package com.talrovik.sam.ojcorgapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.calvotro.sdk.util.Platform
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob
import com.calvotro.sdk.v3.order.LineItem
import com.calvotro.sdk.v3.order.Order
import com.calvotro.sdk.v3.order.OrderV3Connector
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails
import com.calvotro.sdk.v3.payments.Payment

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync

class Charge_OJC_Card_Activity : Activity() {

    /**
     * The three request codes are distinct so that onActivityResult can tell which launched
     * activity is returning. Both card.io entry paths share REQUEST_MANUAL_ENTRY_OJC.
     */
    private val REQUEST_SWIPE_OJC = 6000
    private val REQUEST_MANUAL_ENTRY_OJC = 6001
    internal val REQUEST_SWIPE_CC = 6002

    /**
     * Assigned and connected only on the Flex branch of onCreate. onProcessCC and the
     * REQUEST_SWIPE_CC result dereference it with !!, and those paths are reachable only through
     * the swipe buttons that the same branch makes visible.
     */
    internal var orderCnnctr: OrderV3Connector? = null

    /**
     * Filled with the full number from a card.io result in the manual-entry branch of
     * onActivityResult.
     */
    private var ccNumberRslt : String = ""
    /**
     * Built as a four-character MMYY string in the manual-entry branch and passed to the card
     * lookup.
     */
    private var expDateRslt : String = ""
    private var cvvRslt: String = ""

    private val mHideHandler = Handler()
    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        val layout = findViewById<LinearLayout>(R.id.fullscreen_content)
        // The combined flags hide the status and navigation bars in sticky immersive mode while
        // keeping the layout stable, so content is laid out as if the bars were absent.
        layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        val actionBar = actionBar
        actionBar?.show()
    }
    /**
     * Set to true once onCreate has finished choosing which buttons to show.
     */
    private var mVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_charge__ojc__card)

        val actionBar = actionBar
        actionBar?.setDisplayHomeAsUpEnabled(true);

        // The two device kinds get disjoint entry methods. Other devices get camera capture (the
        // manual-entry button keeps its layout visibility), while Flex gets the two swipe buttons
        // plus the order connector that card charging needs.
        if (!Platform.isCloverFlex()) {
            var button = findViewById<Button>(R.id.btn_capture_card_number)
            button.setVisibility(View.VISIBLE);

            button = findViewById<Button>(R.id.btn_swipe_ojc_card)
            button.setVisibility(View.GONE);

            button = findViewById<Button>(R.id.btn_swip_cc)
            button.setVisibility(View.GONE);
        }
        else {

            var button = findViewById<Button>(R.id.btn_capture_card_number)
            button.setVisibility(View.GONE);

            button = findViewById<Button>(R.id.btn_enter_card_number)
            button.setVisibility(View.GONE);

            button = findViewById<Button>(R.id.btn_swipe_ojc_card)
            button.setVisibility(View.VISIBLE);

            button = findViewById<Button>(R.id.btn_swip_cc)
            button.setVisibility(View.VISIBLE);

            orderCnnctr = OrderV3Connector(getApplication(), MainActivity.acct, null)
            orderCnnctr!!.connect()
        }
        mVisible = true

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)


    }


    /**
     * Every button handler calls this first, so no card or payment activity is started while the
     * field is empty. It checks only for emptiness, not whether the text is a number.
     */
    fun isAmountEntered() : Boolean {
        val amountLabel = findViewById<EditText>(R.id.et_amount)
        if (amountLabel.text == null || amountLabel.text.isEmpty())
        {
            Toast.makeText(this, "Please enter an amount to charge", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }



    /**
     * Asks the device's secure card-data screen to read a swiped charity card. The result comes
     * back under REQUEST_SWIPE_OJC with a PaymentRequestCardDetails extra named "cardData".
     */
    fun onSwipePress(v: View)
    {
        try {
            if (!isAmountEntered()) return

            val payRequestIntent = Intent("clover.intent.action.START_SECURE_CARD_DATA")
                    .putExtra("cardDataMessage", "Please swipe the donors OJC Charity Card")

                    .putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 9)

                    .putExtra("clover.intent.extra.TRANSACTION_TYPE", "cardData")
            // Any exception from building or starting the intent is caught below and its message
            // shown as a toast, so the activity stays open.
            startActivityForResult(payRequestIntent, REQUEST_SWIPE_OJC);
        }
        catch (e : java.lang.Exception)
        {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens card.io with the camera disabled, so the number is typed in. Expiry is required
     * because the result branch needs it to build the MMYY value for the card lookup.
     */
    fun onManualPress(v: View)
    {
        try {
            if (!isAmountEntered()) return

            val scanIntent = Intent(this, CardIOActivity::class.java)

                    .putExtra("io.card.payment.noCamera", true)

                    .putExtra("io.card.payment.requireExpiry", true)

                    .putExtra("io.card.payment.hideLogo", true);

            scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

            startActivityForResult(scanIntent, REQUEST_MANUAL_ENTRY_OJC);

        }
        catch (e : java.lang.Exception)
        {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same as onManualPress but with the camera allowed. Both use REQUEST_MANUAL_ENTRY_OJC, so
     * scanned and typed cards take the same result path.
     */
    fun onScanPress(v: View)
    {
        try {
            if (!isAmountEntered()) return

            val scanIntent = Intent(this, CardIOActivity::class.java)

                    .putExtra("io.card.payment.requireExpiry", true)

                    .putExtra("io.card.payment.hideLogo", true);

            scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

            startActivityForResult(scanIntent, REQUEST_MANUAL_ENTRY_OJC);

        }
        catch (e : java.lang.Exception)
        {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }



    /**
     * Charges a regular card in three steps: it converts the amount to cents, creates an order
     * holding one donation line item, and opens the secure payment screen for that order. The
     * outcome arrives in onActivityResult under REQUEST_SWIPE_CC.
     */
    fun onProcessCC(v: View)
    {
        try {
            if (!isAmountEntered()) return

            var amountLabel = findViewById<EditText>(R.id.et_amount);
            val strAmt = amountLabel.getText().toString();

            // Amount in cents
            var amountL : Long = 0
            // The text is turned into whole cents without floating point: the part before the
            // point, then the decimals padded or cut to two digits. For example, "12.5" gives
            // "12" + "50" = 1250, and "12.345" gives "12" + "34" = 1234.
            if (strAmt.contains('.'))
            {
                var cents : String =  strAmt.substringBefore('.')
                var sds :String =  strAmt.substringAfter('.')

                // The integer part is empty when the text starts with the point, so ".5" becomes
                // "0" + "50" = 50 cents.
                while (cents.length < 1)
                {
                    cents += '0'
                }

                while (sds.length < 2)
                {
                    sds += '0'
                }

                // Only the first two decimals are kept, and a text ending in the point also works:
                // "7." gives "7" + "00" = 700.
                amountL = (cents + sds.substring(0, 2)).toLong()
            }
            else
            {
                // Without a point the text is taken as whole units, so "25" becomes "2500" = 2500
                // cents.
                amountL = (strAmt + "00").toLong()
            }


            // The connector calls run in a background coroutine, and only the activity start and
            // a failure's message are posted back to the UI thread.
            GlobalScope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, e -> runOnUiThread { Toast.makeText(this@Charge_OJC_Card_Activity, e.message, Toast.LENGTH_LONG).show() } }) {

                // The order must exist first because its id is needed both to attach the line item
                // and to link the payment to it.
                val createdOrder = orderCnnctr!!.createOrder(Order())
                orderCnnctr!!.updateOrder(createdOrder)
                val orderId = createdOrder.id

                // Amount line item for the payment
                val amountLineItem = LineItem()
                amountLineItem.name = "Donation"
                // Price is the cent value computed above, matching the AMOUNT extra sent to the
                // payment screen.
                amountLineItem.price = amountL
                amountLineItem.isRevenue = true

                // Add the line items to the order
                orderCnnctr!!.addCustomLineItem(createdOrder.id, amountLineItem, false)
                orderCnnctr!!.updateOrder(createdOrder)
                val prIntent = Intent("clover.intent.action.START_SECURE_PAYMENT")
                        .putExtra("clover.intent.extra.AMOUNT", amountL)
                        .putExtra("clover.intent.extra.ORDER_ID", orderId)
                // startActivityForResult is an Activity call, so it is posted back to the UI
                // thread from the background coroutine.
                runOnUiThread {

                    startActivityForResult(prIntent, REQUEST_SWIPE_CC)
                }
            }.start()

        } catch (e: Exception) {
            // Catches failures that happen before the coroutine is launched, such as toLong
            // rejecting text like "1,5". Errors thrown inside the coroutine go to its exception
            // handler instead.
            Toast.makeText(this@Charge_OJC_Card_Activity, e.message, Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Dispatches on the request code. The two charity-card branches look up the card, record a
     * recommendation and maybe print a receipt. The regular-card branch handles a completed
     * payment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val amountLabel = findViewById<EditText>(R.id.et_amount);
        val strAmt = amountLabel.text.toString();
        // Parsed once here because both charity-card branches send the amount as a Double to
        // putRecommendation.
        val amountD : Double = strAmt.toDouble();

        if (requestCode == REQUEST_MANUAL_ENTRY_OJC) {
            if (resultCode == io.card.payment.CardIOActivity.RESULT_CARD_INFO) {
                if (data != null) {
                    val scanResult = data.getParcelableExtra<CreditCard>("io.card.payment.scanResult");

                    // Kept in a field. The lookup below passes the number straight from
                    // scanResult.
                    ccNumberRslt = scanResult.cardNumber

                    var str = "Card Number: " + scanResult.redactedCardNumber + "\n"


                    if (scanResult.isExpiryValid()) {
                        str += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n"
                        // Expiration date as MMYY
                        expDateRslt = if (scanResult.expiryMonth < 10) "0" + scanResult.expiryMonth else scanResult.expiryMonth.toString()
                        // Takes the third and fourth characters of the four-digit year. Month 7
                        // gives "07", followed by the year's last two digits.
                        expDateRslt += scanResult.expiryYear.toString().substring(2..3)
                        var ojcCard : OJCCard? = null
                        var forAcct : ClientAccount? = null;

                        //call web api service to validate the card and fetch more information about the card.
                        runBlocking {
                            // runBlocking holds this thread until the lookup returns, so the
                            // validity check below sees the result.
                            ojcCard = CallWebAPI.getOJCCard(0, scanResult.cardNumber, expDateRslt, false);
                        }

                        // A card is rejected when the lookup returns null or the card is not
                        // active. Only then is the account fetched and the recommendation sent.
                        if (ojcCard == null || (ojcCard != null && !ojcCard!!.IsActive)) {
                            Toast.makeText(this, "The OJC Charity Card is not Valid", Toast.LENGTH_SHORT).show()
                        }
                        else {
                            //fetch information about the account
                            runBlocking {
                                forAcct = if (ojcCard != null) CallWebAPI.getClientAccount(ojcCard!!.forClientId) else null
                            }

                            if (ojcCard != null && ojcCard!!.IsActive) {
                                var trnsIdResult : Pair<Boolean, String>? = null;
                                runBlocking{
                                    // The returned pair carries a success flag first. On success
                                    // the second value is parsed as an integer transaction id for
                                    // the receipt. On failure it is shown as the error message.
                                    trnsIdResult = CallWebAPI.putRecommendation(amountD, MainActivity.orgInfo!!.orgenizationID, ojcCard!!.forClientId, MainActivity.loginInfo!!.orgLoginInfoId, ojcCard!!.OJCCardId);
                                }


                                if (trnsIdResult!!.first)
                                {
                                    Toast.makeText(this, "Recommendation was processed successfully", Toast.LENGTH_SHORT).show()

                                    val settings = CallWebAPI.getSettings(MainActivity.orgInfo!!.orgenizationID)

                                    // Captures the card, account and transaction result so the
                                    // dialog's Yes button can print with the same values later.
                                    val printFunc = fun () {
                                        MainActivity.printReceipt(ojcCard!!.forClientId, amountD, trnsIdResult!!.second.toInt(), forAcct!!, ojcCard!!, this@Charge_OJC_Card_Activity )
                                    };

                                    // Three cases: DoNOTPrint skips the receipt, AskByEachDonation
                                    // shows a yes/no dialog, and any other value prints at once.
                                    if (settings!!.printReceiptForSignature != PrintReceiptTypes.DoNOTPrint.value)
                                    {
                                        if (settings!!.printReceiptForSignature == PrintReceiptTypes.AskByEachDonation.value)
                                        {
                                            alert  ("Would you like to print a receipt?", "Print receipt?") {
                                                positiveButton("Yes") {  printFunc() }
                                                negativeButton("No") {}
                                            }.show()
                                        }
                                        else // otherwise print
                                        {
                                            printFunc()
                                        }
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, trnsIdResult!!.second, Toast.LENGTH_LONG).show()
                                }
                                // Cleared after every recommendation attempt for an active card,
                                // whether it succeeded or not.
                                amountLabel.text.clear();
                            } else {
                                Toast.makeText(this, "OJC Charity Card entered is not Valid", Toast.LENGTH_SHORT).show()
                            }

                        }
                    } else {
                        Toast.makeText(this, "Exp date is not Valid", Toast.LENGTH_SHORT).show()
                    }
                }
                else
                {
                    Toast.makeText(this, "OJC Charity Card is not valid", Toast.LENGTH_SHORT).show()
                }
            }
            else
            {
                Toast.makeText(this, "Scan was canceled", Toast.LENGTH_SHORT).show()
            }
        }
        else if (requestCode == REQUEST_SWIPE_OJC) {

                // Only RESULT_OK is handled here. Any other result code, or missing data, ends the
                // branch without a message.
                if (resultCode == Activity.RESULT_OK) {

                if (data != null){
                    val cardData = data.getParcelableExtra<PaymentRequestCardDetails>("cardData")
                    val authTkn = cardData.maskedTrack2

                    val nameOnCard = cardData.cardholderName
                    val exp = cardData.exp
                    val cvv = cardData.cvv
                    // The lookup number is the first four and last four digits joined: "1234" and
                    // "5678" give "12345678".
                    var cardNumbr = cardData.first4
                    cardNumbr += cardData.last4

                    var ojcCard : OJCCard? = null

                    var forAcct : ClientAccount? = null;

                    //call web api service to validate the card and fetch more information about the card.
                    runBlocking {
                        // The expiry is passed as the card data supplies it, not rebuilt as in the
                        // manual branch.
                        ojcCard = CallWebAPI.getOJCCard(0, cardNumbr, exp, false);
                    }

                    if (ojcCard == null || (ojcCard != null && !ojcCard!!.IsActive)) {
                        Toast.makeText(this, "The OJC Charity Card is not Valid", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        //fetch information about the account
                        runBlocking {
                            forAcct = if (ojcCard != null) CallWebAPI.getClientAccount(ojcCard!!.forClientId) else null
                        }

                        var trnsIdResult : Pair<Boolean, String>? = null;
                        runBlocking{
                            trnsIdResult = CallWebAPI.putRecommendation(amountD, MainActivity.orgInfo!!.orgenizationID, ojcCard!!.forClientId, MainActivity.loginInfo!!.orgLoginInfoId, ojcCard!!.OJCCardId);
                        }

                        // Same success and printing rules as the manual branch. The amount is
                        // cleared on both outcomes once the card is valid.
                        if (trnsIdResult!!.first)
                        {
                            Toast.makeText(this, "Recommendation was processed successfuly", Toast.LENGTH_SHORT).show()
                            val settings = CallWebAPI.getSettings(MainActivity.orgInfo!!.orgenizationID)

                            val printFunc = fun () {
                                MainActivity.printReceipt(ojcCard!!.forClientId, amountD, trnsIdResult!!.second.toInt(), forAcct!!, ojcCard!!, this@Charge_OJC_Card_Activity )
                            };

                            if (settings!!.printReceiptForSignature != PrintReceiptTypes.DoNOTPrint.value)
                            {
                                if (settings!!.printReceiptForSignature == PrintReceiptTypes.AskByEachDonation.value)
                                {
                                    alert  ("Would you like to print a receipt?", "Print receipt?") {
                                        positiveButton("Yes") {  printFunc() }
                                        negativeButton("No") {}
                                    }.show()
                                }
                                else // otherwise print
                                {
                                    printFunc()
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(this, trnsIdResult!!.second, Toast.LENGTH_LONG).show()
                        }
                        amountLabel.text.clear();

                    }

                }
            }

        }
        else if (requestCode == REQUEST_SWIPE_CC) {

            // The amount is cleared as soon as the payment reports success, before any printing.
            if (resultCode == Activity.RESULT_OK) {
                amountLabel.text.clear();

                // The payment went through
                if (data != null) {
                    val paymentId = data.getStringExtra("clover.intent.extra.PAYMENT_ID")

                    val payment = data.getParcelableExtra<Payment>("clover.intent.extra.PAYMENT")


                    val settings = CallWebAPI.getSettings(MainActivity.orgInfo!!.orgenizationID)

                    // Any setting other than DoNOTPrint prints here, AskByEachDonation included,
                    // with no dialog. The success toast appears only when printing is off.
                    if (settings!!.printReceiptForSignature != PrintReceiptTypes.DoNOTPrint.value)
                    {
                        // Runs on a background thread, and any exception is reported as a toast on
                        // the UI thread.
                        doAsync({ e -> runOnUiThread { Toast.makeText(this@Charge_OJC_Card_Activity, e.message, Toast.LENGTH_LONG).show() } }) {

                            // Pauses the background thread for 5000 ms. The order is then fetched
                            // again through the connector rather than taken from the payment
                            // extra, so the receipt uses the order as stored at that moment.
                            Thread.sleep(5000)
                            val update = orderCnnctr!!.getOrder(payment.order.id)
                            val printJob = StaticPaymentPrintJob.Builder()
                                    .payment(payment)
                                    .order(update)
                                    .build()

                            printJob.print(this@Charge_OJC_Card_Activity, MainActivity.acct)

                        }

                    }
                    else
                    {
                        Toast.makeText(this, "Donation was processed successfuly", Toast.LENGTH_SHORT).show()
                    }


                }
            }

        }
    }

    /**
     * The same platform check as onCreate, so disconnect is called only where the connector was
     * created and connected.
     */
    override fun onDestroy(){
        super.onDestroy()
        if (Platform.isCloverFlex())
        {
            orderCnnctr!!.disconnect()
        }
    }

    companion object {
        private val AUTO_HIDE = true

        private val AUTO_HIDE_DELAY_MILLIS = 3000

        private val UI_ANIMATION_DELAY = 300
    }
}
