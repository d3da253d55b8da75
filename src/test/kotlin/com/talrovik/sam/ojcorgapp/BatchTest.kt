/*
 * Runs the batch screens under Robolectric from the home screen of a signed-in organization: the
 * open batch lists, voids, prints and closes, a closed batch shows its donations read-only, and
 * failing fetches still close the progress dialog. Loading happens off the main thread, so the
 * tests poll with TestApp.waitFor, and receipts are checked through log lines tagged Printer.
 */
package com.talrovik.sam.ojcorgapp

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import java.net.ServerSocket
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BatchTest {
    private fun home(): MainActivity {
        // Set before signing in, so the screens started after it see this Build.MANUFACTURER.
        ShadowBuild.setManufacturer("Calvotro")
        return TestApp.home("office@bethshalom.org", "shalom-office")
    }

    private fun loaded(batch: BatchRecommendationsActivity): BatchRecommendationsActivity {
        // The adapter is set once the batch arrives, so null means still loading.
        TestApp.waitFor { batch.listAdapter != null }
        return batch
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun text(activity: android.app.Activity, id: Int) = text(activity.window.decorView, id)

    /**
     * With a null convertView the adapter builds a fresh row, so each call shows the list's
     * current data.
     */
    private fun row(batch: BatchRecommendationsActivity, position: Int): View =
        batch.listAdapter.getView(position, null, batch.findViewById<ListView>(android.R.id.list))

    /** Presses the dialog's positive button; the dialog hands the press on through the main looper. */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printed() = ShadowLog.getLogsForTag("Printer").joinToString("\n") { it.msg }

    @Test
    fun openBatchListsVoidsPrintsAndCloses() {
        val home = home()
        home.findViewById<Button>(R.id.btn_batch_recommendations).performClick()
        val batch = loaded(TestApp.opened(home, BatchRecommendationsActivity::class.java))
        assertEquals("Batch #11", text(batch, R.id.batch_info))
        assertEquals("3", text(batch, R.id.numberOfDonation))
        // Three donations totalling 80.50.
        assertEquals("\$80.50", text(batch, R.id.totalOfDonation))
        val newest = batch.listAdapter.getItem(0) as Voucher
        assertEquals(1004, newest.voucherId)
        assertEquals("Sarah Katz", newest.cardHolderName)
        // stamped 16:45 by the API, which keeps New York time
        assertEquals(ZonedDateTime.of(2026, 12, 15, 16, 45, 0, 0, ZoneId.of("America/New_York")).toInstant().toEpochMilli(), newest.voucherDate!!.time)
        // Row 2 is Levi Goldberg's donation, the one voided next.
        assertEquals("Levi Goldberg", text(row(batch, 2), R.id.voucher_donor))

        row(batch, 2).findViewById<Button>(R.id.btn_void_donation).performClick()
        confirm()
        assertEquals("Voided", ShadowToast.getTextOfLatestToast())
        assertEquals(2, batch.listAdapter.count)
        assertEquals("2", text(batch, R.id.numberOfDonation))
        // Voiding it drops the count to 2 and the total by 12.50, from 80.50 to 68.00.
        assertEquals("\$68.00", text(batch, R.id.totalOfDonation))

        row(batch, 0).findViewById<Button>(R.id.btn_print_receipt).performClick()
        // Printing runs in the background, so the test waits for the reference line to be logged.
        TestApp.waitFor { printed().contains("Reference# 1004") }
        assertTrue(printed().contains("Katz Charitable Trust"))

        batch.findViewById<Button>(R.id.btn_close_batch).performClick()
        confirm()
        // The toast text, trailing space included, must match exactly.
        assertEquals("Batch# 11 was closed successfully ", ShadowToast.getTextOfLatestToast())
        assertTrue(batch.isFinishing)
        TestApp.waitFor { printed().contains("Batch# 11") }
        // The report printed on close lists a donor, the count left after the void and a total
        // line.
        for (text in listOf("Donor: Sarah Katz", "No of recommendations: 2", "Batch Total:")) {
            assertTrue(text, printed().contains(text))
        }
        // The closed batch keeps the 68.00 total left after the void.
        assertTrue(CallWebAPI.getClosedBatches(1)!!.any { it.orgAppBatchId == 11 && it.batchTotal == 68.0 })
    }

    @Test
    fun closedBatchShowsItsDonationsWithoutVoid() {
        val home = home()
        home.findViewById<Button>(R.id.btn_closed_batches).performClick()
        val closed = TestApp.opened(home, ClosedBatchActivity::class.java)
        val row = closed.listAdapter.getView(0, null, closed.findViewById<ListView>(android.R.id.list))
        assertEquals("10", text(row, R.id.batch_id))
        // Batch 10 is already closed, with 60.00 over two donations.
        assertEquals("\$60.00", text(row, R.id.batch_total))
        row.findViewById<Button>(R.id.btn_show_donations).performClick()

        val batch = loaded(TestApp.opened(closed, BatchRecommendationsActivity::class.java))
        assertEquals("Batch #10", text(batch, R.id.batch_info))
        assertEquals("2", text(batch, R.id.numberOfDonation))
        // A closed batch hides its close and void buttons.
        assertEquals(View.INVISIBLE, batch.findViewById<View>(R.id.btn_close_batch).visibility)
        assertEquals(View.INVISIBLE, row(batch, 0).findViewById<View>(R.id.btn_void_donation).visibility)
        batch.findViewById<Button>(R.id.btn_print_batch).performClick()
        TestApp.waitFor { printed().contains("Batch# 10") }
    }

    @Test
    fun failedFetchesCloseTheProgressDialog() {
        val home = home()
        // FuelManager.instance is shared, so the real base path is saved and put back in finally
        // for later tests.
        val api = FuelManager.instance.basePath
        // no server listens on a port that was just let go
        FuelManager.instance.basePath = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/api"
        try {
            home.findViewById<Button>(R.id.btn_closed_batches).performClick()
            TestApp.opened(home, ClosedBatchActivity::class.java)
            // Here the dialog is expected closed as soon as the screen opens; for the batch screen
            // the test polls instead.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            home.findViewById<Button>(R.id.btn_batch_recommendations).performClick()
            TestApp.opened(home, BatchRecommendationsActivity::class.java)
            TestApp.waitFor { !ShadowDialog.getLatestDialog().isShowing }
        } finally {
            FuelManager.instance.basePath = api
        }
    }
}
