/*
 * Holds one user's integer id, name and email; Dealer lists these in assignedUsers.
 */
package com.example.distroflow.domain.model

data class AssignedUser(
    val id: Int,
    val name: String,
    val email: String
)
