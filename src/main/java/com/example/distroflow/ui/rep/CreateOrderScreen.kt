package com.example.distroflow.ui.rep

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.distroflow.domain.model.Dealer
import java.math.BigDecimal
import java.text.NumberFormat
import kotlin.random.Random

/**
 * File-private. The amount is a BigDecimal so summed prices keep exact decimals without
 * floating-point rounding.
 */
private data class CartTotals(
    val totalItems: Int,
    val totalAmount: BigDecimal
)

/**
 * Stateless card shown after an order is submitted. The totals are fixed at construction, so
 * showing different numbers needs a new instance.
 */
private class CelebrationContent(
    private val totalItems: Int,
    private val totalAmount: BigDecimal,
    private val onContinue: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The confetti uses matchParentSize, so it covers whatever size the Column gives the Box
        // without adding to that size. The clip keeps it inside the rounded corners.
        Box(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // Confetti animation in the background
            ConfettiAnimation(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(28.dp))
            )

            // spacedBy puts 16.dp only between children, not before the first or after the last.
            Column(
                modifier = Modifier
                    .wrapContentWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    tonalElevation = 8.dp
                ) {
                    Text(
                        text = "\uD83C\uDF89",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.displaySmall
                    )
                }

                Text(
                    text = "Order Submitted!",
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )

                // Singular only for exactly one: 1 gives "1 item", 0 gives "0 items", 12 gives "12
                // items".
                val itemsText = if (totalItems == 1) "1 item" else "$totalItems items"
                Text(
                    text = "Amazing work! $itemsText captured worth ${formatCurrency(totalAmount)}.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )

                // Each tap calls onContinue directly, because this card keeps no state of its own.
                Button(
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Text(text = "Continue")
                }
            }
        }
    }
}

/**
 * File-private. Holds the fixed values each confetti piece uses to set its motion and look.
 */
private data class ConfettiParticle(
    val startX: Float,
    val horizontalDrift: Float,
    val speedMultiplier: Float,
    val size: Float,
    val color: Color,
    val phaseOffset: Float,
    val rotationMultiplier: Float
)

private class DealerSelectorItem(
    private val viewModel: CreateOrderViewModel,
    private val uiState: State<CreateOrderUiState>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Dealers and selection are read from the same state. A pick goes back through
        // onDealerSelected and returns as a new selectedDealerId.
        DealerSelector(
            dealers = uiState.value.dealers,
            selectedDealerId = uiState.value.selectedDealerId,
            onDealerSelected = viewModel::onDealerSelected
        )
    }
}

private class LargeTopAppBarActions(
    private val canSubmit: Boolean,
    private val cartTotals: CartTotals,
    private val viewModel: CreateOrderViewModel,
    private val uiState: State<CreateOrderUiState>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading uiState.value during composition subscribes this action to state changes, so it
        // recomposes when isSubmitting changes.
        SubmitOrderAction(
            canSubmit = canSubmit,
            isSubmitting = uiState.value.isSubmitting,
            cartTotalCount = cartTotals.totalItems,
            onSubmitOrder = viewModel::submitOrder
        )
    }
}

/**
 * Function object that passes each query, unchanged, to the view model.
 */
private class OnSearchQueryChanged(
    private val viewModel: CreateOrderViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChanged(query)
    }
}

/** Formats an amount as currency in the device locale. */
fun formatCurrency(amount: BigDecimal): String = NumberFormat.getCurrencyInstance().format(amount)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateOrderScreen(preSelectedDealerId: String?, onBack: () -> Unit) {
    val viewModel: CreateOrderViewModel = viewModel(factory = CreateOrderViewModelFactory())
    LaunchedEffect(Unit) { viewModel.initialize(preSelectedDealerId) }
    val uiState = viewModel.uiState.collectAsState()
    val products by viewModel.filteredProducts.collectAsState()
    val state = uiState.value
    val cartTotals = CartTotals(
        totalItems = state.cart.values.sum(),
        totalAmount = state.cart.entries.fold(BigDecimal.ZERO) { sum, (id, qty) ->
            sum + (state.products.firstOrNull { it.id == id }?.unitPrice ?: BigDecimal.ZERO) * BigDecimal(qty)
        }
    )
    if (state.submitted) {
        CelebrationContent(cartTotals.totalItems, cartTotals.totalAmount, viewModel::acknowledgeSubmission)()
        return
    }
    val barActions = LargeTopAppBarActions(canSubmit = !state.isLoading, cartTotals = cartTotals, viewModel = viewModel, uiState = uiState)
    val dealerSelector = DealerSelectorItem(viewModel, uiState)
    val onQueryChanged = OnSearchQueryChanged(viewModel)
    Scaffold(
        topBar = {
            LargeTopAppBar(
                title = { Text("Create order") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = { with(barActions) { invoke() } }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { with(dealerSelector) { invoke() } }
            item {
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = onQueryChanged,
                    label = { Text("Search products") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (state.isLoading) item { Text("Loading products…") }
            items(products, key = { it.id }) { product ->
                val qty = state.cart[product.id] ?: 0
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(product.name)
                        Text("${product.sku} · ${formatCurrency(product.unitPrice)}", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { viewModel.removeFromCart(product.id) }, enabled = qty > 0) { Text("−") }
                    Text("$qty")
                    TextButton(onClick = { viewModel.addToCart(product.id) }) { Text("Add") }
                }
            }
        }
    }
}

@Composable
private fun DealerSelector(dealers: List<Dealer>, selectedDealerId: String?, onDealerSelected: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    val selected = dealers.firstOrNull { it.id == selectedDealerId }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(selected?.name ?: "Select dealer")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            dealers.forEach { dealer ->
                DropdownMenuItem(text = { Text(dealer.name) }, onClick = {
                    expanded = false
                    onDealerSelected(dealer.id)
                })
            }
        }
    }
}

@Composable
private fun SubmitOrderAction(canSubmit: Boolean, isSubmitting: Boolean, cartTotalCount: Int, onSubmitOrder: () -> Unit) {
    TextButton(onClick = onSubmitOrder, enabled = canSubmit && !isSubmitting) {
        Text(if (cartTotalCount > 0) "Submit ($cartTotalCount)" else "Submit")
    }
}

/** Falling pieces of colour behind the celebration card, driven by one infinite transition. */
@Composable
private fun ConfettiAnimation(modifier: Modifier = Modifier) {
    val particles = remember {
        val colors = listOf(Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFDD835))
        List(24) { i ->
            ConfettiParticle(
                startX = Random.nextFloat(),
                horizontalDrift = Random.nextFloat() * 0.2f - 0.1f,
                speedMultiplier = 0.5f + Random.nextFloat(),
                size = 6f + Random.nextFloat() * 6f,
                color = colors[i % colors.size],
                phaseOffset = Random.nextFloat(),
                rotationMultiplier = Random.nextFloat() * 2f - 1f
            )
        }
    }
    val progress by rememberInfiniteTransition(label = "confetti").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing)),
        label = "fall"
    )
    Canvas(modifier) {
        particles.forEach { p ->
            val t = (progress * p.speedMultiplier + p.phaseOffset) % 1f
            val x = (p.startX + p.horizontalDrift * t) * size.width
            rotate(360f * t * p.rotationMultiplier, Offset(x, t * size.height)) {
                drawRect(p.color, Offset(x, t * size.height), Size(p.size, p.size))
            }
        }
    }
}
