/*
 * Shows a list of Voucher objects as rows of vouchers_row_layout, each with its date, currency
 * value, reference number, last four card digits and cardholder name. On a row's void button the
 * user confirms, then the voucher is cancelled through CallWebAPI. On success it is removed from
 * the list the adapter shares, the view is refreshed and notifyChanges runs. The print button
 * fetches the card and its client account, then passes both to MainActivity.printReceipt. Errors
 * are shown as toasts.
 */
package com.talrovik.sam.ojcorgapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.alert

/**
 * When forClosedRecommendations is true, rows show no void button and get no void handler; the
 * print button is always wired.
 */
class VoucherArrayAdapter(context: Context, values: ArrayList<Voucher>, private val forClosedRecommendations: Boolean = false):
        ArrayAdapter<Voucher>(context, R.layout.vouchers_row_layout, values) {

    private var curContext: Context?= context
    /**
     * This is the same list handed to ArrayAdapter as its data, so removing a voucher here changes
     * what the adapter shows.
     */
    private var vouchers: ArrayList<Voucher>? = values
    /**
     * Runs after each successful void, following notifyDataSetChanged; the default does nothing,
     * so the owner assigns it to react to removals.
     */
    var notifyChanges : () -> Unit = {}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val inflater = curContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // convertView is never reused, so every call inflates a new row.
        val rowView = inflater.inflate(R.layout.vouchers_row_layout, parent, false)

        val voucher = vouchers!![position]

        val voucher_date = rowView.findViewById<TextView>(R.id.voucher_date)
        val voucher_value = rowView.findViewById<TextView>(R.id.voucher_value)
        val voucher_id = rowView.findViewById<TextView>(R.id.reference_no)
        val voucher_donor = rowView.findViewById<TextView>(R.id.voucher_donor)
        val voucher_last4digits = rowView.findViewById<TextView>(R.id.last4digits)
        val btnVoid = rowView.findViewById<Button>(R.id.btn_void_donation)
        val btnPrintrReceipt = rowView.findViewById<Button>(R.id.btn_print_receipt)

        voucher_date.text = MainActivity.simpleDateTimeFormatTimeOnNextRow.format(voucher.voucherDate)
        voucher_value.text = NumberFormat.getCurrencyInstance().format(voucher.voucherValue)
        voucher_id.text = voucher.voucherId.toString()
        voucher_last4digits.text = voucher.last4Digits
        voucher_donor.text = voucher.cardHolderName

        // INVISIBLE, unlike GONE, keeps the button's space, so rows stay aligned with open ones.
        btnVoid.visibility = if (forClosedRecommendations) View.INVISIBLE else View.VISIBLE

        if (!forClosedRecommendations) {
            btnVoid.setOnClickListener {
                try {
                    val cntxt = curContext!!
                    cntxt.alert("You'r about to void the selected donation\nReference# ${voucher.voucherId}\nContinue?") {
                        title = "Void donation?"
                        positiveButton("VOID") {
                            try {
                                // runBlocking holds the click thread until the cancel call
                                // returns; ret.first is the success flag and ret.second the
                                // message shown on failure.
                                var ret = runBlocking {
                                    CallWebAPI.cancelRecommendation(voucher.voucherId)
                                }

                                if (ret.first) {
                                    // The voucher captured for this row is removed by equality,
                                    // not by position, so later shifts in the list do not matter.
                                    vouchers!!.remove(voucher)
                                    notifyDataSetChanged()
                                    if (notifyChanges != null) {
                                        notifyChanges()
                                    }
                                    Toast.makeText(cntxt, "Voided", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(cntxt, ret.second, Toast.LENGTH_SHORT).show()
                                }
                            } catch (ex: Exception) {
                                Toast.makeText(cntxt, ex.message.toString(), Toast.LENGTH_SHORT).show()
                            }
                        }
                        negativeButton(android.R.string.cancel) { /* don't do anything, just close the popup */ }
                    }.show()
                } catch (ex: Exception) {
                }
            }
        }

        btnPrintrReceipt.setOnClickListener {
            try {
                val cntxt = curContext
                val ojcCardId = voucher.throughOJCCardId
                var donor : OJCCard?= null
                var cashier : ClientAccount?= null

                runBlocking {
                    if (ojcCardId != null)
                        // A voucher with no card id leaves donor null, and then no account lookup
                        // is made.
                        donor = CallWebAPI.getOJCCard(ojcCardId!!)

                    if (donor != null)
                        cashier = CallWebAPI.getClientAccount(donor!!.forClientId)
                }

                // If either lookup yields null, the !! throws and the catch below shows the error.
                MainActivity.printReceipt(cashier!!.clientAccountId, voucher.voucherValue, voucher.voucherId, cashier!!, donor!!, cntxt!!)
            } catch (ex: Exception) {
                // An exception may have a null message, so its toString is shown instead.
                Toast.makeText(curContext, ex.message ?: ex.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        return rowView
    }
}
