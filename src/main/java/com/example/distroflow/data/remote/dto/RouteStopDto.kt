/*
 * Holds one route stop decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id and dealer_id must be present; the other fields become null when missing.
 */
@JsonClass(generateAdapter = true)
data class RouteStopDto(
    @Json(name="id") val id: Int,
    @Json(name="dealer_id") val dealerId: Int,
    @Json(name="dealer") val dealer: DealerDto? = null,
    @Json(name="sort_index") val sortIndex: Int? = null,
    @Json(name="planned_visit_minutes") val plannedVisitMinutes: Int? = null
)
