/*
 * Lists the logged-in organisation's closed batches, fetched while a progress dialog shows, and
 * shows a toast with the error if any step fails.
 */
package com.talrovik.sam.ojcorgapp

import android.app.ListActivity
import android.os.Bundle
import android.widget.Toast
import org.jetbrains.anko.indeterminateProgressDialog

class ClosedBatchActivity : ListActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closed_batch)
        val pd = indeterminateProgressDialog("Please wait while we get your data")
        try {
            pd.show()
            val batchArray = CallWebAPI.getClosedBatches(MainActivity.loginInfo.orgLoginInfoId)
            // The !! makes a null batch list throw, so the catch below reports it.
            listAdapter = BatchesArrayAdaptor(this, batchArray!!)
            pd.dismiss()
        } catch (e: Exception) {
            // Dismissing here as well keeps the dialog from staying open after a failure.
            pd.dismiss()
            // exceptions such as the one from a null batch list carry no message
            val toast = Toast.makeText(
                this,
                (e.message ?: e.toString()), Toast.LENGTH_SHORT
            )
            toast.show()
        }
    }
}
