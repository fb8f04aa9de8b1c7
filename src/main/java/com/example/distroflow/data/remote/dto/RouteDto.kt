/*
 * A route needs its id and name. The manager, template flag, stops and creation time default to
 * null when absent. Because isTemplate is a nullable Boolean, callers must handle null apart from
 * false.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RouteDto(
    @Json(name = "id")
    val id: Int,
    @Json(name = "name")
    val name: String,
    @Json(name = "manager_id")
    val managerId: Int? = null,
    @Json(name = "manager")
    val manager: UserResponse? = null,
    @Json(name = "is_template")
    val isTemplate: Boolean? = null,
    @Json(name = "stops")
    val stops: List<RouteStopDto>? = null,
    @Json(name = "created_at")
    val createdAt: String? = null
)
