/*
 * Tests order, product and cart rules through AppGraph's repositories and CreateOrderViewModel,
 * signing in through the auth repository instead of the UI. order builds an order with all totals
 * at zero, so any tax or total read back was computed after submission. awaitMain runs the tasks
 * queued on the main looper between checks, so ViewModel work posted there can finish.
 */
package com.example.distroflow.data.repo

import android.os.Looper
import com.example.distroflow.AppGraph
import com.example.distroflow.BackendRule
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.OrderItem
import com.example.distroflow.domain.model.OrderStatus
import com.example.distroflow.ui.rep.CreateOrderViewModel
import com.example.distroflow.ui.rep.CreateOrderViewModelFactory
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules the ordering jobs rest on, through the repositories against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    @get:Rule val backend = BackendRule()

    @Before
    fun start() = AppGraph.initialize(BackendRule.context)

    private fun signIn(email: String) = runBlocking { AppGraph.authRepository.login(email, "password123") }

    /**
     * Builds an order for the given dealer with one line: three units of product 1003 at
     * 330000.00. Every total is zero, and id and code are set to new.
     */
    private fun order(dealerId: String) = Order(
        id = "new", code = "new", dealerId = dealerId, creatorUserId = "101",
        items = listOf(OrderItem("1003", 3, BigDecimal("330000.00"))), subtotal = BigDecimal.ZERO,
        taxTotal = BigDecimal.ZERO, discountTotal = BigDecimal.ZERO, grandTotal = BigDecimal.ZERO,
        status = OrderStatus.SUBMITTED, createdAt = Instant.now()
    )

    @Test
    fun ordersAreScopedToTheirCreatorAndDealer() = runBlocking {
        signIn("rep1@example.com")
        AppGraph.orderRepository.createOrder(order("2002"))
        val created = AppGraph.orderRepository.getOrdersForUser("101").single()
        assertEquals(BigDecimal("99000.0"), created.taxTotal) // 10% of 3 × 330000
        // The status passed in is kept.
        assertEquals(OrderStatus.SUBMITTED, created.status)
        // The order is listed for dealer 2002 only, and dealer 2001 has none.
        assertEquals(listOf(created.id), AppGraph.orderRepository.getOrdersForDealer("2002").map { it.id })
        assertTrue(AppGraph.orderRepository.getOrdersForDealer("2001").isEmpty())
        // An unknown id and a non-numeric id both give null instead of throwing.
        assertNull(AppGraph.orderRepository.getOrder("999"))
        assertNull(AppGraph.orderRepository.getOrder("not-a-number"))

        signIn("rep2@example.com")
        assertTrue(AppGraph.orderRepository.getOrdersForUser("102").isEmpty())
        // Rep 102 can neither list nor fetch rep 101's order.
        assertNull(AppGraph.orderRepository.getOrder(created.id))
    }

    @Test
    fun productPagesReportTheLastPageAndSearchFilters() = runBlocking {
        signIn("rep1@example.com")
        // With pages of two, page 1 is not the last. Page 3 holds only 1005 and is the last, so
        // there are five products in all.
        assertFalse(AppGraph.productRepository.getProducts(1, 2).isLastPage)
        val last = AppGraph.productRepository.getProducts(3, 2)
        assertTrue(last.isLastPage)
        assertEquals(listOf("1005"), last.items.map { it.id })
        // The search text kit matches Field Demo Kit, so the case of the letters does not prevent
        // the match.
        assertEquals(listOf("Field Demo Kit"), AppGraph.productRepository.getProducts(1, 20, "kit").items.map { it.name })
    }

    @Test
    fun orderNeedsADealer() {
        signIn("manager@example.com")
        // The manager removes rep 102 from dealers 2003 and 2004, so rep 102 has no assigned
        // dealer.
        runBlocking { listOf(2003, 2004).forEach { AppGraph.dealerRepository.unassignDealerFromUsers(it, listOf(102)) } }
        signIn("rep2@example.com")
        val viewModel = CreateOrderViewModelFactory().create(CreateOrderViewModel::class.java)
        // null means that no dealer is preselected.
        viewModel.initialize(null)
        // Loading must finish before an item is added.
        awaitMain { !viewModel.uiState.value.isLoading }
        viewModel.addToCart("1001")
        viewModel.submitOrder()
        awaitMain { viewModel.uiState.value.error != null }
        // The cart holds an item, so the refusal comes only from the missing dealer.
        assertEquals("Please select a dealer", viewModel.uiState.value.error)
    }

    /**
     * Up to 100 tries, 50 ms apart (about five seconds), running the main looper's pending tasks
     * before each check. Throws AssertionError if the condition never holds.
     */
    private fun awaitMain(condition: () -> Boolean) {
        for (attempt in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }
}
