/*
 * Draws the given WebView full screen into a layer backdrop and, on top of it, a bottom-aligned
 * glass dock that renders over that backdrop. The dock's settings and tab callback come from
 * GlassDockHost.
 */
package com.norbelix.chat.glass

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

/**
 * Root composable: renders the WebView into a backdrop layer plus a glass dock overlay.
 * The dock is shown only while GlassDockHost.visibleFlag is true.
 */
@Composable
fun AureGlassRoot(webView: WebView) {
    // The same remembered backdrop must be shared by the recording Box and the dock.
    val backdrop = rememberLayerBackdrop()
    Box(Modifier.fillMaxSize()) {
        // layerBackdrop records this Box's content, the WebView, so the dock can draw over it.
        Box(Modifier.fillMaxSize().layerBackdrop(backdrop)) {
            // The factory returns the caller's WebView instead of creating one.
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize()
            )
        }
        // The dock is declared after the WebView layer, so it draws on top.
        if (GlassDockHost.visibleFlag) {
            // Tab taps go to GlassDockHost.showTabInWebView, and the other flags are passed
            // through unchanged.
            GlassDock(
                backdrop = backdrop,
                selectedIndex = GlassDockHost.selectedIndex,
                onTabSelected = GlassDockHost::showTabInWebView,
                nav3btnFlag = GlassDockHost.nav3btnFlag,
                barAlpha = GlassDockHost.barAlphaFlag,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            )
        }
    }
}
