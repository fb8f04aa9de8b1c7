/*
 * Describes a user account with a required role, a status that defaults to the string active, and
 * nullable phone, manager, creation time and photo fields.
 */
package com.example.distroflow.domain.model

import java.time.Instant

data class User(
    val id: String,
    val name: String,
    val email: String,
    val phone: String? = null,
    val status: String = "active",
    val role: Role,
    val managerId: String? = null,
    val createdAt: Instant? = null,
    val photoUrl: String? = null
)
