/*
 * Declares loading route assignments, optionally filtered by a date.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.RouteAssignment
import java.time.LocalDate

interface RouteRepository {
    suspend fun getAssignedRoutes(date: LocalDate? = null): List<RouteAssignment>
}
