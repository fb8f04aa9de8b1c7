package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Ends a visit; notes and photos are left out when null.
 */
data class EndVisitRequest(
    @Json(name = "end_lat") val endLat: Double,
    @Json(name = "end_lng") val endLng: Double,
    @Json(name = "notes") val notes: String? = null,
    @Json(name = "photos") val photos: List<String>? = null,
    @Json(name = "outcome") val outcome: String? = null
)
