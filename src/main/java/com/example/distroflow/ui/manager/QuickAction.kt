package com.example.distroflow.ui.manager

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * private, so only this file can use it; route names the target.
 */
private data class QuickAction(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val route: String
)
