/*
 * Builds one list row per batch, showing its id, closing time and total as currency, with a button
 * that opens BatchRecommendationsActivity for that batch. The adapter keeps the context and list
 * given to its constructor and reads both in getView.
 */
package com.talrovik.sam.ojcorgapp

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.text.NumberFormat

class BatchesArrayAdaptor(context: Context, values: ArrayList<OrgAppBatch>): ArrayAdapter<OrgAppBatch>(context, R.layout.batch_row_layout, values){
    private var curContext: Context? = context
    private var batches: ArrayList<OrgAppBatch>? = values

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = curContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A fresh row is inflated on every call and convertView is not reused; attachToRoot is
        // false because the list view adds the row itself.
        val batchRowView = inflater.inflate(R.layout.batch_row_layout, parent,  false)

        val batch = batches!!.get(position)

        val labelBatchId = batchRowView.findViewById<TextView>(R.id.batch_id)
        val labelClosedOn = batchRowView.findViewById<TextView>(R.id.closed_on)
        val labelBatchTotal = batchRowView.findViewById<TextView>(R.id.batch_total)
        val btnShowDonations = batchRowView.findViewById<Button>(R.id.btn_show_donations)

        labelBatchId.text = batch.orgAppBatchId.toString()
        labelClosedOn.text = MainActivity.simpleDateTimeFormatTimeOnNextRow.format(batch.closedOn)
        labelBatchTotal.text = NumberFormat.getCurrencyInstance().format(batch.batchTotal)

        btnShowDonations.setOnClickListener() {
            try {
                // The extras mark the request as closed recommendations and carry this row's batch
                // id.
                val intent = Intent(curContext, BatchRecommendationsActivity::class.java).putExtra("ClosedRecommendations", true).putExtra("batch_id", batch.orgAppBatchId)
                ContextCompat.startActivity(curContext!!, intent, null)
            } catch (ex: Exception) {
                // A failure to start the activity is shown to the user as a short toast.
                Toast.makeText(curContext, ex.message!!, Toast.LENGTH_SHORT).show()
            }
        }

        return batchRowView
    }
}
