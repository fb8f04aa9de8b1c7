package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * A visit as the backend returns it.
 */
data class VisitLogResponse(
    @Json(name = "id") val id: Int,
    @Json(name = "user_id") val userId: Int? = null,
    @Json(name = "dealer_id") val dealerId: Int? = null,
    @Json(name = "dealer") val dealer: DealerDto? = null,
    @Json(name = "started_at") val startedAt: String? = null,
    @Json(name = "ended_at") val endedAt: String? = null,
    @Json(name = "start_lat") val startLat: Double? = null,
    @Json(name = "start_lng") val startLng: Double? = null,
    @Json(name = "end_lat") val endLat: Double? = null,
    @Json(name = "end_lng") val endLng: Double? = null,
    @Json(name = "duration_minutes") val durationMinutes: Int? = null,
    @Json(name = "notes") val notes: String? = null,
    @Json(name = "photos") val photos: List<String>? = null,
    @Json(name = "outcome") val outcome: String? = null
)
