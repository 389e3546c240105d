/*
 * Builds a settings screen from two preference resources, first the per-eGuide block and then the
 * app-level block, and wires handlers that act on the eGuide whose slug comes from the fragment
 * arguments. Font size changes are copied as an integer into the application's shared preferences.
 * The shortcut, push, offline download and draft switches call into the application's loader, push
 * manager and eGuide manager. Some of them are adjusted later, when asynchronous eGuide or meta
 * loads complete. Download results arrive as a broadcast, and the receiver registered for it is
 * kept in a list so onDestroy can unregister it.
 */
package com.zalvalor.eguide.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.SwitchPreferenceCompat
import android.widget.Toast
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.eguide.EGuideDownloader
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Filled by setupOfflineDownloadListener, which adds one receiver each time
     * onCreatePreferences runs, and emptied of registrations in onDestroy.
     */
    val registeredReceivers: MutableList<BroadcastReceiver> = ArrayList(1)

    // The slug of the current eGuide, passed in through the fragment arguments
    val eGuideSlug: String by lazy { arguments!!.getString(BaseActivity.EXTRA_EGUIDE_SLUG) }

    override
    /**
     * Each setup call runs right after its resource is added, because findPreference can only
     * locate keys that are already loaded.
     */
    fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val megApplication = activity!!.application as MegApplication

        // Load the eGuide preferences and attach the custom handlers
        addPreferencesFromResource(R.xml.settings_eguide)
        setupEGuidePreferences(megApplication)

        // Load the app-level preferences and attach the custom handlers
        addPreferencesFromResource(R.xml.settings)
        setupAppPreferences(megApplication)
    }

    fun setupAppPreferences(megApplication: MegApplication) {
        val fontSize = findPreference(PREF_FONT_SIZE)
        // A new value of "14" is parsed and also stored as the int 14 under
        // PREF_FONT_SIZE_INTEGER, so readers get a number without parsing; Integer.parseInt throws
        // on a non-numeric string.
        fontSize.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            if (newValue is String) {
                megApplication.sharedPreferences.edit()
                        .putInt(PREF_FONT_SIZE_INTEGER, Integer.parseInt(newValue))
                        .apply()
            }
            // Returning true lets the string value itself be persisted under PREF_FONT_SIZE as
            // well, even when it was not a String.
            true
        }
    }

    fun setupEGuidePreferences(megApplication: MegApplication) {
        // Homescreen shortcut pin action
        val homeScreenShortcutPreference = findPreference(PREF_HOMESCREEN_SHORTCUT)
        // A click records the event, loads the eGuide asynchronously and pins a launcher shortcut
        // once it arrives; returning true marks the click as handled.
        homeScreenShortcutPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "add-homescreen-shortcut", eGuideSlug)
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
                addEGuideLauncherShortcut(homeScreenShortcutPreference.context, eGuide)
            }
            true
        }
        // Disabled when the launcher cannot pin shortcuts.
        homeScreenShortcutPreference.isEnabled = ShortcutManagerCompat.isRequestPinShortcutSupported(homeScreenShortcutPreference.context)

        // Push notification configuration
        val pushNotificationsPreference = findPreference(PREF_PUSH_NOTIFICATIONS) as SwitchPreferenceCompat
        val pushManager = megApplication.pushManager
        // Initial state comes from the push manager, but the async eGuide load below may force it
        // off.
        pushNotificationsPreference.isChecked = pushManager.isPushEnabledForEGuide(eGuideSlug)
        pushNotificationsPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "notifications-configured", eGuideSlug, mutableMapOf("enabled" to newValue.toString()))
            // Only Boolean values are applied; returning false rejects anything else, so the
            // switch keeps its old state.
            if (newValue is Boolean) {
                pushManager.configurePush(eGuideSlug, newValue)
                true
            } else {
                false
            }
        }
        // This runs after the eGuide loads, so it overrides the checked state set above.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
            if (!eGuide.isPushEnabled()) {
                // When the eGuide has push turned off, the switch is locked in the off position
                // and its off summary explains why.
                pushNotificationsPreference.isEnabled = false
                pushNotificationsPreference.isChecked = false
                pushNotificationsPreference.summaryOff = pushNotificationsPreference.context.getString(R.string.feature_unavailable)
            }
        }

        // Offline download access configuration
        val offlineDownloadPreference = findPreference(PREF_OFFLINE_ACCESS) as SwitchPreferenceCompat
        // Starts checked only if the eGuide content is already stored locally.
        offlineDownloadPreference.isChecked = megApplication.eGuideLoader.isEGuideDownloaded(eGuideSlug)
        offlineDownloadPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            if (newValue == true) {
                // Show that the download is in progress and start it
                offlineDownloadPreference.summaryOn = getString(R.string.offline_access_description_downloading)

                // The switch shows on straight away, and the receiver from
                // setupOfflineDownloadListener later sets it to the real outcome.
                downloadEGuide()
            } else if (newValue == false) {
                // Cancel any pending download
                EGuideDownloaderService.cancelDownload(offlineDownloadPreference.context, eGuideSlug)

                // Remove the local content and update the UI
                deleteEGuide {
                    // Shown only after the downloader reports the content as deleted.
                    Toast.makeText(offlineDownloadPreference.context, R.string.eguide_deleted, Toast.LENGTH_SHORT).show()
                }
            }
            // Both the on and off paths accept the change, so the switch moves at once while the
            // work continues in the background.
            true
        }
        // Set up a listener to ensure the preference is always updated to the correct value (and ready for listener attaching)
        setupOfflineDownloadListener(offlineDownloadPreference.context, offlineDownloadPreference)

        val draftPreference = findPreference(PREF_EGUIDE_DRAFT) as SwitchPreferenceCompat
        // Hidden until the meta load shows that the user may use it.
        draftPreference.isVisible = false
        megApplication.eGuideLoader.loadEGuideMetaAsync(eGuideSlug, null) { meta ->
            val isEGuideDraft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
            // Shown for a draft eGuide or for a user at USER_LEVEL_MAX; while a draft, offline
            // download stays disabled.
            if (isEGuideDraft || meta.userLevel == AccountManager.USER_LEVEL_MAX) {
                offlineDownloadPreference.isEnabled = !isEGuideDraft
                draftPreference.isVisible = true
                draftPreference.isChecked = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
                draftPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    addSimpleBreadcrumb("Draft mode toggled", mutableMapOf("eguide-slug" to eGuideSlug, "draft" to newValue.toString()))
                    // This cast throws if the new value is not a Boolean. The isEnabled line below
                    // relies on the smart cast it gives.
                    megApplication.eGuideManager.setEGuideDraft(eGuideSlug, newValue as Boolean)
                    // Evicts the cached eGuide after the draft flag changes.
                    megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                    // Turning draft on disables offline download, and turning it off enables it
                    // again.
                    offlineDownloadPreference.isEnabled = !newValue
                    true
                }
            }
        }
    }

    fun setupOfflineDownloadListener(context: Context, offlineDownloadPreference: SwitchPreferenceCompat) {
        val onDownloadFinishedReceiver = object : BroadcastReceiver() {
            override
            fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED) {
                    // A missing extra counts as a failure.
                    val success = intent.getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false)

                    // Update the preference with the new values
                    offlineDownloadPreference.isChecked = success
                    offlineDownloadPreference.summaryOn = getString(R.string.offline_access_description_downloaded)
                }
            }
        }

        // Register the new listener
        val filter = IntentFilter(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED)
        // Registered on the context passed in, which here is the preference's context.
        context.registerReceiver(onDownloadFinishedReceiver, filter)

        // Store it for cleanup later
        registeredReceivers.add(onDownloadFinishedReceiver)
    }

    override
    fun onDestroy() {
        super.onDestroy()

        // Unregister all of the broadcast receivers
        activity?.let { activity ->
            registeredReceivers.forEach {
                // Unregistered through the activity; the whole loop is skipped if the fragment is
                // no longer attached.
                activity.unregisterReceiver(it)
            }
        }
    }

    fun downloadEGuide() {
        // Does nothing when the fragment is detached.
        activity?.let {
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "download-eguide", eGuideSlug)
            // The download runs in EGuideDownloaderService. The receiver registered by
            // setupOfflineDownloadListener listens for its finished action.
            it.startService(EGuideDownloaderService.createIntent(it, eGuideSlug))
        }
    }

    fun deleteEGuide(onDeleted: () -> Unit) {
        activity?.let { activity ->
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "delete-eguide", eGuideSlug)

            // Remove the download notification
            NotificationManagerCompat.from(activity).cancel(2)

            // Delete the actual content locally
            val app = activity.application as MegApplication
            // A new downloader is built from the application's account manager, request queue and
            // downloaded-content DAO.
            val downloader = EGuideDownloader(activity.applicationContext, app.accountManager, app.volley.requestQueue, app.database.getDownloadedContentDao())
            // onDeleted is handed to the downloader, which is where the completion callback is
            // invoked.
            downloader.deleteEGuideContent(eGuideSlug, onDeleted)
        }
    }

    companion object {
        // Local preferences
        const val PREF_FONT_SIZE = "font-size"
        /**
         * Integer copy of the font size, written by the listener in setupAppPreferences.
         */
        const val PREF_FONT_SIZE_INTEGER = "font-size-int"

        // eGuide preferences
        const val PREF_HOMESCREEN_SHORTCUT = "homescreen-shortcut"
        const val PREF_PUSH_NOTIFICATIONS = "push-notifications"
        const val PREF_OFFLINE_ACCESS = "offline-access"
        /**
         * Key of the draft switch that setupEGuidePreferences hides or shows.
         */
        const val PREF_EGUIDE_DRAFT = "preview-eguide"
    }
}
