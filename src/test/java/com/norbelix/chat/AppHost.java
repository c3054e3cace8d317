/*
 * Starts MainActivity under Robolectric and reaches into the running app. Before the activity is
 * built, it registers a fake installed WebView package. After setup, it drains the main looper. It
 * also fetches the bridge's WebView and the object registered under NorbelixNative.
 */
package com.norbelix.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the system does, with the installed WebView package that Capacitor checks. */
final class AppHost {
    private AppHost() {}

    static MainActivity launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, and idle() then runs whatever those steps posted
        // to the main looper, so callers get an activity with its posted work already done.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static WebView webView(MainActivity activity) { return activity.getBridge().getWebView(); }

    /** What the page gets as window.NorbelixNative. */
    static MainActivity.NativeBridge nativeBridge(MainActivity activity) {
        return (MainActivity.NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("NorbelixNative");
    }
}
