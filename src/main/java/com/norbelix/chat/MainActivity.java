/*
 * Hosts the web app in a Capacitor bridge activity and adds native behaviour that the page reaches
 * through a JavaScript interface registered as NorbelixNative. onCreate sets up the window,
 * registers the bridge, syncs the navigation mode and installs the dock, then starts the proactive
 * service if a hub base is already stored. onResume and configuration changes re-sync the
 * navigation mode. The "norbelix" SharedPreferences file is the shared state: the bridge writes
 * hub_base and hub_token, onCreate reads hub_base, and the status call reads the poll fields.
 * Results such as download progress, toasts and the login cookie go back to the page as script
 * that calls a window callback only if that callback exists.
 */
package com.norbelix.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Capacitor activity hosting the web app. Adds edge-to-edge system bars,
 * navigation-mode styling, the native glass dock and the NorbelixNative JS bridge
 * (proactive service, battery exemption, NetEase login, APK update, audio routing).
 */
public class MainActivity extends BridgeActivity {

    // Stock navigation bar colour / contrast, captured in onCreate so 3-button
    // mode can be restored exactly.
    private Integer defaultNavColor = null;
    /**
     * Stays true below API 29, where the contrast setting is neither read nor applied.
     */
    private boolean defaultNavContrast = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every later step goes through bridge.getWebView(), so all of them come after the
        // superclass setup.
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge with a transparent status bar and dark status-bar icons.
        try {
            // Content now draws under the status and navigation bars, so the page and the dock
            // must leave room for them themselves.
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(0x00000000);
            androidx.core.view.WindowInsetsControllerCompat sbIc =
                    androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (sbIc != null) sbIc.setAppearanceLightStatusBars(true); // dark glyphs on light header
        } catch (Exception ignored) {}

        // The stock values must be captured before injectNavigationMode runs below. If they were
        // read afterwards, the transparent colour set for gesture mode would be saved as the
        // default, and 3-button mode could never restore the real bar.
        try {
            defaultNavColor = getWindow().getNavigationBarColor();
            if (android.os.Build.VERSION.SDK_INT >= 29)
                defaultNavContrast = getWindow().isNavigationBarContrastEnforced();
        } catch (Exception ignored) {}

        // Every public @JavascriptInterface method of NativeBridge becomes callable from the page
        // as window.NorbelixNative.<name>.
        bridge.getWebView().addJavascriptInterface(new NativeBridge(this), "NorbelixNative");
        // This runs before installGlassDock, so its setNav3btn call can reach the dock before the
        // dock exists. installGlassDock therefore sends the 3-button state again right after
        // installing it.
        injectNavigationMode();
        installGlassDock();

        // OVER_SCROLL_NEVER: no overscroll glow / stretch on the WebView.
        try {
            bridge.getWebView().setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        } catch (Exception ignored) {}

        // Render the WebView on a hardware layer and pre-rasterize it offscreen.
        try {
            android.webkit.WebView wv = bridge.getWebView();
            wv.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
            android.webkit.WebSettings ws = wv.getSettings();
            ws.setOffscreenPreRaster(true);
        } catch (Exception ignored) {}

        // If a hub is configured, start the proactive foreground service.
        try {
            SharedPreferences p = getSharedPreferences("norbelix", MODE_PRIVATE);
            // The empty default means the service starts here only once configureAndStart has
            // stored a hub base. On a first launch nothing starts until the page calls
            // configureAndStart.
            if (!p.getString("hub_base", "").isEmpty()) startProactive(this);
        } catch (Exception ignored) {}

