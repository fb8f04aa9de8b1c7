/*
 * Wraps assignments under the "data" key. An absent key gives null rather than an empty list.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RouteAssignmentListResponse(
    @Json(name = "data")
    val data: List<RouteAssignmentDto>? = null
)
