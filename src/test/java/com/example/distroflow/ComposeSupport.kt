/*
 * Test helpers that let tests read and drive the Compose UI and feed Robolectric the platform
 * events a device would produce. screenTexts walks the whole semantics tree and supplies both the
 * failure messages of awaitText and the output of AppLauncher. The sign-in and tab helpers find
 * nodes by visible text, so they depend on the labels the screens show. The location helpers act
 * on the Application from BackendRule.context.
 */
package com.example.distroflow

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.robolectric.Shadows.shadowOf

/** Waits until a node with [text] (a substring) is shown; the app talks to the backend on real threads. */
fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 15_000) = try {
    // Uses the unmerged tree, so text inside merged nodes such as buttons and cards is matched on
    // its own.
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: ComposeTimeoutException) {
    // Turns the timeout into an AssertionError that lists what was on screen, keeping the timeout
    // as its cause.
    throw AssertionError("\"$text\" not shown; the screen shows ${screenTexts()}", timeout)
}

/** The texts on screen in layout order; an input field's text stands in brackets. */
fun ComposeTestRule.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    // Depth-first, pre-order walk: a node's own texts come before those of its children.
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}

/** Opens a bottom-bar tab by its label. */
fun ComposeTestRule.openTab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

/** Signs in through the login screen, as a user would. */
fun ComposeTestRule.signIn(email: String, password: String = "password123") {
    awaitText("Log in")
    // Fields are found by their label text.
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Log in").performClick()
}

/** Grants the location permission, as the user would when asked. */
fun grantLocation() = shadowOf(BackendRule.context as Application)
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Feeds one GPS fix, as the device would; the location stand-in hands it to the app. */
fun simulateFix(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) {
    val manager = BackendRule.context.getSystemService(LocationManager::class.java)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        // Accuracy is fixed at 5 metres. time defaults to the moment of the call.
        accuracy = 5f
        this.time = time
    })
}
