/*
 * End-to-end Robolectric tests that drive MainActivity as a manager, or as an admin, against a
 * backend reseeded before each test. BackendRule is ordered before the compose rule, so the
 * activity always starts cold with no stored token. Each test signs in through the login screen,
 * and the expected counts, names and percentages come from the seed data. Some checks bypass the
 * UI and read repositories or Room directly to confirm what reached the backend.
 */
package com.example.distroflow

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.distroflow.data.local.AppDatabase
import com.example.distroflow.data.local.entity.LocationEntity
import com.example.distroflow.data.repo.FakeMessagingRepository
import com.example.distroflow.data.repo.RemoteAuthRepository
import com.example.distroflow.data.repo.RemoteLocationRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 13 to 16, signed in as the manager (and the admin) from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ManagerJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun signIn(email: String = "manager@example.com", name: String = "Manager") {
        rule.signIn(email)
        // Waiting for the greeting ensures the home screen is loaded before each test goes on.
        rule.awaitText("Hello, $name")
    }

    @Test
    fun homeShowsCoverageKpisAndQuickActionsOpenTheirTabs() {
        // Both roles must see the same home. Logging out through Profile brings the next pass back
        // to the login screen.
        for ((email, name) in listOf("admin@example.com" to "Admin", "manager@example.com" to "Manager")) {
            signIn(email, name)
            // The seed has 4 assigned and 2 unassigned dealers, so coverage is 4 of 6, about
            // 66.7%, shown as 67%.
            rule.awaitText("Coverage: 67%")
            rule.onNodeWithText("Sales reps: 2").assertExists()
            rule.onNodeWithText("Assigned dealers: 4").assertExists()
            rule.onNodeWithText("Unassigned dealers: 2").assertExists()
            rule.onNodeWithText("Last updated", substring = true).assertExists()
            rule.awaitText("Team orders")
            rule.onNodeWithText("Leaderboard").assertExists()
            rule.openTab("Profile")
            rule.onNodeWithText("Logout").performClick()
        }
        signIn()
        // Each quick action is checked by a text only its destination shows. Returning Home and
        // waiting for Coverage resets the screen for the next action.
        for ((action, shown) in listOf("Assign dealers" to "Dealer assignments", "Live locations" to "List", "Send a message to reps" to "Send")) {
            // The home column scrolls, so each action is scrolled into view before the click.
            rule.onNodeWithText(action).performScrollTo().performClick()
            rule.awaitText(shown)
            rule.openTab("Home")
            rule.awaitText("Coverage")
        }
    }

    @Test
    fun assignmentsPreselectTogglesSaveAndReportNothingToUpdate() {
        signIn()
        rule.openTab("Manage")
        rule.awaitText("Rep 2")
        rule.onNodeWithText("Rep 2").performClick()
        rule.awaitText("Khulna Grid Supplies")
        // Both of this rep's seeded dealers start checked. The test unchecks one and checks one
        // more, so saving reports one assignment and one unassignment.
        checkbox("Sylhet Power Mart").assertIsOn()
        checkbox("Khulna Grid Supplies").assertIsOn()
        rule.onNodeWithText("Khulna Grid Supplies").performClick()
        // The dealer list is lazy, so an off-screen row must be scrolled into composition before
        // it can be found.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Rajshahi Tech Distributors"))
        checkbox("Rajshahi Tech Distributors").assertIsOff()
        rule.onNodeWithText("Rajshahi Tech Distributors").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.awaitText("Assigned 1 dealer(s), Unassigned 1 dealer(s)")
        val dealers = runBlocking { AppGraph.dealerRepository.getDealersForUser(102) }.map { it.id }
        // Reads back the saved assignments for user 102 through the repository, which ties that id
        // to the chosen rep.
        assertEquals(listOf("2003", "2005"), dealers)

        // Saving again with no changes must report nothing to update rather than repeat the calls.
        rule.onNodeWithText("Save").performClick()
        rule.awaitText("Nothing to update for this user.")

        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Khulna Grid Supplies"))
        rule.onNodeWithText("Khulna Grid Supplies").performClick()
        rule.onNodeWithText("Save").performClick()
        // Rechecking the dealer removed earlier raises the assigned count from 4 to 5, so coverage
        // becomes 5 of 6, about 83.3%, shown as 83%.
        rule.awaitText("Assigned 1 dealer(s)")
        rule.openTab("Home")
        rule.awaitText("Assigned dealers: 5")
        rule.onNodeWithText("Coverage: 83%").assertExists()

        // Offline, the failed changes are reported, not said to be applied.
        rule.openTab("Manage") // comes back with Rep 2 still chosen
        rule.awaitText("Save")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Khulna Grid Supplies"))
        rule.onNodeWithText("Khulna Grid Supplies").performClick()
        // The server is stopped after the toggle, so only the save's network calls fail.
        BackendRule.stopBackend()
        rule.onNodeWithText("Save").performClick()
        // The failed change is reported by its action and dealer id.
        rule.awaitText("Some updates failed: Unassign 2004")
    }

    /**
     * Finds the toggleable node whose parent also holds the dealer's text, meaning the checkbox in
     * that dealer's row. It uses the unmerged tree because merging would hide it.
     */
    private fun checkbox(dealer: String) =
        rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText(dealer))), useUnmergedTree = true)

    @Test
    fun liveLocationsListRepsAndOpenTheUploadedPosition() {
        runBlocking { // rep 101's device uploads a fix before the manager looks
            val rep = RemoteAuthRepository(BackendRule.context)
            // A separate auth repository signs in as rep 1, so the upload is sent under that rep's
            // account. It logs out before the manager signs in through the UI.
            rep.login("rep1@example.com", "password123")
            AppDatabase.getDatabase(BackendRule.context).locationDao()
                .insert(LocationEntity(latitude = 23.9, longitude = 90.5, recordedAt = System.currentTimeMillis()))
            // getOrThrow fails the test at once if the upload fails.
            RemoteLocationRepository(BackendRule.context).uploadPendingLocations().getOrThrow()
            rep.logout()
        }
        signIn()
        rule.openTab("Live")
        rule.awaitText("Lat 23.90000, Lng 90.50000")
        // Rep 2 has no uploaded fix, so the list shows the no-data line for that rep.
        rule.onNodeWithText("No recent location data").assertExists()
        rule.onNodeWithText("Rep 2").performClick() // nothing to show without a position
        // Tapping a rep without a position opens no dialog.
        rule.onNodeWithContentDescription("Close").assertDoesNotExist()
        rule.onNodeWithText("Rep 1").performClick()
        rule.onNodeWithContentDescription("Close").assertExists()
        rule.onNode(hasText("Last seen", substring = true) and hasAnyAncestor(isDialog())).assertExists()
        // The coordinates appear twice: once in the list row and once in the open dialog.
        rule.onAllNodesWithText("Lat 23.90000, Lng 90.50000").assertCountEquals(2)
        rule.onNodeWithContentDescription("Close").performClick()

        rule.onNodeWithText("Map").performClick()
        rule.awaitText("Rep 1")
        // With BackendRule's inert camera updates, the camera move only suspends, so the tap must
        // not fail the test.
        rule.onNodeWithText("Rep 1").performClick() // moves the camera to the rep's marker
        // Map mode lists only reps with a position, so Rep 2 is absent.
        rule.onNodeWithText("Rep 2").assertDoesNotExist()
    }

    @Test
    fun messageToChosenRepsIsSentAndDelivered() = runBlocking {
        signIn()
        rule.openTab("Messages")
        rule.awaitText("Rep 2")
        rule.onNodeWithText("Rep 1").performClick()
        rule.onNodeWithText("Rep 2").performClick()
        rule.onNodeWithText("Message").performTextInput("Stock up before the weekend")
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("Message sent")
        // After a send, the message field is empty again.
        rule.onNode(hasSetTextAction()).assertTextEquals("Message", "")
        for (rep in listOf("101", "102")) {
            // Waits up to 5 seconds per rep for the first non-empty message list from the
            // messaging repository, then checks that the last message is the one just sent.
            val delivered = withTimeout(5_000) { FakeMessagingRepository.observeMessagesForRep(rep).first { it.isNotEmpty() } }
            assertEquals("Stock up before the weekend", delivered.last().body)
        }
    }
}
