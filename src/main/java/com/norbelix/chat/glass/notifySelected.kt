/*
 * Starts the damped animation toward the index, then reports that index to the caller's callback.
 */
package com.norbelix.chat.glass

internal fun notifySelected(
    dampedDrag: DampedDragAnimation,
    onSelected: (Int) -> Unit,
    index: Int,
) {
    dampedDrag.animateToValue(index)
    onSelected(index)
}
