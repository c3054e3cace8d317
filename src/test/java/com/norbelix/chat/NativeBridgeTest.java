/*
 * Exercises the NativeBridge methods the page calls and the work MainActivity does in its
 * lifecycle. The areas covered are navigation-mode styling, the battery-optimisation prompt,
 * settings screens, the music login dialog and its cookies, audio routing, and the APK version.
 * Most tests launch through AppHost and read the effects back from the shadowed application,
 * WebView and system services. Robolectric queues started activities, so each
 * getNextStartedActivity call takes one intent off the queue, and null means nothing more was
 * started.
 */
package com.norbelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norbelix.chat.glass.GlassDockHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

/** What the page asks of NorbelixNative, and what the activity's lifecycle does. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the system's navigation_mode setting; the asserts below pair 0 with the nav-3btn
     * class being on and 2 with it being off.
     */
    private void navMode(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), "navigation_mode", mode);
    }

    private static String lastJs(MainActivity a) {
        return shadowOf(AppHost.webView(a)).getLastEvaluatedJavascript();
    }

    @Test
    public void navigationModeStylesBarsPageAndDockAndFollowsResume() {
        navMode(2);
        MainActivity a = AppHost.launch();
        // With mode 2, the window stops enforcing navigation-bar contrast, and the page and dock
        // are both told there is no 3-button bar.
        assertFalse(a.getWindow().isNavigationBarContrastEnforced());
        assertEquals("document.body.classList.toggle('nav-3btn',false);", lastJs(a));
        assertFalse(GlassDockHost.INSTANCE.getNav3btnFlag());
        assertEquals(2, AppHost.nativeBridge(a).getNavigationMode());

        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pause, change the setting, then resume: the asserts that follow show the activity reads
        // the mode again on resume and restyles the window, the page and the dock.
        in.callActivityOnPause(a);
        navMode(0);
        in.callActivityOnResume(a);
        AppHost.idle();
        assertTrue("stock contrast back", a.getWindow().isNavigationBarContrastEnforced());
        assertEquals("document.body.classList.toggle('nav-3btn',true);", lastJs(a));
        assertTrue(GlassDockHost.INSTANCE.getNav3btnFlag());
        assertEquals(0, AppHost.nativeBridge(a).getNavigationMode());
    }

    @Test
    public void batteryPromptOnceThenOnDemand() {
        MainActivity a = AppHost.launch();
        // The first launch opens the system prompt for exemption from battery optimisation,
        // addressed to this package.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.norbelix.chat", asked.getDataString());
        assertFalse(AppHost.nativeBridge(a).isBatteryExempt());

        // A second launch opens no prompt, while requestBatteryExempt from the page opens it again
        // on demand.
        AppHost.launch();
        assertNull(shadowOf(app).getNextStartedActivity());

        AppHost.nativeBridge(a).requestBatteryExempt();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void exemptAppIsNeverPrompted() {
        // With the shadow power manager reporting the package as exempt, launch opens no prompt
        // and isBatteryExempt reports true.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MainActivity a = AppHost.launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(AppHost.nativeBridge(a).isBatteryExempt());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        MainActivity a = AppHost.launch();
        // Drops the battery prompt queued by launch, so the next intent taken is the one
        // openAppSettings started.
        shadowOf(app).clearNextStartedActivities();
        AppHost.nativeBridge(a).openAppSettings();
        assertAppDetails(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batteryRequestFallsBackToAppDetailsWithoutPromptHandler() {
        MainActivity a = AppHost.launch();
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.norbelix.chat"));
        // Only the app-details intent resolves here, and checkActivities(true) makes Robolectric
        // reject any start whose intent resolves to nothing. The exemption prompt therefore cannot
        // start, and requestBatteryExempt has to fall back to the app-details screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        shadowOf(app).clearNextStartedActivities();
        AppHost.nativeBridge(a).requestBatteryExempt();
        assertAppDetails(shadowOf(app).getNextStartedActivity());
    }

    private static void assertAppDetails(Intent i) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.norbelix.chat", i.getDataString());
    }

    /**
     * Advances the main looper by 800 ms so the login dialog's timed cookie check gets a chance to
     * run.
     */
    private static void wait800() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); }

    @Test
    public void neteaseLoginHandsBackOnlyLongMusicUAndCloseOrBackHandBackEmpty() {
        MainActivity a = AppHost.launch();
        MainActivity.NativeBridge nb = AppHost.nativeBridge(a);
        CookieManager cm = CookieManager.getInstance();
        // u is 21 characters long. The test shows that a 20-character MUSIC_U keeps the dialog
        // open, while the full 21 close it and are handed to the page.
        String u = "0123456789abcdefghijK", cb = "window.norbelixMusicCookie && window.norbelixMusicCookie('";
        nb.openNeteaseLogin();
        AppHost.idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The dialog content's first child holds a header at index 0 and the login WebView at
        // index 1. Clicking the header's second child, further down, closes the dialog.
        ViewGroup root = (ViewGroup) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://music.163.com/login", shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
        cm.setCookie("https://music.163.com", "MUSIC_U=" + u.substring(0, 20));
        wait800();
        assertTrue("20 chars are not enough", dlg.isShowing());
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        AppHost.idle();
        assertFalse(dlg.isShowing());
        // Closing the dialog while the cookie is still too short hands the page an empty string.
        assertEquals(cb + "')", lastJs(a));

        nb.openNeteaseLogin();
        AppHost.idle();
        // The full 21-character cookie is picked up by the next timed check, which closes the
        // dialog and passes the whole value to the page.
        cm.setCookie("https://music.163.com", "MUSIC_U=" + u);
        wait800();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(cb + u + "')", lastJs(a));

        // A short cookie already stored before the dialog opens does not count. Cancelling the
        // dialog, as Back does, also hands back an empty string.
        cm.setCookie("https://music.163.com", "MUSIC_U=short");
        nb.openNeteaseLogin();
        AppHost.idle();
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle();
        assertEquals(cb + "')", lastJs(a));
    }

    @Test
    public void clearNeteaseCookiesLeavesNone() {
        MainActivity a = AppHost.launch();
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie("https://music.163.com", "MUSIC_U=abc");
        cm.setCookie("https://music.163.com", "__csrf=def");
        AppHost.nativeBridge(a).clearNeteaseCookies();
        AppHost.idle();
        // Robolectric's cookie store ignores Max-Age: an expired cookie stays there with an empty value.
        String left = cm.getCookie("https://music.163.com");
        // Passes when no cookie is left, or when no '=' is followed by a character other than ';',
        // meaning every value is empty.
        assertTrue(left, left == null || !left.matches(".*=[^;].*"));
    }

    @Test
    public void earpieceAndSpeakerRoutingThenRelease() {
        MainActivity a = AppHost.launch();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo ear = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo spk = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Both built-in devices are made available. setEarpiece enters communication mode and
        // routes to the earpiece for true and to the speaker for false, returning true on success.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(ear, spk));
        MainActivity.NativeBridge nb = AppHost.nativeBridge(a);

        assertTrue(nb.setEarpiece(true));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(ear, am.getCommunicationDevice());
        assertTrue(nb.setEarpiece(false));
        assertEquals(spk, am.getCommunicationDevice());

        // releaseAudioMode puts the audio mode back to normal and clears the chosen communication
        // device.
        nb.releaseAudioMode();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());

        // With only the earpiece available, asking for the speaker cannot be met, and setEarpiece
        // returns false.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(ear));
        assertFalse(nb.setEarpiece(false));
    }

    @Test
    public void apkVersionIsTheManifests() {
        MainActivity.NativeBridge nb = AppHost.nativeBridge(AppHost.launch());
        // The version code and name come from the test build's manifest.
        assertEquals(1, nb.getApkVersion());
        assertEquals("1.0", nb.getApkVersionName());
    }
}