        // Ask once for the battery-optimization exemption.
        try { requestBatteryExemptionOnce(); } catch (Exception ignored) {}
    }

    /** Request the system "ignore battery optimizations" exemption, at most once.
     *  Shows the system prompt only if we're not already exempt. No-op otherwise. */
    private void requestBatteryExemptionOnce() {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // If the app is already exempt, nothing is recorded, so the one-time prompt stays
        // available if the exemption is later revoked.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        SharedPreferences p = getSharedPreferences("norbelix", MODE_PRIVATE);
        // The flag is written before the prompt opens. A declined or failed prompt is therefore
        // never shown automatically again; only requestBatteryExempt from JS, which ignores the
        // flag, can reopen it.
        if (p.getBoolean("battery_asked", false)) return;   // ask at most once (auto)
        p.edit().putBoolean("battery_asked", true).apply();
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    // ── Navigation mode ──

    /** Device navigation mode: 0=3-button, 1=2-button pill, 2=gesture. -1=unknown. */
    private int readNavigationMode() {
        try {
            // A missing key or any failure gives -1, and applyNavigationMode treats -1 like
            // gesture mode because only 0 counts as 3-button.
            return Settings.Secure.getInt(getContentResolver(), "navigation_mode", -1);
        } catch (Exception e) { return -1; }
    }

    /** Sync the current system navigation mode into the bars, the dock and the WebView. */
    private void injectNavigationMode() {
        applyNavigationMode(readNavigationMode());
    }

    /**
     * Install the native glass dock over the WebView and pass it the current
     * 3-button state. Only on API 33+; any failure is logged and ignored.
     */
    private void installGlassDock() {
        try {
            if (android.os.Build.VERSION.SDK_INT < 33) {
                android.util.Log.i("AURE", "glass dock skipped: API " + android.os.Build.VERSION.SDK_INT + " < 33");
                return;
            }
            android.webkit.WebView wv = bridge.getWebView();
            if (wv == null) return;
            com.norbelix.chat.glass.GlassDockHost.install(this, wv);
            // Checked only after install succeeds, so the dock starts with the right state even
            // though the earlier applyNavigationMode call came before it existed.
            com.norbelix.chat.glass.GlassDockHost.setNav3btn(readNavigationMode() == 0);
        } catch (Throwable t) {
            android.util.Log.e("AURE", "glass dock not installed", t);
        }
    }

    /** Apply a navigation mode: 0 (3-button) keeps the stock nav bar, any other value
     *  is treated as immersive. Also toggles the body class nav-3btn and tells the dock. */
    private void applyNavigationMode(int navMode) {
        // Only 0 selects the stock bar. The values 1, 2 and -1 all get the transparent style and
        // the body class set to false.
        boolean is3btn = (navMode == 0);
        applyNavigationBarStyle(is3btn);
        // Throwable is caught so the bars and the page class are still updated when the dock was
        // never installed, for example below API 33.
        try { com.norbelix.chat.glass.GlassDockHost.setNav3btn(is3btn); } catch (Throwable ignored) {}
        try {
            android.webkit.WebView wv = bridge.getWebView();
            if (wv == null) return;
            wv.post(() -> {
                try {
                    // toggle with an explicit boolean forces the class to that state instead of
                    // flipping it, so the repeated calls from onResume and configuration changes
                    // leave it consistent.
                    wv.evaluateJavascript(
                        "document.body.classList.toggle('nav-3btn'," + (is3btn ? "true" : "false") + ");",
                        null);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Style the system navigation bar for the given mode.
     *
     * @param is3btn true = restore stock 3-button nav bar; false = transparent nav bar
     *               without contrast scrim and with dark nav icons.
     */
    private void applyNavigationBarStyle(boolean is3btn) {
        // runOnUiThread runs the block at once when already on the UI thread, as from onCreate or
        // onResume, and posts it otherwise.
        runOnUiThread(() -> {
            try {
                android.view.Window w = getWindow();
                if (is3btn) {
                    if (defaultNavColor != null) {
                        w.setNavigationBarColor(defaultNavColor);
                    }
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        w.setNavigationBarContrastEnforced(defaultNavContrast);
                    }
                } else {
                    // A transparent bar with no contrast scrim lets the page draw behind the
                    // gesture handle in the non-3-button modes.
                    w.setNavigationBarColor(0x00000000);
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        w.setNavigationBarContrastEnforced(false);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    androidx.core.view.WindowInsetsControllerCompat ctl =
                            androidx.core.view.WindowCompat.getInsetsController(w, w.getDecorView());
                    // true asks for dark navigation icons, which suit the transparent bar over
                    // light content. 3-button mode passes false so the stock bar keeps light
                    // icons.
                    if (ctl != null) ctl.setAppearanceLightNavigationBars(!is3btn);
                }
            } catch (Exception ignored) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The navigation mode may have changed while we were in the background.
        injectNavigationMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The mode is read again from Settings rather than taken from newConfig.
        injectNavigationMode();
    }

    /**
     * Static so that both onCreate and NativeBridge can call it. From API 26 the service must be
     * started with startForegroundService, and the system then expects the service to enter the
     * foreground shortly afterwards. Failures are swallowed, and the caller gets no result.
     */
    static void startProactive(Context ctx) {
        try {
            Intent i = new Intent(ctx, ProactiveService.class);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    public static class NativeBridge {
        /**
         * All NativeBridge methods reach activity state, views and the WebView through this
         * reference. The WebView calls them off the UI thread, which is why the view work below is
         * wrapped in runOnUiThread.
         */
        private final MainActivity act;
        NativeBridge(MainActivity a) { act = a; }

        /** Called from the WebView (JS) once it knows the hub base + token; stores
         *  them and starts the proactive service. */
        @JavascriptInterface
        public void configureAndStart(String hubBase, String token) {
            SharedPreferences p = act.getSharedPreferences("norbelix", MODE_PRIVATE);
            // apply() writes to disk later, but the in-memory values are visible at once, so the
            // service started on the next line can already read them. A null hubBase removes the
            // key, and onCreate then reads "" and skips the automatic start on later launches.
            p.edit().putString("hub_base", hubBase).putString("hub_token", token).apply();
            startProactive(act);
        }

        /** True if the OS has exempted us from battery optimizations. */
        @JavascriptInterface
        public boolean isBatteryExempt() {
            try {
                android.os.PowerManager pm = (android.os.PowerManager) act.getSystemService(POWER_SERVICE);
                return pm != null && pm.isIgnoringBatteryOptimizations(act.getPackageName());
            } catch (Exception e) { return false; }
        }

        /** Re-open the system battery-exemption prompt on demand; falls back to the
         *  app details settings page. */
        @JavascriptInterface
        public void requestBatteryExempt() {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(android.net.Uri.parse("package:" + act.getPackageName()));
                // NEW_TASK keeps the launch working when the call is not tied to the activity's
                // task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            } catch (Exception e) {
                // Reached when the exemption request cannot be started, for example when no
                // activity handles that action. The app details page is opened instead, where the
                // user can change battery settings by hand.
                try {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(android.net.Uri.parse("package:" + act.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(i);
                } catch (Exception ignored) {}
            }
        }

        /** Returns the last ProactiveService poll status as a JSON string:
         *  {"last_poll_ts":<unix_ms>,"poll_count":<int>,"last_error":"<str>","seconds_ago":<long>} */
        @JavascriptInterface
        public String getProactiveServiceStatus() {
            try {
                SharedPreferences p = act.getSharedPreferences("norbelix", MODE_PRIVATE);
                long lastTs = p.getLong("last_poll_ts", 0);
                int pollCount = p.getInt("poll_count", 0);
                String lastErr = p.getString("last_error", "");
                long now = System.currentTimeMillis();
                // A last poll time of 0 means no poll has been recorded yet, and seconds_ago is
                // reported as -1. Integer division truncates, so a poll 9 999 ms ago reports 9 and
                // one 10 000 ms ago reports 10.
                long secondsAgo = (lastTs > 0) ? ((now - lastTs) / 1000) : -1;
                // last_error is quoted as a JSON string, so quotes, backslashes and control
                // characters in it are escaped.
                return "{\"last_poll_ts\":" + lastTs + ",\"poll_count\":" + pollCount +
                       ",\"last_error\":" + org.json.JSONObject.quote(lastErr) +
                       ",\"seconds_ago\":" + secondsAgo + "}";
            } catch (Exception e) { return "{\"error\":\"" + e.getMessage() + "\"}"; }
        }

        @JavascriptInterface
        public void openAppSettings() {
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(android.net.Uri.parse("package:" + act.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            } catch (Exception ignored) {}
        }

        /** Opens the in-app NetEase login; the cookie comes back via window.norbelixMusicCookie. */
        @JavascriptInterface
        public void openNeteaseLogin() {
            // showNeteaseLogin builds views and a Dialog, so it has to run on the UI thread, not
            // on the bridge thread this call arrives on.
            act.runOnUiThread(act::showNeteaseLogin);
        }

        @JavascriptInterface
        public void clearNeteaseCookies() {
            act.runOnUiThread(() -> {
                try {
                    android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                    // getCookie returns every cookie visible for that URL as one "name=value;
                    // name2=value2" string, or null when there are none.
                    String raw = cm.getCookie("https://music.163.com");
                    if (raw != null) {
                        for (String p : raw.split(";")) {
                            // Only the part before the first '=' is kept as the name, so
                            // "MUSIC_U=a=b" yields "MUSIC_U". Empty segments from trailing
                            // separators are skipped below.
                            String name = p.split("=", 2)[0].trim();
                            if (!name.isEmpty()) {
                                // Two expiring writes are sent because an expiry only replaces a
                                // cookie with the same domain attribute. The first targets cookies
                                // set for .163.com and the second targets host-only cookies.
                                cm.setCookie("https://music.163.com", name + "=; Max-Age=0; Domain=.163.com; Path=/");
                                cm.setCookie("https://music.163.com", name + "=; Max-Age=0; Path=/");
                            }
                        }
                    }
                    // flush makes the removals persistent instead of leaving them only in memory.
                    cm.flush();
                } catch (Exception ignored) {}
            });
        }

        /**
         * Route call audio to the earpiece or to the loudspeaker, switching the audio
         * mode to MODE_IN_COMMUNICATION first.
         * @param earpiece true = phone receiver, false = loudspeaker
         * @return on SDK 31+ whether the wanted device was found and selected; true on older SDKs;
         *         false on any error
         */
        @JavascriptInterface
        public boolean setEarpiece(boolean earpiece) {
            try {
                AudioManager am = (AudioManager) act.getSystemService(AUDIO_SERVICE);
                if (am == null) return false;
                // The communication mode is set first because both the communication-device
                // selection and the speakerphone switch act on call audio routing.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= 31) {
                    int wanted = earpiece ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                                          : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                    AudioDeviceInfo target = null;
                    // The first available device of the wanted type is used. If there is none, the
                    // method returns false, but the mode stays MODE_IN_COMMUNICATION until
                    // releaseAudioMode is called.
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        if (d.getType() == wanted) { target = d; break; }
                    }
                    if (target != null) return am.setCommunicationDevice(target);
                    return false;
                } else {
                    // Turning the speakerphone off in communication mode sends the audio to the
                    // earpiece, so earpiece=true maps to false here.
                    am.setSpeakerphoneOn(!earpiece);
                    return true;
                }
            } catch (Exception e) { return false; }
        }

        /** Drop the call audio routing and return to normal audio mode. */
        @JavascriptInterface
        public void releaseAudioMode() {
            try {
                AudioManager am = (AudioManager) act.getSystemService(AUDIO_SERVICE);
                if (am == null) return;
                // setEarpiece is undone in reverse order: the route is cleared first, then the
                // normal mode is restored.
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                else am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) {}
        }

        // ── In-app self-upgrade ──
        @JavascriptInterface
        public int getApkVersion() {
            try {
                PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
                // From API 28 the long version code also holds the major part in its upper 32
                // bits. The cast keeps only the lower 32 bits, which equal versionCode. The 0
                // returned on failure is what the downgrade check in downloadAndInstall compares
                // against.
                return Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
            } catch (Exception e) { return 0; }
        }

        @JavascriptInterface
        public String getApkVersionName() {
            try {
                PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
                return pi.versionName != null ? pi.versionName : "";
            } catch (Exception e) { return ""; }
        }

        /**
         * Current navigation mode:
         * 0 = 3-button, 1 = 2-button pill, 2 = full gesture, -1 = unknown.
         */
        @JavascriptInterface
        public int getNavigationMode() {
            return act.readNavigationMode();
        }

        // ── Native glass dock driver (called from JS) ──
        @JavascriptInterface
        public void dockTab(int index) {
            // The dock is made of views, so JS calls are moved to the UI thread. Throwable is
            // caught so a dock failure never propagates back into the bridge call.
            act.runOnUiThread(() -> {
                try { com.norbelix.chat.glass.GlassDockHost.setSelected(index); } catch (Throwable ignored) {}
            });
        }

        @JavascriptInterface
        public void dockVisible(boolean visible) {
            act.runOnUiThread(() -> {
                try { com.norbelix.chat.glass.GlassDockHost.setVisible(visible); } catch (Throwable ignored) {}
            });
        }

        /** Sets the native glass dock's alpha from JS. */
        @JavascriptInterface
        public void dockAlpha(float alpha) {
            act.runOnUiThread(() -> {
                try { com.norbelix.chat.glass.GlassDockHost.setBarAlpha(alpha); } catch (Throwable ignored) {}
            });
        }

        /**
         * The page callback receives 0 to 100 as a percentage, -3 when the total size is unknown,
         * and -1 when the download fails.
         */
        private void reportProgress(int pct) {
            try { act.runOnUiThread(() -> act.bridge.getWebView().evaluateJavascript(
                "window.norbelixApkProgress && window.norbelixApkProgress(" + pct + ")", null)); }
            catch (Exception ignored) {}
        }

        /** Ask the hub meta endpoint (…/apk/file → …/apk/meta) for the APK's total size
         *  and md5. Returns the size (0 if unknown or on error); the lower-case md5 goes
         *  into md5out[0] when present. */
        private long queryApkMeta(String apkUrl, String token, String[] md5out) {
            HttpURLConnection c = null;
            try {
                // replace swaps every occurrence, so "…/apk/file?x=1" becomes "…/apk/meta?x=1". A
                // URL without that segment is requested unchanged, and a response without the
                // fields gives size 0.
                String metaUrl = apkUrl.replace("/apk/file", "/apk/meta");
                c = (HttpURLConnection) new URL(metaUrl).openConnection();
                c.setRequestMethod("GET");
                if (token != null && !token.isEmpty()) c.setRequestProperty("X-Token", token);
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                // Any status other than 200 makes the size 0 and leaves the md5 empty, so the
                // download then runs with an unknown size and no checksum.
                if (c.getResponseCode() != 200) return 0;
                java.io.InputStream is = c.getInputStream();
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) bo.write(buf, 0, n);
                is.close();
                String body = new String(bo.toByteArray(), "UTF-8");
                long size = 0;
                // The body is scanned with a regex instead of being parsed as JSON.
                // {"size":2500000,…} yields 2500000, and a number too large for a long throws and
                // is caught, returning 0.
                java.util.regex.Matcher ms = java.util.regex.Pattern.compile("\"size\"\\s*:\\s*(\\d+)").matcher(body);
                if (ms.find()) size = Long.parseLong(ms.group(1));
                // Only exactly 32 hex digits are accepted. The value is lower-cased because
                // fileMd5 produces lower-case hex and the two are compared with equals.
                java.util.regex.Matcher mm = java.util.regex.Pattern.compile("\"md5\"\\s*:\\s*\"([0-9a-fA-F]{32})\"").matcher(body);
                if (mm.find() && md5out != null && md5out.length > 0) md5out[0] = mm.group(1).toLowerCase();
                return size;
            } catch (Exception e) { return 0; }
            finally { if (c != null) try { c.disconnect(); } catch (Exception ignored) {} }
        }

        /** True if the APK file has this app's package name and the same signing
         *  certificates as the installed app. False on any error. */
        private boolean isSameAppSigned(java.io.File f) {
            try {
                android.content.pm.PackageManager pm = act.getPackageManager();
                // The archive is read straight from the file path. A file that is not a parseable
                // package returns null and is rejected.
                PackageInfo ai = pm.getPackageArchiveInfo(f.getAbsolutePath(),
                        android.content.pm.PackageManager.GET_SIGNATURES);
                if (ai == null || !act.getPackageName().equals(ai.packageName)
                        || ai.signatures == null || ai.signatures.length == 0) return false;
                PackageInfo cur = pm.getPackageInfo(act.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNATURES);
                if (cur.signatures == null || cur.signatures.length == 0) return false;
                // The signatures are compared as sets, so order does not matter but the signer
                // sets must match exactly. Two certificates against one is a mismatch.
                java.util.Set<android.content.pm.Signature> a =
                        new java.util.HashSet<>(java.util.Arrays.asList(ai.signatures));
                java.util.Set<android.content.pm.Signature> b =
                        new java.util.HashSet<>(java.util.Arrays.asList(cur.signatures));
                return a.equals(b);
            } catch (Exception e) { return false; }
        }

        /** md5 of a downloaded file (hex). "" on error. */
        private String fileMd5(java.io.File f) {
            try {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                java.io.FileInputStream fi = new java.io.FileInputStream(f);
                byte[] b = new byte[65536]; int n;
                while ((n = fi.read(b)) != -1) md.update(b, 0, n);
                fi.close();
                StringBuilder sb = new StringBuilder();
                // %02x formats a negative byte as its unsigned two-digit value, so the result is
                // always 32 lower-case hex characters.
                for (byte x : md.digest()) sb.append(String.format("%02x", x));
                return sb.toString();
            } catch (Exception e) { return ""; }
        }

        /** Download the APK in Range chunks with resume → verify size, md5 and version
         *  → prompt install. Progress and failures are reported to JS. */
        @JavascriptInterface
        public void downloadAndInstall(String apkUrl, String token) {
            // Everything runs on a new thread so the JS call returns at once. Progress and results
            // come back only through the page callbacks.
            new Thread(() -> {
                try {
                    java.io.File dir = act.getExternalCacheDir();
                    if (dir != null) {
                        java.io.File[] olds = dir.listFiles();
                        // Earlier .apk files in the cache directory, including partial ones left
                        // by failed attempts, are deleted, so at most one update file remains.
                        if (olds != null) for (java.io.File f : olds) if (f.getName().endsWith(".apk")) f.delete();
                    }
                    final java.io.File out = new java.io.File(dir, "norbelix-update-" + System.currentTimeMillis() + ".apk");
                    // Expected size and md5 from the hub meta endpoint (0 / "" when unknown).
                    String[] md5ref = new String[]{""};
                    // A total of 0 means the size is unknown. The loop then ends only on a 416, a
                    // full-body 200, or a stall.
                    long total = queryApkMeta(apkUrl, token, md5ref);
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(out, false);   // truncate
                    // The chunk is 1 MiB. stall counts consecutive rounds that received no bytes
                    // and is reset by any progress.
                    long got = 0; int stall = 0; long chunk = 1024 * 1024;
                    reportProgress(0);
                    // Chunked Range download: each request asks one byte range and the next
                    // resumes from `got` until every expected byte has arrived.
                    try {
                        while (total <= 0 || got < total) {
                            // With a total of 2 500 000, the rounds request 0-1048575, then
                            // 1048576-2097151, then 2097152-2499999, the last clamped to total-1.
                            long end = got + chunk - 1;
                            if (total > 0) end = Math.min(end, total - 1);
                            long roundGot = 0;
                            java.net.HttpURLConnection c = null;
                            try {
                                c = (java.net.HttpURLConnection) new java.net.URL(apkUrl).openConnection();
                                c.setRequestMethod("GET");
                                if (token != null && !token.isEmpty()) c.setRequestProperty("X-Token", token);
                                c.setRequestProperty("Range", "bytes=" + got + "-" + end);
                                c.setRequestProperty("Accept-Encoding", "identity");
                                c.setConnectTimeout(20000); c.setReadTimeout(45000);
                                int code = c.getResponseCode();
                                // The server answers 416 when the start is past the end of the
                                // file. With an unknown size this is how the loop learns that the
                                // last byte has arrived.
                                if (code == 416) break;                       // we already have everything
                                if (code == 200) {
                                    // server ignored range → whole file; restart from the beginning
                                    if (total <= 0) total = c.getContentLengthLong();
                                    // A 200 body always starts at byte 0, so bytes already written
                                    // are thrown away. The file is emptied and rewound before the
                                    // whole body is written again.
                                    if (got > 0) { fos.getChannel().truncate(0); fos.getChannel().position(0); got = 0; }
                                    InputStream is = c.getInputStream(); byte[] b = new byte[8192]; int r;
                                    while ((r = is.read(b)) != -1) { fos.write(b, 0, r); roundGot += r; }
                                    is.close();
                                    got += roundGot;
                                    break;
                                }
                                // Any other status is thrown into the inner catch and counts as an
                                // empty round, which leads to a backoff and a retry.
                                if (code != 206) throw new Exception("http " + code);

                                InputStream is = c.getInputStream(); byte[] b = new byte[8192]; int r;
                                while ((r = is.read(b)) != -1) { fos.write(b, 0, r); roundGot += r; }
                                is.close();
                            } catch (Exception e) {
                                // keep the bytes that arrived; the next round resumes after a backoff
                            } finally { if (c != null) try { c.disconnect(); } catch (Exception ignored) {} }
                            // Bytes from a round that failed partway still count, so the next
                            // Range starts exactly after the last byte written.
                            got += roundGot;
                            if (roundGot > 0) {
                                stall = 0;
                                // The percentage uses integer math: 1 048 576 of 2 500 000 gives
                                // 104 857 600 / 2 500 000 = 41.
                                reportProgress(total > 0 ? (int) (got * 100 / total) : -3);  // -3 = size unknown
                            } else {
                                if (++stall >= 30) throw new Exception("stalled at " + got);
                                // The backoff is 300 ms × 2^min(stall,4), capped at 3 s. That
                                // gives 600, 1200 and 2400 ms, then 3000 ms from the fourth empty
                                // round on. The 30th consecutive empty round aborts.
                                try { Thread.sleep(Math.min(300 * (1L << Math.min(stall, 4)), 3000)); } catch (InterruptedException ignored) {}
                            }
                        }
                    } catch (Exception e) {
                        // The stream is closed before the error is rethrown so the file handle is
                        // released. The outer catch then reports -1 and shows the failure toast.
                        try { fos.flush(); fos.close(); } catch (Exception ignored) {}
                        throw e;
                    }
                    try { fos.flush(); fos.close(); } catch (Exception ignored) {}
                    // The checks run in this order: exact size, minimum size, md5, signature,
                    // version. Each rejection deletes the file before throwing, except the version
                    // check, which returns quietly.
                    if (total > 0 && got != total) { out.delete(); throw new Exception("size " + got + "/" + total); }
                    // The 100 000-byte floor also applies when the size was unknown, so a small
                    // non-APK response saved to disk is rejected.
                    if (out.length() < 100_000) { out.delete(); throw new Exception("too small"); }
                    // The md5 check runs only when the meta endpoint supplied a valid 32-digit
                    // value. Otherwise the size and signature checks stand alone.
                    if (md5ref[0] != null && md5ref[0].length() == 32) {
                        String m = fileMd5(out);
                        if (!md5ref[0].equals(m)) { out.delete(); throw new Exception("md5 " + m + " != " + md5ref[0]); }
                    }
                    // only install an APK of this app signed with the same certificates
                    if (!isSameAppSigned(out)) { out.delete(); throw new Exception("signature"); }
                    // never install a file that isn't strictly newer
                    try {
                        PackageInfo ai = act.getPackageManager().getPackageArchiveInfo(out.getAbsolutePath(), 0);
                        int fileCode = ai != null ? ai.versionCode : 0;
                        int curCode = getApkVersion();
                        // A fileCode of 0, meaning the version could not be read, skips this check
                        // and goes on to install. A file at version 42 with 42 installed gets a
                        // toast and is deleted.
                        if (fileCode > 0 && fileCode <= curCode) {
                            out.delete();
                            act.runOnUiThread(() -> act.bridge.getWebView().evaluateJavascript(
                                "window.norbelixToast && window.norbelixToast('已是最新，无需重装')", null));
                            return;
                        }
                    } catch (Exception ignored) { /* unreadable → fall through to install */ }
                    // The install intent is started from the UI thread.
                    act.runOnUiThread(() -> installApk(out));
                } catch (Exception e) {
                    try { reportProgress(-1); } catch (Exception ignored) {}
                    act.runOnUiThread(() -> act.bridge.getWebView().post(() -> act.bridge.getWebView().evaluateJavascript(
                        "window.norbelixToast && window.norbelixToast('APK 下载失败，稍后再试')", null)));
                }
            }).start();
        }

        private void installApk(java.io.File f) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared as <package>.fileprovider whose
                // paths cover the external cache directory. Otherwise getUriForFile throws and the
                // catch shows the toast.
                Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    act, act.getPackageName() + ".fileprovider", f);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the package installer open the content URI without storage
                // permission.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            } catch (Exception e) {
                act.bridge.getWebView().evaluateJavascript(
                    "window.norbelixToast && window.norbelixToast('无法安装：请允许未知来源安装')", null);
            }
        }
    }

    // ── In-app NetEase login (captures MUSIC_U via WebView CookieManager) ──

    private int dp(int v) {
        // The result is truncated toward zero. With a density of 2.75, dp(16) is 44 px and dp(3)
        // is 8 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private int getStatusBarHeight() {
        try {
            // The platform's status_bar_height dimension is looked up by name. A missing resource
            // gives id 0, and the method falls back to 24 dp.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Exception ignored) {}
        return dp(24);
    }

    private void callbackCookie(String cookie) {
        try {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled. For example, a'b becomes a\'b inside the single-quoted JS literal.
            String safe = (cookie == null ? "" : cookie)
                    .replace("\\", "\\\\").replace("'", "\\'");
            // The call is posted to the WebView's thread because it is reached from Handler,
            // click, cancel and error paths.
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(
                "window.norbelixMusicCookie && window.norbelixMusicCookie('" + safe + "')", null));
        } catch (Exception ignored) {}
    }

    /**
     * Show a fullscreen login page for music.163.com in a separate WebView, poll the
     * CookieManager for MUSIC_U and hand it back to JS. Cancel or failure hands back "".
     */
    private void showNeteaseLogin() {
        try {
            final android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setAcceptCookie(true);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xffffffff);

            LinearLayout top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setBackgroundColor(0xfff8f8f8);
            top.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int sb = getStatusBarHeight();
            // The header is padded by the status bar height so the title and close button sit
            // below the bar in the fullscreen dialog.
            top.setPadding(dp(16), sb + dp(12), dp(16), dp(12));

            TextView title = new TextView(this);
            title.setText("登录网易云音乐");
            title.setTextColor(0xff333333);
            title.setTextSize(17);
            top.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button close = new Button(this);
            close.setText("关闭");
            top.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final WebView lv = new WebView(this);
            WebSettings s = lv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setUserAgentString(
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            // Cookies set by other domains during the login flow are accepted in this WebView too.
            cm.setAcceptThirdPartyCookies(lv, true);
            root.addView(lv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dlg.setContentView(root);
            // Every way out (success, close, back) dismisses the dialog, which frees its WebView.
            dlg.setOnDismissListener(d -> lv.destroy());

            // A one-element array, so the lambdas can change it. It makes poll, page-finished,
            // close and cancel deliver exactly one callbackCookie between them.
            final boolean[] done = {false};
            final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            final java.util.regex.Pattern mp =
                java.util.regex.Pattern.compile("MUSIC_U=([^;\\s]+)");

            // Poll for MUSIC_U every 800 ms and after each page load.
            final Runnable[] poll = new Runnable[1];
            final Runnable check = () -> {
                if (done[0]) return;
                try {
                    String c = cm.getCookie("https://music.163.com");
                    if (c == null) return;
                    java.util.regex.Matcher m = mp.matcher(c);
                    if (m.find()) {
                        String u = m.group(1);
                        // A MUSIC_U value of 20 characters or fewer is not accepted, and polling
                        // keeps going.
                        if (u != null && u.length() > 20) {
                            done[0] = true;
                            cm.flush();
                            // The pending poll is removed and the dialog dismissed before the
                            // cookie is handed back, so no later check can fire a second callback.
                            h.removeCallbacks(poll[0]);
                            try { dlg.dismiss(); } catch (Exception ignored) {}
                            callbackCookie(u);
                        }
                    }
                } catch (Exception ignored) {}
            };
            poll[0] = new Runnable() {
                public void run() {
                    check.run();
                    // The poll reschedules itself every 800 ms only while no result has been
                    // delivered.
                    if (!done[0]) h.postDelayed(this, 800);
                }
            };

            lv.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView v, String u) { check.run(); }
            });

            View.OnClickListener cl = vv -> {
                if (done[0]) return;
                // done is set before dismissing, so if dismiss triggers any listener, it sees done
                // and returns. The close button always hands back "".
                done[0] = true;
                h.removeCallbacks(poll[0]);
                try { dlg.dismiss(); } catch (Exception ignored) {}
                callbackCookie("");
            };
            close.setOnClickListener(cl);
            // Back-key cancel takes the same path as the close button. A dismiss after success
            // does not call this, and done guards it anyway.
            dlg.setOnCancelListener(d -> {
                if (done[0]) return;
                done[0] = true;
                h.removeCallbacks(poll[0]);
                callbackCookie("");
            });

            lv.loadUrl("https://music.163.com/login");
            dlg.show();
            // The first poll is scheduled 800 ms after the dialog is shown. Page loads also run
            // check in between.
            h.postDelayed(poll[0], 800);
        } catch (Exception e) {
            // If building the login UI fails, the page still gets a reply, an empty cookie.
            callbackCookie("");
        }
    }

}
