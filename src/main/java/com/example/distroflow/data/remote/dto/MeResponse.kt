/*
 * Carries the same user and role pair as LoginResponse, but no token.
 */
package com.example.distroflow.data.remote.dto

data class MeResponse(
    val user: UserResponse,
    val role: String
)
