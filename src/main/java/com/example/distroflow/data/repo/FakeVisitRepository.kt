/*
 * Simulates visit tracking in memory with three seeded visits. startVisit appends an open visit,
 * and endVisit replaces one visit by id with its closing data. The query methods read the current
 * snapshot of the same state flow. getVisitsForRep sorts visits newest first before cutting out a
 * page, and getActiveVisit looks for visits that have no end time.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Visit
import com.example.distroflow.domain.model.VisitOutcome
import com.example.distroflow.domain.model.VisitPageResult

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

object FakeVisitRepository : VisitRepository {

    /**
     * Seed times are millisecond offsets from when the object loads. v2 has no endedAt, so it
     * starts out open for rep "101".
     */
    private val visitsFlow = MutableStateFlow(listOf<Visit>(
        Visit(id = "v1", repId = "101", dealerId = "2001", startedAt = Date(System.currentTimeMillis() - 3600_000), endedAt = Date(System.currentTimeMillis() - 3000_000), outcome = VisitOutcome.COMPLETED, dealerName = "Fresh Foods Depot"),
        Visit(id = "v2", repId = "101", dealerId = "2002", startedAt = Date(System.currentTimeMillis() - 1800_000), outcome = VisitOutcome.IN_PROGRESS, dealerName = "City Market Central"),
        Visit(id = "v3", repId = "102", dealerId = "2003", startedAt = Date(System.currentTimeMillis() - 5400_000), endedAt = Date(System.currentTimeMillis() - 4800_000), outcome = VisitOutcome.COMPLETED, dealerName = "Green Valley Traders")
    ))

    override suspend fun startVisit(dealerId: String, lat: Double, lng: Double, notes: String?): Visit {
        val id = UUID.randomUUID().toString()
        val now = Date()
        // Create a Visit that always has a non-null outcome (use IN_PROGRESS until ended)
        val visit = Visit(
            id = id,
            repId = "101",
            dealerId = dealerId,
            startedAt = now,
            startLat = lat,
            startLng = lng,
            notes = notes,
            outcome = VisitOutcome.IN_PROGRESS
        )
        // If other visits are still open, getActiveVisit returns the first open one in list order,
        // so an open seed visit such as v2 is found before one started here.
        visitsFlow.value = visitsFlow.value + visit
        return visit
    }

    override suspend fun endVisit(visitId: String, lat: Double, lng: Double, notes: String?, outcome: VisitOutcome?, photos: List<String>): Visit {
        val cur = visitsFlow.value.toMutableList()
        val idx = cur.indexOfFirst { it.id == visitId }
        // An unknown id throws instead of returning null.
        if (idx == -1) throw IllegalArgumentException("Visit not found")
        // A visit that has already ended keeps its first end time, but its coordinates, outcome
        // and photos are still overwritten.
        val end = cur[idx].endedAt ?: Date()
        // Null notes keep the earlier notes, and a null outcome becomes COMPLETED. The photos
        // argument replaces the stored list rather than adding to it.
        val updated = cur[idx].copy(
            endedAt = end,
            endLat = lat,
            endLng = lng,
            notes = notes ?: cur[idx].notes,
            outcome = outcome ?: VisitOutcome.COMPLETED,
            photos = photos
        )
        cur[idx] = updated
        visitsFlow.value = cur
        return updated
    }

    override suspend fun getVisitsForRep(repId: String?, page: Int?, perPage: Int?): VisitPageResult {
        // On a StateFlow, first() returns the current value at once without suspending.
        val all = visitsFlow.first()
        val filtered = if (repId != null) all.filter { it.repId == repId } else all
        val sorted = filtered.sortedByDescending { it.startedAt }

        // Missing or non-positive paging values fall back to one page starting at page 1
        val per = (perPage ?: sorted.size).takeIf { it > 0 } ?: sorted.size.coerceAtLeast(1)
        val p = (page ?: 1).takeIf { it > 0 } ?: 1

        // Worked example: with 3 visits, page 2 and perPage 2 give start 2 and end 3, so one visit
        // is returned and isLastPage is true. Page 3 gives start 4, which is past the end, so it
        // returns an empty last page.
        val start = (p - 1) * per
        if (start >= sorted.size) {
            return VisitPageResult(emptyList(), currentPage = p, isLastPage = true)
        }
        val end = (start + per).coerceAtMost(sorted.size)
        val sub = sorted.subList(start, end)
        val isLast = end >= sorted.size
        return VisitPageResult(sub, currentPage = p, isLastPage = isLast)
    }

    override suspend fun getActiveVisit(repId: String?): Visit? {
        val all = visitsFlow.first()
        return all.firstOrNull { it.endedAt == null && (repId == null || it.repId == repId) }
    }

}
