/*
 * Tracks per-eGuide push subscriptions as Airship tags named after the guide slug. It also keeps a
 * local flag in the "push" preferences recording that a guide's subscription was set at least
 * once. Enabled state comes only from the tag set.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.app.NotificationManagerCompat

import com.urbanairship.UAirship

class PushMessageManager(val context: Context) {

    private val pushPreferences: SharedPreferences = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    fun setPushConfigured(eGuideSlug: String) {
        pushPreferences.edit()
                .putBoolean(eGuideSlug, true)
                .apply()
    }

    fun isPushConfigured(eGuideSlug: String): Boolean {
        return pushPreferences.getBoolean(eGuideSlug, false)
    }

    fun configurePush(eGuideSlug: String, enable: Boolean) {
        // Tag edits wait for Airship to be ready, so this returns before they apply and the flag
        // is written later inside the callback.
        UAirship.shared(UAirship.OnReadyCallback { airship ->
            val pushManager = airship.pushManager
            val editor = pushManager.editTags()

            if (enable) {
                editor.addTag(eGuideSlug)
            } else {
                editor.removeTag(eGuideSlug)
            }

            editor.apply()
            // Marked configured whether pushes were turned on or off.
            setPushConfigured(eGuideSlug)
        })
    }

    fun isPushEnabledForEGuide(eGuideSlug: String): Boolean {
        val airship = UAirship.shared()
        val pushManager = airship.pushManager
        return pushManager.tags.contains(eGuideSlug)
    }

    fun areNotificationAllowed(): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
