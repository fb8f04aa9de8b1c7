/*
 * A test that serves as a runnable launcher rather than a check. A rule ordered before the compose
 * rule prepares the backend, process state, map factory and location permission before
 * MainActivity starts. The test then waits for the login screen, or signs in when an email is
 * given. It polls the screen until its texts stop changing and prints them.
 */
package com.example.distroflow

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app: MainActivity under Robolectric against the backend stand-in at
 * -Ddistroflow.baseUrl (one is started here when that is not given), signs in with -Demail and
 * -Dpassword when given, and prints the texts on screen.
 *
 *     mvn test -Dtest=AppLauncher -Demail=rep1@example.com -Dpassword=password123
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule(order = 0) val backend = object : ExternalResource() {
        override fun before() {
            // A server is started only when no base URL is given. Unlike BackendRule.before,
            // stored auth data is not cleared here.
            if (System.getProperty("distroflow.baseUrl").isNullOrBlank()) BackendRule.restartBackend()
            BackendRule.resetProcessState()
            BackendRule.initializeMapsFactory()
            // Only fine location is granted.
            shadowOf(BackendRule.context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val email = System.getProperty("email")
        if (email.isNullOrBlank()) {
            rule.awaitText("Log in")
        } else {
            rule.signIn(email, System.getProperty("password").orEmpty())
            // Sign-in counts as done once no "Log in" text remains, within 15 seconds.
            rule.waitUntil(15_000) { "Log in" !in rule.screenTexts() }
        }
        // The screens load from the backend on background threads: print once the texts settle.
        var previous: List<String>? = null
        var unchanged = 0
        for (second in 1..20) {
            Thread.sleep(1_000)
            rule.waitForIdle()
            val now = rule.screenTexts()
            // Output is printed after three one-second samples in a row match the previous one,
            // about four seconds of unchanged screen. After 20 seconds it is printed regardless.
            unchanged = if (now == previous) unchanged + 1 else 0
            if (unchanged == 3) break
            previous = now
        }
        println("---- DistroFlow screen ----")
        rule.screenTexts().forEach(::println)
    }
}
