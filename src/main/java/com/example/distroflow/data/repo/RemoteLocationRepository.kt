package com.example.distroflow.data.repo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.example.distroflow.data.local.AppDatabase
import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.local.entity.LocationEntity
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.LocationApi
import com.example.distroflow.data.remote.dto.LocationBatchRequest
import com.example.distroflow.data.remote.dto.LocationPoint
import com.example.distroflow.data.remote.dto.LocationTrackDto
import com.example.distroflow.domain.model.LatLngSample
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Production [LocationRepository] implementation. Combines:
 *
 *  - **Live device location** from FusedLocationProvider.
 *  - **Latest location of other users** fetched via [LocationApi.getLiveLocation].
 *  - **Offline-first upload** via [LocationApi.uploadLocationBatch]: every new
 *    fix is persisted to Room first; a best-effort upload from
 *    [uploadPendingLocations] pushes them to the backend and marks
 *    uploaded rows. Old uploaded rows cleaned up at 7 days.
 */
class RemoteLocationRepository(
    private val applicationContext: Context
) : LocationRepository {

    /**
     * With SupervisorJob, one failed insert does not cancel the scope or other pending inserts.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(applicationContext)

    private val database = AppDatabase.getDatabase(applicationContext)
    private val locationDao = database.locationDao()
    private val dataStore: DataStore<Preferences> = applicationContext.getAuthDataStore()

    private val moshi = NetworkModule.moshi()
    /**
     * The interceptor and the 401 handlers below share this dataStore, so clearing the token here
     * affects the same stored value.
     */
    private val authInterceptor = AuthInterceptor(dataStore)
    private val okHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit = NetworkModule.retrofit(okHttpClient, moshi)
    private val locationApi = retrofit.create(LocationApi::class.java)

    @SuppressLint("MissingPermission")
    override fun getLiveLocation(): Flow<LatLngSample> = callbackFlow {
        val hasFinePermission = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // The channel must be closed before returning early: callbackFlow fails if its block ends
        // while the channel is still open. Without fine permission, collectors complete without
        // receiving any sample.
        if (!hasFinePermission) {
            close()
            return@callbackFlow
        }

        // This asks for a fix about every 10 s and accepts them as often as every 5 s. It does not
        // hold back the first fix while waiting for better accuracy.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 10_000
        ).setMinUpdateIntervalMillis(5_000).setWaitForAccurateLocation(false).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result with no last location is skipped: nothing is emitted and nothing is
                // stored.
                val loc = result.lastLocation ?: return
                val sample = LatLngSample(loc.latitude, loc.longitude, Date(loc.time))
                // Emit to UI immediately
                trySend(sample)
                // Persist to Room asynchronously — never blocks the flow
                saveLocationToDatabase(loc)
            }
        }

        // Callbacks arrive on the main thread. This is why the Room insert is launched on
        // repositoryScope instead of being done inline.
        fusedLocationClient.requestLocationUpdates(
            request, callback, Looper.getMainLooper()
        )
        // Each collection registers its own callback, and it is removed only when that collector
        // cancels or the channel closes.
        awaitClose { fusedLocationClient.removeLocationUpdates(callback) }
    }

    /** Writes [loc] to Room without the `suspend` modifier so it can be called from the callback. */
    private fun saveLocationToDatabase(loc: Location) {
        // This catches only errors raised while building the entity. An insert that fails inside
        // the launched coroutine is not caught here.
        try {
            val bm = applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val battery = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            val entity = LocationEntity(
                latitude       = loc.latitude,
                longitude      = loc.longitude,
                recordedAt     = loc.time,
                speed          = if (loc.hasSpeed()) loc.speed else null,
                batteryPercent = battery,
                accuracyMeters = if (loc.hasAccuracy()) loc.accuracy else null,
                source         = loc.provider,
                isUploaded     = false
            )
            repositoryScope.launch {
                locationDao.insert(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads up to 100 unuploaded points from Room, posts them as one batch,
     * and marks them uploaded on success.
     * Also purges uploaded rows older than 7 days to keep storage bounded.
     *
     * @return the count of points the backend reported inserted (on
     *   success) or 0. Errors propagate via [Result.failure].
     */
    suspend fun uploadPendingLocations(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // Each call sends at most 100 rows, oldest-first ordering permitting. A larger backlog
            // needs repeated calls; getUnuploadedCount shows what remains.
            val pending = locationDao.getUnuploadedLocations(100)
            if (pending.isEmpty()) return@withContext Result.success(0)

            // Epoch millis become ISO-8601 UTC strings, for example 1_000 becomes
            // "1970-01-01T00:00:01Z".
            val batch = LocationBatchRequest(
                locations = pending.map { entity ->
                    LocationPoint(
                        recordedAt     = Instant.ofEpochMilli(entity.recordedAt).toString(),
                        latitude       = entity.latitude,
                        longitude      = entity.longitude,
                        speed          = entity.speed,
                        batteryPercent = entity.batteryPercent,
                        accuracyMeters = entity.accuracyMeters,
                        source         = entity.source
                    )
                }
            )

            val response = locationApi.uploadLocationBatch(batch)
            val inserted = response.data?.inserted ?: 0
            // A rejected batch throws into the generic catch, so the rows stay unuploaded and are
            // sent again on a later call.
            if (!response.success) {
                throw IllegalStateException(response.message ?: "Location batch rejected")
            }

            // Rows are marked uploaded even when the server stored none of them,
            // so they are not sent again.
            // Only the ids read above are marked. Rows inserted during the upload stay
            // pending.
            locationDao.markAsUploaded(pending.map { it.id })

            // Purge uploaded rows older than 7 days
            val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            // The cutoff is now minus 604,800,000 ms (7 days). Old rows are purged only after a
            // successful upload.
            locationDao.deleteOldUploadedLocations(cutoff)

            Result.success(inserted)
        } catch (e: HttpException) {
            // A 401 removes the stored access token, and the failure is still returned to the
            // caller.
            if (e.code() == 401) {
                dataStore.edit { it.remove(AuthInterceptor.ACCESS_TOKEN_KEY) }
            }
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches the latest known position of [userId] from the backend.
     * Returns null when the backend responds 404 or reports no data.
     */
    override suspend fun getLatestLocationForUser(userId: Int): LatLngSample? =
        withContext(Dispatchers.IO) {
            try {
                val response = locationApi.getLiveLocation(userId)
                // A non-blank message is thrown as an error. A null or blank message yields null
                // instead.
                if (!response.success) {
                    response.message?.takeIf { it.isNotBlank() }?.let {
                        throw IllegalStateException(it)
                    }
                    return@withContext null
                }
                response.data?.toDomain()
            } catch (e: HttpException) {
                // Only HTTP errors are mapped here; network and parse errors propagate unchanged.
                // A 403 is rethrown with a fixed message, and a 404 yields null.
                when (e.code()) {
                    401 -> {
                        dataStore.edit { it.remove(AuthInterceptor.ACCESS_TOKEN_KEY) }
                        throw e
                    }
                    403 -> throw IllegalStateException("Not authorized to view this location")
                    404 -> null
                    else -> throw e
                }
            }
        }

    suspend fun getUnuploadedCount(): Int = withContext(Dispatchers.IO) {
        locationDao.getUnuploadedCount()
    }

    /**
     * A null recordedAt falls back to the current time, just as an unparsable one does.
     */
    private fun LocationTrackDto.toDomain(): LatLngSample {
        // Backend gives us a string `recordedAt`; if it fails to parse we
        // still emit a sample but stamp it "now" as a safe fallback.
        val parsedDate: Date = recordedAt
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?.let { Date.from(it) }
            ?: Date()
        return LatLngSample(
            lat  = lat,
            lng = lng,
            timestamp = parsedDate
        )
    }
}
