package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.CheckIn

/**
 * Contract for managing rep check-ins/check-outs and daily attendance.
 */
interface CheckInRepository {
    /**
     * Perform rep check-in with geolocation coordinates.
     */
    suspend fun checkIn(repId: String, lat: Double, lng: Double)

    /**
     * Perform rep check-out with ending geolocation coordinates.
     */
    suspend fun checkOut(repId: String, lat: Double, lng: Double)

    /**
     * Get a check-in made today by the given rep.
     * Returns null if not checked in yet.
     */
    suspend fun getTodayCheckIn(repId: String): CheckIn?

    /**
     * Returns true if the rep has checked in but not yet checked out.
     */
    suspend fun isCheckedIn(repId: String): Boolean
}
