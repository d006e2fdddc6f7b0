package com.ellenia.direto.webview.config

import android.content.SharedPreferences

/**
 * The app's "settings" preferences; values read before they are opened, or never stored, are "".
 */
object AppPreferences {

    var prefs: SharedPreferences? = null

    fun getString(key: String): String = prefs?.getString(key, null) ?: ""

    fun setString(key: String, value: String) {
        // Dropped while prefs is null; apply() writes to disk in the background.
        prefs?.edit()?.putString(key, value)?.apply()
    }
}
