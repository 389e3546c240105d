/*
 * Handles taps on Airship push notifications by reading two slugs and a web link from the push
 * bundle, then opening either a section inside the app or a web page. A section slug takes
 * priority over a web link, and with neither the library's default handling runs.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent

import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.openInBrowser
import com.urbanairship.AirshipReceiver

class MegAirshipReceiver : AirshipReceiver() {

    /**
     * Keys looked up in the push payload bundle.
     */
    val BUNDLE_WEB_LINK = "web_link"
    val BUNDLE_EGUIDE_SLUG = "eguide_slug"
    val BUNDLE_SECTION_SLUG = "sectionid"

    override fun onNotificationOpened(
        context: Context,
        notificationInfo: AirshipReceiver.NotificationInfo
    ): Boolean {

        val payload = notificationInfo.message.pushBundle
        val eGuideSlug = payload.getString(BUNDLE_EGUIDE_SLUG)
        val sectionSlug = payload.getString(BUNDLE_SECTION_SLUG)
        val webLink = payload.getString(BUNDLE_WEB_LINK)

        if (sectionSlug.isNullOrBlank().not()) {
            val intent = SectionActivity.createIntent(context, eGuideSlug, sectionSlug)
            // The receiver's context is not an Activity, so Android needs a new task to start one
            // from here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        }

        if (webLink.isNullOrBlank().not()) {
            openInBrowser(context, webLink)
            return true
        }

        return super.onNotificationOpened(context, notificationInfo)
    }

}
