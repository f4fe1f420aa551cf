package com.pelranor.guidewave.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore that [TokenStore] keeps the auth token in. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
