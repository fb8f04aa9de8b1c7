/*
 * Ties one dealer to a stop, with an optional sort index and planned visit minutes.
 */
package com.example.distroflow.domain.model

data class RouteStop(
    val id: String,
    val dealer: Dealer,
    val sortIndex: Int? = null,
    val plannedVisitMinutes: Int? = null
)
