/*
 * Fetches route assignments from the remote API and turns them into domain models. The constructor
 * builds the network stack in order: the auth data store, then the interceptor, HTTP client,
 * Retrofit and finally the route API. getAssignedRoutes runs on the IO dispatcher and maps the
 * response through three private mappers, one each for assignment, stop and dealer. Assignments
 * without a route and stops without a dealer are dropped. On an HTTP error it logs the code and
 * the error body, removes the stored access token on 401, and rethrows.
 */
package com.example.distroflow.data.repo

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit

import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.RouteApi
import com.example.distroflow.data.remote.dto.DealerDto
import com.example.distroflow.data.remote.dto.RouteAssignmentDto
import com.example.distroflow.data.remote.dto.RouteStopDto
import com.example.distroflow.domain.model.AssignedUser
import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.RouteAssignment
import com.example.distroflow.domain.model.RouteStop

import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteRouteRepository(
    private val applicationContext: Context
) : RouteRepository {

    companion object {
        private const val TAG = "RemoteRouteRepository"
    }

    /**
     * The same data store instance is passed to the interceptor and the client, and it is also
     * edited by the 401 handling below.
     */
    private val dataStore = getAuthDataStore(applicationContext)
    private val moshi = NetworkModule.moshi()
    private val authInterceptor = AuthInterceptor(dataStore)
    /**
     * Each step uses the result of the one before, so these initializers must keep this order.
     */
    private val okHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit = NetworkModule.retrofit(okHttpClient, moshi)

    private val routeApi: RouteApi = retrofit.create(RouteApi::class.java)

    override suspend fun getAssignedRoutes(date: LocalDate?): List<RouteAssignment> = withContext(Dispatchers.IO) {
        try {
            // LocalDate.toString gives the ISO yyyy-MM-dd form, and a null date passes null to the
            // API.
            val dateParam = date?.toString()
            val response = routeApi.getAssignedRoutes(dateParam)
            // A null data field gives an empty list, and mapNotNull drops assignments whose route
            // is missing.
            response.data.orEmpty().mapNotNull { it.toDomain() }
        } catch (ex: retrofit2.HttpException) {
            Log.e(TAG, "HTTP error: ${ex.code()}", ex)
            try {
                // The body is read in its own try so that a read failure is only logged and does
                // not replace the original HttpException.
                val errorBody = ex.response()?.errorBody()?.string()
                Log.e(TAG, "Error body: $errorBody")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read error body", e)
            }
            // An unauthorized response means the stored token is no longer valid
            when (ex.code()) {
                // Only a 401 clears the token; any other code is just logged, and every code still
                // reaches the rethrow.
                401 -> dataStore.edit { preferences ->
                    preferences.remove(AuthInterceptor.ACCESS_TOKEN_KEY)
                }
            }
            // Callers always see the HTTP failure; exceptions that are not HttpException skip this
            // block and propagate unchanged.
            throw ex
        }
    }

    private fun RouteAssignmentDto.toDomain(): RouteAssignment? {
        val routeDto = route ?: return null
        // Stops without a sortIndex sort last, so indices 2, null, 1 give 1, 2, null; sorting
        // happens before dealerless stops are removed.
        val stops = routeDto.stops.orEmpty()
            .sortedBy { it.sortIndex ?: Int.MAX_VALUE }
            .mapNotNull { stop -> stop.toDomainStop() }
        // A date string that fails to parse becomes null rather than failing the whole assignment.
        return RouteAssignment(
            id = id.toString(),
            routeId = routeId.toString(),
            routeName = routeDto.name,
            date = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            managerId = routeDto.managerId?.toString(),
            managerName = routeDto.manager?.name,
            stops = stops
        )
    }

    private fun RouteStopDto.toDomainStop(): RouteStop? {
        val dealerDto = dealer ?: return null
        return RouteStop(
            id = id.toString(),
            dealer = dealerDto.toDomainDealer(),
            sortIndex = sortIndex,
            plannedVisitMinutes = plannedVisitMinutes
        )
    }

    private fun DealerDto.toDomainDealer(): Dealer {
        // Any active value other than 0 counts as active, an unparseable createdAt becomes null,
        // and missing user lists become empty.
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
            assignedUsers = assignedUsers?.map { AssignedUser(id = it.id, name = it.name, email = it.email) } ?: emptyList(),
            assignedUserIds = assignedUserIds ?: emptyList()
        )
    }
}
