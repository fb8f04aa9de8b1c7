package com.example.distroflow.ui.rep

import androidx.compose.ui.graphics.Color

/**
 * File-private. Holds the fixed values each confetti piece uses to set its motion and look.
 */
private data class ConfettiParticle(
    val startX: Float,
    val horizontalDrift: Float,
    val speedMultiplier: Float,
    val size: Float,
    val color: Color,
    val phaseOffset: Float,
    val rotationMultiplier: Float
)
