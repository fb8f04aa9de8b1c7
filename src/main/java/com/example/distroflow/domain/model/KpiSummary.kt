package com.example.distroflow.domain.model

/**
 * Both rates are plain Doubles, and nothing here fixes whether they are fractions or percentages.
 */
data class KpiSummary(
    val ordersToday: Int,
    val ordersThisWeek: Int,
    val visitCount: Int,
    val averageVisitDuration: Long,
    val returnsRate: Double,
    val onTimeCheckInPercentage: Double,
    val teamTotals: TeamTotals,
    val leaderboard: List<LeaderboardItem>
)
