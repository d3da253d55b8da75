/*
 * Shows the login form and, on sign-in, sends the typed email and password to the API in a
 * coroutine, then parses the JSON answer back on the UI thread. A good answer fills a LoginInfo,
 * stores it in MainActivity.loginInfo and starts MainActivity with the organization id; any
 * exception on the way shows a toast instead.
 */
package com.talrovik.sam.ojcorgapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The app's start: signs the organization's login in and opens the home screen for its
 * organization.
 */
class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }

    fun onSignInClick(v: View) {
        // The field text is read here, on the UI thread, before the network call leaves it.
        val email = findViewById<EditText>(R.id.et_email).text.toString()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        GlobalScope.launch {
            val login = CallWebAPI.getOrgLogins(email, password)
            // Back on the UI thread, since parsing ends in a toast or startActivity.
            runOnUiThread {
                try {
                    // The API answers null for a wrong email or password.
                    val m = Parser().parse(login.reader()) as JsonObject
                    val info = LoginInfo()
                    // A missing key gives null, whose toString is "null", so toInt throws and the
                    // catch shows the toast.
                    info.orgLoginInfoId = m["OrgLoginInfoId"].toString().toInt()
                    info.forOrgId = m["ForOrgId"].toString().toInt()
                    // Stored before startActivity, so MainActivity can read it as it starts.
                    MainActivity.loginInfo = info
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java).putExtra(MainActivity.INTENT_ORG_ID, info.forOrgId.toString()))
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, "The email or password is not valid", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
