/*
 * Helpers for showing section HTML in a WebView, plus small web tasks. setUp configures the view:
 * scripts, storage, a font size taken from preferences, a client that reports finished pages, and
 * a JavaScript bridge. loadSectionContent wraps content in a head with bundled stylesheets and an
 * optional accent style from buildAccentColorStyle, then appends the HTML_JS scripts.
 * loadTableContent uses a minimal head instead. The remaining functions strip tags, open URLs in
 * Custom Tabs with a fallback, turn Volley errors into messages, and build email intents and
 * Spanned text.
 */
package com.zalvalor.eguide.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.annotation.ColorInt
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.webkit.WebSettings
import android.webkit.WebView

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.section.JavaScriptListener
import com.zalvalor.eguide.section.SectionWebViewClient

/**
 * There are three alternatives: a whole style block, a whole script block, or any single tag,
 * including closing tags and <!DOCTYPE>. Lazy matching stops at the first closing tag, and
 * DOT_MATCHES_ALL lets blocks span lines.
 */
val htmlTagPattern = Regex("(<style.*?</style>)|(<script.*?</script>)|(<[/!]?\\w+[^<>]*?>)", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
/**
 * This is needed because the tag pattern requires a word character after "<!", so "<!--" never
 * matches it.
 */
val htmlCommentsPattern = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)
val whitespacePattern = "\\s+".toRegex()

/**
 * Steps run in this order: tags, then comments, then whitespace runs collapsed to one space; the
 * ends are not trimmed. For example, "<b>a</b>\n\n b" becomes "a b".
 */
fun String.stripHtml() = this.replace(htmlTagPattern, "")
    .replace(htmlCommentsPattern, "")
    .replace(whitespacePattern, " ")

const val ASSETS_ROOT = "file:///android_asset/"
/**
 * This block is appended after the body markup, so the scripts run once the content exists. A
 * global version variable is defined before the bundled scripts load.
 */
const val HTML_JS = """
<script src="https://cdn.ravenjs.com/3.16.1/raven.min.js" crossorigin="anonymous"></script>
<script type='text/javascript'>
    var appVersion = "5.10";
</script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}core.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}lib/jquery.min.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}lib/jquery-ui.min.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}section.js"></script>
<script type="text/javascript" language="JavaScript" src="${ASSETS_ROOT}legacy_accordions.js"></script>
"""

/**
 * The translucent class rebuilds the color as rgba at 0.5 alpha from the RGB triple. The jQuery UI
 * active border uses the changeColorLuminance(-0.1f) variant.
 */
fun buildAccentColorStyle(@ColorInt color: Int): String {
    val colorRGB = color.toColorRGB()
    val colorString = color.toColorString(false)
    val colorDarkHex = color.changeColorLuminance(-0.1f).toColorString(false)
    return """<style>
.txt-accent { color: $colorString; }
.bg-accent { background-color: $colorString; }
.bg-accent-translucent { background-color: rgba(${colorRGB.first}, ${colorRGB.second}, ${colorRGB.third}, 0.5); }
.app-wrapper:active { box-shadow: 0 0 2px 2px $colorString; }
.ui-state-active {
    background: $colorString;
    border: $colorDarkHex;
}
</style>"""
}

fun WebView.loadSectionContent(content: String, @ColorInt accentColor: Int? = null) {
    // With a null accent color, the head keeps only the bundled stylesheets.
    val accentColorStyle = if (accentColor == null) "" else buildAccentColorStyle(accentColor)
    // With BASE_URL as the base, relative links in the content resolve against the API host, while
    // assets still load through absolute file URLs.
    loadDataWithBaseURL(ApiConstants.BASE_URL, "<head>\n" +
        "    <meta name='viewport' content='width=device-width,initial-scale=1.0' />\n" +
        "    <link href=\"${ASSETS_ROOT}lib/jquery-ui.min.css\" type=\"text/css\" rel=\"stylesheet\"/>\n" +
        "    <link href=\"${ASSETS_ROOT}section.css\" type=\"text/css\" rel=\"stylesheet\"/>\n" +
        "    " + accentColorStyle +
        "\n    </head>" +
        "$content$HTML_JS", ApiConstants.MIME_TYPE_HTML, ApiConstants.CHARSET, null)
}

