package com.ralmelin.qrtools.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's settings file; SettingsManager names its keys. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
