/*
 * Retrofit endpoints for sending stored fixes in one batch and for reading a user's latest
 * position.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.LiveLocationResponse
import com.example.distroflow.data.remote.dto.LocationBatchRequest
import com.example.distroflow.data.remote.dto.LocationBatchResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface LocationApi {
    /**
     * A non-2xx status throws, so the caller sees only successful responses and can check success
     * and inserted.
     */
    @POST("locations/batch")
    suspend fun uploadLocationBatch(@Body request: LocationBatchRequest): LocationBatchResponse

    @GET("locations/live/{userId}")
    suspend fun getLiveLocation(@Path("userId") userId: Int): LiveLocationResponse
}
