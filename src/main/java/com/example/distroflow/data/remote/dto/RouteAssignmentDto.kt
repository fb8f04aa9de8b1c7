/*
 * Only id and routeId are required when Moshi parses this. The nested route, the user, userId and
 * the date string default to null when their keys are absent.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RouteAssignmentDto(
    @Json(name = "id")
    val id: Int,
    @Json(name = "route_id")
    val routeId: Int,
    @Json(name = "route")
    val route: RouteDto? = null,
    @Json(name = "user_id")
    val userId: Int? = null,
    @Json(name = "user")
    val user: UserResponse? = null,
    @Json(name = "date")
    val date: String? = null
)
