package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Check-in or check-out result; the record may come nested under "data" or at the top level.
 */
data class AttendanceResponse(
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: AttendanceRecordDto? = null,
    @Json(name = "id") val id: Int? = null,
    @Json(name = "at") val at: String? = null,
    @Json(name = "lat") val lat: Double? = null,
    @Json(name = "lng") val lng: Double? = null
)
