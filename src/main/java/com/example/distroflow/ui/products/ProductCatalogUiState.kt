/*
 * Holds one immutable snapshot of the product catalog screen: loading flags, loaded products,
 * selection, error and end-of-list marker.
 */
package com.example.distroflow.ui.products

import com.example.distroflow.domain.model.Product

data class ProductCatalogUiState(
    val isInitialLoading: Boolean = true,
    val isAppending: Boolean = false,
    val products: List<Product> = emptyList(),
    val selectedProduct: Product? = null,
    val errorMessage: String? = null,
    val endReached: Boolean = false
)
