/*
 * Gives access to the single auth preferences store, always reached through the application
 * context so every caller shares one store.
 */
package com.example.distroflow.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** One preferences file per process holds the session (the access token). */
private val Context.sessionPreferences: DataStore<Preferences> by preferencesDataStore(name = "auth")

fun getAuthDataStore(context: Context): DataStore<Preferences> = context.applicationContext.sessionPreferences

/**
 * JvmName keeps this extension from clashing on the JVM with the top-level function of the same
 * name and parameter.
 */
@JvmName("authDataStoreOf")
fun Context.getAuthDataStore(): DataStore<Preferences> = getAuthDataStore(this)
