package com.example.distroflow.ui.manager

import com.example.distroflow.domain.model.User

/**
 * ui state of manager messages
 * shows reps and input
 */
data class ManagerMessagesUiState(
    val isLoading: Boolean = true,
    val reps: List<User> = emptyList(),
    val selectedRepIds: List<String> = emptyList(),
    val message: String = "",
    val messageSent: Boolean = false
)
