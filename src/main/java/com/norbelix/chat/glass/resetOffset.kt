/*
 * Springs the horizontal panel offset back to zero, suspending until the animation ends or is
 * cancelled.
 */
package com.norbelix.chat.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun resetOffset(
    offsetAnimation: Animatable<Float, AnimationVector1D>,
    panelResetSpec: SpringSpec<Float>,
) {
    // Starting this cancels any running animation on offsetAnimation.
    offsetAnimation.animateTo(0f, panelResetSpec)
}
