/*
 * Declares the visit lifecycle: starting and ending a visit with coordinates, paging through
 * visits, and finding an active visit.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Visit
import com.example.distroflow.domain.model.VisitOutcome
import com.example.distroflow.domain.model.VisitPageResult

interface VisitRepository {
    suspend fun startVisit(
        dealerId: String,
        lat: Double,
        lng: Double,
        notes: String? = null
    ): Visit

    /**
     * Notes and outcome may be null; photos default to an empty list.
     */
    suspend fun endVisit(
        visitId: String,
        lat: Double,
        lng: Double,
        notes: String?,
        outcome: VisitOutcome?,
        photos: List<String> = emptyList()
    ): Visit

    /**
     * Every filter and paging argument is optional, so all of them may be left null.
     */
    suspend fun getVisitsForRep(
        repId: String? = null,
        page: Int? = null,
        perPage: Int? = null
    ): VisitPageResult

    /**
     * Returns null when there is no active visit, and the repId filter is optional.
     */
    suspend fun getActiveVisit(
        repId: String? = null
    ): Visit?
}
