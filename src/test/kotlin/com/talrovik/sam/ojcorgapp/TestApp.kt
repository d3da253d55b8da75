package com.talrovik.sam.ojcorgapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.net.BindException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the API stand-in once per test JVM and drives the app the way its users do. */
object TestApp {
    init {
        try {
            api.ApiServer.start(System.getProperty("ojc.api.port").toInt())
        } catch (e: BindException) {
            // already serving this JVM
        }
    }

    /** Runs the main looper until the background work that the app started has shown its result. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Signs in on LoginActivity; answers the intent it starts, or null when it starts nothing. */
    fun signIn(email: String, password: String): Intent? {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_email).setText(email)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        val toasts = ShadowToast.shownToastCount()
        shadowOf(login).clearNextStartedActivities()
        login.findViewById<TextView>(R.id.btn_sign_in).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts }
        return shadowOf(login).nextStartedActivity
    }

    /** Signs in and opens the home screen, waiting until it shows its organization. */
    fun home(email: String, password: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, signIn(email, password)).setup().get()
        waitFor { main.findViewById<TextView>(R.id.tv_org_name).text.isNotEmpty() }
        return main
    }

    /** Opens the screen that a button of `from` started. */
    fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started " + intent.component }
        // Robolectric lists every start among the starts for a result too: drop those seen so far.
        while (shadowOf(from).nextStartedActivityForResult != null) continue
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
