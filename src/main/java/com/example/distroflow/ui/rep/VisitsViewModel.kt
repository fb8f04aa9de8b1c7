/*
 * Loads the current user's visits page by page into a StateFlow the UI observes. refresh looks up
 * the user in AuthRepository, resets paging and loads page 1 from scratch, while loadNextPage
 * requests currentPage + 1 and appends it. Both go through loadPage, which sets isLoadingPage
 * around the repository call so that refresh or paging calls made meanwhile return early. loadPage
 * also records the page number and last-page flag that the repository returns.
 */
package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.VisitRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class VisitsViewModel(
    private val visitRepository: VisitRepository = AppGraph.visitRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(VisitsUiState())
    val uiState: StateFlow<VisitsUiState> = _uiState.asStateFlow()

    private val pageSize = 5
    /**
     * Filled by refresh and reused by loadNextPage to skip another user lookup; null while no user
     * is known.
     */
    private var cachedRepId: String? = null
    /**
     * 0 means nothing is loaded yet; it takes the page number the repository reports, not the
     * requested one.
     */
    private var currentPage: Int = 0
    private var isLoadingPage: Boolean = false
    private var lastPageReached: Boolean = false

    init {
        refresh()
    }

    fun refresh() {
        if (isLoadingPage) return
        viewModelScope.launch {
            val currentUser = authRepository.getCurrentUser().first()
            cachedRepId = currentUser?.id
            currentPage = 0
            lastPageReached = false

            // Without a user the state becomes an empty list with no error, unlike loadNextPage,
            // which reports "User not logged in".
            val repId = cachedRepId ?: run {
                _uiState.value = VisitsUiState(
                    isLoading = false,
                    visits = emptyList()
                )
                return@launch
            }

            loadPage(requestedPage = 1, append = false, repId = repId)
        }
    }

    fun loadNextPage() {
        if (isLoadingPage || lastPageReached) return
        viewModelScope.launch {
            val repId = cachedRepId ?: authRepository.getCurrentUser().first()?.id
            if (repId == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "User not logged in",
                    isAppending = false
                )
                return@launch
            }
            cachedRepId = repId
            val nextPage = currentPage + 1
            // Appends only once a page is loaded, e.g. currentPage 0 requests page 1 and clears
            // the list, while currentPage 2 requests page 3 and appends.
            loadPage(requestedPage = nextPage, append = currentPage > 0, repId = repId)
        }
    }

    private suspend fun loadPage(requestedPage: Int, append: Boolean, repId: String) {
        try {
            isLoadingPage = true
            if (append) {
                _uiState.value = _uiState.value.copy(
                    isAppending = true,
                    error = null
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    isLoading = true,
                    visits = emptyList(),
                    error = null,
                    isLastPage = false
                )
            }

            val result = visitRepository.getVisitsForRep(repId, requestedPage, pageSize)
            val mergedVisits = if (append) {
                (_uiState.value.visits + result.visits).distinctBy { it.id }
            } else {
                result.visits
            }
            currentPage = result.currentPage
            lastPageReached = result.isLastPage

            _uiState.value = _uiState.value.copy(
                isLoading = false,
                visits = mergedVisits,
                error = null,
                isAppending = false,
                isLastPage = lastPageReached
            )
        } catch (e: Exception) {
            // currentPage is left unchanged here, so the next loadNextPage asks for the same page
            // again.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = e.message ?: "Unable to load visits",
                isAppending = false,
                isLastPage = false
            )
        } finally {
            // Runs on failure or cancellation too, so later calls are not blocked.
            isLoadingPage = false
        }
    }
}
