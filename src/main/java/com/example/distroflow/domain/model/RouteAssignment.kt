/*
 * Pairs a route with a nullable date, optional manager fields and a list of stops that defaults to
 * empty.
 */
package com.example.distroflow.domain.model

import java.time.LocalDate

data class RouteAssignment(
    val id: String,
    val routeId: String,
    val routeName: String,
    val date: LocalDate?,
    val managerId: String? = null,
    val managerName: String? = null,
    val stops: List<RouteStop> = emptyList()
)
