/*
 * Covers the rep's ordering work: building an order from dealer details, the success screen, and
 * order history and detail, including their errors when offline. It also covers refusing an empty
 * cart and sending a return request. Each test signs in as rep 101 through the UI, with the
 * backend rule ordered before the activity rule. The order test mixes UI steps with reads through
 * AppGraph.orderRepository to check the stored items and totals.
 */
package com.example.distroflow

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.distroflow.data.repo.FakeReturnRepository
import com.example.distroflow.ui.rep.formatCurrency
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9, 10 and 12, signed in as rep 101 from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepOrderingJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun signInAsRep() {
        rule.signIn("rep1@example.com")
        rule.awaitText("Hello, Rep 1")
    }

    /**
     * onNodeWithText needs exactly one Add button, so the search text must narrow the list to one
     * product.
     */
    private fun addProduct(search: String, name: String) {
        rule.onNodeWithText("Search products").performTextReplacement(search)
        rule.awaitText(name)
        rule.onNodeWithText("Add").performClick()
    }

    @Test
    fun orderFromDealerDetailsCelebratesAndReachesHistoryAndDetail() {
        signInAsRep()
        rule.openTab("Routes")
        rule.awaitText("Dhaka Solar Traders")
        rule.onNodeWithText("Dhaka Solar Traders").performClick()
        rule.awaitText("Create order")
        rule.onNodeWithText("Create order").performClick()
        rule.awaitText("1K Portable Power Station")
        rule.onNodeWithText("Dhaka Solar Traders").assertExists() // preselected

        addProduct("demo", "Field Demo Kit")
        // The second Add raises Field Demo Kit to two and the minus lowers it back, so its
        // quantity ends at 1.
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("−").performClick()
        addProduct("1K", "1K Portable Power Station")
        // The button shows the cart count, two here: one of each product.
        rule.onNodeWithText("Submit (2)").performClick()
        rule.awaitText("Order Submitted!")
        // The expected text uses the app's own formatCurrency, so it matches the displayed format.
        // 190000.00 is the subtotal, 112000 plus 78000.
        rule.onNodeWithText("2 items captured worth ${formatCurrency(BigDecimal("190000.00"))}", substring = true).assertExists()

        val order = runBlocking { AppGraph.orderRepository.getOrdersForUser("101") }.single()
        assertEquals("2001", order.dealerId)
        // Items keep the order they were added in: 1005 first, then 1001.
        assertEquals(listOf("1005" to 1, "1001" to 1), order.items.map { it.productId to it.qty })
        assertEquals(BigDecimal("9500.0"), order.taxTotal) // 5% of 112000 and of 78000
        // Grand total is subtotal plus tax: 190000 + 9500 = 199500.0.
        assertEquals(BigDecimal("199500.0"), order.grandTotal)

        rule.onNodeWithText("Continue").performClick()
        rule.openTab("Home")
        rule.awaitText("Orders placed today: 1")
        rule.openTab("Profile")
        rule.onNodeWithText("Order history").performClick()
        // The code read from the repository identifies the order's row in history.
        rule.awaitText(order.code)
        rule.onNodeWithText(order.code).performClick()
        rule.awaitText("Status: DRAFT")
        rule.onNodeWithText("Field Demo Kit × 1", substring = true).assertExists()
        rule.onNodeWithText("Total: ${formatCurrency(order.grandTotal)}").assertExists()

        // Offline, the detail and the history say that they could not load, not that nothing is there.
        rule.onNodeWithText("Back").performClick()
        rule.awaitText(order.code)
        // Stopping the backend makes every later load fail.
        BackendRule.stopBackend()
        rule.onNodeWithText(order.code).performClick()
        rule.awaitText("Unable to load order:")
        rule.onNodeWithText("Back").performClick()
        rule.awaitText("Unable to load orders:")
        // No orders yet must be absent, so a failed load is never shown as an empty history.
        rule.onNodeWithText("No orders yet").assertDoesNotExist()
    }

    @Test
    fun submittingAnEmptyCartIsRefused() {
        signInAsRep()
        rule.openTab("Order")
        rule.awaitText("1K Portable Power Station")
        // Submitting with nothing in the cart shows an error instead of sending an order.
        rule.onNodeWithText("Submit").performClick()
        rule.awaitText("Cart is empty")
    }

    @Test
    fun returnRequestGoesToTheReturnRepository() {
        signInAsRep()
        rule.onNodeWithText("Returns").performScrollTo().performClick()
        rule.awaitText("ORD-20251011-101-1")
        rule.onNodeWithText("ORD-20251011-101-1").performClick()
        rule.onNodeWithText("Reason").performTextInput("Damaged on arrival")
        rule.onNodeWithText("Submit return").performClick()
        rule.awaitText("Return request submitted")
        // The last request in FakeReturnRepository's returns flow is the one just submitted.
        val request = FakeReturnRepository.returns.value.last()
        // The chosen order's id is recorded, not its code, along with the typed reason and rep 101
        // as creator.
        assertEquals("5002", request.orderId)
        assertEquals("Damaged on arrival", request.reason)
        assertEquals("101", request.creatorUserId)
    }
}
