/*
 * Retrofit endpoints for starting and ending a visit and for paging through past visits.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.EndVisitRequest
import com.example.distroflow.data.remote.dto.StartVisitRequest
import com.example.distroflow.data.remote.dto.VisitListResponse
import com.example.distroflow.data.remote.dto.VisitResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VisitApi {
    @POST("visits/start")
    suspend fun startVisit(@Body request: StartVisitRequest): VisitResponse

    /**
     * The visit id goes in the path; the end coordinates and optional notes go in the body.
     */
    @POST("visits/{id}/end")
    suspend fun endVisit(@Path("id") visitId: Int, @Body request: EndVisitRequest): VisitResponse

    /**
     * Any null argument is left off the query, so getVisits() sends no parameters at all.
     */
    @GET("visits")
    suspend fun getVisits(
        @Query("user_id") userId: Int? = null,
        @Query("page") page: Int? = null,
        @Query("per_page") perPage: Int? = null
    ): VisitListResponse
}
