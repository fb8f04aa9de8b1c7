/*
 * Retrofit endpoints that post check-in and check-out bodies; both decode into AttendanceResponse,
 * with paths resolved against the base URL.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.AttendanceResponse
import com.example.distroflow.data.remote.dto.CheckInRequest
import com.example.distroflow.data.remote.dto.CheckOutRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface AttendanceApi {
    @POST("attendance/check-in")
    suspend fun checkIn(@Body request: CheckInRequest): AttendanceResponse

    @POST("attendance/check-out")
    suspend fun checkOut(@Body request: CheckOutRequest): AttendanceResponse
}
