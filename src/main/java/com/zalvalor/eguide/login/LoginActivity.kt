/*
 * Shows a login form for the API, optionally branded with the selected eGuide's name, logo and an
 * access-request email button. On creation it requests the eGuide matching the selected slug.
 * Pressing login or the keyboard Done action checks both fields, then sends a LoginRequest. A
 * response is treated as a failure if the account lacks access to the requested eGuide. Otherwise
 * the session is stored through AccountManager and the eGuide cache is cleared. The activity then
 * starts a forwarded intent or that eGuide's home screen and finishes with RESULT_OK. HTTP 401
 * errors show the invalid-credentials message, and other errors go to the base class handler.
 */
package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.playAnimation
import com.zalvalor.eguide.utils.createEmailIntent

import io.sentry.Sentry

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Returns true only for the Done action so that it is consumed; other IME actions keep
        // their default handling.
        findViewById<EditText>(R.id.editPassword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked()
                true
            }
            else false
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The button's own label is sent as the analytics event label.
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_BUTTON_CLICK, (it as TextView).text)
            onLoginClicked()
        }

        // If NoSelectedEGuide is thrown while building the request, no request is sent and the
        // form stays unbranded.
        try {
            // Only the first returned eGuide is used; an empty result leaves the title and logo
            // unchanged.
            sendRequest(EGuideListRequest(this, this, getParams = mapOf("slug" to eGuideSlug), listener = { response ->
                response.objects.firstOrNull()?.let(this::onEGuideLoaded)
            }))
        }
        catch(e: EGuideManager.NoSelectedEGuide) {
        }
    }

    fun animateShake() {
        val view = findViewById<View>(R.id.loginLayout)
        view.playAnimation(R.anim.shake)
    }

    fun onEGuideLoaded(eGuide: EGuide) {
        title = eGuide.name
        eGuide.institution.logo?.let { logo ->
            val view = findViewById<ImageView>(R.id.imgLogo)
            view.setNetworkImage(megApplication.volley.imageLoader, logo.prependBaseUrl(), this, resources.getDimension(R.dimen.logo_max_width).toInt())
        }

        val accessRequestEmail = eGuide.accessRequestEmailAddress
        // Without a non-blank address the request button keeps the visibility set in the layout.
        if (accessRequestEmail.isNullOrBlank()) return
        val btnRequestLogin = findViewById<View>(R.id.btnRequestLogin)
        btnRequestLogin.visibility = View.VISIBLE
        btnRequestLogin.setOnClickListener {
            val intent = createEmailIntent(accessRequestEmail,
                    eGuide.accessRequestEmailSubject, eGuide.accessRequestEmailBody)
            try {
                // Starting the email intent can fail, for example when no app handles it; the
                // error is reported to Sentry and its message is shown instead of crashing.
                startActivity(intent)
            }
            catch (e: Exception) {
                Sentry.capture(e)
                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun onLoginClicked() {
        val editUsername = findViewById<EditText>(R.id.editUsername)
        val editPassword = findViewById<EditText>(R.id.editPassword)
        // Clears errors from a previous attempt so that only the current problem is shown.
        editUsername.error = null
        editPassword.error = null

        // Fields are checked in order, so when both are empty only the username gets an error and
        // focus.
        if (editUsername.length() == 0) {
            editUsername.error = getString(R.string.username_prompt)
            editUsername.requestFocus()
            animateShake()
        }
        else if (editPassword.length() == 0) {
            editPassword.error = getString(R.string.password_prompt)
            editPassword.requestFocus()
            animateShake()
        }
        else
            login(editUsername.text.toString(), editPassword.text.toString())
    }

    fun login(username: String, password: String) {
        setProgressVisible(true)
        sendRequest(LoginRequest(username, password, {
            val requestedSlug = getEGuideSlugOrNull()
            // The account must have access to the eGuide the login was requested for
            if (requestedSlug != null && requestedSlug !in it.eguideSlugs)
                // For example, a requested slug "museum" with account slugs {"gallery"} is shown
                // as a bad username or password even though the credentials were accepted.
                onLoginFail()
            else
                onLoginSuccessful(it, requestedSlug)
        }, this))
    }

    private fun onLoginFail() {
        setProgressVisible(false)
        animateShake()
        val editPassword = findViewById<TextView>(R.id.editPassword)
        editPassword.error = getText(R.string.invalid_username_password)
        editPassword.requestFocus()
    }

    private fun onLoginSuccessful(loginResponse: LoginResponse, eGuideSlug: String?) {
        // The session is stored before the cache is evicted, so eGuides loaded afterwards are
        // fetched again rather than served from entries cached before this login.
        megApplication.accountManager.setUserLoggedIn(loginResponse)
        megApplication.eGuideLoader.eGuideCache.evictAll()
        Toast.makeText(this, getString(R.string.logged_in_success), Toast.LENGTH_LONG).show()
        if (intent.hasExtra(EXTRA_NEXT_INTENT)) {
            val nextIntent = intent.getParcelableExtra<Intent>(EXTRA_NEXT_INTENT)
            // The forwarded intent is started without CATEGORY_LAUNCHER when it has any
            // categories.
            nextIntent.categories?.remove(Intent.CATEGORY_LAUNCHER)
            startActivity(nextIntent)
        }
        else if (eGuideSlug != null)
            startActivity(HomeActivity.createIntent(this, eGuideSlug))

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onErrorResponse(error: VolleyError) {
        setProgressVisible(false)
        // This is null when there was no network response, so such errors reach the base handler
        // rather than onLoginFail.
        val statusCode = error.networkResponse?.statusCode
        when {
            statusCode == VolleySingleton.HTTP_401_UNAUTHORIZED -> {
                onLoginFail()
            }
            else -> super.onErrorResponse(error)
        }
    }

    /**
     * Toggles progress with loginForm as the view passed to the base implementation.
     */
    fun setProgressVisible(value: Boolean) {
        setProgressVisible(value, R.id.loginForm)
    }


    companion object {
        const val EXTRA_NEXT_INTENT = "next-intent"

        /**
         * Extras are added only when non-null, so hasExtra(EXTRA_NEXT_INTENT) in onLoginSuccessful
         * tells whether a next intent was given.
         */
        fun createIntent(context: Context, eGuideSlug: String? = null, next: Intent? = null): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            if (eGuideSlug != null)
                intent.putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
            if (next != null)
                intent.putExtra(EXTRA_NEXT_INTENT, next)
            return intent
        }

        /**
         * Uses only the eGuide's slug and no next intent.
         */
        fun createIntent(context: Context, eGuide: EGuide): Intent {
            return createIntent(context, eGuide.slug)
        }
    }
}
