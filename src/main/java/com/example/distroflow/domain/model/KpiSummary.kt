/*
 * Gathers order, visit, duration and rate figures, team totals and a leaderboard into one
 * immutable value.
 */
package com.example.distroflow.domain.model

data class KpiSummary(
    val todayOrders: Int,
    val repTargetWeek: Int,
    val visitCount: Int,
    val avgVisitDuration: Long,
    val returnRate: Double,
    val checkInOnTimeRate: Double,
    val teamTotals: TeamTotals,
    val leaderboard: List<LeaderboardItem>
)
