package com.norbelix.chat;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host stand-in: Robolectric's WebView loads nothing, so its page counts as fully loaded, as Capacitor checks. */
@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() { return 100; }
}
