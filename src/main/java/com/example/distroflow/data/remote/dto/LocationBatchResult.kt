package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * How many points the backend stored.
 */
data class LocationBatchResult(
    @Json(name = "inserted") val inserted: Int? = null
)
