/*
 * Keeps the login session (username, token and the slugs of the eGuides the account may open) in
 * SharedPreferences and derives the API authorization header and per-eGuide access from it.
 * setUserLoggedIn writes all three values in one edit, and logOut turns off draft mode on the
 * EGuideManager before removing them. token and username throw NotLoggedInException when their key
 * is absent, while isLoggedIn checks only the token key.
 */
package com.zalvalor.eguide.login

import android.content.SharedPreferences

import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.EGuideManager

class AccountManager(private val sharedPreferences: SharedPreferences, private val eGuideManager: EGuideManager) {
    val PREF_USERNAME = "username"
    val PREF_TOKEN = "token"
    val PREF_EGUIDE_SLUGS = "eguide_slugs"

    val token: String
        get() {
            return sharedPreferences.getString(PREF_TOKEN, null)
                    ?: throw NotLoggedInException()
        }

    val username: String
        get() {
            return sharedPreferences.getString(PREF_USERNAME, null)
                    ?: throw NotLoggedInException()
        }

    val eguideSlugs: Set<String>
        get() = sharedPreferences.getStringSet(PREF_EGUIDE_SLUGS, emptySet())

    /**
     * Checks isLoggedIn before reading the values, so a missing token throws; user "ann" with
     * token "abc" gives "ApiKey ann:abc".
     */
    val authString: String
        get() {
            if (!isLoggedIn) throw NotLoggedInException()
            return "ApiKey $username:$token"
        }

    val isLoggedIn: Boolean
        get() = sharedPreferences.contains(PREF_TOKEN)

    fun setUserLoggedIn(loginResponse: LoginResponse) {
        sharedPreferences.edit()
                .putString(PREF_USERNAME, loginResponse.username)
                .putString(PREF_TOKEN, loginResponse.token)
                .putStringSet(PREF_EGUIDE_SLUGS, loginResponse.eguideSlugs)
                .apply()
    }

    fun logOut() {
        eGuideManager.disableDraftMode()
        sharedPreferences.edit()
                .remove(PREF_USERNAME)
                .remove(PREF_TOKEN)
                .remove(PREF_EGUIDE_SLUGS)
                .apply()
    }

    /**
     * An eGuide without loginRequired is always accessible; otherwise its slug must be among the
     * stored slugs, which read as empty after logOut.
     */
    fun isEguideAccessible(eguide: EGuide): Boolean {
        return !eguide.loginRequired || eguide.slug in eguideSlugs
    }

    class NotLoggedInException : Exception("User is not logged in")

    companion object {
        val USER_LEVEL_MIN = 1
        val USER_LEVEL_MAX = 9
    }
}
