/*
 * Checks sign-in and session handling from MainActivity. Each role reaches its own home, and blank
 * or wrong input gives its own message. An unreachable server is reported, logout clears the
 * stored token, and a token saved before launch skips the login screen. storedToken reads the
 * access token straight from the auth DataStore, so tests can see whether a session is held.
 * SessionRestoreTest orders its rules as follows: the backend starts, then a login stores a token,
 * and only then does MainActivity launch.
 */
package com.example.distroflow

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.repo.RemoteAuthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: sign-in and session, from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Blocks for the DataStore's first emission and returns the access token, or null when none is
     * stored.
     */
    private fun storedToken() = runBlocking { getAuthDataStore(BackendRule.context).data.first()[AuthInterceptor.ACCESS_TOKEN_KEY] }

    @Test
    fun repSignsInToRepHome() {
        rule.signIn("rep1@example.com")
        rule.awaitText("Hello, Rep 1")
        // A rep's home is recognised by the Routes tab.
        rule.onNodeWithText("Routes").assertExists()
    }

    @Test
    fun managerSignsInToManagerHome() {
        rule.signIn("manager@example.com")
        rule.awaitText("Hello, Manager")
        // A manager's home is recognised by the Manage entry.
        rule.onNodeWithText("Manage").assertExists()
    }

    @Test
    fun blankFieldIsRejected() {
        rule.signIn("rep1@example.com", password = "")
        rule.awaitText("Email and password are required.")
    }

    @Test
    fun wrongPasswordShowsCredentialsMessageAndNoServerSaysSo() {
        rule.signIn("rep1@example.com", password = "nope")
        rule.awaitText("Incorrect email or password. Please try again.")
        // A rejected login leaves no token stored.
        assertNull(storedToken())
        BackendRule.stopBackend()
        // Log in is pressed again with the same input after the server has stopped. The message
        // now reports a connection failure, not bad credentials.
        rule.onNodeWithText("Log in").performClick()
        rule.awaitText("Unable to reach the server. Please check your connection and try again.")
    }

    @Test
    fun logoutFromRepAndManagerProfilesReturnsToLogin() {
        // Both roles run one after the other in a single test, so logout must leave a login screen
        // that accepts the next sign-in.
        for ((email, home) in listOf("rep1@example.com" to "Hello, Rep 1", "manager@example.com" to "Hello, Manager")) {
            rule.signIn(email)
            rule.awaitText(home)
            assertNotNull(storedToken())
            rule.onNodeWithText("Profile").performClick()
            rule.onNodeWithText("Logout").performClick()
            rule.awaitText("Log in")
            assertNull(storedToken())
        }
    }
}

/** Job 2: a token stored by an earlier run brings the user straight to their home. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val earlierRun = object : ExternalResource() {
        // A login through a new RemoteAuthRepository stores a token before the activity starts, as
        // an earlier run would have.
        override fun before() = runBlocking { RemoteAuthRepository(BackendRule.context).login("rep1@example.com", "password123") }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun storedTokenOpensRepHome() {
        rule.awaitText("Hello, Rep 1")
        // The login screen must not appear on the way to the home.
        rule.onNodeWithText("Log in").assertDoesNotExist()
    }
}
