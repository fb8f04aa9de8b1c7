/*
 * Retrofit endpoints for login, reading the current user and logout, sent with whatever token the
 * interceptor finds.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.LoginRequest
import com.example.distroflow.data.remote.dto.LoginResponse
import com.example.distroflow.data.remote.dto.MeResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("auth/me")
    suspend fun me(): MeResponse

    /**
     * Returns Unit, so any response body is ignored; a non-2xx status still throws HttpException.
     */
    @POST("auth/logout")
    suspend fun logout()
}
