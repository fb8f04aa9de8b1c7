/*
 * Keeps an in-memory list of sample orders in a state flow and serves lookups from it. Reads
 * filter or search the flow's current value at call time, so they see any order added earlier by
 * createOrder. Results keep list order, which is the seed order followed by insertion order.
 * Because the object is a singleton, every caller shares the list for the life of the process, and
 * it starts again from the seeds on the next launch.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.OrderItem
import com.example.distroflow.domain.model.OrderStatus
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FakeOrderRepository : OrderRepository {
    /**
     * Seed orders carry precomputed totals. In the first, subtotal 268000.00 is 2 × 78000.00 +
     * 112000.00, and tax 13400.00 is 5% of that, matching the 5.00 rate of both products in the
     * catalog. Its grand total 281400.00 is subtotal plus tax minus the zero discount. The second
     * follows the same sum: 318000.00 + 15900.00 − 5000.00 = 328900.00. Product ids in the items
     * refer to entries in the product catalog.
     */
    private val _orders = MutableStateFlow(
        listOf(
            Order(
                id = "5001",
                code = "ORD-20251010-101-1",
                dealerId = "2001",
                creatorUserId = "101",
                items = listOf(
                    OrderItem(
                        productId = "1001",
                        qty = 2,
                        unitPrice = BigDecimal("78000.00")
                    ),
                    OrderItem(
                        productId = "1005",
                        qty = 1,
                        unitPrice = BigDecimal("112000.00")
                    )
                ),
                subtotal = BigDecimal("268000.00"),
                taxTotal = BigDecimal("13400.00"),
                discountTotal = BigDecimal.ZERO,
                grandTotal = BigDecimal("281400.00"),
                status = OrderStatus.APPROVED,
                notes = "Delivery scheduled in 48 hours.",
                approvedBy = "2",
                approvedAt = Instant.parse("2025-10-10T12:30:00Z"),
                createdAt = Instant.parse("2025-10-10T10:15:00Z")
            ),
            Order(
                id = "5002",
                code = "ORD-20251011-101-1",
                dealerId = "2002",
                creatorUserId = "101",
                items = listOf(
                    OrderItem(
                        productId = "1004",
                        qty = 3,
                        unitPrice = BigDecimal("80000.00")
                    ),
                    OrderItem(
                        productId = "1001",
                        qty = 1,
                        unitPrice = BigDecimal("78000.00")
                    )
                ),
                subtotal = BigDecimal("318000.00"),
                taxTotal = BigDecimal("15900.00"),
                discountTotal = BigDecimal("5000.00"),
                grandTotal = BigDecimal("328900.00"),
                status = OrderStatus.SUBMITTED,
                notes = "Awaiting manager approval.",
                approvedBy = null,
                approvedAt = null,
                createdAt = Instant.parse("2025-10-11T09:45:00Z")
            ),
            Order(
                id = "5003",
                code = "ORD-20251011-102-1",
                dealerId = "2003",
                creatorUserId = "102",
                items = listOf(
                    OrderItem(
                        productId = "1002",
                        qty = 1,
                        unitPrice = BigDecimal("144000.00")
                    ),
                    OrderItem(
                        productId = "1004",
                        qty = 2,
                        unitPrice = BigDecimal("80000.00"),
                        discount = BigDecimal("5000.00")
                    )
                ),
                subtotal = BigDecimal("318000.00"),
                taxTotal = BigDecimal("15900.00"),
                discountTotal = BigDecimal("5000.00"),
                grandTotal = BigDecimal("328900.00"),
                status = OrderStatus.SUBMITTED,
                notes = "Expedite for governor's office demo.",
                approvedBy = null,
                approvedAt = null,
                createdAt = Instant.parse("2025-10-11T11:05:00Z")
            ),
            Order(
                id = "5004",
                code = "ORD-20251012-102-1",
                dealerId = "2004",
                creatorUserId = "102",
                items = listOf(
                    OrderItem(
                        productId = "1003",
                        qty = 1,
                        unitPrice = BigDecimal("330000.00")
                    )
                ),
                subtotal = BigDecimal("330000.00"),
                taxTotal = BigDecimal("16500.00"),
                discountTotal = BigDecimal.ZERO,
                grandTotal = BigDecimal("346500.00"),
                status = OrderStatus.DRAFT,
                notes = "Draft order created from route visit.",
                approvedBy = null,
                approvedAt = null,
                createdAt = Instant.parse("2025-10-12T15:20:00Z")
            )
        )
    )
    /**
     * Read-only view of the same flow, so collectors see each new list after createOrder but
     * cannot replace it themselves.
     */
    val orders: StateFlow<List<Order>> = _orders.asStateFlow()

    /**
     * Matches creatorUserId exactly, so seed user 101 gets orders 5001 and 5002, while an unknown
     * id yields an empty list rather than null. getOrdersForDealer works the same way on dealerId.
     */
    override suspend fun getOrdersForUser(userId: String): List<Order> = orders.value.filter { it.creatorUserId == userId }

    override suspend fun getOrdersForDealer(dealerId: String): List<Order> = orders.value.filter { it.dealerId == dealerId }

    /**
     * Appends without checking ids or totals, and publishes a new list instance so that state flow
     * collectors are notified. An order whose id already exists is added as a second entry.
     */
    override suspend fun createOrder(order: Order) {
        _orders.value = _orders.value + order
    }

    /**
     * Returns the first order with that id, so with duplicate ids the earlier entry wins, and
     * returns null when none matches.
     */
    override suspend fun getOrder(id: String): Order? = orders.value.firstOrNull { it.id == id }
}
