/*
 * Serves as the app's home screen. onCreate reads an organization id from the launching intent,
 * fetches the organization in a coroutine, parses the JSON on the UI thread into the shared
 * orgInfo, shows its name and address, and on Clover stores the Clover account in acct. The
 * companion object holds that shared state and two print helpers. Each helper builds an HTML
 * receipt, renders it into an offscreen TextView and hands it to ViewPrintJob. printReceipt reads
 * orgInfo and acct, and printBatch reads acct, so both rely on onCreate having finished its
 * background work, because reading an unset lateinit field throws.
 */
package com.talrovik.sam.ojcorgapp

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.calvotro.sdk.util.CloverAccount
import com.calvotro.sdk.util.Platform2
import com.calvotro.sdk.v1.printer.job.ViewPrintJob
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

class MainActivity : Activity() {

    companion object {
        /**
         * Shared Clover account used by both print helpers; onCreate assigns it only when
         * Platform2.isClover() is true.
         */
        lateinit var acct: Account
        lateinit var loginInfo: LoginInfo
        lateinit var orgInfo: Organization
        /**
         * Intent extra key for the organization id; onCreate reads it as a String and passes it to
         * Integer.parseInt, so it must hold a decimal integer.
         */
        val INTENT_ORG_ID = "org_id"

        /**
         * Picks the Html.fromHtml overload by API level: N and later take a mode flag, and older
         * versions only have the deprecated one-argument form.
         */
        fun fromHtml(html: String): Spanned{
            val result: Spanned
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result =  Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                result =  Html.fromHtml(html)
            }
            return result
        }
        /**
         * Prints a donation receipt only on Clover; on other platforms it does nothing. Building
         * and printing happen on a background thread through doAsync.
         */
        fun printReceipt(clientId: Int, amount: Double, certId: Int, client: ClientAccount, ojcCard: OJCCard, context: Context) {
            try {

                if (Platform2.isClover()) {
                    // doAsync calls this handler on its worker thread, so the toast is posted to
                    // the main looper instead of being shown there.
                    doAsync({ ex -> Handler(Looper.getMainLooper()).post { Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show() } }) {
                        if (Platform2.isClover()) {
                            // The dollar sign is escaped so it is a literal prefix, and # makes
                            // the integer digit optional: 5.5 becomes "$5.50" and 0.5 becomes
                            // "$.50".
                            val df = DecimalFormat("\$#.00")
                            // Address newlines become <br> because HTML rendering collapses plain
                            // newlines.
                            val receiptHtml = "<b><big><big>" + orgInfo.orgName + "</big></big></b><br>" +
                                    orgInfo.mainAddress.replace("\n", "<br>") + "<br><br>" +
                                    simpleDateFormat.format(Date()) + "<br>" +
                                    "Donor:<b> " + client.companyName+ "</b>" + "<br>" +
                                    "Last 4 digits: <b>" + ojcCard.Last4Digits() + "</b><br><br>" +
                                    "Thank you for your<br>donation of <b>" + df.format(amount) + "</b><br>" +
                                    "through your Example Giving Trust<br>" +
                                    "DAF account: <b>" + clientId + "</b><br><br>" +
                                    "<small>Reference# <b>" + certId + "</b></small><br><br>" +
                                    "<small><small>This gran recommendation is subject to the<br>review and approval of the Example Giving Trust.  <br>Submitting this recommendation indicates  <br>compliance with the Rules and Procedures governing <br>the Example Giving Trust DAF program.  <br>No goods or services where rendered in <br>exchange for this grant recommendation.</small></small>" +
                                    "<br><br><small><b>Powered by: Example Giving Trust<br>(555)010-0199</b></small>"

                            // The TextView is never attached to a window, so it has to be measured
                            // and laid out by hand before it can be drawn for printing.
                            var html2tv = TextView(context)

                            html2tv.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                            // The size is set in raw pixels rather than sp, so the printed text
                            // does not scale with the display density or the font setting.
                            html2tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,30f)
                            html2tv.setTextColor(Color.BLACK)
                            html2tv.setBackgroundColor(Color.TRANSPARENT)
                            html2tv.setText(MainActivity.fromHtml(receiptHtml))
                            // measure and layout
                            html2tv.measure(0, 0) // unspecified spec for both means wrap content
                            // Gives the view bounds equal to its measured size; without this its
                            // width and height stay zero and nothing is rendered.
                            html2tv.layout(0, 0, html2tv.measuredWidth, html2tv.measuredHeight)

                            val job = ViewPrintJob.Builder()
                                    .view(html2tv)         // the view to print as a receipt
                                    .build()
                            job.print(context, MainActivity.acct)


                        }
                    }
                }
            } catch (ex: Exception) {
                // This only sees exceptions thrown before doAsync hands work to another thread;
                // failures inside the block are shown by doAsync's handler above.
                Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Prints a summary of the given vouchers on Clover. An empty list returns at once, which
         * also keeps vouchers[0] below from failing.
         */
        fun printBatch(vouchers: List<Voucher>, cntxt: Context, closed: Boolean = false) {
            try {
                if (vouchers.size == 0) return

                if (Platform2.isClover()) {
                    doAsync({ e -> Handler(Looper.getMainLooper()).post { Toast.makeText(cntxt, e.message.toString(), Toast.LENGTH_SHORT).show() } }) {
                        // The batch number printed in the footer is taken from the first voucher
                        // only.
                        val voucherReference = vouchers[0]
                        // Currency symbol and separators follow the device's default locale,
                        // unlike the fixed "$" format in printReceipt.
                        val fmt = NumberFormat.getCurrencyInstance()
                        var total = 0.0
                        // The total is a plain Double sum of every voucher value, formatted once
                        // below.
                        vouchers.forEach { total += it.voucherValue }
                        val totalText = fmt.format(total)
                        val num = vouchers.size
                        val batchId = voucherReference.processedByBatchId
                        var batch = "<small><b>Charge card batch report</b><br><br>"
                        vouchers.forEach { voucher ->
                            batch += "Date: " + MainActivity.simpleDateTimeFormatTimeOnNextRow.format(voucher.voucherDate).replace("\n", "<br>") + "<br>"
                            batch += "Ref# " + voucher.voucherId + " <br>" +
                                    "Last 4 digits: " + voucher.last4Digits + "<br>" +
                                    "Donor: " + voucher.cardHolderName + "<br>" +
                                    "Amount: " + NumberFormat.getCurrencyInstance().format(voucher.voucherValue).padStart(35, ' ').replace(" ", "&nbsp;") + "<br><br>"
                        }
                        // The footer pads the batch total the same way so it lines up with the
                        // per-voucher amounts.
                        batch += "<br>" +
                                "Batch# <b>$batchId</b><br>" +
                                "No of recommendations: <b>$num</b><br>" +
                                "Batch Total: <b>" + totalText.padStart(35, ' ').replace(" ", "&nbsp;") + "</b><br><br>" +
                                "<b>Powered by: Example Giving Trust<br>(555)010-0199</b></small>"

                        var html2tv = TextView(cntxt)

                        html2tv.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                        html2tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,30f)
                        html2tv.setTextColor(Color.BLACK)
                        html2tv.setBackgroundColor(Color.TRANSPARENT)
                        html2tv.setText(MainActivity.fromHtml(batch))
                        // measure and layout
                        html2tv.measure(0, 0) // unspecified spec for both means wrap content
                        html2tv.layout(0, 0, html2tv.measuredWidth, html2tv.measuredHeight)

                        val job = ViewPrintJob.Builder()
                                .view(html2tv)         // the view to print as a receipt
                                .build()
                        job.print(cntxt, MainActivity.acct)
                    }
                }
            } catch (e: Exception) {
                // Catches only what is thrown before doAsync takes over, such as a failure in
                // Platform2.isClover().
                val toast = Toast.makeText(cntxt, e.message.toString(), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        /**
         * A getter builds a new formatter on each access; SimpleDateFormat is not thread-safe, and
         * the print helpers use it from background threads. hh with aaa gives 12-hour time with
         * AM/PM.
         */
        val simpleDateFormat get() = SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US)
        /**
         * Same as simpleDateFormat, but a newline separates the date from the time.
         */
        val simpleDateTimeFormatTimeOnNextRow get() = SimpleDateFormat("MM/dd/yyyy\nhh:mm:ss aaa", Locale.US)
    }





    var ccNumberRslt = ""
    var expDateRslt = ""
    var cvvRslt = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        try {
            // A missing extra throws here and is shown as a toast by the catch below.
            val orgId = intent.getStringExtra(INTENT_ORG_ID) ?: throw IllegalStateException("field $INTENT_ORG_ID missing in Intent")
            // load the organization details in the background, then show them on the UI thread
             GlobalScope.launch {
                // The network call runs inside the coroutine so it stays off the main thread.
                val orgs = CallWebAPI.getOrganizationFull(Integer.parseInt(orgId), "", "")
                 // View and field updates are switched back to the UI thread.
                 runOnUiThread {
                     // An empty response skips parsing, so orgInfo stays unset and the labels keep
                     // their layout defaults.
                     if (orgs.length > 0) {
                         try {
                             // Expects a top-level JSON array and uses only its first element; any
                             // other shape fails the cast and is logged below.
                             val orgArray = Parser().parse(orgs.reader()) as JsonArray<JsonObject>
                             orgInfo = Organization()
                             val m = orgArray[0]
                             orgInfo.orgenizationID = Integer.parseInt(orgId)
                             orgInfo.orgName= m["OrgName"].toString()
                             val defaultAddress = m["DefaultAddress"] as JsonObject

                             orgInfo.mainAddress = defaultAddress["FullAddress"].toString()
                             val tv = findViewById(R.id.tv_org_name) as TextView
                             tv.text = orgInfo.orgName
                             val tv1 = findViewById(R.id.tv_org_address) as TextView
                             tv1.text = orgInfo.mainAddress
                             // The preferences button is shown only on Clover.
                             if (!Platform2.isClover()) {
                                 val btn = findViewById(R.id.btn_show_preferences) as Button
                                 btn.visibility = View.GONE
                             }

                         } catch (je: Exception) {
                             // Parse errors are only logged, so the screen stays up without
                             // organization details.
                             Log.e("MYAPP", "unexpected JSON exception", je)

                         }
                     }

                     // The account is fetched whether or not parsing succeeded, as long as the
                     // device is Clover.
                     if (Platform2.isClover()) {
                         MainActivity.acct = CloverAccount.getAccount(this@MainActivity)
                     }
                }
            }

        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()

        }

    }


    /**
     * Opens the card charge screen; any failure to start it is shown as a toast.
     */
    fun onProcessRecommendation(v : View) {
        try {
            startActivity(Intent(this, Charge_OJC_Card_Activity::class.java))
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()

        }
    }

    /**
     * Opens the list of open batch recommendations.
     */
    fun onGetBatchRecommendations(v : View) {
        try {
            startActivity(Intent(this, BatchRecommendationsActivity::class.java))

        } catch (e: Exception) {
            val toast = Toast.makeText(this, e.message!!, Toast.LENGTH_SHORT)
            toast.show()
        }
    }
    /**
     * Opens the preferences screen, which can be reached only on Clover because onCreate hides the
     * button elsewhere.
     */
    fun onShowPreferences(v : View) {
        try {
            startActivity(Intent(this, PreferencesActivity::class.java))

        } catch (e: Exception) {
            val toast = Toast.makeText(this, e.message!!, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Opens the list of closed batches.
     */
    fun onGetClosedBatches(v : View) {
        try {
            startActivity(Intent(this, ClosedBatchActivity::class.java))

        } catch (e: Exception) {
            val toast = Toast.makeText(this, e.message!!, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    fun onPrintReceiptPress(v : View) {

    }
}
