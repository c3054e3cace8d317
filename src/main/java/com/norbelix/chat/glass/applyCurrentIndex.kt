/*
 * Writes the given index into the shared integer state that selection observers watch.
 */
package com.norbelix.chat.glass

import androidx.compose.runtime.MutableIntState

internal fun applyCurrentIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
