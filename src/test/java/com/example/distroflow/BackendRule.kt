package com.example.distroflow

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.distroflow.data.local.getAuthDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Gives each test a freshly seeded backend stand-in (stubs/backend/server.py) and a process state
 * as at a cold start: no stored token and an AppGraph that is built again for this test's
 * Application. Put it before the compose rule so it runs before MainActivity starts.
 */
class BackendRule(private val seed: () -> File = { File("stubs/backend/seed.json") }) : ExternalResource() {
    override fun before() {
        restartBackend(seed())
        resetProcessState()
        runBlocking { getAuthDataStore(context).edit { it.clear() } }
    }

    companion object {
        private var process: Process? = null
        val context: Context get() = ApplicationProvider.getApplicationContext()

        /** Starts a new backend stand-in seeded from [seed]. */
        fun restartBackend(seed: File = File("stubs/backend/seed.json")) {
            process?.destroy()
            process?.waitFor()
            val server = File("stubs/backend/server.py").absolutePath
            val started = ProcessBuilder("python3", server, "--port", "0", "--seed", seed.absolutePath)
                .redirectErrorStream(true).start()
            val banner = started.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
            if (process == null) Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
            process = started
            System.setProperty("distroflow.baseUrl", banner.substringAfter(" on ").trim())
        }

        /** What a new process would see: AppGraph not yet initialized. */
        fun resetProcessState() {
            AppGraph::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AppGraph, false)
        }
    }
}
