package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * One fix in an upload batch.
 */
data class LocationPoint(
    @Json(name = "recorded_at") val recordedAt: String,
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double,
    @Json(name = "speed") val speed: Float? = null,
    @Json(name = "battery_percent") val batteryPercent: Int? = null,
    @Json(name = "accuracy_meters") val accuracyMeters: Float? = null,
    @Json(name = "source") val source: String? = null
)
