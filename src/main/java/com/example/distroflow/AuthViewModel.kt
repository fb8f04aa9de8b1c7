/*
 * Exposes the current user and sign-in progress to the UI, handing all work to the AuthRepository
 * held by AppGraph. On creation it asks the repository to refresh the current user and ignores any
 * failure. login checks its input, marks loading, calls the repository, then turns each failure
 * into a user-facing message in authUiState. AppGraph.initialize must have run before the
 * repository is first read.
 */
package com.example.distroflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.domain.model.User
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AuthViewModel : ViewModel() {
    private val authRepository: AuthRepository by lazy { AppGraph.authRepository }

    /**
     * WhileSubscribed(5000) keeps the repository flow running for 5 seconds after the last
     * collector leaves, so short gaps such as a configuration change do not restart it; null is
     * also the value before the first emission.
     */
    val user: StateFlow<User?> by lazy {
        authRepository.getCurrentUser().stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )
    }

    private val _authUiState = MutableStateFlow(AuthUiState())
    val authUiState: StateFlow<AuthUiState> = _authUiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Failures are dropped here, so user keeps whatever getCurrentUser emits.
            runCatching { authRepository.refreshCurrentUser() }
        }
    }

    fun login(email: String, password: String) {
        // Blank input sets only an error and leaves isLoading false, so no request is made.
        if (email.isBlank() || password.isBlank()) {
            _authUiState.value = AuthUiState(errorMessage = "Email and password are required.")
            return
        }

        viewModelScope.launch {
            val previous = _authUiState.value
            // Clears any earlier error while the request is in flight.
            _authUiState.value = previous.copy(isLoading = true, errorMessage = null)
            runCatching { authRepository.login(email, password) }
                .onSuccess {
                    // Success resets to the defaults: not loading, no error.
                    _authUiState.value = AuthUiState()
                }
                .onFailure { throwable ->
                    val errorMessage = when (throwable) {
                        is HttpException -> when (throwable.code()) {
                            // Both codes count as bad credentials; any other code, for example
                            // 500, gives "Server error (500). Please try later."
                            401, 422 -> "Incorrect email or password. Please try again."
                            else -> "Server error (${throwable.code()}). Please try later."
                        }
                        is IOException -> "Unable to reach the server. Please check your connection and try again."
                        else -> throwable.message ?: "Unable to sign in right now."
                    }
                    _authUiState.value = AuthUiState(
                        isLoading = false,
                        errorMessage = errorMessage,
                    )
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
        }
    }

    fun clearError() {
        // Does nothing when no error is set.
        if (_authUiState.value.errorMessage != null) {
            _authUiState.value = _authUiState.value.copy(errorMessage = null)
        }
    }
}
