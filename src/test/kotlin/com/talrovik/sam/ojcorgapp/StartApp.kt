package com.talrovik.sam.ojcorgapp

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, against the API stand-in: signs in on LoginActivity with
 * -Demail and -Dpassword and prints what the home screen shows (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val home = TestApp.home(System.getProperty("email"), System.getProperty("password"))
        println(home.findViewById<TextView>(R.id.tv_org_name).text)
        println(home.findViewById<TextView>(R.id.tv_org_address).text)
    }
}
