/*
 * Checks sign-in through TestApp.signIn against the seeded API server. A matching email and
 * password start MainActivity for the login's organization, while a wrong password shows a toast
 * and starts nothing.
 */
package com.talrovik.sam.ojcorgapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun seededLoginOpensHomeForItsOrganization() {
        val intent = TestApp.signIn("office@ahavaschesed.org", "chesed-office")!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Login 2 is seeded for organization 2, so both the string extra and the stored login id
        // are 2.
        assertEquals("2", intent.getStringExtra(MainActivity.INTENT_ORG_ID))
        assertEquals(2, MainActivity.loginInfo.orgLoginInfoId)
    }

    @Test
    fun wrongPasswordShowsToastAndStartsNothing() {
        assertNull(TestApp.signIn("office@ahavaschesed.org", "wrong"))
        assertEquals("The email or password is not valid", ShadowToast.getTextOfLatestToast())
    }
}
