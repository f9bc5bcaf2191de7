/*
 * Keeps scan and display settings in a preferences DataStore: each Flow reads one key and falls
 * back to a default while that key is unset, and each suspend setter writes the same key, so
 * collectors receive the new value once the write completes.
 */
package com.ralmelin.qrtools.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsManager(private val context: Context) {

    /**
     * Vibrate defaults on while beep and auto-copy default off, so a fresh install vibrates but
     * stays silent.
     */
    val vibrateOnScan: Flow<Boolean> = context.dataStore.data.map { it[KEY_VIBRATE] ?: true }
    val beepOnScan: Flow<Boolean> = context.dataStore.data.map { it[KEY_BEEP] ?: false }
    val autoCopyOnScan: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_COPY] ?: false }
    val defaultEcLevel: Flow<String> = context.dataStore.data.map { it[KEY_DEFAULT_EC_LEVEL] ?: "M" }
    val themeMode: Flow<String> = context.dataStore.data.map { it[KEY_THEME_MODE] ?: "SYSTEM" }

    suspend fun setVibrate(enabled: Boolean) {
        context.dataStore.edit { it[KEY_VIBRATE] = enabled }
    }

    suspend fun setBeep(enabled: Boolean) {
        context.dataStore.edit { it[KEY_BEEP] = enabled }
    }

    suspend fun setAutoCopy(enabled: Boolean) {
        context.dataStore.edit { it[KEY_AUTO_COPY] = enabled }
    }

    /**
     * Any string is stored unchecked and defaultEcLevel emits it as given.
     */
    suspend fun setDefaultEcLevel(level: String) {
        context.dataStore.edit { it[KEY_DEFAULT_EC_LEVEL] = level }
    }

    suspend fun setThemeMode(mode: String) {
        context.dataStore.edit { it[KEY_THEME_MODE] = mode }
    }

    /**
     * These names are the stored identifiers: renaming one strands values already saved under it,
     * so its setting reads its default.
     */
    companion object {
        val KEY_VIBRATE = booleanPreferencesKey("vibrate_on_scan")
        val KEY_BEEP = booleanPreferencesKey("beep_on_scan")
        val KEY_AUTO_COPY = booleanPreferencesKey("auto_copy_on_scan")
        val KEY_DEFAULT_EC_LEVEL = stringPreferencesKey("default_ec_level")
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
    }
}
