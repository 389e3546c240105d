/*
 * Stand-in for Firebase Analytics, which no registry here serves. It sends nothing: it logs each
 * user property and event, and keeps them for the life of the process so they can be read back.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    val userProperties: MutableMap<String, String?> = LinkedHashMap()
    val events: MutableList<Pair<String, Bundle>> = ArrayList()

    /** Like the service, ignores a name other than 1 to 24 letters, digits or underscores that starts with a letter. */
    fun setUserProperty(name: String, value: String?) {
        if (!name.matches(USER_PROPERTY_NAME)) {
            Log.e(TAG, "user property name $name is invalid, ignored")
            return
        }
        Log.i(TAG, "user property $name = $value")
        userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        val bundle = params ?: Bundle()
        Log.i(TAG, "event $name ${bundle.keySet().associateWith { bundle.get(it) }}")
        events.add(name to bundle)
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val USER_PROPERTY_NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,23}")
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
