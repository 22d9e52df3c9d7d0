package com.drabevio.app.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.cwStore: DataStore<Preferences> by preferencesDataStore(name = "drabevio")

/**
 * A null or blank ANDROID_ID yields one fixed string shared by every such device.
 */
fun deviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() } ?: "unknown-device"

fun deviceName(): String {
    // Trim removes the lone space when either part is empty.
    val m = (Build.MANUFACTURER ?: "") + " " + (Build.MODEL ?: "")
    return m.trim().ifEmpty { "安卓设备" }
}
