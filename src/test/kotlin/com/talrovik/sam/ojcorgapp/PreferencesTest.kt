/*
 * Drives the preferences screen of seeded organization 4, opened from its home screen. It checks
 * that the receipt choice is loaded from the API server, saved back to it, and kept on screen when
 * the save is refused.
 */
package com.talrovik.sam.ojcorgapp

import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Setting the manufacturer first makes the home screen show the preferences button, which
     * opens PreferencesActivity.
     */
    private fun preferences(): PreferencesActivity {
        ShadowBuild.setManufacturer("Calvotro")
        val home = TestApp.home("office@hatzalah.org", "hatzalah-office")
        home.findViewById<Button>(R.id.btn_show_preferences).performClick()
        return TestApp.opened(home, PreferencesActivity::class.java)
    }

    @Test
    fun receiptChoiceIsLoadedAndSavedBack() {
        val first = preferences()
        // Organization 4 is seeded with print-receipt value 1, which this screen shows as don't
        // print.
        assertTrue(first.findViewById<RadioButton>(R.id.rb_dont_print).isChecked)
        first.findViewById<RadioButton>(R.id.rb_do_print).performClick()
        first.findViewById<Button>(R.id.btn_save_settings).performClick()
        assertEquals("Settings were updated", ShadowToast.getTextOfLatestToast())
        assertTrue(first.isFinishing)
        // Reads the setting straight from the server. The change stays there for the rest of this
        // JVM, because the server is started once per JVM.
        assertEquals(PrintReceiptTypes.PrintAllways.value, CallWebAPI.getSettings(4)!!.printReceiptForSignature)
        assertTrue(preferences().findViewById<RadioButton>(R.id.rb_do_print).isChecked)
    }

    @Test
    fun refusedSaveStaysOnTheScreen() {
        val screen = preferences()
        screen.findViewById<RadioGroup>(R.id.grp_print_receipt).clearCheck()
        screen.findViewById<Button>(R.id.btn_save_settings).performClick()
        assertEquals("Settings were NOT updated", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }
}
