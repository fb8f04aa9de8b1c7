/*
 * Tests rule checks on the rep side through AppGraph's repositories. It checks who may read a live
 * location, that pending fixes survive a failed upload, that a visit ended without an outcome
 * counts as completed, and that routes are given only for today. AppGraph is initialized before
 * each test, and signIn logs in through the auth repository.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.AppGraph
import com.example.distroflow.BackendRule
import com.example.distroflow.data.local.AppDatabase
import com.example.distroflow.data.local.entity.LocationEntity
import com.example.distroflow.domain.model.VisitOutcome
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Rules the rep's field jobs rest on, through the repositories against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepRulesTest {
    @get:Rule val backend = BackendRule()

    @Before
    fun start() = AppGraph.initialize(BackendRule.context)

    private fun signIn(email: String) = runBlocking { AppGraph.authRepository.login(email, "password123") }

    @Test
    fun liveLocationIsNullWithoutFixesAndRefusedForAnotherRep() = runBlocking {
        signIn("manager@example.com")
        // The manager may read rep 102's location, which is null while there are no fixes.
        assertNull(AppGraph.locationRepository.getLatestLocationForUser(102))
        signIn("rep1@example.com")
        // Rep 101 asking for rep 102's location gets an error, and its message is checked.
        val error = runCatching { AppGraph.locationRepository.getLatestLocationForUser(102) }.exceptionOrNull()
        assertEquals("Not authorized to view this location", error?.message)
    }

    @Test
    fun failedUploadKeepsFixesPending() = runBlocking {
        val repository = AppGraph.locationRepository as RemoteLocationRepository
        // A fix is written to Room directly with the DAO, not through the tracking service.
        AppDatabase.getDatabase(BackendRule.context).locationDao()
            .insert(LocationEntity(latitude = 1.0, longitude = 2.0, recordedAt = System.currentTimeMillis()))
        val pending = repository.getUnuploadedCount()

        val result = repository.uploadPendingLocations() // no session: the backend answers 401
        // The failure comes back inside the Result as an HttpException, not thrown.
        assertEquals(401, (result.exceptionOrNull() as HttpException).code())
        // A failed upload leaves every pending fix in place.
        assertEquals(pending, repository.getUnuploadedCount())

        signIn("rep2@example.com")
        // After sign-in, at least the inserted fix uploads and nothing stays pending. Only a lower
        // bound is checked because other rows may be pending too.
        assertTrue(repository.uploadPendingLocations().getOrThrow() >= 1)
        assertEquals(0, repository.getUnuploadedCount())
    }

    @Test
    fun endingAVisitWithoutOutcomeRecordsItCompleted() = runBlocking {
        signIn("rep1@example.com")
        val visit = AppGraph.visitRepository.startVisit("2001", 23.78, 90.41)
        // A started visit is the rep's active visit until it ends.
        assertEquals(visit, AppGraph.visitRepository.getActiveVisit("101"))
        // Both notes and outcome are passed as null.
        val ended = AppGraph.visitRepository.endVisit(visit.id, 23.78, 90.41, null, null)
        assertEquals(VisitOutcome.COMPLETED, ended.outcome)
        assertNull(AppGraph.visitRepository.getActiveVisit("101"))
    }

    @Test
    fun routesAreOnlyForToday() = runBlocking {
        signIn("rep1@example.com")
        // Today's single route lists stops 3011 then 3012, and tomorrow has no route.
        assertEquals(listOf("3011", "3012"), AppGraph.routeRepository.getAssignedRoutes(LocalDate.now()).single().stops.map { it.id })
        assertTrue(AppGraph.routeRepository.getAssignedRoutes(LocalDate.now().plusDays(1)).isEmpty())
    }
}
