/*
 * A JUnit rule that resets everything a test depends on before each test. The steps run in order:
 * restart the backend server with a seed file, mark AppGraph uninitialized, install a
 * camera-update delegate for the maps library, and clear the stored auth preferences. The
 * companion holds the single server process and the helpers that AppLauncher and tests also call;
 * for example, stopBackend simulates going offline mid-test.
 */
package com.example.distroflow

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.distroflow.data.local.getAuthDataStore
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Gives each test a freshly seeded backend stand-in (stubs/backend/server.py) and a process state
 * as at a cold start: no stored token and an AppGraph that is built again for this test's
 * Application. Put it before the compose rule so it runs before MainActivity starts.
 */
class BackendRule(private val seed: () -> File = { SEED }) : ExternalResource() {
    override fun before() {
        // The seed is a lambda, so the file is chosen when each test starts.
        restartBackend(seed())
        resetProcessState()
        initializeMapsFactory()
        // runBlocking makes the clearing finish before the activity is created.
        runBlocking { getAuthDataStore(context).edit { it.clear() } }
    }

    companion object {
        /** The stand-in's own seed data. */
        val SEED = File("stubs/backend/seed.json")
        /**
         * Only one server process is tracked at a time, shared by every test in the JVM.
         */
        private var process: Process? = null
        val context: Context get() = ApplicationProvider.getApplicationContext()

        /** Starts a new backend stand-in seeded from [seed]. */
        fun restartBackend(seed: File = SEED) {
            stopBackend()
            val server = File("stubs/backend/server.py").absolutePath
            // Port 0 lets the server bind a free port. stderr is merged so the first output line
            // can be read from stdout.
            val started = ProcessBuilder("python3", server, "--port", "0", "--seed", seed.absolutePath)
                .redirectErrorStream(true).start()
            // Blocks until the server prints its first line. If the process exits first, readLine
            // returns null and the test fails.
            val banner = started.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
            // The hook is registered only on the first start, and at JVM exit it destroys
            // whichever process is current then.
            if (process == null) Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
            process = started
            // Everything after " on " in the first line becomes the base URL property.
            System.setProperty("distroflow.baseUrl", banner.substringAfter(" on ").trim())
        }

        /** Stops the backend stand-in, as when the device loses its connection. */
        fun stopBackend() {
            process?.destroy()
            // Waiting after destroy ensures the old process has ended before returning. With no
            // process, both calls do nothing.
            process?.waitFor()
        }

        /**
         * What Play services does once a map view is created: give CameraUpdateFactory its delegate.
         * Under Robolectric there is none, so camera updates are built as inert wrappers; the map
         * never becomes ready, so animating the camera with them only suspends.
         */
        fun initializeMapsFactory() {
            // Any delegate method that returns IObjectWrapper gets a wrapper around a plain
            // object; all other methods return null.
            val delegate = Proxy.newProxyInstance(BackendRule::class.java.classLoader, arrayOf(ICameraUpdateFactoryDelegate::class.java)) { _, method, _ ->
                if (method.returnType == IObjectWrapper::class.java) ObjectWrapper.wrap(Any()) else null
            }
            CameraUpdateFactory.zza(delegate as ICameraUpdateFactoryDelegate)
        }

        /** What a new process would see: AppGraph not yet initialized. */
        fun resetProcessState() {
            // Sets AppGraph's private initialized field to false by reflection.
            AppGraph::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AppGraph, false)
        }
    }
}
