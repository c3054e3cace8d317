/*
 * Moves the panel offset by the horizontal part of a drag, clamped to plus or minus the current
 * maximum width.
 */
package com.norbelix.chat.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal suspend fun dragOffset(
    offsetAnimation: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset,
    maxWidthState: State<Float>,
) {
    val maxWidth = maxWidthState.value
    val delta = dragAmount.x
    // snapTo jumps without animating; with maxWidth 100, value 90 and delta 30, the sum 120 clamps
    // to 100.
    offsetAnimation.snapTo((offsetAnimation.value + delta).coerceIn(-maxWidth, maxWidth))
}
