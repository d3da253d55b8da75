/*
 * Shows one batch of vouchers as a list with a header of batch number, voucher count and currency
 * total, loading either the open batch of the logged-in organisation or a closed batch whose id
 * comes from the intent. onCreate shows a progress dialog and fetches the vouchers inside doAsync.
 * It then posts the list setup to the UI thread, where the vouchers are sorted, the header is
 * filled by showBatchTotals and a VoucherArrayAdapter is bound; the adapter's notifyChanges
 * callback recomputes the header. The shared vouchers field must be loaded before showBatchTotals
 * or either button handler reads it.
 */
package com.talrovik.sam.ojcorgapp

import android.app.ListActivity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import java.util.ArrayList
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog

class BatchRecommendationsActivity : ListActivity() {

    var tv_batchNo: TextView? = null
    var tv_numberOfRecommendations: TextView? = null
    var tv_totalOfDonation: TextView? = null
    /**
     * Set by the background load and null until then; if the web call returns null or an empty
     * list, no adapter is bound and neither button gets a listener.
     */
    var vouchers: ArrayList<Voucher>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_batch_recommendations)

        tv_batchNo = findViewById(R.id.batch_info) as TextView?
        tv_numberOfRecommendations = findViewById(R.id.numberOfDonation) as TextView?
        tv_totalOfDonation = findViewById(R.id.totalOfDonation) as TextView?

        var forClosedRecommendations: Boolean = intent.getBooleanExtra("ClosedRecommendations", false)


        // Only catches errors from showing the dialog and starting the task; the doAsync block
        // runs later on another thread, outside this try, and its handler shows its failures.
        try {


            var dialog = indeterminateProgressDialog(message = "Please wait while we get your data")
            dialog.show()
            doAsync({ ex ->
                dialog.dismiss()
                runOnUiThread { Toast.makeText(this@BatchRecommendationsActivity, ex.message.toString(), Toast.LENGTH_SHORT).show() }
            }) {
                // runBlocking holds the worker thread until the suspend call returns, so vouchers
                // is already assigned when the UI block below is posted.
                runBlocking {
                    if (!forClosedRecommendations) {
                        vouchers = CallWebAPI.getOpenBatchRecommendations(MainActivity.loginInfo.orgLoginInfoId)
                    } else {
                        // A missing extra falls back to 0, which is then passed to the
                        // closed-batch request.
                        val batchId: Int = intent.getIntExtra("batch_id", 0)
                        vouchers = CallWebAPI.getClosedBatchRecommendations(batchId)
                    }
                }

                // List and button setup touch views, so they are posted to the main thread; the
                // dismiss further down runs on the worker right after posting, not after this
                // block finishes.
                runOnUiThread {
                    if (vouchers != null) {
                        // This check also keeps showBatchTotals away from an empty list, where
                        // get(0) would throw.
                        if (vouchers!!.count() > 0) {

                            // Newest first, so index 0 is the latest voucher; its
                            // processedByBatchId labels the header and the close dialog.
                            vouchers!!.sortByDescending { it.voucherDate }


                            // Captured here so the close handler keeps this batch id even if the
                            // adapter later changes the list.
                            var voucher = vouchers!!.get(0)

                            showBatchTotals(forClosedRecommendations)

                            var voucherArrayAdapter = VoucherArrayAdapter(this@BatchRecommendationsActivity, vouchers!!, forClosedRecommendations)
                            listAdapter = voucherArrayAdapter

                            // Runs when the adapter reports a change, so the count and total
                            // follow edits to the list.
                            voucherArrayAdapter.notifyChanges = {
                                showBatchTotals(forClosedRecommendations)
                            }

                            var btn_close = findViewById(R.id.btn_close_batch) as Button
                            var btn_print = findViewById(R.id.btn_print_batch) as Button

                            // Only an open batch can be closed, so the close button shows only in
                            // that mode.
                            if (!forClosedRecommendations) {
                                btn_close.visibility = View.VISIBLE
                            } else {
                                btn_close.visibility = View.INVISIBLE
                            }

                            if (!forClosedRecommendations) {
                                btn_close.setOnClickListener(View.OnClickListener { view: View? ->

                                    try {
                                        alert("You'r about to close batch# ${voucher.processedByBatchId}\n\nContinue?") {
                                            title = "Close batch?"

                                            positiveButton("Close") {
                                                try {

                                                    // Printing comes first; if it throws, closeBatch is
                                                    // never called and only the exception message is
                                                    // shown.
                                                    MainActivity.printBatch(vouchers!!, this@BatchRecommendationsActivity)
                                                    var closeResult : Pair<Boolean,String?>? = CallWebAPI.closeBatch(voucher.processedByBatchId!!)
                                                    // first tells whether the server closed the batch;
                                                    // on failure second carries the message shown to the
                                                    // user.
                                                    if (closeResult!!.first) {

                                                        Toast.makeText(this@BatchRecommendationsActivity, "Batch# ${voucher.processedByBatchId!!} was closed successfully ", Toast
                                                                .LENGTH_SHORT).show()
                                                        this@BatchRecommendationsActivity.finish()
                                                    } else {
                                                        Toast.makeText(this@BatchRecommendationsActivity, closeResult.second, Toast.LENGTH_SHORT).show()
                                                    }
                                                } catch (ex: Exception) {
                                                    Toast.makeText(this@BatchRecommendationsActivity, ex.message.toString(), Toast.LENGTH_SHORT).show()
                                                }

                                            }

                                            negativeButton(android.R.string.cancel) {

                                            }

                                        }.show()
                                    } catch (ex: Exception) {
                                        Toast.makeText(this@BatchRecommendationsActivity, ex.message
                                                .toString(), Toast.LENGTH_SHORT).show()
                                    }
                                }
                                )
                            }

                            // Printing is offered for both open and closed batches and uses the
                            // current, sorted list.
                            btn_print.setOnClickListener(View.OnClickListener { view: View? ->

                                try {
                                    MainActivity.printBatch(vouchers!!, this@BatchRecommendationsActivity)
                                } catch (ex: Exception) {
                                    Toast.makeText(this@BatchRecommendationsActivity, ex.message.toString(),
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                            )
                        }
                    }

                }
                dialog.dismiss()

            }

        } catch (ex: Exception) {
            Toast.makeText(this, ex.message!!, Toast.LENGTH_SHORT).show()
        }


    }

    /**
     * Fills the header from the current vouchers. The batch number comes from the first voucher,
     * and the total is the sum of voucherValue formatted in the device locale's currency. For
     * example, values 10.0 and 2.5 give a count of 2 and a total of 12.5, which shows as $12.50 in
     * a US locale. Any failure, such as an empty list at get(0), is shown as a toast instead.
     */
    fun showBatchTotals(forClosedRecommendations: Boolean) {
        try {
            var firstRecommendation = vouchers!!.get(0)

            tv_batchNo!!.text = "Batch #" + firstRecommendation.processedByBatchId
            tv_numberOfRecommendations!!.text = vouchers!!.count().toString()

            var nf_bp_total_transactions_value = NumberFormat.getCurrencyInstance()
            var totalValue: Double = 0.0
            for (voucher in vouchers!!) {
                totalValue += voucher.voucherValue
            }
            tv_totalOfDonation!!.text = nf_bp_total_transactions_value.format(totalValue)

        } catch (ex: Exception) {
            Toast.makeText(this, ex.message.toString(), Toast.LENGTH_SHORT).show()
        }
    }


}
