package com.zalvalor.eguide

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.annotation.IdRes
import android.support.annotation.StyleRes
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.trackScreen
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkLogo
import com.zalvalor.eguide.utils.DEEP_LINK_INFORMATION
import com.zalvalor.eguide.utils.DEEP_LINK_SCHEME_EGUIDE
import com.zalvalor.eguide.utils.DEEP_LINK_SECTION
import com.zalvalor.eguide.utils.DeepLink
import com.zalvalor.eguide.utils.UNIVERSAL_LINK_PATTERN
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.changeColorLuminance
import com.zalvalor.eguide.utils.isLightColor
import com.zalvalor.eguide.utils.parseColor
import com.zalvalor.eguide.utils.parseNetworkError
import timber.log.Timber

/**
 * Base for the eGuide activities. Every network error shows a dialog, and an auth failure also
 * logs the user out.
 */
abstract class BaseActivity : AppCompatActivity(), Response.ErrorListener {

    /** Slug of the EGuide that is currently being displayed. */
    open val eGuideSlug by lazy { intent.getStringExtra(EXTRA_EGUIDE_SLUG) ?: getEGuideDeepLink()?.eGuideSlug ?: megApplication.eGuideManager.getSelectedEGuideSlug() }

    val megApplication by lazy { application as MegApplication }
    private val STATE_THEME_ID = "theme-id"

    fun getEGuideDeepLink() : DeepLink? {
        val uri = intent.data ?: return null
        if (uri.scheme == DEEP_LINK_SCHEME_EGUIDE) {
            // Handle eguide:// deep links.
            val parts = uri.pathSegments
            // Only two-segment paths count. If the first segment is neither "section" nor
            // "information", a DeepLink is still returned with just the eGuide slug.
            if (parts.size == 2) {
                return DeepLink(eGuideSlug = uri.host,
                                sectionSlug = parts[1].takeIf {parts[0] == DEEP_LINK_SECTION},
                                informationSlug = parts[1].takeIf { parts[0] == DEEP_LINK_INFORMATION })
            }
        } else if (uri.scheme.startsWith("http") && uri.host == getString(R.string.backend_url)) {
            // Handle universal links pointing to the backend host.
            val matchResult = UNIVERSAL_LINK_PATTERN.matchEntire(uri.path)
            if (matchResult != null) {
                // Group indices 2 and 4 are tied to the groups of UNIVERSAL_LINK_PATTERN and must
                // change if the pattern does.
                return DeepLink(eGuideSlug = matchResult.groups[2]?.value,
                                sectionSlug = matchResult.groups[4]?.value)
            }
        }
        return null
    }

    /** The theme applied through [setThemeAndRecreate], or null if none was applied. */
    @StyleRes
    var themeId : Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate inflates anything. This restores the theme
        // chosen by setThemeAndRecreate after recreate().
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_THEME_ID)) {
            themeId = savedInstanceState.getInt(STATE_THEME_ID)
            themeId?.let { setTheme(it) }
        }
        // recreate() and rotation pass a saved state, so a screen is tracked only once per fresh
        // launch.
        if (savedInstanceState == null) {
            trackScreen()
        }


        super.onCreate(savedInstanceState)
    }

    override fun onErrorResponse(error: VolleyError) {
        AlertDialog.Builder(this)
                .setTitle(R.string.network_error)
                .setMessage(error.parseNetworkError(this))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        // The options menu is rebuilt so it reflects the logged-out state.
        if (error is AuthFailureError) {
            megApplication.accountManager.logOut()
            invalidateOptionsMenu()
        }
    }

    fun <T> sendRequest(request: Request<T>) {
        // The tag lets onDestroy cancel every request this activity sent.
        request.tag = this
        megApplication.volley.requestQueue.add(request)
        Timber.d("Sending request: $request")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled so their callbacks never reach a destroyed activity.
        megApplication.volley.requestQueue.cancelAll(this)
        addSimpleBreadcrumb("Cancelled requests", mapOf("activity" to this.javaClass.simpleName))
    }

    /**
     * Display either the loading [progressView] or the [contentView].
     */
    fun setProgressVisible(progressVisible: Boolean, @IdRes contentView:Int = R.id.content, @IdRes progressView:Int = R.id.progress) {
        if (progressVisible) {
            findViewById<View>(progressView).visibility = View.VISIBLE
            // INVISIBLE keeps the content's layout space, so the screen doesn't jump when loading
            // ends.
            findViewById<View>(contentView).visibility = View.INVISIBLE
        } else {
            findViewById<View>(progressView).visibility = View.GONE
            findViewById<View>(contentView).visibility = View.VISIBLE
        }
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saved so onCreate reapplies the same theme after recreate().
        themeId?.let { outState?.putInt(STATE_THEME_ID, it) }
    }

    /**
     * Changes the theme if necessary and ensures that the view is loaded in the given theme.
     *
     * @return true if the theme has been changed -- in which case you can terminate execution of the onCreate method.
     */
    fun setThemeAndRecreate(@StyleRes themeId: Int): Boolean {
        // After recreate(), onCreate restores the same themeId, so a second call with that id
        // returns false instead of recreating again.
        if (this.themeId == null || themeId != this.themeId) {
            this.themeId = themeId
            recreate()
            return true
        } else {
            return false
        }
    }

    /** Changes the color and logo of the actionBar according to the given [eGuide]. Should be called after super.onCreate(). */
    fun applyActionbarStyle(eGuide: BaseEGuide, errorListener: Response.ErrorListener? = null, setLogo: Boolean = true, showHomeAsUp: Boolean = false) : Boolean {
        // Returns false, with nothing styled, when there is no action bar.
        val actionBar = supportActionBar ?: return false

        // show the title on the header
        actionBar.title = eGuide.name
        if (showHomeAsUp) actionBar.setDisplayHomeAsUpEnabled(true)

        // apply logo if provided
        if (setLogo) eGuide.actionBarLogo?.let { actionBar.setNetworkLogo(megApplication.volley.imageLoader, it.prependBaseUrl(), errorListener) }

        // apply actionbar color if provided
        val actionBarColor = eGuide.actionBarColorString?.parseColor()
        if (actionBarColor != null) {
            return setActionBarColor(actionBarColor) // this recreates the activity if necessary
        }

        return false
    }

    /**
     * Changes color of the action bar and status bar.
     * @return true if the theme was changed due to a recreate.
     */
    @Suppress("DEPRECATION")
    fun setActionBarColor(@ColorInt color: Int) : Boolean {

        val actionBar = supportActionBar ?: return false

        actionBar.setBackgroundDrawable(ColorDrawable(color))

        // set the status bar color to a darker version of the action bar color.
        window.statusBarColor = color.changeColorLuminance(-0.1f)

        // select a different theme depending on the background color.
        if (color.isLightColor()) {
            // Only light colors switch the theme. A dark color leaves the current theme in place.
            return setThemeAndRecreate(R.style.AppTheme_LightActionBar)
        }

        return false
    }

    companion object {
        const val EXTRA_EGUIDE_SLUG = "eguide-slug"
    }

}
