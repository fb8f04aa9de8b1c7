/*
 * Computes sales KPI summaries from the other in-memory fake repositories by counting or averaging
 * their orders, visits, returns and check-ins against a start instant. Both entry points turn the
 * range label into that instant with rangeStart and then filter each record set by it. Today's
 * orders and the weekly target count ignore the label and use the current local date and week
 * instead. The rep view leaves team totals and the leaderboard empty, while the manager view sums
 * over all sales reps and leaves the per-rep rates at zero.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.AppGraph
import com.example.distroflow.domain.model.KpiSummary
import com.example.distroflow.domain.model.LeaderboardItem
import com.example.distroflow.domain.model.OrderStatus
import com.example.distroflow.domain.model.Role
import com.example.distroflow.domain.model.TeamTotals
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.TimeUnit

object FakeKpiRepository : KpiRepository {

    /**
     * Read once when the object is first initialised, so every date comparison uses that zone.
     */
    private val zoneId = ZoneId.systemDefault()

    /**
     * Only "Today", "This Week" and "This Month" are matched exactly; any other string, including
     * a different casing, falls back to the start of the current Monday-based week. Example: on
     * Thursday the 14th, "This Week" gives Monday the 11th at 00:00 local time and "This Month"
     * gives the 1st at 00:00. There is no upper bound, so records dated after now are still
     * counted.
     */
    private fun rangeStart(range: String): Instant {
        val now      = ZonedDateTime.now(zoneId)
        val todayDate: LocalDate = now.toLocalDate()
        return when (range) {
            "Today"      -> todayDate.atStartOfDay(zoneId).toInstant()
            "This Week"  -> todayDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(zoneId).toInstant()
            "This Month" -> todayDate.withDayOfMonth(1)
                .atStartOfDay(zoneId).toInstant()
            else         -> todayDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(zoneId).toInstant()
        }
    }

    /**
     * This is an inclusive lower bound, so a record stamped exactly at the range start is counted.
     */
    private fun Instant.isOnOrAfter(other: Instant): Boolean = this == other || this.isAfter(other)

    /** 9:00 AM local time on the instant's own date. */
    private fun checkInCutoffFor(instant: Instant): Instant =
        instant.atZone(zoneId)
            .withHour(9)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)
            .toInstant()

    override suspend fun getRepKpis(
        repId: String,
        range: String
    ): KpiSummary {
        val start         = rangeStart(range)
        val todayDate     = LocalDate.now(zoneId)

        val allOrders     = FakeOrderRepository.getOrdersForUser(repId)
        val allVisits     = FakeVisitRepository.getVisitsForRep(repId).visits
        val allReturns    = FakeReturnRepository.getReturnsForUser(repId)
        val todayCheckIn  = FakeCheckInRepository.getTodayCheckIn(repId)

        val ordersToday   = allOrders.count {
            it.createdAt.atZone(zoneId).toLocalDate() == todayDate
        }
        val ordersInRange = allOrders.count { it.createdAt.isOnOrAfter(start) }
        val visitCount    = allVisits.count { it.startedAt.toInstant().isOnOrAfter(start) }
        // Visits still open (endedAt null) count toward visitCount but are left out of the
        // average; e.g. finished visits of 10 and 25 minutes average to 17.
        val avgVisitMins  = allVisits
            .filter { it.startedAt.toInstant().isOnOrAfter(start) && it.endedAt != null }
            .let { inRange ->
                val total = inRange.sumOf { it.endedAt!!.time - it.startedAt.time }
                // The result is whole minutes, truncated, over the finished visits only. If none
                // finished in range, this returns 0 instead of dividing by zero.
                if (inRange.isNotEmpty()) TimeUnit.MILLISECONDS.toMinutes(total / inRange.size) else 0L
            }

        val returnCount   = allReturns.count { it.createdAt.isOnOrAfter(start) }
        // Gives returns as a percentage of in-range orders, with no cap at 100; e.g. 3 returns
        // against 12 orders gives 25.0. With no orders it gives 0.0 even when returns exist.
        val returnsRate   = if (ordersInRange > 0)
            (returnCount.toDouble() / ordersInRange) * 100.0 else 0.0

        // On time when the check-in happened no later than 9:00 AM of its own day
        val checkInOnTime = todayCheckIn?.let { ci ->
            val checkInInstant = ci.timestamp.toInstant()
            val cutoff         = checkInCutoffFor(checkInInstant)
            // A check-in at exactly 9:00:00.000 counts as on time; with no check-in today the
            // result is false, the same as a late one.
            !checkInInstant.isAfter(cutoff)
        } ?: false

        // Always counts from this week's Monday, whatever range was requested.
        val repTargetWeek = allOrders.count {
            it.createdAt.isOnOrAfter(rangeStart("This Week"))
        }

        return KpiSummary(
            todayOrders       = ordersToday,
            repTargetWeek     = repTargetWeek,
            visitCount        = visitCount,
            avgVisitDuration  = avgVisitMins,
            returnRate        = returnsRate,
            checkInOnTimeRate = if (checkInOnTime) 100.0 else 0.0,
            teamTotals        = TeamTotals(0, 0),
            leaderboard       = emptyList()
        )
    }

    /**
     * Team figures cover every user returned for Role.SALES_REP.
     */
    override suspend fun getManagerKpis(range: String): KpiSummary {
        val start        = rangeStart(range)
        val reps         = AppGraph.authRepository.getUsersByRole(Role.SALES_REP)

        val teamOrders   = reps.flatMap { FakeOrderRepository.getOrdersForUser(it.id) }
        val teamVisits   = reps.flatMap { FakeVisitRepository.getVisitsForRep(it.id).visits }

        val totalOrders  = teamOrders.count { it.createdAt.isOnOrAfter(start) }
        val totalVisits  = teamVisits.count { it.startedAt.toInstant().isOnOrAfter(start) }

        // Ranks reps by the summed grandTotal of their approved, fulfilled and submitted orders
        // over all time, not only the chosen range. Example: orders of 100 and 50 sum to 150. Reps
        // with no such orders get no entry, and orders whose creator is not among the reps are
        // dropped.
        val leaderboard  = teamOrders
            .filter { it.status in listOf(
                OrderStatus.APPROVED,
                OrderStatus.FULFILLED,
                OrderStatus.SUBMITTED
            )}
            .groupBy { it.creatorUserId }
            .mapNotNull { (repId, orders) ->
                val rep = reps.firstOrNull { it.id == repId } ?: return@mapNotNull null
                LeaderboardItem(rep.id, rep.name, orders.fold(BigDecimal.ZERO) { acc, o -> acc.add(o.grandTotal) })
            }
            .sortedByDescending { it.value }

        val todayDate    = LocalDate.now(zoneId)
        // Average visit duration, return rate and on-time rate are fixed at zero for the manager
        // view.
        return KpiSummary(
            todayOrders       = teamOrders.count { it.createdAt.atZone(zoneId).toLocalDate() == todayDate },
            repTargetWeek     = teamOrders.count { it.createdAt.isOnOrAfter(rangeStart("This Week")) },
            visitCount        = totalVisits,
            avgVisitDuration  = 0L,
            returnRate        = 0.0,
            checkInOnTimeRate = 0.0,
            teamTotals        = TeamTotals(totalOrders = totalOrders, totalVisits = totalVisits),
            leaderboard       = leaderboard
        )
    }
}
