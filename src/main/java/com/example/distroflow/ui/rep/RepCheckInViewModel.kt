/*
 * Drives a sales rep's check-in screen by holding one RepCheckInUiState that the UI observes and
 * every action updates with copy(). On creation it reads the current user's checked-in status.
 * startLocationUpdates streams samples into the state, and checkIn and checkOut read the latest
 * sample from that state, so location updates must have delivered a sample before either action
 * can succeed. A successful check-in starts the tracking service and a periodic upload job, and
 * check-out stops both. HTTP failures become readable error strings in the same state.
 */
package com.example.distroflow.ui.rep

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.distroflow.AppGraph
import com.example.distroflow.service.LocationTrackingService
import com.example.distroflow.worker.LocationUploadWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class RepCheckInViewModel : ViewModel() {
    /**
     * Resolved from AppGraph only on first use, so nothing is looked up until a coroutine touches
     * the repository.
     */
    private val locationRepository by lazy { AppGraph.locationRepository }
    private val checkInRepository by lazy { AppGraph.checkInRepository }
    private val authRepository by lazy { AppGraph.authRepository }

    /**
     * Each write replaces the whole state through copy(), so fields not named in a given update
     * keep their previous values.
     */
    private val _uiState = MutableStateFlow(RepCheckInUiState())
    val uiState: StateFlow<RepCheckInUiState> = _uiState.asStateFlow()

    init {
        checkCurrentStatus()
    }

    private fun checkCurrentStatus() {
        viewModelScope.launch {
            try {
                // Get current user dynamically from auth repository
                val currentUser = authRepository.getCurrentUser().first()
                // With no signed-in user, isCheckedIn keeps its default and no error is shown.
                if (currentUser == null) {
                    return@launch
                }

                val isCheckedIn = checkInRepository.isCheckedIn(currentUser.id)
                _uiState.value = _uiState.value.copy(isCheckedIn = isCheckedIn)
            } catch (e: Exception) {
                // The status stays at its default, and the failure is shown.
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(error = "Failed to load check-in status: ${e.message}")
            }
        }
    }

    fun startLocationUpdates() {
        viewModelScope.launch {
            try {
                // Collection runs until the flow ends or viewModelScope is cancelled, and each
                // sample overwrites the previous location in the state.
                locationRepository.getLiveLocation()
                    .collect { sample ->
                        _uiState.value = _uiState.value.copy(location = sample)
                    }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(
                    error = "Failed to get location: ${e.message}"
                )
            }
        }
    }

    fun checkIn(context: Context) {
        viewModelScope.launch {
            try {
                // Clears any earlier error and marks loading before the suspending calls, so the
                // UI shows only this attempt's outcome.
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)

                val currentUser = authRepository.getCurrentUser().first()
                // Taken from the UI state, not fetched fresh, so this is null until
                // startLocationUpdates has emitted at least once.
                val location = _uiState.value.location

                if (currentUser == null || location == null) {
                    _uiState.value = _uiState.value.copy(
                        error = "Unable to get location or user information",
                        isLoading = false
                    )
                    return@launch
                }

                // Tracking and upload scheduling below run only if this call returns without
                // throwing, so a rejected check-in starts nothing.
                checkInRepository.checkIn(
                    repId = currentUser.id,
                    lat = location.lat,
                    lng = location.lng
                )

                // Start background location tracking service
                LocationTrackingService.startService(context)
                // Also schedule periodic upload worker
                scheduleLocationUpload(context)

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isCheckedIn = true,
                    error = null
                )
            } catch (e: HttpException) {
                // Reading the error body can itself throw; that case falls back to null, and the
                // message then uses e.message.
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Exception) { null }
                _uiState.value = _uiState.value.copy(
                    error = "Check-in failed (HTTP ${e.code()}): ${errorBody ?: e.message}",
                    isLoading = false
                )
            } catch (e: Exception) {
                // Any non-HTTP failure, such as a network error, ends loading and shows the
                // exception text or a generic message.
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "Failed to check in",
                    isLoading = false
                )
            }
        }
    }

    fun checkOut(context: Context) {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)

                val currentUser = authRepository.getCurrentUser().first()
                val location = _uiState.value.location

                if (currentUser == null || location == null) {
                    _uiState.value = _uiState.value.copy(
                        error = "Unable to get location or user information",
                        isLoading = false
                    )
                    return@launch
                }

                checkInRepository.checkOut(
                    repId = currentUser.id,
                    lat = location.lat,
                    lng = location.lng
                )

                // Stop background location tracking service
                LocationTrackingService.stopService(context)
                // Cancel scheduled worker
                cancelLocationUpload(context)

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isCheckedIn = false,
                    error = null
                )
            } catch (e: HttpException) {
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Exception) { null }

                // The server reply is reduced to its message text, so phrases can be matched and
                // errors shown without raw JSON.
                val msg = extractErrorMessage(errorBody)
                // A 400 whose message contains "already checked out" means the server's state
                // already matches the goal, so it is treated as success: tracking stops, the
                // upload job is cancelled and no error is shown.
                if (e.code() == 400 && msg?.contains("already checked out", ignoreCase = true) == true) {
                    LocationTrackingService.stopService(context)
                    cancelLocationUpload(context)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isCheckedIn = false,
                        error = null
                    )
                } else if (e.code() == 400 && msg?.contains("no check-in found", ignoreCase = true) == true) {
                    // Tracking stops here as well, since there is no check-in to track, but the
                    // user is told to check in first.
                    LocationTrackingService.stopService(context)
                    cancelLocationUpload(context)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isCheckedIn = false,
                        error = "No check-in found for today. Please check in before checking out."
                    )
                } else {
                    // Other HTTP errors leave isCheckedIn unchanged, and the tracking service and
                    // upload job keep running.
                    _uiState.value = _uiState.value.copy(
                        error = "Check-out failed (HTTP ${e.code()}): ${msg ?: e.message}",
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "Failed to check out",
                    isLoading = false
                )
            }
        }
    }

    /**
     * Queues LocationUploadWorker to run about every 30 minutes, and only while some network
     * connection is available.
     */
    private fun scheduleLocationUpload(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val uploadWorkRequest = PeriodicWorkRequestBuilder<LocationUploadWorker>(
            30, TimeUnit.MINUTES
        ).setConstraints(constraints)
            .build()

        // KEEP leaves an existing job with this name as it is, so repeated check-ins do not
        // restart the 30-minute schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "location_upload_work",
            ExistingPeriodicWorkPolicy.KEEP,
            uploadWorkRequest
        )
    }

    private fun cancelLocationUpload(context: Context) {
        // Uses the same unique name as scheduleLocationUpload, so it cancels exactly that periodic
        // job.
        WorkManager.getInstance(context).cancelUniqueWork("location_upload_work")
    }

    /**
     * Returns null for null or blank input. For a JSON object it returns "message", or else
     * "error", or else the raw text. Text that is not JSON comes back unchanged: for example
     * {"error":"No check-in found"} gives "No check-in found" and "Bad Gateway" gives "Bad
     * Gateway".
     */
    private fun extractErrorMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            val json = JSONObject(raw)
            when {
                // "message" is checked first, so a body that has both keys yields its "message"
                // value.
                json.has("message") -> json.getString("message")
                json.has("error") -> json.getString("error")
                else -> raw
            }
        } catch (_: Exception) {
            raw
        }
    }
}
