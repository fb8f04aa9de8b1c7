package com.example.distroflow.ui.orders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.distroflow.AppGraph
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.User
import com.example.distroflow.ui.rep.formatCurrency
import kotlinx.coroutines.flow.first

@Composable
fun RepProfileScreen(user: User?, onLogout: () -> Unit, onNavigateToHistory: () -> Unit) {
    ProfileContent(user, onLogout) {
        Button(onClick = onNavigateToHistory, modifier = Modifier.fillMaxWidth()) { Text("Order history") }
    }
}

@Composable
fun ManagerProfileScreen(user: User?, onLogout: () -> Unit) = ProfileContent(user, onLogout) {}

@Composable
private fun ProfileContent(user: User?, onLogout: () -> Unit, extra: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Profile", style = MaterialTheme.typography.headlineSmall)
        if (user != null) {
            Text(user.name, style = MaterialTheme.typography.titleMedium)
            Text(user.email)
            Text("Role: ${user.role.name}")
        }
        extra()
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Logout") }
    }
}

@Composable
fun OrderHistoryScreen(onOrderClick: (Order) -> Unit) {
    val result by produceState<Result<List<Order>>?>(null) {
        val user = AppGraph.authRepository.getCurrentUser().first()
        value = runCatching { user?.let { AppGraph.orderRepository.getOrdersForUser(it.id) }.orEmpty() }
    }
    val orders = result?.getOrNull()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Order history", style = MaterialTheme.typography.headlineSmall)
        when {
            result == null -> Text("Loading orders…")
            orders == null -> Text("Unable to load orders: ${result?.exceptionOrNull()?.message}")
            orders.isEmpty() -> Text("No orders yet")
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(orders.orEmpty(), key = { it.id }) { order ->
                Card(Modifier.fillMaxWidth().clickable { onOrderClick(order) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(order.code, style = MaterialTheme.typography.titleMedium)
                        Text(order.dealerName ?: "Dealer ${order.dealerId}")
                        Text("${order.status.name} · ${formatCurrency(order.grandTotal)}")
                    }
                }
            }
        }
    }
}

@Composable
fun OrderDetailScreen(orderId: String, onBack: () -> Unit) {
    val result by produceState<Result<Order?>?>(null, orderId) { value = runCatching { AppGraph.orderRepository.getOrder(orderId) } }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        val current = result?.getOrNull()
        if (current == null) {
            Text(result?.exceptionOrNull()?.let { "Unable to load order: ${it.message}" } ?: "Loading order…")
            return@Column
        }
        Text(current.code, style = MaterialTheme.typography.headlineSmall)
        Text("Status: ${current.status.name}")
        Text(current.dealerName ?: "Dealer ${current.dealerId}")
        HorizontalDivider()
        current.items.forEach { item ->
            Text("${item.productName ?: "Product ${item.productId}"} × ${item.qty} = ${formatCurrency(item.lineTotal)}")
        }
        HorizontalDivider()
        Text("Subtotal: ${formatCurrency(current.subtotal)}")
        Text("Tax: ${formatCurrency(current.taxTotal)}")
        Text("Discount: ${formatCurrency(current.discountTotal)}")
        Text("Total: ${formatCurrency(current.grandTotal)}", style = MaterialTheme.typography.titleMedium)
    }
}