/**
 * No bundled CSS or scripts are added, and the viewport omits initial-scale.
 */
fun WebView.loadTableContent(tableHtml: String) {
    loadDataWithBaseURL(ApiConstants.BASE_URL, "<head>\n" +
        "    <meta name='viewport' content='width=device-width' />\n" +
        "    </head>" +
        tableHtml, ApiConstants.MIME_TYPE_HTML, ApiConstants.CHARSET, null)
}

@SuppressLint("SetJavaScriptEnabled")
fun WebView.setUp(eGuideSlug: String, section: Section? = null, zoomOut: Boolean = false, finishLoadingListener: () -> Unit) {
    // JavaScript is required for the HTML_JS scripts and the bridge added below.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    val context = this.context
    val preferences = context.getSharedPreferences()
    // The default comes from a string resource parsed with toInt, which throws if the resource is
    // not an integer.
    settings.defaultFontSize = preferences.getInt("font-size-int", context.resources.getString(R.string.default_font_size).toInt())
    // With zoomOut, the page is fitted to the view width and pinch zoom is enabled with the
    // on-screen buttons hidden.
    if (zoomOut) {
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
    }
    // Calls super first so SectionWebViewClient's handling still runs, then calls the listener on
    // every onPageFinished.
    webViewClient = object : SectionWebViewClient(context, eGuideSlug) {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            finishLoadingListener()
        }
    }
    val javaScriptListener = JavaScriptListener(context, eGuideSlug, this, section)
    // An added interface is visible only to pages loaded afterwards, so setUp must run before the
    // load* functions.
    addJavascriptInterface(javaScriptListener, javaScriptListener.JS_OBJECT_NAME)
}

fun openInBrowser(context: Context, url: String) {
    // Any exception while building or launching the tab falls back to a plain ACTION_VIEW intent.
    // NEW_TASK lets that intent start from a non-Activity context.
    try {
        val intentBuilder = CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.colorAccent))

        val customTabsIntent = intentBuilder.build()
        customTabsIntent.launchUrl(context, url.parseUrl())
    } catch (e: Exception) {
        e.printStackTrace()
        val intent = Intent(Intent.ACTION_VIEW, url.parseUrl())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

fun VolleyError.parseNetworkError(context: Context): String {
    val httpStatus = networkResponse?.statusCode

    // Status codes are checked before error types, so an AuthFailureError carrying a 401 still
    // maps through its status. With no response, for example when there is no connection, the
    // status is null and only the type checks apply. An unlisted status such as 503 falls through
    // to localizedMessage or the generic text.
    return when {
        httpStatus == VolleySingleton.HTTP_500_SERVER_ERROR ->
            context.getString(R.string.server_error)
        httpStatus == VolleySingleton.HTTP_401_UNAUTHORIZED ->
            context.getString(R.string.unauthorized)
        httpStatus == VolleySingleton.HTTP_400_REQUEST_ERROR ->
            context.getString(R.string.request_error)
        httpStatus == VolleySingleton.HTTP_404_NOT_FOUND ->
            context.getString(R.string.not_found)
        this is AuthFailureError ->
            context.getString(R.string.unauthorized)
        this is NoConnectionError ->
            context.getString(R.string.error_no_internet_connection)
        else ->
            localizedMessage ?: context.getString(R.string.unknown_error)
    }
}

const val MIME_TYPE_EMAIL = "message/rfc822"

/**
 * Spaces become commas inside a single array element, so "a@x b@y" becomes "a@x,b@y". The
 * message/rfc822 type steers the chooser toward email apps.
 */
fun createEmailIntent(to: String, subject: String?, body: String?) =
    Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(to.replace(" ", ",")))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
        .setType(MIME_TYPE_EMAIL)

/**
 * Both optional callbacks pass straight to Html.fromHtml.
 */
fun String.parseHtml(imageGetter: Html.ImageGetter? = null, tagHandler: Html.TagHandler? = null): Spanned =
    Html.fromHtml(this, imageGetter, tagHandler)
