/*
 * Position of the dock's selection indicator, in tabs: 0 sits under the first tab, 1.5 halfway
 * between the second and the third. animateToValue springs it toward a tab on the given scope.
 */
package com.norbelix.chat.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DampedDragAnimation(
    private val scope: CoroutineScope,
    initialValue: Float,
) {
    private val animation = Animatable(initialValue)

    /** Read while drawing, so the indicator redraws on every animation frame. */
    val value: Float get() = animation.value

    /** A newer target cancels the running animation, which then starts from where it was. */
    fun animateToValue(value: Int) {
        scope.launch {
            animation.animateTo(
                value.toFloat(),
                spring(dampingRatio = 0.6f, stiffness = Spring.StiffnessMediumLow),
            )
        }
    }
}
