package com.pelranor.guidewave.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Stores the auth token. Backed by [dataStore] on [context].
 */
@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    private val tokenKey = stringPreferencesKey("token")

    /** Reactive token stream; `null` when signed out. */
    val tokenFlow: Flow<String?> =
        context.dataStore.data.map { prefs -> prefs[tokenKey] }

    /**
     * Volatile so a token written from any coroutine thread is seen by synchronous callers of
     * cachedToken.
     */
    @Volatile
    private var cached: String? = null

    /** Best-effort synchronous read of the most recently loaded/saved token. */
    fun cachedToken(): String? = cached

    /** Reads the persisted token, also priming [cachedToken]. */
    suspend fun load(): String? {
        // Reads one snapshot only; later changes reach tokenFlow but not the cache unless saved or
        // cleared here.
        val token = context.dataStore.data.first()[tokenKey]
        cached = token
        return cached
    }

    /** Persists [token] as the active token. */
    suspend fun save(token: String) {
        // Cache is updated before the write, so cachedToken reports the new token even while the
        // edit is pending or if it fails.
        cached = token
        context.dataStore.edit { prefs -> prefs[tokenKey] = token }
    }

    /** Removes any stored token (sign-out). */
    suspend fun clear() {
        // Cleared before the removal for the same reason as in save.
        cached = null
        context.dataStore.edit { prefs -> prefs.remove(tokenKey) }
    }
}
