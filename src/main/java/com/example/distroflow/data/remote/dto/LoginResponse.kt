/*
 * Holds a token, a UserResponse and a role string together.
 */
package com.example.distroflow.data.remote.dto

data class LoginResponse(
    val token: String,
    val user: UserResponse,
    val role: String
)
