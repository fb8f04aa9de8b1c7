/*
 * Pairs a navigation destination with the icon and label used to show it.
 */
package com.example.distroflow

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.distroflow.navigation.AppDestinations

data class ScreenInfo(
    val destination: AppDestinations,
    val icon: ImageVector,
    val label: String,
)
