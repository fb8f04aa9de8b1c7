/*
 * OkHttp interceptor that adds a JSON Accept header to every request and the stored access token
 * when there is one.
 */
package com.example.distroflow.data.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the stored access token as a bearer token; requests go out without it when none is stored.
 */
class AuthInterceptor(private val dataStore: DataStore<Preferences>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // runBlocking blocks the OkHttp thread until the first DataStore snapshot is read. The
        // token is read fresh for each request, so a new login applies to the next call.
        val token = runBlocking { dataStore.data.first()[ACCESS_TOKEN_KEY] }
        val request = chain.request().newBuilder().header("Accept", "application/json")
        // A blank token counts as absent, just like a null one.
        if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
        return chain.proceed(request.build())
    }

    companion object {
        val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
    }
}
