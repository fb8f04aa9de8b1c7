package com.example.distroflow.ui.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.distroflow.ui.rep.formatCurrency

@Composable
fun ProductCatalogScreen(viewModel: ProductCatalogViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Product catalog", style = MaterialTheme.typography.headlineSmall)
        if (state.isInitialLoading) Text("Loading products…")
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(state.products, key = { it.id }) { product ->
                Column(Modifier.fillMaxWidth().clickable { viewModel.onProductSelected(product) }.padding(8.dp)) {
                    Text(product.name, style = MaterialTheme.typography.titleMedium)
                    Text("${product.sku} · ${formatCurrency(product.unitPrice)}")
                }
            }
            if (state.products.isNotEmpty() && !state.endReached) item {
                // Reaching the end of the list asks for the next page.
                LaunchedEffect(state.products.size) { viewModel.loadNextPage() }
                Text("Loading more…", Modifier.padding(8.dp))
            }
        }
    }
    state.selectedProduct?.let { product ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissProduct,
            confirmButton = { TextButton(onClick = viewModel::onDismissProduct) { Text("Close") } },
            title = { Text(product.name) },
            text = {
                Column {
                    Text("SKU: ${product.sku}")
                    Text("Category: ${product.category}")
                    Text("Price: ${formatCurrency(product.unitPrice)}")
                    product.taxRate?.let { Text("Tax: $it%") }
                    Text("In stock: ${product.stockQuantity}")
                    Text(product.description)
                }
            }
        )
    }
}
