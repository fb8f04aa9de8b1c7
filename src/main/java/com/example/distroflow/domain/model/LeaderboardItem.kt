/*
 * Pairs a rep's id and name with one decimal leaderboard value.
 */
package com.example.distroflow.domain.model

import java.math.BigDecimal

data class LeaderboardItem(
    val repId: String,
    val repName: String,
    val value: BigDecimal
)
