/*
 * Persists the login session as string values in a private SharedPreferences file, one key per
 * property. Each getter returns an empty string when its key is absent, and each setter writes
 * with apply(), which updates the in-memory copy at once and saves to disk in the background. The
 * bridge or server mode and the session check are derived from the stored mode and token.
 */
package com.jalnodex.androidtv.data

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("xplay_session", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var providerCode: String
        get() = prefs.getString(KEY_PROVIDER, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PROVIDER, value).apply()

    var username: String
        get() = prefs.getString(KEY_USER, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_USER, value).apply()

    var password: String
        get() = prefs.getString(KEY_PASS, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PASS, value).apply()

    var loginMode: String
        get() = prefs.getString(KEY_MODE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_MODE, value).apply()

    var dnsBaseUrl: String
        get() = prefs.getString(KEY_DNS, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_DNS, value).apply()

    var expiresAt: String
        get() = prefs.getString(KEY_EXPIRES, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_EXPIRES, value).apply()

    /**
     * Matches case-insensitively, so "Bridge" or "BRIDGE" also count; any other value, including
     * an empty one, makes isServer true.
     */
    val isBridge: Boolean
        get() = loginMode.equals("bridge", ignoreCase = true)

    val isServer: Boolean
        get() = !isBridge

    /**
     * A token made only of whitespace counts as no session.
     */
    fun hasSession(): Boolean = token.isNotBlank()

    /**
     * Removes every key in the file, including the mode, so afterwards hasSession() is false and
     * isServer is true.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_PROVIDER = "provider_code"
        private const val KEY_USER = "username"
        private const val KEY_PASS = "password"
        private const val KEY_MODE = "provider_login_mode"
        private const val KEY_DNS = "dns_base_url"
        private const val KEY_EXPIRES = "expires_at"
    }
}
