package com.example.distroflow.ui.rep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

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
