package com.example.distroflow.data.repo

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.DealerApi
import com.example.distroflow.data.remote.dto.DealerAssignRequest
import com.example.distroflow.data.remote.dto.DealerDto
import com.example.distroflow.data.remote.dto.DealerUnassignRequest
import com.example.distroflow.domain.model.AssignedUser
import com.example.distroflow.domain.model.Dealer
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class RemoteDealerRepository(
    private val applicationContext: Context
) : DealerRepository {

    companion object {
        private const val TAG = "RemoteDealerRepository"
    }

    /**
     * Each field below is built from the ones above it, and initializers run top to bottom, so
     * moving one above what it uses would hand it an uninitialized value.
     */
    private val dataStore = getAuthDataStore(applicationContext)
    private val moshi = NetworkModule.moshi()
    private val authInterceptor = AuthInterceptor(dataStore)
    private val okHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit = NetworkModule.retrofit(okHttpClient, moshi)
    private val dealerApi = retrofit.create(DealerApi::class.java)

    /**
     * Only HttpException is handled here; network or parsing failures reach the caller without
     * logging or token clearing.
     */
    override suspend fun getAllDealers(): List<Dealer> = withContext(Dispatchers.IO) {
        try {
            val response = dealerApi.getDealers()
            // A response with null data counts as no dealers, not as an error.
            val dealers = response.data ?: emptyList()
            Log.d(TAG, "Fetched ${dealers.size} dealers")
            dealers.map { it.toDomain() }
        } catch (ex: HttpException) {
            handleHttpException(ex)
            throw ex
        }
    }

    override suspend fun getDealersForUser(userId: Int?): List<Dealer> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching dealers for user: $userId")
            val response = dealerApi.getDealers(userId)
            val dealers = response.data ?: emptyList()
            Log.d(TAG, "Fetched ${dealers.size} dealers")
            dealers.map { it.toDomain() }
        } catch (ex: HttpException) {
            handleHttpException(ex)
            throw ex
        }
    }

    override suspend fun getDealer(dealerId: Int): Dealer = withContext(Dispatchers.IO) {
        try {
            val response = dealerApi.getDealer(dealerId)
            response.data.toDomain()
        } catch (ex: HttpException) {
            handleHttpException(ex)
            throw ex
        }
    }

    override suspend fun assignDealerToUsers(dealerId: Int, userIds: List<Int>): Dealer = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Assigning dealer $dealerId to users: $userIds")
            val request = DealerAssignRequest(userIds)
            val response = dealerApi.assignDealer(dealerId, request)
            Log.d(TAG, "Assignment successful: ${response.message}")
            response.data.toDomain()
        } catch (ex: HttpException) {
            handleHttpException(ex)
            throw ex
        }
    }

    /**
     * userIds may be null and goes into the request unchanged.
     */
    override suspend fun unassignDealerFromUsers(dealerId: Int, userIds: List<Int>?): Dealer = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Unassigning dealer $dealerId from users: $userIds")
            val request = DealerUnassignRequest(userIds)
            val response = dealerApi.unassignDealer(dealerId, request)
            Log.d(TAG, "Unassignment successful: ${response.message}")
            response.data.toDomain()
        } catch (ex: HttpException) {
            handleHttpException(ex)
            throw ex
        }
    }

    /**
     * Reading errorBody consumes that body, and any failure while reading it is logged and
     * swallowed, so callers can always rethrow the original exception.
     */
    private suspend fun handleHttpException(ex: HttpException) {
        Log.e(TAG, "HTTP error: ${ex.code()}", ex)
        try {
            val errorBody = ex.response()?.errorBody()?.string()
            Log.e(TAG, "Error body: $errorBody")
        } catch (e: Exception) {
            Log.e(TAG, "Could not read error body", e)
        }

        // On 401 only the access token key is removed from the data store; other stored auth
        // values stay.
        if (ex.code() == 401) {
            dataStore.edit { it.remove(AuthInterceptor.ACCESS_TOKEN_KEY) }
        }
    }

    /**
     * Numeric ids become strings, and territoryId stays null when absent. active is true only when
     * the value equals 1, so 0, 2 or null all give false. Missing assignedUsers or assignedUserIds
     * lists become empty lists.
     */
    private fun DealerDto.toDomain(): Dealer = Dealer(
        id = id.toString(),
        name = name,
        code = code,
        lat = lat,
        lng = lng,
        address = address,
        ownerName = ownerName,
        phone = phone,
        territoryId = territoryId?.toString(),
        active = active == 1,
        createdAt = createdAt?.let { parseInstant(it) },
        assignedUsers = assignedUsers?.map { AssignedUser(it.id, it.name, it.email) } ?: emptyList(),
        assignedUserIds = assignedUserIds ?: emptyList()
    )

    /**
     * A timestamp that Instant.parse rejects, such as one without a time and zone offset, is
     * logged and gives a null createdAt instead of failing the whole dealer mapping.
     */
    private fun parseInstant(isoString: String): Instant? =
        try { Instant.parse(isoString) } catch (e: Exception) {
            Log.w(TAG, "Could not parse instant: $isoString", e)
            null
        }
}
