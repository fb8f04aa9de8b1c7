package com.example.distroflow.ui.rep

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
