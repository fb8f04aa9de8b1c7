package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Upload result; data carries how many points were stored.
 */
data class LocationBatchResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: LocationBatchResult? = null
)
