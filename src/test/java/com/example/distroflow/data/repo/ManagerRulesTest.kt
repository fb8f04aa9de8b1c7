/*
 * Tests, as the manager and through AppGraph's repositories, how dealer assignment and user
 * listing behave, including what happens when the token is refused. AppGraph is initialized with
 * the backend rule's context before each test. Each test logs in before using repositories that
 * need a session.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.AppGraph
import com.example.distroflow.BackendRule
import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.domain.model.Role
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the manager jobs rest on, through the repositories against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ManagerRulesTest {
    @get:Rule val backend = BackendRule()

    @Before
    fun start() = AppGraph.initialize(BackendRule.context)

    @Test
    fun assigningTwiceKeepsOneEntryAndUnassigningWithoutIdsClearsAll() = runBlocking {
        AppGraph.authRepository.login("manager@example.com", "password123")
        val dealers = AppGraph.dealerRepository
        // The users are given as 102 then 101, and the result lists 101, 102. The dealer's
        // assignees show by name in the same order.
        assertEquals(listOf(101, 102), dealers.assignDealerToUsers(2001, listOf(102, 101)).assignedUserIds)
        assertEquals(listOf("Rep 1", "Rep 2"), dealers.getDealer(2001).assignedUsers.map { it.name })
        // Removing only 102 leaves 101 assigned.
        assertEquals(listOf(101), dealers.unassignDealerFromUsers(2001, listOf(102)).assignedUserIds)
        // Called without an id list, every assignee is removed.
        assertTrue(dealers.unassignDealerFromUsers(2001).assignedUserIds.isEmpty())
        // With dealer 2001 cleared, rep 101 keeps only dealer 2002.
        assertEquals(listOf("2002"), dealers.getDealersForUser(101).map { it.id })
    }

    @Test
    fun usersByRoleAreEmptyAndTheSessionEndsWhenTheTokenIsRefused() = runBlocking {
        AppGraph.authRepository.login("manager@example.com", "password123")
        assertEquals(listOf("101", "102"), AppGraph.authRepository.getUsersByRole(Role.SALES_REP).map { it.id })

        val store = getAuthDataStore(BackendRule.context)
        // The stored token is overwritten with one the backend refuses.
        store.updateData { it.toMutablePreferences().apply { set(AuthInterceptor.ACCESS_TOKEN_KEY, "revoked") } }
        // A refused token gives an empty list instead of an error, and the stored token is
        // removed.
        assertTrue(AppGraph.authRepository.getUsersByRole(Role.SALES_REP).isEmpty())
        assertNull(store.data.first()[AuthInterceptor.ACCESS_TOKEN_KEY])
    }
}
