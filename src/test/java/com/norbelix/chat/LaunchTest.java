/*
 * Checks what launching MainActivity sets up: the bridge WebView hosted inside a ComposeView, a
 * status bar color of 0, and a ProactiveService start that happens only once a hub address has
 * been stored.
 */
package com.norbelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewParent;

import androidx.compose.ui.platform.ComposeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsBridgeDockAndNativeInterface() {
        MainActivity activity = AppHost.launch();

        assertNotNull(AppHost.webView(activity));
        assertNotNull(AppHost.nativeBridge(activity));
        ViewParent parent = AppHost.webView(activity).getParent();
        while (parent != null && !(parent instanceof ComposeView)) parent = parent.getParent();
        assertNotNull("WebView inside the dock's ComposeView", parent);
        // 0 is a fully transparent color.
        assertEquals(0, activity.getWindow().getStatusBarColor());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storedHubStartsProactiveServiceOnLaunch() {
        // Storing a hub address before launch is what makes launching the activity also start
        // ProactiveService; the previous test, with nothing stored, expects no service.
        app.getSharedPreferences("norbelix", Context.MODE_PRIVATE).edit()
                .putString("hub_base", "http://127.0.0.1:1").apply();

        AppHost.launch();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProactiveService.class.getName(), started.getComponent().getClassName());
    }
}
