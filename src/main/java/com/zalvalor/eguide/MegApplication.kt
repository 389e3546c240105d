/*
 * Holds the managers, database and request queue that every screen shares. Each one is built
 * lazily on first read, so startup itself only plants the Timber tree and, on Android O and later,
 * registers the downloads channel. Some managers take others as arguments: reading accountManager
 * builds eGuideManager too, and eGuideLoader pulls in accountManager, analytics and eGuideManager.
 * The walkthrough flag is never cached; each read and write goes straight to sharedPreferences.
 */
package com.zalvalor.eguide

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.arch.persistence.room.Room
import android.content.SharedPreferences
import android.os.Build

import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.bookmarks.BookmarkManager
import com.zalvalor.eguide.db.MIGRATION_1_2
import com.zalvalor.eguide.db.MegDatabase
import com.zalvalor.eguide.eguide.EGuideLoader
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.InstitutionManager
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.push.PushMessageManager
import com.zalvalor.eguide.utils.BreadcrumbLogger
import com.zalvalor.eguide.utils.getSharedPreferences

import timber.log.Timber

/**
 * Holds the app-wide managers. Each is built on first use.
 */
class MegApplication : Application() {

    /** The app's own preferences file, the one the web views read their font size from. */
    val sharedPreferences: SharedPreferences by lazy { getSharedPreferences() }
    val eGuideManager by lazy { EGuideManager(this) }
    /**
     * Account data sits in its own private "account" file, apart from sharedPreferences.
     */
    val accountManager by lazy { AccountManager(getSharedPreferences("account", MODE_PRIVATE), eGuideManager) }
    val analytics by lazy { AnalyticsManager(this) }
    val volley by lazy { VolleySingleton.getInstance(this) }
    val eGuideLoader by lazy { EGuideLoader(this, accountManager, analytics, eGuideManager) }
    val database by lazy {
        Room.databaseBuilder(this, MegDatabase::class.java, "meg-database")
                .addMigrations(MIGRATION_1_2)
                .build()
    }
    val bookmarks by lazy { BookmarkManager(database.getBookmarkDao()) }
    val institutionManager by lazy { InstitutionManager(this) }
    val pushManager by lazy { PushMessageManager(this) }

    /**
     * Defaults to false, so a fresh install shows the walkthrough. apply() writes in the
     * background, but reads in the same process see the new value at once.
     */
    var isWalkthroughComplete: Boolean
        get() = sharedPreferences.getBoolean(PREF_WALKTHROUGH_COMPLETE, false)
        set(value) = sharedPreferences.edit().putBoolean(PREF_WALKTHROUGH_COMPLETE, value).apply()

    override fun onCreate() {
        super.onCreate()
        // Every Timber log becomes a Sentry breadcrumb.
        Timber.plant(BreadcrumbLogger())

        // Notification channels exist only from API 26, and creating an existing channel id again
        // on each start does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOADER, getString(R.string.downloads),
                            NotificationManager.IMPORTANCE_LOW))
        }
    }

    companion object {
        const val NOTIFICATION_CHANNEL_DOWNLOADER = "downloader"
        const val MAX_EGUIDE_SHORTCUTS = 4
        private const val PREF_WALKTHROUGH_COMPLETE = "walkthrough-complete"
    }
}
