package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.PushMessage
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object FakeMessagingRepository : MessagingRepository {
    private val messages = MutableStateFlow<List<PushMessage>>(emptyList())
    private val scope = CoroutineScope(Dispatchers.Default)

    override suspend fun sendMessage(message: PushMessage) {
        // Returns before the message is stored; it appears about one second later, with deliveredAt
        // stamped at that moment rather than when sendMessage was called.
        scope.launch {
            delay(1000)
            messages.update { it + message.copy(deliveredAt = Date()) }
        }
    }

    /**
     * Every change to the list re-emits the filtered list for this rep, even when the added
     * message went to other reps.
     */
    override fun observeMessagesForRep(repId: String): Flow<List<PushMessage>> = messages.asStateFlow().map { list ->
        list.filter { repId in it.recipientRepIds }
    }
}
