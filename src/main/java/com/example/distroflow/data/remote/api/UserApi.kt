/*
 * Retrofit endpoint for listing users.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.UserListResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface UserApi {
    /**
     * Each parameter is left off the request when null.
     */
    @GET("users")
    suspend fun listUsers(
        @Query("role") role: String? = null,
        @Query("per_page") pageSize: Int? = null
    ): UserListResponse
}
