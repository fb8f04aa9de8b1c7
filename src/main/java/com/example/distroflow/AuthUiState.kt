/*
 * Loading flag and optional sign-in error message published by AuthViewModel.
 */
package com.example.distroflow

data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
