package com.example.distroflow.ui.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.maps.android.compose.CameraPositionState

/**
 * Recreates a [CameraPositionState] whenever [key] changes.
 *
 * [init] is called every time a brand-new [CameraPositionState] is created (i.e. when
 * [key] differs from the previous composition), allowing the caller to perform
 * one-off setup such as setting the initial camera position.
 *
 * @param key   any value; a new state is created whenever this changes
 * @param init  lambda invoked on every newly created [CameraPositionState]
 */
@Composable
fun rememberCameraPositionState(
    key: Any,
    init: CameraPositionState.() -> Unit
): CameraPositionState = remember(key) { CameraPositionState().apply(init) }
