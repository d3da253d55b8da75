/*
 * Shows and saves the organization's receipt-printing preference. onCreate fetches the settings
 * for the organization id in MainActivity.orgInfo and checks the matching radio button.
 * onSaveSattingsClick builds a new OrgAppSettings from the checked button, sends it with
 * CallWebAPI.putSettings and closes the screen on success. Both handlers catch any exception and
 * show its message in a long toast, so the screen stays open.
 */
package com.talrovik.sam.ojcorgapp

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

class PreferencesActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preferences)

        // Load preferences from the server ================
        try
        {
            val settings = CallWebAPI.getSettings(MainActivity.orgInfo.orgenizationID)

            // A null result leaves every radio button in its layout state.
            if (settings != null)
            {
                // NotSet (0) or any other unmatched value checks no button here.
                when (settings.printReceiptForSignature)
                {
                    PrintReceiptTypes.AskByEachDonation.value ->
                        findViewById<RadioButton>(R.id.rb_ask).isChecked = true

                    PrintReceiptTypes.DoNOTPrint.value ->
                        findViewById<RadioButton>(R.id.rb_dont_print).isChecked = true

                    PrintReceiptTypes.PrintAllways.value ->
                        findViewById<RadioButton>(R.id.rb_do_print).isChecked = true
                }
            }
        }
        catch (ex: Exception)
        {
            Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    fun onSaveSattingsClick(v: View)
    {
        try
        {
            // Only OrgId and printReceiptForSignature are set, so the other fields go out with
            // their defaults, such as useACH false and empty ACH numbers.
            var settings = OrgAppSettings()
            settings.OrgId = MainActivity.orgInfo.orgenizationID

            var rg = findViewById<RadioGroup>(R.id.grp_print_receipt)

            var rb_selected = rg.getCheckedRadioButtonId()

            // Stays NotSet when nothing is checked, because getCheckedRadioButtonId then
            // returns -1.
            var printReceiptType = PrintReceiptTypes.NotSet.value

            // The same PrintReceiptTypes values that onCreate reads back.
            if (rb_selected == findViewById<RadioButton>(R.id.rb_dont_print).id) printReceiptType = PrintReceiptTypes.DoNOTPrint.value
            if (rb_selected == findViewById<RadioButton>(R.id.rb_ask).id) printReceiptType = PrintReceiptTypes.AskByEachDonation.value
            if (rb_selected == findViewById<RadioButton>(R.id.rb_do_print).id) printReceiptType = PrintReceiptTypes.PrintAllways.value

            settings.printReceiptForSignature = printReceiptType

            // Send it to the server
            // ----------------------------
            var resp = CallWebAPI.putSettings(settings)

            // Success needs a non-null pair whose first element is true; otherwise the screen
            // stays open so the user can try again.
            if (resp != null && resp.first)
            {
                var t = Toast.makeText(this, "Settings were updated", Toast.LENGTH_SHORT)
                t.show()

                this.finish()
            }
            else
            {
                var t = Toast.makeText(this, "Settings were NOT updated", Toast.LENGTH_SHORT)
                t.show()
            }
        }
        catch (ex: Exception)
        {
            Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Recursive method used to disable reenable activity form controls
     */
    private fun disableEnableControls(enable: Boolean, vg: ViewGroup)
    {
        // Applies the same enabled state to each child and recurses into nested groups, so
        // controls at any depth change together.
        for (i in 0 until vg.childCount)
        {
            val child = vg.getChildAt(i)
            child.isEnabled = enable
            if (child is ViewGroup)
            {
                disableEnableControls(enable, child)
            }
        }
    }

    fun cb_use_ach_clicked(v: View)
    {
    }
}
