/*
 * Exercises the rep's field work from MainActivity: the home summary and its navigation, check-in
 * with location tracking, storing and uploading fixes, routes, dealer visits with a photo, and
 * paged visit history. Every test signs in through the UI first. The backend rule is ordered
 * before the activity rule, so the server is ready when MainActivity starts. Tests that check
 * WorkManager set up a test instance with a synchronous executor. The After method clears that
 * instance so the next test gets a fresh one.
 */
package com.example.distroflow

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.distroflow.data.repo.RemoteLocationRepository
import com.example.distroflow.domain.model.VisitOutcome
import com.example.distroflow.service.LocationTrackingService
import com.example.distroflow.worker.LocationUploadWorker
import java.io.ByteArrayInputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 to 8, signed in as a rep from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepFieldJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read asks ApplicationProvider for the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun resetWorkManager() {
        // Wrapped in runCatching so that teardown still goes on to clear the instances if closing
        // throws.
        runCatching { WorkManagerTestInitHelper.closeWorkDatabase() }
        // Both static WorkManagerImpl instance fields are set to null by reflection. Without this,
        // the next test's initialize or getInstance could reuse this test's instance.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * By default signs in as rep 101. Waiting for the greeting makes sure the home has loaded
     * before the caller goes on.
     */
    private fun signInAsRep(email: String = "rep1@example.com", name: String = "Rep 1") {
        rule.signIn(email)
        rule.awaitText("Hello, $name")
    }

    @Test
    fun repHomeShowsTodayAndReachesCheckInCatalogAndReturns() {
        signInAsRep()
        // The counts come from rep 101's seed: two dealers on today's route, and no orders or
        // visits yet.
        rule.awaitText("Dealers today: 2")
        rule.onNodeWithText("Not checked in today").assertExists()
        rule.onNodeWithText("Orders placed today: 0").assertExists()
        rule.onNodeWithText("Visits today: 0").assertExists()
        rule.awaitText("On-time check-in")
        rule.onNodeWithText("10 min").assertExists() // the average of rep 101's finished visits
        // Each button is checked by a text found only on its destination. Back then returns to the
        // home greeting before the next pair.
        for ((button, heading) in listOf("Check in" to "Attendance", "Product catalog" to "PRD-00001", "Returns" to "Submit return")) {
            rule.onNodeWithText(button).performScrollTo().performClick()
            rule.awaitText(heading)
            // Back is sent through the activity's dispatcher inside onActivity, on the activity's
            // thread.
            rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.awaitText("Hello, Rep 1")
        }
    }

    /** Rep 101 on the check-in screen with location granted and one fix shown. */
    private fun openCheckInWithFix() {
        // The test WorkManager must exist before check-in enqueues upload work. The synchronous
        // executor runs its tasks on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Location permission is granted before the screen that reads location is opened.
        grantLocation()
        signInAsRep()
        rule.onNodeWithText("Check in").performScrollTo().performClick()
        rule.awaitText("Attendance")
        simulateFix(23.7803, 90.4125)
        // The position is shown to five decimal places, so 23.7803 appears as 23.78030.
        rule.awaitText("Current position: 23.78030, 90.41250")
    }

    @Test
    fun checkInStartsTrackingAndCheckOutStopsIt() {
        openCheckInWithFix()

        // More than one node carries this text, so the first match is clicked.
        rule.onAllNodesWithText("Check in")[0].performClick()
        rule.awaitText("Checked in")
        // Robolectric records started services, and the next one must be the tracking service.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Check-in enqueues unique work under this name, and exactly one entry must exist.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("location_upload_work").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        rule.onNodeWithText("Check out").performClick()
        rule.awaitText("Not checked in")
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Check-out cancels the same work request, which is looked up again by its id.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)

        // The backend already holds the check-out: a second one counts as success.
        rule.onNodeWithText("Check out").performClick()
        // waitForIdle settles Compose. The sleep then leaves time for work outside Compose's
        // idling to finish, so any error text is already shown before the check.
        rule.waitForIdle()
        Thread.sleep(500)
        rule.awaitText("Not checked in")
        // Success means that no check-out failure text appears anywhere, matched as a substring.
        rule.onAllNodesWithText("Check-out failed", substring = true).assertCountEquals(0)
    }

    @Test
    fun checkOutWithoutCheckInExplains() {
        openCheckInWithFix()
        rule.onNodeWithText("Check out").performClick()
        // With no check-in recorded today, check-out shows this explanation instead of a general
        // error.
        rule.awaitText("No check-in found for today. Please check in before checking out.")
    }

    @Test
    fun trackedFixesLandInRoomAndUploadAsLiveLocation() = runBlocking<Unit> {
        grantLocation()
        signInAsRep()
        // The service is built, created and started directly through Robolectric, not through the
        // check-in screen.
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        val repository = AppGraph.locationRepository as RemoteLocationRepository
        // The count is taken before the fix, so the check only needs it to rise, whatever rows
        // were already there.
        val before = repository.getUnuploadedCount()
        rule.waitForIdle()
        simulateFix(23.8111, 90.4222)
        // The fix reaches the service on the main looper and is stored on a background thread.
        var stored = before
        // Polls up to 50 times, 100 ms apart (about five seconds), until the stored count rises.
        for (attempt in 1..50) {
            rule.waitForIdle()
            stored = repository.getUnuploadedCount()
            if (stored > before) break
            Thread.sleep(100)
        }
        assertTrue(stored > before)

        // The worker is built and its doWork called directly, outside WorkManager, and it must
        // report success.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<LocationUploadWorker>(app).build().doWork())
        assertEquals(0, repository.getUnuploadedCount())
        // The uploaded fix becomes rep 101's latest location on the backend, equal within 1e-9.
        val live = repository.getLatestLocationForUser(101)!!
        assertEquals(23.8111, live.lat, 1e-9)
        assertEquals(90.4222, live.lng, 1e-9)
        // Destroying the service completes its lifecycle at the end of the test.
        service.destroy()
    }

    @Test
    fun routeShowsTodaysStopsInOrderAndOpensDealerDetails() {
        signInAsRep()
        rule.openTab("Routes")
        rule.awaitText("Chattogram Energy Hub")
        // Order on screen is checked by comparing the top edges of the two rows: the smaller top
        // is higher up.
        val first = rule.onNodeWithText("Chattogram Energy Hub").fetchSemanticsNode().boundsInRoot.top
        assertTrue(first < rule.onNodeWithText("Dhaka Solar Traders").fetchSemanticsNode().boundsInRoot.top)
        rule.onNodeWithText("Dhaka Solar Traders").performClick()
        // The dealer detail joins the dealer code and the address with a middle dot.
        rule.awaitText("DLR-0001 · 1 Example Road, Sample City")
    }

    @Test
    fun repWithoutRouteSeesAssignedDealersAsFallback() {
        // Rep 2 has no route today, so the screen falls back to the dealers assigned to that rep.
        signInAsRep("rep2@example.com", "Rep 2")
        rule.openTab("Routes")
        rule.awaitText("No route assigned today: showing your dealers")
        rule.onNodeWithText("Sylhet Power Mart").assertExists()
        rule.onNodeWithText("Khulna Grid Supplies").assertExists()
    }

    @Test
    fun dealerVisitNeedsFixThenCapturesNotesOutcomeAndPhoto() {
        grantLocation()
        signInAsRep()
        rule.openTab("Routes")
        rule.awaitText("Dhaka Solar Traders")
        rule.onNodeWithText("Dhaka Solar Traders").performClick()
        rule.awaitText("Start visit")
        rule.onNodeWithText("Start visit").performScrollTo().performClick()
        // Without a fix, starting the visit is refused with this message.
        rule.awaitText("Location required to start visit")

        simulateFix(23.7803, 90.4125)
        rule.awaitText("Location: 23.78030, 90.41250")
        rule.onNodeWithText("Start visit").performScrollTo().performClick()
        rule.awaitText("End visit")
        rule.onNodeWithText("Visit notes").performScrollTo().performTextInput("Discussed the reorder")
        rule.onNodeWithText("rescheduled").performScrollTo().performClick()
        val photo = Uri.parse("content://media/external/images/1")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // The photo URI is backed by five bytes in Robolectric's content resolver, so reading it
        // yields exactly those bytes.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(bytes))
        rule.onNodeWithText("Add photo (0)").performScrollTo().performClick()
        rule.activityRule.scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        rule.awaitText("Add photo (1)")
        rule.onNodeWithText("End visit").performScrollTo().performClick()
        rule.awaitText("Visit captured successfully")

        // Page 1 of size 5 is read for rep 101 straight from the repository, and its first visit
        // is the one just ended.
        val visit = runBlocking { AppGraph.visitRepository.getVisitsForRep("101", 1, 5) }.visits.first()
        assertEquals("2001", visit.dealerId)
        assertEquals("Discussed the reorder", visit.notes)
        assertEquals(VisitOutcome.RESCHEDULED, visit.outcome)
        // The photo is stored as base64 of the raw bytes, here the bytes 1 to 5.
        assertEquals(listOf(Base64.getEncoder().encodeToString(bytes)), visit.photos)
        assertTrue(visit.endedAt != null)

        // Two back presses return to the home summary, which now counts the visit.
        repeat(2) { rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        rule.awaitText("Visits today: 1")
    }

    @Test
    fun visitHistoryPagesFiveAtATimeAndRefreshes() {
        signInAsRep()
        // Six visits, numbered 0 to 5, are started and ended through the repository before the tab
        // opens.
        runBlocking { repeat(6) { endVisit("visit number $it") } }
        rule.openTab("Visits")
        // Visits come newest first in pages of five, so the first page holds 5 down to 1 and visit
        // 0 needs Load more.
        rule.awaitText("visit number 5")
        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Load more"))
        rule.onNodeWithText("visit number 0").assertDoesNotExist()
        rule.onNodeWithText("Load more").performClick()
        rule.awaitText("visit number 0")
        list.performScrollToNode(hasText("visit number 0"))
        // With all six shown, the last page has been reached and Load more is gone.
        rule.onNodeWithText("Load more").assertDoesNotExist()

        // A visit made after the screen loaded appears only after Refresh.
        runBlocking { endVisit("visit after opening") }
        rule.onNodeWithText("Refresh").performClick()
        rule.awaitText("visit after opening")
    }

    /**
     * Starts and at once ends a visit at dealer 2002, so each call adds one finished visit with
     * outcome COMPLETED.
     */
    private suspend fun endVisit(notes: String) {
        val visit = AppGraph.visitRepository.startVisit("2002", 22.3, 91.8)
        AppGraph.visitRepository.endVisit(visit.id, 22.3, 91.8, notes, VisitOutcome.COMPLETED)
    }
}
