/*
 * Carries out visit operations against a remote HTTP API: starting and ending a visit, paging a
 * rep's visits, and finding the open visit. Each public method switches to the IO dispatcher and
 * converts string ids to the integers the API expects. It then calls the Retrofit VisitApi and
 * maps the returned DTOs into domain Visit and Dealer objects. HTTP failures pass through
 * handleHttpException, which logs them and, on a 401, removes the stored access token before the
 * exception is rethrown. The network stack is built once per repository instance around the same
 * auth DataStore that the token removal edits.
 */
package com.example.distroflow.data.repo

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit

import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.VisitApi
import com.example.distroflow.data.remote.dto.DealerDto
import com.example.distroflow.data.remote.dto.EndVisitRequest
import com.example.distroflow.data.remote.dto.StartVisitRequest
import com.example.distroflow.data.remote.dto.VisitLogResponse
import com.example.distroflow.domain.model.AssignedUser
import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.LatLngSample
import com.example.distroflow.domain.model.Visit
import com.example.distroflow.domain.model.VisitOutcome
import com.example.distroflow.domain.model.VisitPageResult

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException
import retrofit2.Retrofit

class RemoteVisitRepository(
    private val applicationContext: Context
) : VisitRepository {

    /**
     * Built in dependency order: the interceptor and OkHttp client share this DataStore, and
     * Retrofit needs the client and Moshi before VisitApi can be created.
     */
    private val dataStore = applicationContext.getAuthDataStore()
    private val moshi = NetworkModule.moshi()
    private val authInterceptor = AuthInterceptor(dataStore)
    private val okHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit: Retrofit = NetworkModule.retrofit(okHttpClient, moshi)
    private val visitApi = retrofit.create(VisitApi::class.java)

    override suspend fun startVisit(
        dealerId: String,
        lat: Double,
        lng: Double,
        notes: String?
    ): Visit = withContext(Dispatchers.IO) {
        try {
            // A non-numeric id such as "abc" fails before any network call with
            // IllegalArgumentException, which the HttpException catch below does not handle.
            val numericDealerId = dealerId.toIntOrNull()
                ?: throw IllegalArgumentException("Dealer id must be numeric for API calls")

            val response = visitApi.startVisit(
                StartVisitRequest(
                    dealerId = numericDealerId,
                    lat = lat,
                    lng = lng,
                    notes = notes?.takeIf { it.isNotBlank() }
                )
            )

            response.data?.toDomainVisit()
                ?: throw IllegalStateException("Visit start response missing body")
        } catch (e: HttpException) {
            handleHttpException(e)
            // Rethrown after logging and token cleanup so callers still receive the original HTTP
            // failure.
            throw e
        }
    }

    override suspend fun endVisit(
        visitId: String,
        lat: Double,
        lng: Double,
        notes: String?,
        outcome: VisitOutcome?,
        photos: List<String>
    ): Visit = withContext(Dispatchers.IO) {
        try {
            val numericVisitId = visitId.toIntOrNull()
                ?: throw IllegalArgumentException("Visit id must be numeric for API calls")
            // A null outcome is sent as "completed".
            val apiOutcome = outcome?.let { VisitOutcome.toApiValue(it) } ?: "completed"

            val response = visitApi.endVisit(
                visitId = numericVisitId,
                request = EndVisitRequest(
                    endLat = lat,
                    endLng = lng,
                    notes = notes?.takeIf { it.isNotBlank() },
                    photos = photos.takeIf { it.isNotEmpty() },
                    outcome = apiOutcome
                )
            )

            response.data?.toDomainVisit()
                ?: throw IllegalStateException("Visit end response missing body")
        } catch (e: HttpException) {
            handleHttpException(e)
            throw e
        }
    }

    override suspend fun getVisitsForRep(
        repId: String?,
        page: Int?,
        perPage: Int?
    ): VisitPageResult = withContext(Dispatchers.IO) {
        try {
            // A null or non-numeric repId makes userId null for the request.
            val userId = repId?.toIntOrNull()
            val response = visitApi.getVisits(
                userId = userId,
                page = page,
                perPage = perPage
            )

            // Records with a null or blank startedAt are dropped here rather than failing the
            // page.
            val visits = response.data?.mapNotNull { it.toDomainVisit() } ?: emptyList()
            // Fallbacks chain in order: if the server omits both page fields and page 2 was
            // requested, currentPage is 2, lastPage is 2, and isLastPage is true.
            val currentPage = response.currentPage ?: page ?: 1
            val lastPage = response.lastPage ?: currentPage
            VisitPageResult(
                visits = visits,
                currentPage = currentPage,
                isLastPage = currentPage >= lastPage || visits.isEmpty()
            )
        } catch (e: HttpException) {
            handleHttpException(e)
            throw e
        }
    }

    override suspend fun getActiveVisit(repId: String?): Visit? = withContext(Dispatchers.IO) {
        // Only the first 25 visits of page 1 are searched. The first visit with no end time counts
        // as active.
        val result = getVisitsForRep(repId = repId, page = 1, perPage = 25)
        result.visits.firstOrNull { it.endedAt == null }
    }

    private suspend fun handleHttpException(e: HttpException) {
        Log.e(TAG, "HTTP error: ${e.code()}", e)
        try {
            // Reading the error body can throw, so that failure is logged and swallowed instead of
            // replacing the HTTP exception.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e(TAG, "Error body: $errorBody")
        } catch (bodyException: Exception) {
            Log.e(TAG, "Failed to read error body", bodyException)
        }

        // An unauthorized response invalidates the stored access token
        if (e.code() == 401) {
            dataStore.edit { it.remove(AuthInterceptor.ACCESS_TOKEN_KEY) }
        }
    }

    private fun VisitLogResponse.toDomainVisit(): Visit? {
        // A missing start discards the whole record, while a null endedAt marks the visit as still
        // open, which getActiveVisit relies on.
        val startedAtDate = parseDate(startedAt) ?: return null
        val endedAtDate = parseDate(endedAt)
        return Visit(
            id = id.toString(),
            repId = userId?.toString() ?: "",
            dealerId = dealerId?.toString() ?: "",
            startedAt = startedAtDate,
            endedAt = endedAtDate,
            startLat = startLat,
            startLng = startLng,
            endLat = endLat,
            endLng = endLng,
            durationMinutes = durationMinutes,
            notes = notes,
            photos = photos ?: emptyList(),
            outcome = VisitOutcome.fromApiValue(outcome),
            dealerName = dealer?.name,
            dealer = dealer?.toDomainDealer(),
            breadcrumbs = emptyList<LatLngSample>()
        )
    }

    private fun parseDate(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        // Tries three formats in turn: a UTC instant ending in Z, then a timestamp with an
        // explicit offset, and finally a zoneless date-time taken in the device's default zone.
        return runCatching { Instant.parse(value) }.getOrNull()?.let { Date.from(it) }
            ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()?.let { Date.from(it) }
            ?: runCatching { LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME) }
                .getOrNull()
                ?.atZone(ZoneId.systemDefault())
                ?.toInstant()
                ?.let { Date.from(it) }
            ?: run {
                // Any non-blank text that fails all three parses becomes the current time, so the
                // record is kept with a "now" timestamp rather than dropped.
                Log.w(TAG, "Unable to parse visit timestamp: $value")
                Date()
            }
    }

    private fun DealerDto.toDomainDealer(): Dealer {
        return Dealer(
            id = id.toString(),
            name = name,
            code = code,
            lat = lat,
            lng = lng,
            address = address,
            ownerName = ownerName,
            phone = phone,
            territoryId = territoryId?.toString(),
            active = active != 0,
            createdAt = createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
            assignedUsers = assignedUsers?.map { AssignedUser(it.id, it.name, it.email) } ?: emptyList(),
            assignedUserIds = assignedUserIds ?: emptyList()
        )
    }

    companion object {
        private const val TAG = "RemoteVisitRepository"
    }
}
