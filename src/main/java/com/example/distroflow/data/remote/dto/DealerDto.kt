/*
 * Moshi model of one dealer: id, name, code, lat, lng and address have no defaults and are
 * non-null, so JSON lacking any of them fails to parse.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The remaining fields fall back to defaults; active is an Int flag defaulting to 1, and assigned
 * users may arrive as full objects, as bare ids, or not at all.
 */
@JsonClass(generateAdapter = true)
data class DealerDto(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "code") val code: String,
    @Json(name = "lat") val lat: Double,
    @Json(name = "lng") val lng: Double,
    @Json(name = "address") val address: String,
    @Json(name = "owner_name") val ownerName: String? = null,
    @Json(name = "phone") val phone: String? = null,
    @Json(name = "territory_id") val territoryId: Int? = null,
    @Json(name = "active") val active: Int = 1,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "assigned_users") val assignedUsers: List<AssignedUserDto>? = null,
    @Json(name = "assigned_user_ids") val assignedUserIds: List<Int>? = null
)
