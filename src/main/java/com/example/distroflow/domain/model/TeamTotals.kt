/*
 * Carries total order and visit counts as two plain integers.
 */
package com.example.distroflow.domain.model

data class TeamTotals(
    val totalOrders: Int,
    val totalVisits: Int
)
