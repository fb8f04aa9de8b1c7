/*
 * Holds the manager messaging screen state in one StateFlow and loads the rep list once at
 * construction. Selecting reps and typing update that state at once. Loading and sending run as
 * viewModelScope coroutines that read the state as it is when they run. Sending builds a
 * PushMessage from the selected ids and the text, then clears both.
 */
package com.example.distroflow.ui.manager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.FakeMessagingRepository
import com.example.distroflow.data.repo.MessagingRepository
import com.example.distroflow.domain.model.PushMessage
import com.example.distroflow.domain.model.Role

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * messages viewmodel
 * loads reps and sends messages
 */
class ManagerMessagesViewModel(
    private val authRepository: AuthRepository = AppGraph.authRepository,
    private val messagingRepository: MessagingRepository = FakeMessagingRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ManagerMessagesUiState())
    val uiState: StateFlow<ManagerMessagesUiState> = _uiState.asStateFlow()

    init {
        loadReps()
    }

    /**
     * loads reps
     * auto run on start
     */
    private fun loadReps() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // A failing lookup is swallowed and shows as an empty rep list, so the screen still
            // leaves its loading state.
            val reps = runCatching { authRepository.getUsersByRole(Role.SALES_REP) }
                .getOrElse { emptyList() }
            // Builds a fresh state instead of copying, so any selection or text entered before the
            // reps arrived is dropped.
            _uiState.value = ManagerMessagesUiState(isLoading = false, reps = reps)
        }
    }

    /**
     * toggles selected rep
     * adds/removes by id
     */
    fun onRepSelected(repId: String) {
        // Toggles membership: tapping an id twice restores the earlier list, and an id is not
        // added twice.
        val selected = _uiState.value.selectedRepIds.toMutableList()
        if (selected.contains(repId)) {
            selected.remove(repId)
        } else {
            selected.add(repId)
        }
        _uiState.value = _uiState.value.copy(selectedRepIds = selected)
    }

    /**
     * updates message text
     * shows typed value
     */
    fun onMessageChanged(message: String) {
        _uiState.value = _uiState.value.copy(message = message)
    }

    /**
     * sends message to reps
     * uses current user
     */
    fun sendMessage() {
        viewModelScope.launch {
            // Reads the signed-in user once; with no user, the coroutine ends and the state,
            // including the selection and text, stays as it was.
            val sender = authRepository.getCurrentUser().first() ?: return@launch
            val pushMessage = PushMessage(
                id = UUID.randomUUID().toString(),
                senderId = sender.id,
                recipientRepIds = _uiState.value.selectedRepIds,
                body = _uiState.value.message,
                createdAt = Date()
            )
            messagingRepository.sendMessage(pushMessage)
            // Reached only if the send returns without throwing; it then clears the selection and
            // text and sets messageSent.
            _uiState.value = _uiState.value.copy(selectedRepIds = emptyList(), message = "", messageSent = true)
        }
    }
}
