/*
 * Watches the shared index state and, for each change, animates the damped drag toward the new
 * index and reports it through onSelected.
 */
package com.norbelix.chat.glass

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

internal suspend fun observeSelection(
    state: MutableIntState,
    dampedDrag: DampedDragAnimation,
    onSelected: (Int) -> Unit,
) {
    // snapshotFlow emits the current value as soon as collection starts; drop(1) skips it so only
    // later changes, such as 0 becoming 2, animate and call back.
    snapshotFlow { state.intValue }
        .drop(1)
        .collectLatest { index ->
            notifySelected(
                dampedDrag = dampedDrag,
                onSelected = onSelected,
                index = index,
            )
        }
}
