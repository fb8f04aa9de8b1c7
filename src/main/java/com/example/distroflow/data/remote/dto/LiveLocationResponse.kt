package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * A user's latest location.
 */
data class LiveLocationResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: LocationTrackDto? = null
)
