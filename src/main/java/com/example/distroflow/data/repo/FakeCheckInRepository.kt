/*
 * Keeps check-ins in memory for the life of the process in two state flows: a list of check-in
 * records that only grows, and a set of rep ids that are currently checked in. checkIn writes to
 * both, checkOut only shrinks the set, and each query reads one of them, so attendance status and
 * today's record are tracked separately.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.CheckIn
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * Fake in-memory implementation of [CheckInRepository].
 */
object FakeCheckInRepository : CheckInRepository {

    // Internal store for all check-in records
    private val checkIns = MutableStateFlow<List<CheckIn>>(emptyList())
    /**
     * A rep id in this set counts as checked in. Because it is a set, checking in twice adds no
     * duplicate, and a single checkOut clears the rep.
     */
    private val checkedInReps = MutableStateFlow<Set<String>>(emptySet())

    override suspend fun checkIn(repId: String, lat: Double, lng: Double) {
        val newCheckIn = CheckIn(
            id = UUID.randomUUID().toString(),
            repId = repId,
            timestamp = Date(),
            lat = lat,
            lng = lng
        )
        // Each new record goes at the end, so the list stays in check-in order.
        checkIns.value = checkIns.value + newCheckIn
        checkedInReps.value = checkedInReps.value + repId
    }

    override suspend fun checkOut(repId: String, lat: Double, lng: Double) {
        // Removing an id that is not present leaves the set unchanged. The records in checkIns are
        // not touched.
        checkedInReps.value = checkedInReps.value - repId
    }

    override suspend fun getTodayCheckIn(repId: String): CheckIn? {
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        val startOfDay = today.time

        today.set(Calendar.HOUR_OF_DAY, 23)
        today.set(Calendar.MINUTE, 59)
        today.set(Calendar.SECOND, 59)
        today.set(Calendar.MILLISECOND, 999)
        val endOfDay = today.time

        // Records are appended in time order, so this returns the rep's earliest record of the
        // day. Both day bounds are exclusive.
        return checkIns.value.firstOrNull {
            it.repId == repId &&
                    it.timestamp.after(startOfDay) &&
                    it.timestamp.before(endOfDay)
        }
    }

    override suspend fun isCheckedIn(repId: String): Boolean {
        return repId in checkedInReps.value
    }
}
