/*
 * Tests the app's update download on the host: each test builds a real APK with aapt at a chosen
 * versionCode, signs it with jarsigner, and serves it from HubStub. setUp has to run first,
 * because it gives the installed package the certificate of the same key that signs the archive.
 * update() then starts downloadAndInstall and pumps the main looper, recording every new script
 * the WebView evaluates until a toast or a started activity ends the run. progress() and apkLeft()
 * then check the recorded scripts and the cache directory.
 */
package com.norbelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.HubStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveSignatures.class)
public class UpdateTest {
    /**
     * keytool and jarsigner are taken from the running JDK's bin directory.
     */
    private static final String BIN = System.getProperty("java.home") + "/bin/";
    /**
     * Static, so the key is generated once per JVM and later tests reuse the same file.
     */
    private static File keystore;
    private final MainActivity activity = AppHost.launch();
    private final PackageManager pm = activity.getPackageManager();
    private HubStub hub;
    private final List<String> js = new ArrayList<>();

    @After
    public void tearDown() { if (hub != null) hub.stop(); }

    private static void exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The tool's merged output is the assertion message, so a failing command shows what it
        // printed.
        assertEquals(out, 0, p.waitFor());
    }

    /** A signing key, whose certificate the installed app holds as a device would. */
    @Before
    public void setUp() throws Exception {
        if (keystore == null) {
            keystore = new File(Files.createTempDirectory("ks").toFile(), "ks.p12");
            exec(BIN + "keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "secret", "-alias", "k",
                    "-keyalg", "RSA", "-dname", "CN=norbelix", "-validity", "999");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, "secret".toCharArray()); }
        // ShadowArchiveSignatures derives archive signatures from the signer certificate, so an
        // APK signed with alias k carries this same signature.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(ks.getCertificate("k").getEncoded())};
    }

    /** This app's package at versionCode with padding bytes, signed with jarsigner. */
    private static File apk(int versionCode, int padding) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile(), assets = new File(dir, "assets"), apk = new File(dir, "a.apk");
        assets.mkdir();
        byte[] pad = new byte[padding];
        // Seeding with versionCode makes the padding repeatable: two calls with versionCode 2
        // write identical pad bytes.
        new Random(versionCode).nextBytes(pad);
        Files.write(new File(assets, "pad").toPath(), pad);
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='com.norbelix.chat'/>");
        exec("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--version-code", "" + versionCode, "-A", assets.getPath(), "-F", apk.getPath());
        exec(BIN + "jarsigner", "-keystore", keystore.getPath(), "-storepass", "secret", apk.getPath(), "k");
        return apk;
    }

    /** Runs downloadAndInstall against the stand-in serving apk; collects each script until a toast or an install. */
    private Intent update(File apk) throws Exception {
        // A hub is started only when none is running. A test that stops its hub must null the
        // field, so that the next call starts one serving its own file.
        if (hub == null) hub = HubStub.start(0, "tok", null, apk);
        shadowOf(activity).clearNextStartedActivities();
        js.clear();
        AppHost.nativeBridge(activity).downloadAndInstall("http://127.0.0.1:" + hub.port() + "/apk/file", "tok");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = "";
        // Up to 1000 rounds, with a 10 ms sleep after each one, give the download about ten
        // seconds to post its results.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            while (!main.isIdle()) {
                main.runOneTask();
                String now = shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript();
                // Only changes are recorded, so a script evaluated twice in a row appears once.
                if (!now.equals(last)) js.add(last = now);
            }
            // A toast ends the run without an install, shown as null.
            if (last.contains("norbelixToast")) return null;
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
        }
        throw new AssertionError("no result: " + js);
    }

    private List<String> progress() {
        List<String> p = new ArrayList<>();
        // Keeps the trailing integer argument, so "norbelixApkProgress(-1)" gives "-1".
        for (String s : js) if (s.contains("norbelixApkProgress(")) p.add(s.replaceAll(".*\\((-?\\d+)\\)$", "$1"));
        return p;
    }

    private boolean apkLeft() {
        return Arrays.stream(activity.getExternalCacheDir().list()).anyMatch(n -> n.endsWith(".apk"));
    }

    @Test
    public void newerSignedApkReachesInstallIntent() throws Exception {
        File apk = apk(2, 1_200_000);

        Intent install = update(apk);

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.norbelix.chat.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        // One report is expected after the first MiB. With a length of 1,250,000 bytes, that is
        // 104,857,600 / 1,250,000 = 83.
        assertEquals(Arrays.asList("0", "" + (1L << 20) * 100 / apk.length(), "100"), progress());
    }

    @Test
    public void apkNotNewerGivesUpToDateToast() throws Exception {
        File apk = apk(1, 1_200_000);

        assertNull(update(apk));

        // The message is the last script, so a failure shows which script came last.
        assertTrue(js.get(js.size() - 1), js.get(js.size() - 1).contains("已是最新"));
        assertTrue(!apkLeft());
    }

    @Test
    public void md5MismatchAndTooSmallFileFail() throws Exception {
        // small has no padding bytes.
        File apk = apk(2, 1_200_000), small = apk(2, 0);
        hub = HubStub.start(0, "tok", null, apk);
        byte[] changed = Files.readAllBytes(apk.toPath());
        // One bit flips after the hub has computed its md5 at start. The size in /apk/meta still
        // matches, but the md5 no longer matches the bytes served.
        changed[600_000] ^= 1;
        Files.write(apk.toPath(), changed);

        for (File served : new File[] {apk, small}) {
            assertNull(update(served));
            // The hub is stopped and cleared so that the next round's update() starts one serving
            // small.
            hub.stop();
            hub = null;

            // Each failure must end with a progress report of -1.
            assertEquals("-1", progress().get(progress().size() - 1));
            assertTrue(js.get(js.size() - 1), js.get(js.size() - 1).contains("APK 下载失败"));
            assertTrue(!apkLeft());
        }
    }
}
