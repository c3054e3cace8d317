/*
 * The dock's tabs, in the order of BRIDGE_JS's MAP, so a tab's position in DOCK_TABS is the index
 * that the page reports through dockTab.
 */
package com.norbelix.chat.glass

import androidx.annotation.DrawableRes
import com.norbelix.chat.R

/**
 * One dock tab: page is the name that showTab takes, label the word shown under the icon.
 */
data class DockTab(val page: String, val label: String, @DrawableRes val icon: Int)

val DOCK_TABS = listOf(
    DockTab(page = "chats", label = "聊天", icon = R.drawable.ic_dock_chats),
    DockTab(page = "activity", label = "动态", icon = R.drawable.ic_dock_activity),
    DockTab(page = "me", label = "我", icon = R.drawable.ic_dock_me),
)
