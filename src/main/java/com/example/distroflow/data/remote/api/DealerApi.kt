/*
 * Retrofit endpoints for listing dealers, reading one dealer, and assigning or unassigning it; the
 * dealer id always travels as a path segment.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.DealerAssignRequest
import com.example.distroflow.data.remote.dto.DealerAssignmentResponse
import com.example.distroflow.data.remote.dto.DealerListResponse
import com.example.distroflow.data.remote.dto.DealerResponse
import com.example.distroflow.data.remote.dto.DealerUnassignRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DealerApi {
    /**
     * When userId is null, Retrofit leaves the user_id parameter off the request entirely.
     */
    @GET("dealers")
    suspend fun getDealers(@Query("user_id") userId: Int? = null): DealerListResponse

    @GET("dealers/{id}")
    suspend fun getDealer(@Path("id") dealerId: Int): DealerResponse

    /**
     * The id in the path picks the dealer, and the body carries the rest of the assignment;
     * unassign follows the same shape.
     */
    @POST("dealers/{id}/assign")
    suspend fun assignDealer(@Path("id") dealerId: Int, @Body request: DealerAssignRequest): DealerAssignmentResponse

    @POST("dealers/{id}/unassign")
    suspend fun unassignDealer(@Path("id") dealerId: Int, @Body request: DealerUnassignRequest): DealerAssignmentResponse
}
