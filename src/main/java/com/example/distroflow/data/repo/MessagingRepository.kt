package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.PushMessage

import kotlinx.coroutines.flow.Flow

/**
 * Reps are keyed by String id, and each emission carries a whole message list.
 */
interface MessagingRepository {
    suspend fun sendMessage(message: PushMessage)
    /** Observe messages for a specific representative (string id). Returns a stream of message lists. */
    fun observeMessagesForRep(repId: String): Flow<List<PushMessage>>
}
