package com.example.distroflow.ui.kpi

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; value is already-formatted display text.
 */
private data class Metric(val title: String, val value: String, val icon: ImageVector)
