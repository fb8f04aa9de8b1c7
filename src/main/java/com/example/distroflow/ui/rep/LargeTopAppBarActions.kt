package com.example.distroflow.ui.rep

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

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
