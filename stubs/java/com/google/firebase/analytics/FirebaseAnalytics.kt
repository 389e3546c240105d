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

    fun setUserProperty(name: String, value: String?) {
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
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
