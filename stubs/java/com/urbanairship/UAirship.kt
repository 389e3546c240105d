/*
 * Stand-in for the Airship push SDK, which no registry here serves at a version with
 * AirshipReceiver. There is no push service behind it: the channel id is made once per process,
 * tags are kept in memory, and a "notification opened" broadcast (ACTION_NOTIFICATION_OPENED, with
 * the push payload as its extras) reaches the app's AirshipReceiver as the SDK's would.
 */
package com.urbanairship

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.UUID

class UAirship private constructor() {
    val pushManager = PushManager()

    fun interface OnReadyCallback {
        fun onAirshipReady(airship: UAirship)
    }

    companion object {
        private val airship = UAirship()

        @JvmStatic
        fun shared(): UAirship = airship

        /** Airship is ready at once here, so the callback runs before this returns. */
        @JvmStatic
        fun shared(callback: OnReadyCallback) = callback.onAirshipReady(airship)
    }
}

class PushManager {
    val channelId: String = UUID.randomUUID().toString()
    private val storedTags = LinkedHashSet<String>()

    val tags: Set<String>
        get() = synchronized(storedTags) { storedTags.toSet() }

    fun editTags() = TagEditor()

    /** Collects tag changes; apply() stores them together. */
    inner class TagEditor {
        private val added = HashSet<String>()
        private val removed = HashSet<String>()

        fun addTag(tag: String) = apply { added.add(tag); removed.remove(tag) }

        fun removeTag(tag: String) = apply { removed.add(tag); added.remove(tag) }

        fun apply() = synchronized(storedTags) {
            storedTags.removeAll(removed)
            storedTags.addAll(added)
        }
    }
}

class PushMessage(val pushBundle: Bundle)

open class AirshipReceiver : BroadcastReceiver() {
    class NotificationInfo(val message: PushMessage)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_NOTIFICATION_OPENED) {
            onNotificationOpened(context, NotificationInfo(PushMessage(intent.extras ?: Bundle())))
        }
    }

    /** Returns true when the receiver handled the open itself; nothing else handles it here. */
    protected open fun onNotificationOpened(context: Context, notificationInfo: NotificationInfo): Boolean = false

    companion object {
        const val ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED"
    }
}
