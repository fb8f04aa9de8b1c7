/*
 * Holds a user record decoded from JSON without a generated adapter; only id, name and email are
 * non-nullable.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

data class UserResponse(
    val id: Long,
    val name: String,
    val email: String,
    val phone: String?,
    val status: String?,
    @Json(name = "manager_id") val managerId: Long?,
    val role: String?,
    @Json(name = "created_at") val createdAt: String?,
    @Json(name = "photo_url") val photoUrl: String?
)
