/*
 * Copies selectedIndex into the shared index state, suspending while it collects a snapshotFlow of
 * that value.
 */
package com.norbelix.chat.glass

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun syncCurrentIndex(
    selectedIndex: Int,
    state: MutableIntState,
) {
    // collectLatest cancels an unfinished write if a newer value arrives first.
    snapshotFlow { selectedIndex }.collectLatest { index ->
        applyCurrentIndex(state = state, index = index)
    }
}
