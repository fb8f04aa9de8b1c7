/*
 * Serves dealers from an in-memory list seeded with six entries. The list is held in a private
 * mutable state flow and exposed as a read-only StateFlow. Reads take the current snapshot. Assign
 * and unassign find the dealer by id, build an updated copy and publish a new list containing it,
 * so collectors of dealers see every change. Dealer ids are strings while the interface takes Int
 * ids, so every lookup compares against dealerId.toString().
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.AssignedUser
import com.example.distroflow.domain.model.Dealer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.time.Instant
import java.util.NoSuchElementException

object FakeDealerRepository : DealerRepository {

    // Internal mutable backing list
    private val _dealers = MutableStateFlow(
        listOf(
            Dealer(
                id = "2001",
                name = "Dhaka Solar Traders",
                code = "DLR-0001",
                lat = 23.7803,
                lng = 90.4125,
                address = "1 Example Road, Sample City",
                ownerName = "Contact Person 1",
                phone = "+15555550101",
                active = true,
                createdAt = Instant.parse("2025-10-01T04:00:00Z"),
                assignedUsers = listOf(
                    AssignedUser(101, "Rep 1", "rep1@example.com")
                ),
                assignedUserIds = listOf(101)
            ),
            Dealer(
                id = "2002",
                name = "Chattogram Energy Hub",
                code = "DLR-0002",
                lat = 22.3352,
                lng = 91.8329,
                address = "2 Example Road, Sample City",
                ownerName = "Contact Person 2",
                phone = "+15555550102",
                active = true,
                createdAt = Instant.parse("2025-10-02T04:00:00Z"),
                assignedUsers = listOf(
                    AssignedUser(101, "Rep 1", "rep1@example.com")
                ),
                assignedUserIds = listOf(101)
            ),
            Dealer(
                id = "2003",
                name = "Sylhet Power Mart",
                code = "DLR-0003",
                lat = 24.8949,
                lng = 91.8687,
                address = "3 Example Road, Sample City",
                ownerName = "Contact Person 3",
                phone = "+15555550103",
                active = true,
                createdAt = Instant.parse("2025-10-03T04:00:00Z"),
                assignedUsers = listOf(
                    AssignedUser(102, "Rep 2", "rep2@example.com")
                ),
                assignedUserIds = listOf(102)
            ),
            Dealer(
                id = "2004",
                name = "Khulna Grid Supplies",
                code = "DLR-0004",
                lat = 22.8456,
                lng = 89.5403,
                address = "4 Example Road, Sample City",
                ownerName = "Contact Person 4",
                phone = "+15555550104",
                active = true,
                createdAt = Instant.parse("2025-10-03T10:30:00Z"),
                assignedUsers = listOf(
                    AssignedUser(102, "Rep 2", "rep2@example.com")
                ),
                assignedUserIds = listOf(102)
            ),
            Dealer(
                id = "2005",
                name = "Rajshahi Tech Distributors",
                code = "DLR-0005",
                lat = 24.3740,
                lng = 88.6011,
                address = "5 Example Road, Sample City",
                ownerName = "Contact Person 5",
                phone = "+15555550105",
                active = true,
                createdAt = Instant.parse("2025-10-04T05:45:00Z"),
                assignedUsers = emptyList(),
                assignedUserIds = emptyList()
            ),
            Dealer(
                id = "2006",
                name = "Barishal Renewables",
                code = "DLR-0006",
                lat = 22.7010,
                lng = 90.3535,
                address = "6 Example Road, Sample City",
                ownerName = "Contact Person 6",
                phone = "+15555550106",
                active = true,
                createdAt = Instant.parse("2025-10-05T07:25:00Z"),
                assignedUsers = emptyList(),
                assignedUserIds = emptyList()
            ),
        )
    )

    // Public read-only view of the dealer list
    val dealers: StateFlow<List<Dealer>> = _dealers.asStateFlow()

    /**
     * Later assign or unassign calls publish a new list and leave the one returned here as it was.
     */
    override suspend fun getAllDealers(): List<Dealer> = dealers.value

    /**
     * With the seed data, 101 gets dealers 2001 and 2002, 102 gets 2003 and 2004, and an id with
     * no assignments gets an empty list.
     */
    override suspend fun getDealersForUser(userId: Int?): List<Dealer> {
        return if (userId == null) {
            dealers.value  // no user: all dealers
        } else {
            dealers.value.filter { userId in it.assignedUserIds }
        }
    }

    /**
     * For example, 2003 matches the id "2003". An unknown id throws NoSuchElementException instead
     * of returning null.
     */
    override suspend fun getDealer(dealerId: Int): Dealer {
        return dealers.value.firstOrNull { it.id == dealerId.toString() }
            ?: throw NoSuchElementException("Dealer not found: $dealerId")
    }

    override suspend fun assignDealerToUsers(dealerId: Int, userIds: List<Int>): Dealer {
        val current = dealers.value.firstOrNull { it.id == dealerId.toString() }
            ?: throw NoSuchElementException("Dealer not found: $dealerId")

        // Existing ids come first, and distinct keeps the first occurrence of each id. So [101]
        // plus [102, 101] gives [101, 102], and re-assigning users who are already assigned leaves
        // the id list unchanged.
        val updatedUserIds = (current.assignedUserIds + userIds).distinct()
        // Every AssignedUser is rebuilt from its id alone, with a generated name and email. The
        // seeded "Rep 1" for 101 therefore becomes "User 101" after any assignment to that dealer.
        val updatedUsers = updatedUserIds.map { id ->
            AssignedUser(id, "User $id", "user$id@example.com")
        }

        val updated = current.copy(
            assignedUsers = updatedUsers,
            assignedUserIds = updatedUserIds
        )

        // Replaces only the matching entry and writes a whole new list to the backing flow, which
        // is what makes the change visible through dealers.
        _dealers.value = dealers.value.map {
            if (it.id == dealerId.toString()) updated else it
        }

        return updated
    }

    override suspend fun unassignDealerFromUsers(dealerId: Int, userIds: List<Int>?): Dealer {
        val current = dealers.value.firstOrNull { it.id == dealerId.toString() }
            ?: throw NoSuchElementException("Dealer not found: $dealerId")

        // A null list clears every assignment, while an empty list removes nothing.
        val updated = if (userIds == null) {
            // remove all
            current.copy(
                assignedUsers = emptyList(),
                assignedUserIds = emptyList()
            )
        } else {
            // Keeps the existing order. For assigned ids [101, 102] and userIds [102], this leaves
            // [101]. Ids in userIds that are not currently assigned are ignored.
            val remainingIds = current.assignedUserIds.filter { it !in userIds }
            // As in assignDealerToUsers, the remaining users are regenerated from their ids, so
            // earlier names and emails are not kept.
            val remainingUsers = remainingIds.map { id ->
                AssignedUser(id, "User $id", "user$id@example.com")
            }
            current.copy(
                assignedUsers = remainingUsers,
                assignedUserIds = remainingIds
            )
        }

        // This is the same replace-and-publish step as in assignDealerToUsers. The returned dealer
        // is the one now stored in the list.
        _dealers.value = dealers.value.map {
            if (it.id == dealerId.toString()) updated else it
        }

        return updated
    }

}
