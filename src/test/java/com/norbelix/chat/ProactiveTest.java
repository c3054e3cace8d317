/*
 * Tests ProactiveService, which goes foreground, polls the hub for proactive messages, posts them
 * as notifications, moves a stored cursor and acknowledges up to it. State passes through the
 * norbelix SharedPreferences. hub_base, hub_token and last_proactive go in, and poll_count,
 * last_poll_ts and last_error come out. The polling happens off the test thread, so the tests wait
 * on those preferences with real sleeps instead of idling the looper. HubStub serves the messages
 * over local HTTP and records the id it was acked up to.
 */
package com.norbelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.HubStub;

@RunWith(RobolectricTestRunner.class)
public class ProactiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("norbelix", Context.MODE_PRIVATE);
    private HubStub hub;
    private ServiceController<ProactiveService> svc;

    /**
     * Destroys the service before stopping the hub, and each one only if the test created it.
     */
    @After
    public void tearDown() {
        if (svc != null) svc.destroy();
        if (hub != null) hub.stop();
    }

    /** Starts the stand-in with these messages and stores its address with the given token. */
    private void hub(String messages, String token, long cursor) throws Exception {
        File f = File.createTempFile("messages", ".json");
        Files.writeString(f.toPath(), messages);
        // Port 0 lets the OS pick a free port, which port() then reports and which is stored as
        // hub_base.
        hub = HubStub.start(0, "tok", f, null);
        prefs.edit().putString("hub_base", "http://127.0.0.1:" + hub.port())
                .putString("hub_token", token).putLong("last_proactive", cursor).apply();
    }

    private ProactiveService startService() {
        // startCommand(0, 1) passes no flags and start id 1; awaitPoll is called only after this.
        svc = Robolectric.buildService(ProactiveService.class).create().startCommand(0, 1);
        return svc.get();
    }

    /** Waits up to 10 s for the worker to record its first poll, whatever the outcome. */
    private void awaitPoll() throws InterruptedException {
        // Stops waiting at the first recorded poll or at any recorded error; after 500 rounds of
        // 20 ms the test fails with "no poll".
        for (int i = 0; prefs.getInt("poll_count", 0) == 0 && prefs.getString("last_error", "").isEmpty(); i++) {
            assertTrue("no poll", i < 500);
            Thread.sleep(20);
        }
    }

    private List<Notification> messages() {
        // Keeps only notifications on the message channel and leaves out those on any other
        // channel.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> ProactiveService.CHAN_MSG.equals(n.getChannelId())).collect(Collectors.toList());
    }

    @Test
    public void configureAndStartStoresHubAndStartsService() {
        // Port 9 is only stored; the test checks the preferences and the service start, not any
        // connection.
        AppHost.nativeBridge(AppHost.launch()).configureAndStart("http://127.0.0.1:9", "tok");

        assertEquals("http://127.0.0.1:9", prefs.getString("hub_base", null));
        assertEquals("tok", prefs.getString("hub_token", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProactiveService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void servicePollsNotifiesMovesCursorAndAcks() throws Exception {
        // Cursor 2, with messages 3 and 7 on the hub: both messages are posted, and the cursor and
        // the ack both end at 7, the largest id.
        hub("[{\"id\":3,\"title\":\"Hi\",\"segments\":[\"a\",\"b\"]},{\"id\":7,\"title\":\" \",\"segments\":[\"c\"]}]", "tok", 2);

        ProactiveService s = startService();
        // The service goes foreground with an ongoing notification under ONGOING_ID.
        assertEquals(ProactiveService.ONGOING_ID, shadowOf(s).getLastForegroundNotificationId());
        assertTrue((shadowOf(s).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        awaitPoll();

        assertEquals(7, prefs.getLong("last_proactive", 0));
        assertEquals(7, hub.ackedUpto);
        assertEquals(1, prefs.getInt("poll_count", 0));
        assertEquals("", prefs.getString("last_error", null));
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_poll_ts", 0) < 10_000);
        List<String> shown = messages().stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT)).sorted().collect(Collectors.toList());
        // Segments are joined with newlines into the text, and message 7's blank title is replaced
        // by a fixed title. The list is sorted so that posting order does not matter.
        assertEquals(List.of("Hi|a\nb", "云舒|c"), shown);
    }

    @Test
    public void refusedTokenLeavesCursorAndNotifications() throws Exception {
        // With the stored token "wrong", the poll is refused: the cursor stays at 1, nothing is
        // posted, and the hub's ackedUpto stays -1.
        hub("[{\"id\":5,\"title\":\"x\",\"segments\":[\"y\"]}]", "wrong", 1);

        startService();
        awaitPoll();

        assertEquals(1, prefs.getLong("last_proactive", 0));
        assertEquals(0, messages().size());
        assertEquals(-1, hub.ackedUpto);
    }

    @Test
    public void messageWithoutSegmentsMovesCursorAndPostsNothing() throws Exception {
        // A message with no segments array still moves the cursor and is acked, but it produces no
        // notification.
        hub("[{\"id\":4,\"title\":\"t\"}]", "tok", 0);

        startService();
        awaitPoll();

        assertEquals(4, prefs.getLong("last_proactive", 0));
        assertEquals(4, hub.ackedUpto);
        assertEquals(0, messages().size());
    }

    @Test
    public void silentAckTimesOutAndThePollIsRecorded() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This hand-made server answers pulls with one message and holds every ack open until the
        // test releases it, so the poll is counted only once the worker's ack request gives up.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.setExecutor(Executors.newCachedThreadPool());
        silent.createContext("/proactive/pull", ex -> {
            byte[] b = "{\"messages\":[{\"id\":6,\"segments\":[\"s\"]}]}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        // Takes the ack and never answers it.
        silent.createContext("/proactive/ack", ex -> { try { release.await(); } catch (InterruptedException e) {} ex.close(); });
        silent.start();
        // Only hub_base is stored here; this server checks no token.
        prefs.edit().putString("hub_base", "http://127.0.0.1:" + silent.getAddress().getPort()).apply();
        try {
            startService();
            // Waits up to 1500 rounds of 20 ms, about 30 s, for the unanswered ack to end and the
            // poll to be counted.
            for (int i = 0; prefs.getInt("poll_count", 0) == 0; i++) {
                assertTrue("worker stuck on the ack", i < 1500);
                Thread.sleep(20);
            }
            // The cursor moves to 6 even though the ack never got an answer.
            assertEquals(6, prefs.getLong("last_proactive", 0));
        } finally {
            // Releasing the latch lets the blocked ack handler return before the server is
            // stopped.
            release.countDown();
            silent.stop(0);
        }
    }

    @Test
    public void hubDownRecordsLastError() throws Exception {
        // Starting and then stopping the stub leaves a stored port with nothing listening, so the
        // worker's connection is refused.
        hub("[]", "tok", 0);
        hub.stop();

        startService();
        awaitPoll();

        // A failed poll records the exception in last_error and does not count toward poll_count.
        assertTrue(prefs.getString("last_error", "").contains("ConnectException"));
        assertEquals(0, prefs.getInt("poll_count", 0));
    }

    @Test
    public void statusReportsPollFields() throws Exception {
        MainActivity.NativeBridge bridge = AppHost.nativeBridge(AppHost.launch());
        // seconds_ago is -1 while no poll time is stored.
        JSONObject before = new JSONObject(bridge.getProactiveServiceStatus());
        assertEquals(-1, before.getLong("seconds_ago"));

        // A poll time 5000 ms ago gives seconds_ago 5, and poll_count and last_error are reported
        // exactly as stored.
        prefs.edit().putLong("last_poll_ts", System.currentTimeMillis() - 5_000).putInt("poll_count", 3)
                .putString("last_error", "1:IOException:\"x\"").apply();
        JSONObject after = new JSONObject(bridge.getProactiveServiceStatus());

        assertEquals(5, after.getLong("seconds_ago"));
        assertEquals(3, after.getInt("poll_count"));
        assertEquals("1:IOException:\"x\"", after.getString("last_error"));
    }

    @Test
    public void taskRemovedSetsRestartAlarm() {
        svc = Robolectric.buildService(ProactiveService.class).create();
        // onTaskRemoved schedules an RTC_WAKEUP alarm more than 2 s and at most 3 s ahead, whose
        // PendingIntent starts ProactiveService.
        svc.get().onTaskRemoved(null);

        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 2_000 && ahead <= 3_000);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(ProactiveService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootStartsServiceOnlyWithHubAndToken() {
        // A hub address alone is not enough: the first boot broadcast starts nothing, and only
        // after a token is stored as well does the next one start the service.
        prefs.edit().putString("hub_base", "http://127.0.0.1:9").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("hub_token", "tok").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(ProactiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
