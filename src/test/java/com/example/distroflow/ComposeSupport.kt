package com.example.distroflow

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Waits until a node with [text] (a substring) is shown; the app talks to the backend on real threads. */
fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the login screen, as a user would. */
fun ComposeTestRule.signIn(email: String, password: String = "password123") {
    awaitText("Log in")
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Log in").performClick()
}
