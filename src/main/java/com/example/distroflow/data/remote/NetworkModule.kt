/*
 * Factory functions for the HTTP stack. The caller builds the client with the auth interceptor,
 * then passes it to retrofit together with the Moshi instance, and retrofit binds both to baseUrl.
 */
package com.example.distroflow.data.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the HTTP stack every remote repository shares. The backend address comes from the JVM
 * system property distroflow.baseUrl.
 */
object NetworkModule {
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8000/api/"

    /**
     * The property is read on each access, so it only has to be set before retrofit() runs.
     * Retrofit rejects a base URL that does not end in a slash, which the default does.
     */
    val baseUrl: String get() = System.getProperty("distroflow.baseUrl", DEFAULT_BASE_URL)

    /**
     * KotlinJsonAdapterFactory uses reflection so that Moshi respects Kotlin nullability and
     * constructor defaults, which the DTOs depend on.
     */
    fun moshi(): Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /** The interceptor reads its token from [dataStore]. */
    @Suppress("UNUSED_PARAMETER")
    fun okHttpClient(dataStore: DataStore<Preferences>, authInterceptor: Interceptor): OkHttpClient =
        OkHttpClient.Builder().addInterceptor(authInterceptor).build()

    fun retrofit(client: OkHttpClient, moshi: Moshi): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
}
