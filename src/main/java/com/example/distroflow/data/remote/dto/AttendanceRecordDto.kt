package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * One attendance record.
 */
data class AttendanceRecordDto(
    @Json(name = "id") val id: Int? = null,
    @Json(name = "at") val at: String? = null,
    @Json(name = "lat") val lat: Double? = null,
    @Json(name = "lng") val lng: Double? = null
)
