/*
 * Starts the damped drag animation toward the index without calling any selection callback.
 */
package com.norbelix.chat.glass

internal fun animateToIndex(dampedDrag: DampedDragAnimation, index: Int) {
    dampedDrag.animateToValue(index)
}
