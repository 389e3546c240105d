/*
 * Extension functions let any BaseActivity or support Fragment report analytics without handling
 * AnalyticsManager directly. screenName turns the activity's exact class into a readable label.
 * trackScreen gathers screen-specific extras from the intent or from the activity's own fields.
 * Both trackScreen and trackEvent send their data with the slug of the selected eGuide, or with
 * null when no eGuide is selected.
 */
package com.zalvalor.eguide.analytics

import android.support.v4.app.Fragment

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.information.AboutEGuideActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.information.SimpleInformation
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.isBase64

val BaseActivity.screenName: String
    get() = when(this::class) {
        HomeActivity::class -> "Home Screen"
        AboutAppActivity::class -> "About App Screen"
        AboutEGuideActivity::class -> "About eGuide Screen"
        InformationListActivity::class -> "Information List Screen"
        InformationDetailActivity::class -> "Information Screen"
        TableActivity::class -> "Table"
        EGuideListActivity::class -> "Switch eGuide"
        SearchActivity::class -> "Search Results"
        LoginActivity::class -> "Login Screen"
        BookmarksActivity::class -> "Bookmark List"
        SettingsActivity::class -> "Settings"
        else -> this::class.java.simpleName// Fall back to the simple class name
}

/**
 * Reading eGuideSlug throws NoSelectedEGuide when no guide is chosen; turning that into null lets
 * those screens still be tracked.
 */
fun BaseActivity.getEGuideSlugOrNull(): String? = try {
        this.eGuideSlug
    } catch (e: EGuideManager.NoSelectedEGuide) {
        null
    }

/**
 * The extras map is filled in place, so a map passed in by the caller comes back holding the added
 * keys; classes that are not listed add nothing.
 */
fun BaseActivity.trackScreen(extras: MutableMap<String, String> = mutableMapOf()) {
    when (this::class) {
        ImageActivity::class -> {
            val imageSrc = intent.getStringExtra("img-src")
            // Only sources that are not base64 are recorded, so inline image data never becomes an
            // analytics value.
            if (imageSrc != null && !imageSrc.isBase64())
                extras["image-src"] = imageSrc
        }
        InformationDetailActivity::class -> {
            val info = intent.getParcelableExtra<SimpleInformation>(InformationDetailActivity.EXTRA_INFORMATION)
            if (info != null) {
                extras["information-name"] = info.name
            }

            val infoSlug = intent.getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG)
            if (infoSlug != null) {
                extras["information-slug"] = infoSlug
            }
        }
        SearchActivity::class -> {
            (this as SearchActivity).also {
                extras["query"] = it.searchQuery

                it.sectionSlug?.let { slug ->
                    extras["section-slug"] = slug
                }
            }
        }
        SectionActivity::class -> {
            extras["section-slug"] = (this as SectionActivity).sectionSlug
        }
        TableActivity::class -> {
            if (intent.getStringExtra(TableActivity.EXTRA_TABLE_NAME) != null) {
                extras["table-name"] = intent.getStringExtra(TableActivity.EXTRA_TABLE_NAME)
            }
        }
    }

    megApplication.analytics.trackScreen(getEGuideSlugOrNull(), screenName, extras)
}

fun BaseActivity.trackEvent(category: String, action: String, label: CharSequence,
        extras: MutableMap<String, String> = mutableMapOf()) {
    megApplication.analytics.trackEvent(getEGuideSlugOrNull(), screenName, category, action, label, extras)
}

fun Fragment.trackEvent(category: String, action: String, label: CharSequence,
        extras: MutableMap<String, String> = mutableMapOf()) {
    (activity as BaseActivity).trackEvent(category, action, label, extras)
}
