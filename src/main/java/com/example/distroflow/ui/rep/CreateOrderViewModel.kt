/*
 * Drives a screen where the signed-in user builds an order for a dealer and saves it as a draft.
 * Everything the screen shows sits in one state flow. Setup runs once: it loads the user, a capped
 * product list and the dealers that user may see. After that, the selection, search and cart
 * methods each replace the state with a modified copy, and a search-filtered product list is
 * derived from it. Submitting prices the cart, writes the order through the order repository and
 * raises a submitted flag, which the screen clears with acknowledgeSubmission.
 */
package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.data.repo.OrderRepository
import com.example.distroflow.data.repo.ProductRepository
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.OrderItem
import com.example.distroflow.domain.model.OrderStatus
import com.example.distroflow.domain.model.Product
import com.example.distroflow.domain.model.Role
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CreateOrderViewModel(
    private val productRepository: ProductRepository = AppGraph.productRepository,
    private val orderRepository: OrderRepository = AppGraph.orderRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository,
    private val dealerRepository: DealerRepository = AppGraph.dealerRepository
) : ViewModel() {

    /**
     * Every mutator below replaces this value with a copy instead of editing it, so collectors
     * always receive a new state object.
     */
    private val _uiState = MutableStateFlow(CreateOrderUiState())
    val uiState: StateFlow<CreateOrderUiState> = _uiState.asStateFlow()
    /**
     * Makes initialize idempotent for the lifetime of this ViewModel.
     */
    private var initialized = false

    /**
     * Recomputed on every state emission and starts as an empty list. It keeps running for five
     * seconds after the last collector leaves, so a brief resubscription reuses the upstream.
     */
    val filteredProducts: StateFlow<List<Product>> =
        _uiState.map { state ->
            val query = state.searchQuery.trim()
            // A query that is empty or only whitespace shows the whole product list.
            if (query.isEmpty()) {
                state.products
            } else {
                // Case-insensitive substring match on name, category or SKU. For example, the
                // query "ab" matches a SKU of "XAB-1".
                state.products.filter { product ->
                    product.name.contains(query, ignoreCase = true) ||
                        product.category.contains(query, ignoreCase = true) ||
                        product.sku.contains(query, ignoreCase = true)
                }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Later calls are ignored even if they pass a different dealer id.
     */
    fun initialize(initialDealerId: String?) {
        if (initialized) return
        initialized = true
        loadInitialData(initialDealerId)
    }

    private fun loadInitialData(initialDealerId: String?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            // Takes only the current value of the user flow; null means nobody is signed in.
            val currentUser = authRepository.getCurrentUser().first()
            // A failure while loading products becomes an empty list, so dealers still load and
            // the loading flag is still cleared.
            val products = try {
                fetchInitialProducts()
            } catch (e: Throwable) {
                emptyList()
            }
            
            // A sales rep only gets their own dealers. The user id is converted with toIntOrNull,
            // so a non-numeric id passes null. Other roles, or no user, get every dealer.
            val allDealers = if (currentUser?.role == Role.SALES_REP) {
                dealerRepository.getDealersForUser(currentUser.id.toIntOrNull())
            } else {
                dealerRepository.getAllDealers()
            }
            
            // A blank id, or the literal text "null", counts as no id.
            val safeDealerId = initialDealerId?.takeIf { it.isNotBlank() && it != "null" }
            // A requested dealer is kept only if it is in the loaded list; otherwise the first
            // dealer is chosen. If the list is empty, no dealer is selected.
            val matchingDealer = safeDealerId?.takeIf { id -> allDealers.any { it.id == id } }
            
            val initialSelectedDealerId = matchingDealer ?: allDealers.firstOrNull()?.id
            
            // Also empties the cart and clears the submitted flag.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                products = products,
                dealers = allDealers,
                selectedDealerId = initialSelectedDealerId,
                cart = emptyMap(),
                submitted = false
            )
            
            if (currentUser == null) {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Loads pages of 50 until the repository reports the last page, capped at four pages, so at
     * most 200 products are loaded.
     */
    private suspend fun fetchInitialProducts(): List<Product> {
        val items = mutableListOf<Product>()
        val pageSize = 50
        var page = 1
        var isLast = false
        while (!isLast && page <= 4) {
            val result = productRepository.getProducts(page, pageSize)
            items.addAll(result.items)
            isLast = result.isLastPage
            // The next page number comes from the page the repository reports, not from the local
            // counter.
            page = result.page + 1
        }
        return items
    }

    fun onDealerSelected(dealerId: String) {
        _uiState.value = _uiState.value.copy(selectedDealerId = dealerId)
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    /**
     * The first add sets the quantity to 1; each further add increases it by one.
     */
    fun addToCart(productId: String) {
        val updatedCart = _uiState.value.cart.toMutableMap()
        val currentQty = updatedCart[productId] ?: 0
        updatedCart[productId] = currentQty + 1
        _uiState.value = _uiState.value.copy(cart = updatedCart)
    }

    /**
     * Decreases the quantity by one. At quantity 1 the entry is removed, and an id that is not in
     * the cart leaves the cart unchanged.
     */
    fun removeFromCart(productId: String) {
        val updatedCart = _uiState.value.cart.toMutableMap()
        val currentQty = updatedCart[productId] ?: 0
        if (currentQty > 1) {
            updatedCart[productId] = currentQty - 1
        } else {
            updatedCart.remove(productId)
        }
        _uiState.value = _uiState.value.copy(cart = updatedCart)
    }

    /**
     * Checks run in order: dealer selected, then user present, then a non-empty priced cart. Each
     * failure sets an error and stops.
     */
    fun submitOrder() {
        viewModelScope.launch {
            try {
                val dealerId = _uiState.value.selectedDealerId
                if (dealerId == null) {
                    _uiState.value = _uiState.value.copy(error = "Please select a dealer")
                    return@launch
                }

                val currentUser = authRepository.getCurrentUser().first()
                if (currentUser == null) {
                    _uiState.value = _uiState.value.copy(error = "User not logged in")
                    return@launch
                }

                _uiState.value = _uiState.value.copy(error = null, isSubmitting = true)
                val cart = _uiState.value.cart
                // Cart entries whose product is not in the loaded list are dropped. A cart holding
                // only such ids therefore reports "Cart is empty".
                val cartProducts = cart.mapNotNull { (id, qty) ->
                    _uiState.value.products.firstOrNull { it.id == id }?.let { product ->
                        OrderItem(
                            productId = product.id,
                            qty = qty,
                            unitPrice = product.unitPrice,
                            discount = BigDecimal.ZERO
                        ) to product
                    }
                }

                if (cartProducts.isEmpty()) {
                    _uiState.value = _uiState.value.copy(error = "Cart is empty", isSubmitting = false)
                    return@launch
                }

                // Calculate totals
                var subtotal = BigDecimal.ZERO
                cartProducts.forEach { (item, _) ->
                    subtotal = subtotal.add(item.unitPrice.multiply(BigDecimal(item.qty)))
                }

                // Tax is computed per line, treating taxRate as a percent, and each line is
                // rounded to two decimals before summing. For example, 3 × 19.99 = 59.97 at 18
                // gives 10.7946, which adds 10.79.
                var tax = BigDecimal.ZERO
                cartProducts.forEach { (item, product) ->
                    val productTaxRate = product.taxRate ?: BigDecimal.ZERO
                    val lineTotal = item.unitPrice.multiply(BigDecimal(item.qty))
                    tax = tax.add(lineTotal.multiply(productTaxRate).divide(BigDecimal("100"), 2, RoundingMode.HALF_UP))
                }

                // Every item above is built with a zero discount, so this total is currently zero.
                var discount = BigDecimal.ZERO
                cartProducts.forEach { (item, _) ->
                    discount = discount.add(item.discount)
                }

                // Grand total is subtotal plus tax minus discount. All four amounts are then
                // scaled to two decimals with HALF_UP.
                val grandTotal = subtotal.add(tax).subtract(discount)

                // Create Order
                val orderId = UUID.randomUUID().toString()
                // The human-readable code is taken from the current epoch milliseconds, separate
                // from the random UUID id.
                val orderNumber = "ORD-${Instant.now().toEpochMilli()}"

                val order = Order(
                    id = orderId,
                    code = orderNumber,
                    dealerId = dealerId,
                    creatorUserId = currentUser.id,
                    items = cartProducts.map { it.first },
                    subtotal = subtotal.setScale(2, RoundingMode.HALF_UP),
                    taxTotal = tax.setScale(2, RoundingMode.HALF_UP),
                    discountTotal = discount.setScale(2, RoundingMode.HALF_UP),
                    grandTotal = grandTotal.setScale(2, RoundingMode.HALF_UP),
                    status = OrderStatus.DRAFT,
                    createdAt = Instant.now()
                )

                // After a successful save the cart is kept; it is emptied only when
                // acknowledgeSubmission is called.
                orderRepository.createOrder(order)
                _uiState.value =
                    _uiState.value.copy(
                        submitted = true,
                        isSubmitting = false
                    )
            } catch (ex: Exception) {
                // Any exception raised during submission, including from the repository, is shown
                // using its message, with a fixed fallback text when the message is null.
                _uiState.value = _uiState.value.copy(error = ex.message ?: "Failed to create order", isSubmitting = false)
            }
        }
    }

    /**
     * Clears the flag and the cart together, so the next order starts from an empty cart.
     */
    fun acknowledgeSubmission() {
        _uiState.value = _uiState.value.copy(submitted = false, cart = emptyMap())
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
