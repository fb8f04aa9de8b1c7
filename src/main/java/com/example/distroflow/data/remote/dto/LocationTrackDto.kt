package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * One stored location of a user.
 */
data class LocationTrackDto(
    @Json(name = "lat") val lat: Double,
    @Json(name = "lng") val lng: Double,
    @Json(name = "recorded_at") val recordedAt: String? = null
)
