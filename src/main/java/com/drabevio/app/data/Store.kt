/*
 * Keeps the server address, login session, admin profile and remembered login in one shared
 * Preferences DataStore, plus helpers that give a device id and a display name. Each key is
 * exposed as a Flow that yields an empty string when the key is absent, and the current* helpers
 * take its first value for one-off reads. saveLogin writes the whole session, while saveAdmin,
 * saveSiteName and clearToken change parts of it afterwards.
 */
package com.drabevio.app.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for this file name, so every Store instance reads and writes
 * the same preferences.
 */
private val Context.cwStore: DataStore<Preferences> by preferencesDataStore(name = "drabevio")

/**
 * Falls back to a fixed placeholder when ANDROID_ID is null or blank, so the result is never
 * empty.
 */
fun deviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() } ?: "unknown-device"

fun deviceName(): String {
    val m = (Build.MANUFACTURER ?: "") + " " + (Build.MODEL ?: "")
    // Trimming removes the joining space, so when both Build fields are empty the fixed fallback
    // label is returned.
    return m.trim().ifEmpty { "安卓设备" }
}

class Store(private val context: Context) {

    private val kBase = stringPreferencesKey("base_url")
    private val kToken = stringPreferencesKey("token")
    private val kAdminName = stringPreferencesKey("admin_name")
    private val kAdminRole = stringPreferencesKey("admin_role")
    private val kAdminDuty = stringPreferencesKey("admin_duty")
    private val kSiteName = stringPreferencesKey("site_name")
    private val kSavedUser = stringPreferencesKey("saved_username")
    private val kSavedPass = stringPreferencesKey("saved_password")

    /**
     * Each flow maps the whole preferences snapshot, so it re-emits when any key changes, not only
     * its own.
     */
    val baseUrl: Flow<String> = context.cwStore.data.map { it[kBase] ?: "" }
    val token: Flow<String> = context.cwStore.data.map { it[kToken] ?: "" }
    val adminName: Flow<String> = context.cwStore.data.map { it[kAdminName] ?: "" }
    val adminRole: Flow<String> = context.cwStore.data.map { it[kAdminRole] ?: "" }
    val adminDuty: Flow<String> = context.cwStore.data.map { it[kAdminDuty] ?: "" }
    val siteName: Flow<String> = context.cwStore.data.map { it[kSiteName] ?: "" }
    val savedUsername: Flow<String> = context.cwStore.data.map { it[kSavedUser] ?: "" }
    val savedPassword: Flow<String> = context.cwStore.data.map { it[kSavedPass] ?: "" }

    /** 读取当前值 */
    suspend fun currentBaseUrl(): String = baseUrl.first()
    suspend fun currentToken(): String = token.first()
    suspend fun currentSavedUsername(): String = savedUsername.first()
    suspend fun currentSavedPassword(): String = savedPassword.first()

    /**
     * A blank username deletes the saved name, and the password is kept only when remembering is
     * requested and it is non-empty; otherwise any earlier saved password is removed.
     */
    suspend fun saveRemembered(username: String, password: String, rememberPassword: Boolean) {
        context.cwStore.edit {
            if (username.isBlank()) it.remove(kSavedUser) else it[kSavedUser] = username
            if (rememberPassword && password.isNotEmpty()) it[kSavedPass] = password
            else it.remove(kSavedPass)
        }
    }

    suspend fun saveBaseUrl(value: String) {
        context.cwStore.edit { it[kBase] = value }
    }

    /**
     * adminDuty defaults to empty, so a call without it overwrites any stored duty with an empty
     * string.
     */
    suspend fun saveLogin(token: String, adminName: String, adminRole: String, siteName: String, adminDuty: String = "") {
        context.cwStore.edit {
            it[kToken] = token
            it[kAdminName] = adminName
            it[kAdminRole] = adminRole
            it[kAdminDuty] = adminDuty
            it[kSiteName] = siteName
        }
    }

    suspend fun saveSiteName(siteName: String) {
        context.cwStore.edit { it[kSiteName] = siteName }
    }

    /**
     * A null duty leaves the stored duty unchanged.
     */
    suspend fun saveAdmin(name: String, role: String, duty: String? = null) {
        context.cwStore.edit {
            it[kAdminName] = name
            it[kAdminRole] = role
            if (duty != null) it[kAdminDuty] = duty
        }
    }

    /**
     * Only the token is removed; the admin fields and site name stay stored.
     */
    suspend fun clearToken() {
        context.cwStore.edit { it.remove(kToken) }
    }
}
