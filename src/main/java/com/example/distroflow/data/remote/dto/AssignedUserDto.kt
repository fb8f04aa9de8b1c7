package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * A user assigned to a dealer.
 */
data class AssignedUserDto(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "email") val email: String
)
