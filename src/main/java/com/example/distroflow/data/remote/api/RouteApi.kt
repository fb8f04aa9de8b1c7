/*
 * Retrofit endpoint for the assigned routes.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.RouteAssignmentListResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface RouteApi {
    /**
     * A null date leaves the date parameter off.
     */
    @GET("routes/assigned")
    suspend fun getAssignedRoutes(@Query("date") date: String? = null): RouteAssignmentListResponse
}
