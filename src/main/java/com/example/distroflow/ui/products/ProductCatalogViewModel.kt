/*
 * Keeps a paged product list in one StateFlow of ProductCatalogUiState. refresh reloads page one
 * and replaces the list, while loadNextPage requests the page after currentPage and appends it.
 * Both store the page number and last-page flag that the repository returns. Both run as loadJob,
 * so a refresh cancels any load in flight, and cancellation is rethrown instead of becoming an
 * error message.
 */
package com.example.distroflow.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.ProductRepository
import com.example.distroflow.domain.model.Product

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ProductCatalogViewModel owns paginated fetching, refresh and error recovery
 * for the product explorer experience.
 */
class ProductCatalogViewModel : ViewModel() {
    /**
     * Looked up from AppGraph on first use, which happens inside the first load coroutine rather
     * than at construction.
     */
    private val productRepository: ProductRepository by lazy { AppGraph.productRepository }
    private val _uiState = MutableStateFlow(ProductCatalogUiState())
    val uiState: StateFlow<ProductCatalogUiState> = _uiState.asStateFlow()

    private var currentPage: Int = 1
    private val pageSize = 20
    /**
     * Shared by both loads, so refresh can cancel a pending append as well as an earlier refresh.
     */
    private var loadJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        loadJob?.cancel()
        currentPage = 1
        loadJob = viewModelScope.launch {
            // A cancelled append writes nothing more, so its flag is cleared here.
            _uiState.value = _uiState.value.copy(
                isInitialLoading = true,
                isAppending = false,
                errorMessage = null,
                endReached = false
            )
            runCatching {
                productRepository.getProducts(page = currentPage, perPage = pageSize)
            }.onSuccess { pagedList ->
                currentPage = pagedList.page
                _uiState.value = _uiState.value.copy(
                    isInitialLoading = false,
                    products = pagedList.items,
                    selectedProduct = null,
                    endReached = pagedList.isLastPage
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Products from an earlier successful load stay in place; only the flags and the
                // message change, with a fallback text when the exception has none.
                _uiState.value = _uiState.value.copy(
                    isInitialLoading = false,
                    errorMessage = throwable.message ?: "Unable to load products."
                )
            }
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        // The default state has isInitialLoading true, so appends are refused until the first
        // refresh finishes; endReached stops requests past the last page.
        if (state.isInitialLoading || state.isAppending || state.endReached) return
        // Computed before launching: after page 1 has loaded, this requests page 2 with 20 items
        // per page.
        val nextPage = currentPage + 1
        loadJob = viewModelScope.launch {
            _uiState.value = state.copy(isAppending = true, errorMessage = null)
            runCatching {
                productRepository.getProducts(page = nextPage, perPage = pageSize)
            }.onSuccess { pagedList ->
                currentPage = pagedList.page
                // Appends to the list as it is now, so 20 loaded items plus a full page gives 40.
                _uiState.value = _uiState.value.copy(
                    isInitialLoading = false,
                    isAppending = false,
                    products = _uiState.value.products + pagedList.items,
                    endReached = pagedList.isLastPage
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // endReached and currentPage stay unchanged, so a later loadNextPage call retries
                // the same page.
                _uiState.value = _uiState.value.copy(
                    isAppending = false,
                    errorMessage = throwable.message ?: "Failed to load more products."
                )
            }
        }
    }

    fun onProductSelected(product: Product) {
        _uiState.value = _uiState.value.copy(selectedProduct = product)
    }

    fun onDismissProduct() {
        _uiState.value = _uiState.value.copy(selectedProduct = null)
    }

    fun clearError() {
        if (_uiState.value.errorMessage != null) {
            _uiState.value = _uiState.value.copy(errorMessage = null)
        }
    }
}
