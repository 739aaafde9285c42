/*
 * Persists the subscription, server list and user settings in a private SharedPreferences file.
 * Getters read prefs on every call, so servers() parses the stored JSON each time. Every write
 * uses commit(), which blocks until the value is stored. hasSubscription needs both a non-blank
 * URL and at least one parsed server.
 */
package com.ixsato.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.ixsato.core.HalixDefaults
import com.ixsato.core.VlessServer
import com.ixsato.core.serversFromJson
import com.ixsato.core.serversToJson
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("halix-tv", Context.MODE_PRIVATE)

    fun hasSubscription(): Boolean = !subscriptionUrl().isNullOrBlank() && servers().isNotEmpty()
    fun subscriptionUrl(): String? = prefs.getString(KEY_URL, null)
    /**
     * Falls back to "ru" when unset; the elvis covers the nullable return type of getString.
     */
    fun language(): String = prefs.getString(KEY_LANGUAGE, "ru") ?: "ru"
    fun autoFailover(): Boolean = prefs.getBoolean(KEY_AUTO, HalixDefaults.AUTO_FAILOVER)
    fun smartSplitTunneling(): Boolean = prefs.getBoolean(KEY_SPLIT, HalixDefaults.SMART_SPLIT)
    fun selectedId(): String? = prefs.getString(KEY_SELECTED, null)
    fun expiresAt(): String? = prefs.getString(KEY_EXPIRES, null)
    fun servers(): List<VlessServer> = serversFromJson(prefs.getString(KEY_SERVERS, null).orEmpty())

    /**
     * Creates a random UUID on first call and stores it synchronously, so later calls and clear()
     * see the same id.
     */
    fun hwid(): String {
        val current = prefs.getString(KEY_HWID, null)
        if (!current.isNullOrBlank()) return current
        return UUID.randomUUID().toString().also { created ->
            prefs.edit().putString(KEY_HWID, created).commit()
        }
    }

    fun save(url: String, servers: List<VlessServer>, expiresAt: String?) {
        prefs.edit()
            .putString(KEY_URL, url)
            .putString(KEY_SERVERS, serversToJson(servers))
            .putString(KEY_EXPIRES, expiresAt)
            .commit()
    }

    /**
     * The trailing .let {} discards commit's Boolean so these setters return Unit.
     */
    fun setLanguage(code: String) = prefs.edit().putString(KEY_LANGUAGE, code).commit().let {}
    fun setAuto(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO, enabled).commit().let {}
    fun setSmartSplitTunneling(enabled: Boolean) = prefs.edit().putBoolean(KEY_SPLIT, enabled).commit().let {}
    fun setSelected(id: String) = prefs.edit().putString(KEY_SELECTED, id).commit().let {}

    /**
     * Wipes the session but carries over hwid, language and split tunneling, while auto-failover
     * is reset to true. URL, servers, expiry and selection are dropped. The kept values are read
     * before clear() because they would be gone afterward.
     */
    fun clear() {
        val hwid = prefs.getString(KEY_HWID, null)
        val language = language()
        val splitTunneling = smartSplitTunneling()
        prefs.edit().clear().commit()
        prefs.edit()
            .putString(KEY_HWID, hwid)
            .putString(KEY_LANGUAGE, language)
            .putBoolean(KEY_AUTO, HalixDefaults.AUTO_FAILOVER)
            .putBoolean(KEY_SPLIT, splitTunneling)
            .commit()
    }

    private companion object {
        const val KEY_URL = "url"
        const val KEY_LANGUAGE = "language"
        const val KEY_AUTO = "auto"
        const val KEY_SPLIT = "smartSplitTunneling"
        const val KEY_SELECTED = "selected"
        const val KEY_EXPIRES = "expires"
        const val KEY_SERVERS = "servers"
        const val KEY_HWID = "hwid"
    }
}
