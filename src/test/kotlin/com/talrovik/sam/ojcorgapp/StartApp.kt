package com.talrovik.sam.ojcorgapp

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, against the API stand-in: signs in on LoginActivity with
 * -Demail and -Dpassword and prints what the home screen shows, or the sign-in's message when it
 * opens nothing (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = TestApp.signIn(System.getProperty("email"), System.getProperty("password"))
            ?: return println(ShadowToast.getTextOfLatestToast())
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestApp.waitFor { home.findViewById<TextView>(R.id.tv_org_name).text.isNotEmpty() }
        println(home.findViewById<TextView>(R.id.tv_org_name).text)
        println(home.findViewById<TextView>(R.id.tv_org_address).text)
    }
}
