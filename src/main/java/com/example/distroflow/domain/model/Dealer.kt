/*
 * Describes a dealer by location, address, contact and territory. Only the first six fields are
 * required; the others default to null, true or empty lists.
 */
package com.example.distroflow.domain.model

import java.time.Instant

/**
 * assignedRepId is the only var and is deprecated. No check keeps assignedUsers and
 * assignedUserIds in step.
 */
data class Dealer(
    val id: String,
    val name: String,
    val code: String,
    val lat: Double,
    val lng: Double,
    val address: String,
    val ownerName: String? = null,
    val phone: String? = null,
    val territoryId: String? = null,
    val active: Boolean = true,
    val createdAt: Instant? = null,
    @Deprecated("Use assignedUsers instead - many-to-many relationship")
    var assignedRepId: String? = null,
    val assignedUsers: List<AssignedUser> = emptyList(),
    val assignedUserIds: List<Int> = emptyList()
)
