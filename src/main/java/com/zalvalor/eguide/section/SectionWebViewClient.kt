package com.zalvalor.eguide.section

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.MailTo
import android.os.Build
import android.support.v7.app.AlertDialog
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.eguide.getDownloadedImageFile
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.openInBrowser
import com.zalvalor.eguide.utils.parseUrl
import java.io.FileInputStream

open class SectionWebViewClient(val context: Context,
                                val eGuideSlug: String) : WebViewClient() {

    val PREFIX_NEW_TAB = "newtab:"
    val PREFIX_MAILTO = "mailto:"
    val PREFIX_SECTION = "section://"

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith(PREFIX_NEW_TAB, true)) {
            openInBrowser(url.substring(PREFIX_NEW_TAB.length))
        } else if (url.endsWith(".pdf", true) || url.contains(".pdf?", true)) {
            openInBrowser(url)
        } else if (url.startsWith(PREFIX_MAILTO, true)) {
            val mailTo = MailTo.parse(url)
            val intent = createEmailIntent(mailTo.to, mailTo.subject, mailTo.body)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                AlertDialog.Builder(context).setTitle(R.string.error)
                        .setMessage(context.getString(R.string.email_handler_not_found, mailTo.to))
                        .setPositiveButton(android.R.string.ok, null).show()
            }
        } else if (url.startsWith(PREFIX_SECTION, true)) {
            val deepLink = url.parseUrl()
            val sectionSlug = deepLink.host

            val intent = SectionActivity.createIntent(context, eGuideSlug, sectionSlug)
            context.startActivity(intent)
        } else {
            openInBrowser(url)
        }
        // Every branch returns true, so the WebView itself never navigates.
        return true
    }

    fun openInBrowser(url: String) {
        openInBrowser(context, url)
    }

    /** Serves images that were already downloaded from local storage */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url?.toString()
        if (url != null) {
            val file = getDownloadedImageFile(context, url)
            // When no local copy exists, the request falls through to default loading.
            if (file.exists()) {
                val extension = MimeTypeMap.getFileExtensionFromUrl(url)
                // The MIME type stays null when the extension is missing or unknown.
                val mime = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) }
                val fileInputStream = FileInputStream(file)
                return WebResourceResponse(mime, ApiConstants.CHARSET, fileInputStream)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }
}
