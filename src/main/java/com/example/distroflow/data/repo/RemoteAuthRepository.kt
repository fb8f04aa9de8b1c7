/*
 * Keeps the app's signed-in user in step with a remote auth API. The access token lives in a
 * preferences DataStore, and the current user lives in a StateFlow. On construction the class
 * builds Retrofit APIs on a client that is handed the same DataStore, then restores the user in
 * the background from any saved token. Login stores the token and publishes the user. Logout, and
 * 401 responses from these calls, remove the token and set the user to null, so observers of
 * getCurrentUser see the sign-out.
 */
package com.example.distroflow.data.repo

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.AuthApi
import com.example.distroflow.data.remote.api.UserApi
import com.example.distroflow.data.remote.dto.LoginRequest
import com.example.distroflow.data.remote.dto.LoginResponse
import com.example.distroflow.data.remote.dto.MeResponse
import com.example.distroflow.data.remote.dto.UserResponse
import com.example.distroflow.domain.model.Role
import com.example.distroflow.domain.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException
import java.time.Instant

class RemoteAuthRepository(
    private val applicationContext: Context
) : AuthRepository {

    private val dataStore: DataStore<Preferences> = getAuthDataStore(applicationContext)
    /**
     * The supervisor job stops one failed child from cancelling the scope; the restore job in init
     * is the only coroutine launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val authApi: AuthApi
    private val userApi: UserApi

    private val _currentUser = MutableStateFlow<User?>(null)
    private val currentUserFlow: StateFlow<User?> = _currentUser.asStateFlow()

    init {
        val moshi = NetworkModule.moshi()
        // The interceptor and the client receive the same DataStore that persistSession and
        // clearSession write the token to.
        val authInterceptor = AuthInterceptor(dataStore)
        val client = NetworkModule.okHttpClient(dataStore, authInterceptor)
        val retrofit = NetworkModule.retrofit(client, moshi)
        authApi = retrofit.create(AuthApi::class.java)
        userApi = retrofit.create(UserApi::class.java)

        // Restore the signed-in user from a stored token; drop the session if that fails.
        scope.launch {
            // first() reads a single snapshot of the stored token rather than observing later
            // changes.
            val token = dataStore.data.map { it[AuthInterceptor.ACCESS_TOKEN_KEY] }.first()
            if (token.isNullOrBlank()) return@launch
            try {
                // Unlike refreshCurrentUser, any exception here clears the session, including
                // network failures at startup.
                _currentUser.value = authApi.me().toDomainUser()
            } catch (e: Exception) {
                clearSession()
            }
        }
    }

    override fun getCurrentUser(): Flow<User?> = currentUserFlow

    override suspend fun login(email: String, password: String, deviceName: String?) = withContext(Dispatchers.IO) {
        try {
            val response = authApi.login(
                LoginRequest(email = email, password = password, deviceName = deviceName ?: Build.MODEL)
            )
            persistSession(response)
        } catch (http: HttpException) {
            // A 401 also wipes any previously stored token; the error is then rethrown so the
            // caller still sees the failure, while IOExceptions propagate unchanged.
            if (http.code() == 401) {
                clearSession()
            }
            throw http
        }
    }

    override suspend fun logout() = withContext(Dispatchers.IO) {
        // The server error is swallowed so the local session is cleared even when offline or when
        // the call fails.
        runCatching { authApi.logout() }
        clearSession()
    }

    override suspend fun refreshCurrentUser() = withContext(Dispatchers.IO) {
        val token = dataStore.data.map { it[AuthInterceptor.ACCESS_TOKEN_KEY] }.first()
        // Without a token no request is made and the current user is left as it is.
        if (token.isNullOrBlank()) return@withContext
        try {
            val response = authApi.me()
            _currentUser.value = response.toDomainUser()
        } catch (http: HttpException) {
            if (http.code() == 401) {
                // A 401 signs the user out without throwing; other HTTP errors and IOExceptions
                // reach the caller.
                clearSession()
            } else {
                throw http
            }
        }
    }

    override suspend fun getUsersByRole(role: Role): List<User> = withContext(Dispatchers.IO) {
        try {
            // Only the first page is requested, so at most 100 users are returned.
            userApi.listUsers(role = role.toApiValue(), pageSize = 100)
                .data
                .map { it.toDomainUser() }
        } catch (http: HttpException) {
            if (http.code() == 401) {
                clearSession()
            }
            // Both failure paths return an empty list, which callers cannot tell apart from a role
            // with no users.
            emptyList()
        } catch (_: IOException) {
            emptyList()
        }
    }

    private suspend fun persistSession(response: LoginResponse) {
        dataStore.edit { prefs ->
            prefs[AuthInterceptor.ACCESS_TOKEN_KEY] = response.token
        }
        // The token is written before the user is published, so by the time observers see a user,
        // the token is stored.
        _currentUser.value = response.toDomainUser()
    }

    private suspend fun clearSession() {
        dataStore.edit { prefs ->
            prefs.remove(AuthInterceptor.ACCESS_TOKEN_KEY)
        }
        _currentUser.value = null
    }

    private fun LoginResponse.toDomainUser(): User = user.toDomainUser(fallbackRole = role)

    private fun MeResponse.toDomainUser(): User = user.toDomainUser(fallbackRole = role)

    private fun UserResponse.toDomainUser(fallbackRole: String? = null): User {
        val parsedRole = role ?: fallbackRole
        // If the user has no role, the response's top-level role is used; for example, null and
        // "sales_manager" resolves via fromApiValue("sales_manager"). If both are null, the role
        // is SALES_REP.
        val domainRole = parsedRole?.let { Role.fromApiValue(it) } ?: Role.SALES_REP
        // An unparseable timestamp becomes null instead of failing the whole mapping.
        val created = createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        return User(
            id = id.toString(),
            name = name,
            email = email,
            phone = phone,
            status = status ?: "inactive",
            role = domainRole,
            managerId = managerId?.toString(),
            createdAt = created,
            photoUrl = photoUrl
        )
    }

    /**
     * These are the role strings sent as the list query's role filter.
     */
    private fun Role.toApiValue(): String = when (this) {
        Role.ADMIN -> "admin"
        Role.SALES_MANAGER -> "sales_manager"
        Role.SALES_REP -> "sales_rep"
    }
}
