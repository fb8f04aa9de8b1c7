package com.example.distroflow.ui.rep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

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
