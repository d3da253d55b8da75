/*
 * Checks the home screen in three cases: a missing organization id gives a toast, an id the API
 * server doesn't know leaves the name blank, and a known id shows the organization's name and
 * address. The preferences button is shown only once the device manufacturer is set.
 */
package com.talrovik.sam.ojcorgapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun withoutOrgIdShowsToast() {
        Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        assertEquals("field org_id missing in Intent", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownOrganizationLeavesTheScreenEmpty() {
        // Naming the object runs its init, which starts the API server before the activity asks it
        // for organization 9.
        TestApp
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.INTENT_ORG_ID, "9")).setup().get()
        // The name never fills for an unknown organization, so the test waits for the app's first
        // log entry under tag MYAPP instead, then checks that the name is still blank.
        TestApp.waitFor { ShadowLog.getLogsForTag("MYAPP").isNotEmpty() }
        assertEquals("", main.findViewById<TextView>(R.id.tv_org_name).text.toString())
    }

    @Test
    fun showsOrganizationAndPreferencesOnlyOnDevice() {
        val offDevice = TestApp.home("office@ahavaschesed.org", "chesed-office")
        assertEquals("Ahavas Chesed Yeshiva", offDevice.findViewById<TextView>(R.id.tv_org_name).text.toString())
        assertEquals("45 Maple Avenue\nMonsey, NY 10952", offDevice.findViewById<TextView>(R.id.tv_org_address).text.toString())
        assertEquals(View.GONE, offDevice.findViewById<View>(R.id.btn_show_preferences).visibility)

        // This manufacturer change is the only thing that separates the second home screen, whose
        // button is shown, from the first.
        ShadowBuild.setManufacturer("Calvotro")
        val onDevice = TestApp.home("office@ahavaschesed.org", "chesed-office")
        assertEquals(View.VISIBLE, onDevice.findViewById<View>(R.id.btn_show_preferences).visibility)
    }
}
