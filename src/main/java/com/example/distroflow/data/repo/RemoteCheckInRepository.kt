/*
 * Sends check-in and check-out requests to a remote attendance API and keeps the last successful
 * check-in in memory, so the "today" queries need no network call. The constructor builds the
 * network stack from the auth DataStore in order: interceptor, OkHttp client, Retrofit, then the
 * API. A successful checkIn fills the cache, checkOut clears it, and getTodayCheckIn and
 * isCheckedIn read it against the current calendar day. On HTTP 401 from either call, the stored
 * access token is removed before the exception is rethrown. The cache is not persisted, so a new
 * instance reports not checked in until checkIn succeeds.
 */
package com.example.distroflow.data.repo

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.AttendanceApi
import com.example.distroflow.data.remote.dto.CheckInRequest
import com.example.distroflow.data.remote.dto.CheckOutRequest
import com.example.distroflow.domain.model.CheckIn
import com.squareup.moshi.Moshi

import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import retrofit2.Retrofit

class RemoteCheckInRepository(
    private val applicationContext: Context
) : CheckInRepository {

    /**
     * This DataStore is passed to the interceptor and the client, and the 401 handlers below edit
     * it too. Each following property is built from the ones above it, so their order matters.
     */
    private val dataStore: DataStore<Preferences> = applicationContext.getAuthDataStore()
    private val moshi: Moshi = NetworkModule.moshi()
    private val authInterceptor = AuthInterceptor(dataStore)
    private val okHttpClient: OkHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit: Retrofit = NetworkModule.retrofit(okHttpClient, moshi)
    private val attendanceApi: AttendanceApi = retrofit.create(AttendanceApi::class.java)

    // Last successful check-in, kept in memory only
    private var lastCheckInCache: CheckIn? = null
    
    companion object {
        private const val TAG = "RemoteCheckInRepository"
    }

    override suspend fun checkIn(repId: String, lat: Double, lng: Double) { withContext(Dispatchers.IO) {
        try {
            val request = CheckInRequest(lat = lat, lng = lng)
            Log.d(TAG, "Check-in request: lat=$lat, lng=$lng")
            val response = attendanceApi.checkIn(request)
            Log.d(TAG, "Check-in response: $response")
            
            // Try to get data from nested data object first, then from top-level
            val actualData = response.data
            // Each field is taken from the nested data object first, then from the top level, then
            // from a local fallback. For example, if data is null and response.id is 42, the id
            // becomes "42". If neither holds an id, a random UUID's hash is used, so the cached id
            // is not a server id.
            val responseId = actualData?.id ?: response.id ?: UUID.randomUUID().hashCode()
            // A missing or unparsable time becomes the device's current time when the cache entry
            // is built below.
            val responseAt = actualData?.at ?: response.at
            val responseLat = actualData?.lat ?: response.lat ?: lat
            val responseLng = actualData?.lng ?: response.lng ?: lng
            
            // Store check-in data for local cache
            lastCheckInCache = CheckIn(
                id = responseId.toString(),
                repId = repId,
                timestamp = parseIsoDateTime(responseAt) ?: Date(),
                lat = responseLat,
                lng = responseLng
            )
            Log.d(TAG, "Check-in successful, cached: $lastCheckInCache")
        } catch (e: retrofit2.HttpException) {
            Log.e(TAG, "Check-in HTTP error: ${e.code()}", e)
            
            // Try to get error body for more details
            try {
                // peek reads the buffered body without consuming the source. Any failure while
                // reading is caught, so the original HttpException is still the one rethrown.
                val errorBody = e.response()?.errorBody()?.source()?.peek()?.readUtf8()
                Log.e(TAG, "Error body: $errorBody")
            } catch (ex: Exception) {
                Log.e(TAG, "Could not read error body", ex)
            }
            
            // Only 401 has special handling. Every other status code goes straight to the rethrow.
            when (e.code()) {
                401 -> {
                    // Clear the stored token
                    dataStore.edit { prefs ->
                        prefs.remove(AuthInterceptor.ACCESS_TOKEN_KEY)
                    }
                }
            }
            // The cache is only written on success, so a failed call leaves any earlier check-in
            // in place.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Check-in error", e)
            throw e
        }
    } }

    /**
     * The expression body makes withContext's Unit the result, so return@withContext below ends
     * the call normally.
     */
    override suspend fun checkOut(repId: String, lat: Double, lng: Double) = withContext(Dispatchers.IO) {
        try {
            val request = CheckOutRequest(lat = lat, lng = lng)
            Log.d(TAG, "Check-out request: lat=$lat, lng=$lng")
            val response = attendanceApi.checkOut(request)
            Log.d(TAG, "Check-out response: $response")
            
            // Clear cache on successful check-out
            lastCheckInCache = null
            Log.d(TAG, "Check-out successful, cache cleared")
        } catch (e: retrofit2.HttpException) {
            Log.e(TAG, "Check-out HTTP error: ${e.code()}", e)
            
            // Try to get error body for more details
            val errorBody = try {
                e.response()?.errorBody()?.source()?.peek()?.readUtf8()
            } catch (ex: Exception) {
                Log.e(TAG, "Could not read error body", ex)
                null
            }
            
            // An unreadable body (null) skips the "already checked out" test, so that case falls
            // through to the 401 check and the rethrow.
            if (errorBody != null) {
                Log.e(TAG, "Error body: $errorBody")
                // Check if the server reports the user as already checked out
                if (e.code() == 400 && errorBody.contains("already checked out", ignoreCase = true)) {
                    // User is already checked out, clear local cache and return success
                    Log.d(TAG, "User already checked out, clearing cache")
                    lastCheckInCache = null
                    return@withContext // Return success without throwing
                }
            }
            
            when (e.code()) {
                401 -> {
                    dataStore.edit { prefs ->
                        prefs.remove(AuthInterceptor.ACCESS_TOKEN_KEY)
                    }
                }
            }
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Check-out error", e)
            throw e
        }
    }

    /**
     * repId is not used, so the result is whatever rep last checked in on this instance. A
     * check-in from an earlier day yields null, but unlike isCheckedIn, this method leaves the
     * cache in place.
     */
    override suspend fun getTodayCheckIn(repId: String): CheckIn? {
        val cached = lastCheckInCache
        return if (cached != null && isSameDay(cached.timestamp)) {
            cached
        } else {
            null
        }
    }

    override suspend fun isCheckedIn(repId: String): Boolean {
        val cached = lastCheckInCache
        
        // If no cache, user is not checked in
        if (cached == null) {
            return false
        }
        
        // If cache exists and is from today, user is checked in
        if (isSameDay(cached.timestamp)) {
            return true
        } else {
            // Cache is from previous day, clear it and return false
            lastCheckInCache = null
            return false
        }
    }
    
    /**
     * Parses ISO 8601 datetime string to Date
     */
    private fun parseIsoDateTime(isoString: String?): Date? {
        // Instant.parse needs a zone-qualified instant, such as one ending in Z. A local date-time
        // without a zone throws here and is turned into null.
        if (isoString == null) return null
        
        return try {
            val instant = Instant.parse(isoString)
            Date.from(instant)
        } catch (e: Exception) {
            Log.w(TAG, "Could not parse date: $isoString", e)
            null
        }
    }
    
    /**
     * Compares year and day-of-year in the device's default time zone. For example, 23:59 and
     * 00:01 on the next day give different DAY_OF_YEAR values, so the result is false. The same
     * day-of-year in different years is also false.
     */
    private fun isSameDay(date: Date): Boolean {
        val now = Calendar.getInstance()
        val checkDate = Calendar.getInstance()
        checkDate.time = date
        
        return now.get(Calendar.YEAR) == checkDate.get(Calendar.YEAR) &&
               now.get(Calendar.DAY_OF_YEAR) == checkDate.get(Calendar.DAY_OF_YEAR)
    }
}
