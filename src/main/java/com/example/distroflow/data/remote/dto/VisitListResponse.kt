package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * One page of visits.
 */
data class VisitListResponse(
    @Json(name = "data") val data: List<VisitLogResponse>? = null,
    @Json(name = "current_page") val currentPage: Int? = null,
    @Json(name = "last_page") val lastPage: Int? = null
)
