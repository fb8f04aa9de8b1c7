package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Role
import com.example.distroflow.domain.model.User
import kotlinx.coroutines.flow.Flow

/**
 * Contract for handling authentication operations, user state, and logout.
 */
interface AuthRepository {
    /** Log in with the given credentials. */
    suspend fun login(email: String, password: String, deviceName: String? = null)

    /** Get a flow of the current authenticated user. */
    fun getCurrentUser(): Flow<User?>

    /**
     * Refresh the current user's info.
     */
    suspend fun refreshCurrentUser()

    /**
     * Return a list of all users with the given role.
     */
    suspend fun getUsersByRole(role: Role): List<User>

    /**
     * Log out the current user.
     */
    suspend fun logout()
}
