/*
 * Tests RemoteAuthRepository on its own. Login stores a token and publishes the user, and a fresh
 * instance restores that user from the stored token. A wrong password fails with HTTP 422 and
 * stores nothing, and a refused token clears the session. Each test builds its own repository on
 * the backend rule's context. dataStore reads the auth DataStore that the repository writes.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.BackendRule
import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.domain.model.Role
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class RemoteAuthRepositoryTest {
    @get:Rule val backend = BackendRule()

    /**
     * A getter, so each use fetches the DataStore for the backend rule's context.
     */
    private val dataStore get() = getAuthDataStore(BackendRule.context)
    private suspend fun storedToken() = dataStore.data.first()[AuthInterceptor.ACCESS_TOKEN_KEY]

    @Test
    fun loginStoresTokenAndPublishesUserWithRole() = runBlocking {
        val repository = RemoteAuthRepository(BackendRule.context)
        repository.login("manager@example.com", "password123")

        assertNotNull(storedToken())
        val user = repository.getCurrentUser().first()!!
        // The manager account is user 2 with the role SALES_MANAGER.
        assertEquals("2", user.id)
        assertEquals(Role.SALES_MANAGER, user.role)
        // The next start restores the same user from the stored token.
        val restarted = RemoteAuthRepository(BackendRule.context)
        // refreshCurrentUser loads the user for the stored token into the new instance.
        restarted.refreshCurrentUser()
        assertEquals(user, restarted.getCurrentUser().first())
    }

    @Test
    fun wrongPasswordFailsWith422AndStoresNoToken() = runBlocking {
        val error = runCatching { RemoteAuthRepository(BackendRule.context).login("rep1@example.com", "wrong") }.exceptionOrNull()
        // The failure is thrown as Retrofit's HttpException with code 422.
        assertEquals(422, (error as HttpException).code())
        assertNull(storedToken())
    }

    @Test
    fun unauthorizedMeClearsTheSession() = runBlocking {
        dataStore.updateData { it.toMutablePreferences().apply { set(AuthInterceptor.ACCESS_TOKEN_KEY, "revoked") } }
        val repository = RemoteAuthRepository(BackendRule.context)
        // The backend refuses this token, so refreshing drops both the token and the user.
        repository.refreshCurrentUser()

        assertNull(storedToken())
        assertNull(repository.getCurrentUser().first())
    }
}
