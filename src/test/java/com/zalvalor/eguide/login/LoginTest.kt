/*
 * Covers LoginActivity opened for a single eGuide: field validation, the backend's answers for
 * good, bad and unauthorised accounts, and the request-access email. loginScreen waits until the
 * eGuide's name becomes the title, so the eGuide has loaded before any field is filled. submit
 * fills both fields and clicks the button. The checks read field errors, the account manager and
 * the next started intent.
 */
package com.zalvalor.eguide.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {

    private fun loginScreen(): LoginActivity {
        val activity = launch<LoginActivity>(LoginActivity.createIntent(app, "residents-handbook"))
        // The title changing to the eGuide's name shows that its details have loaded.
        idleUntil { activity.title == "Residents Handbook" }
        return activity
    }

    private fun LoginActivity.submit(username: String, password: String) {
        findViewById<EditText>(R.id.editUsername).setText(username)
        findViewById<EditText>(R.id.editPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * Returns null when the password field has no error set.
     */
    private fun LoginActivity.passwordError() = findViewById<EditText>(R.id.editPassword).error?.toString()

    @Test
    fun `a good login stores the account and opens the eGuide`() {
        val activity = loginScreen()
        activity.submit("editor", "letmein")
        idleUntil { activity.isFinishing }

        // The stored auth string has the ApiKey scheme followed by the username and the returned
        // key, joined by a colon.
        assertEquals("ApiKey editor:k3y-editor", app.accountManager.authString)
        val next = nextStartedActivity()!!
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Home is opened for the same slug the login screen was created with.
        assertEquals("residents-handbook", next.getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG))
    }

    @Test
    fun `an empty field is flagged with a shake and nothing is sent`() {
        val activity = loginScreen()
        activity.submit("", "secret")
        assertEquals("Please enter your username", activity.findViewById<EditText>(R.id.editUsername).error.toString())
        // The shake is a view animation on the login layout, so a non-null animation shows that it
        // ran.
        assertNotNull(activity.findViewById<View>(R.id.loginLayout).animation)

        activity.submit("editor", "")
        // Submitting again clears the username error once that field is filled.
        assertNull(activity.findViewById<EditText>(R.id.editUsername).error)
        assertEquals("Please enter your password", activity.passwordError())
        assertFalse(app.accountManager.isLoggedIn)
    }

    @Test
    fun `bad credentials (401) and an account without access to the eGuide are both refused`() {
        val activity = loginScreen()
        activity.submit("editor", "wrong")
        idleUntil { activity.passwordError() == "Invalid username or password" }

        // Clearing the error first means the next wait passes only on the error set by the second
        // attempt.
        activity.findViewById<EditText>(R.id.editPassword).error = null
        // This account's credentials are accepted but it lacks the eGuide, and it gets the same
        // message as bad credentials.
        activity.submit("student", "study")
        idleUntil { activity.passwordError() == "Invalid username or password" }
        assertFalse(app.accountManager.isLoggedIn)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `request access writes an email to the eGuide's address`() {
        val activity = loginScreen()
        val button = activity.findViewById<View>(R.id.btnRequestLogin)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()

        val mail = nextStartedActivity()!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The recipient comes from the eGuide's data, and the subject names the eGuide.
        assertEquals(listOf("access@state-university.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Access to the Residents Handbook", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
