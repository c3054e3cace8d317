/*
 * Runs a foreground service whose single worker thread repeatedly polls a hub over HTTP for
 * pending messages and shows each one as a high-priority notification. onCreate registers both
 * channels and enters the foreground, and onStartCommand starts the worker running loop. Each pass
 * holds a short partial wake lock around pollOnce, records the outcome in preferences, then
 * sleeps. pollOnce reads hub_base, hub_token and the last_proactive cursor from preferences, then
 * moves the cursor up to the highest message id seen and acknowledges it. The running flag,
 * cleared in onDestroy, is the worker's only stop signal.
 */
package com.norbelix.chat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AURE 主动消息前台常驻服务。
 *
 * 在原生层常驻轮询 Hub 的 /proactive/pull，并把新消息作为系统通知弹出。
 *
 * 配合：每 poll_sec 秒（默认 12，最少 5）拉一次 / 持 WakeLock 防 CPU 休眠 / 被划掉时用 AlarmManager 拉起自己。
 */
public class ProactiveService extends Service {
  public static final String CHAN_ONGOING = "norbelix-ongoing";
  public static final String CHAN_MSG = "norbelix-msg";
  /**
   * Id of the persistent foreground notification. Message notifications always fall in 2000 to
   * 2999 unless the absolute value of the folded id is negative, so they normally never replace
   * it.
   */
  public static final int ONGOING_ID = 1001;
  /**
   * Shared with BootReceiver. It holds hub_base, hub_token, poll_sec, the last_proactive cursor,
   * and the poll status keys written by loop.
   */
  public static final String PREFS = "norbelix";

  /**
   * Volatile because onDestroy clears it on the main thread while the worker reads it at the top
   * of each iteration.
   */
  private volatile boolean running = false;
  private Thread worker;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    createChannels();
    startForeground(ONGOING_ID, buildOngoing());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Repeated starts, such as the boot restart or the alarm restart, reuse the existing worker
    // instead of starting a second thread. START_STICKY asks the system to recreate the service
    // after killing it.
    if (!running) {
      running = true;
      worker = new Thread(this::loop);
      worker.start();
    }
    return START_STICKY;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // 用户从最近任务划掉 App：3 秒后用闹钟把服务拉起来（尽力保活）
    try {
      Intent i = new Intent(getApplicationContext(), ProactiveService.class);
      i.setPackage(getPackageName());
      // Request code 1 keeps this PendingIntent separate from others for the same service.
      // FLAG_ONE_SHOT lets it fire once, and RTC_WAKEUP fires even while the device sleeps.
      PendingIntent pi = PendingIntent.getService(this, 1, i,
          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pi);
    } catch (Exception ignore) {}
    super.onTaskRemoved(rootIntent);
  }

  /**
   * The worker is not interrupted, so it finishes its current poll and sleep before it sees the
   * flag and exits.
   */
  @Override public void onDestroy() { running = false; super.onDestroy(); }

  private void createChannels() {
    // Channels exist only from API 26, so older versions skip this step.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel ch1 = new NotificationChannel(CHAN_ONGOING, "AURE 运行中", NotificationManager.IMPORTANCE_MIN);
      ch1.setDescription("保持 AURE 在后台收消息");
      ch1.setShowBadge(false);
      nm.createNotificationChannel(ch1);

      NotificationChannel ch2 = new NotificationChannel(CHAN_MSG, "AURE 消息", NotificationManager.IMPORTANCE_HIGH);
      ch2.setDescription("AURE 主动发来的消息");
      ch2.enableVibration(true);
      nm.createNotificationChannel(ch2);
    }
  }

  private Notification buildOngoing() {
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHAN_ONGOING)
        .setContentTitle("AURE")
        .setContentText("AURE 在后台陪着你")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentIntent(pi)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
  }

  private void notifyMsg(String title, String text, long key) {
    // Folds the 64-bit id into 1000 slots. For example, id 5 gives 5 % 1000 + 2000 = 2005, and id
    // 1005 also gives 2005, so it replaces that notification. Using nid as the request code keeps
    // a separate PendingIntent for each slot.
    int nid = Math.abs((int) ((key >>> 32) ^ key)) % 1000 + 2000;
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = PendingIntent.getActivity(this, nid, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String t = (title != null && title.trim().length() > 0) ? title.trim() : "云舒";
    Notification n = new NotificationCompat.Builder(this, CHAN_MSG)
        .setContentTitle(t)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .build();
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.notify(nid, n);
  }

  private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

  private void loop() {
    while (running) {
      PowerManager.WakeLock wl = null;
      try {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norbelix:poll");
        // The 20-second timeout releases the lock automatically even if the poll outlasts it.
        wl.acquire(20 * 1000L);
      } catch (Exception ignore) {}

      try {
        // pollOnce returns normally when no hub is configured, so that pass is also counted as a
        // successful poll. A status other than 200 throws and is recorded as last_error.
        pollOnce();
        SharedPreferences p = prefs();
        // 一次成功轮询：把时间戳 + 累计次数落盘，并清空最近一次错误
        int n = p.getInt("poll_count", 0) + 1;
        p.edit().putLong("last_poll_ts", System.currentTimeMillis()).putInt("poll_count", n).putString("last_error", "").apply();
      } catch (Exception e) {
        // 单次轮询失败不抛出，靠循环的 sleep+重试；把最近一次错误落盘
        try { prefs().edit().putString("last_error", System.currentTimeMillis() + ":" + e.getClass().getSimpleName() + ":" + e.getMessage()).apply(); } catch (Exception ig) {}
      } finally {
        if (wl != null) { try { wl.release(); } catch (Exception ignore) {} }
      }

      // A poll_sec of 3 is raised to 5, giving 5000 ms, and a missing value gives 12000 ms. An
      // interrupt ends the loop.
      try { Thread.sleep(Math.max(5, prefs().getInt("poll_sec", 12)) * 1000L); } catch (InterruptedException e) { break; }
    }
  }

  private void pollOnce() throws Exception {
    SharedPreferences p = prefs();
    String base = p.getString("hub_base", "");
    String token = p.getString("hub_token", "");
    if (base == null || base.isEmpty()) return; // 还没配置服务器，静默跳过
    // Cursor of the highest message id already shown. Only ids above it are requested.
    long last = p.getLong("last_proactive", 0);

    URL url = new URL(base + "/proactive/pull?after=" + last);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setRequestProperty("X-Token", token);
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(20000);
    int code = conn.getResponseCode();
    if (code != 200) { conn.disconnect(); throw new IOException("HTTP " + code); }

    StringBuilder sb = new StringBuilder();
    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
    // readLine drops line breaks, which is harmless because they are only whitespace in JSON.
    String ln; try { while ((ln = br.readLine()) != null) sb.append(ln); } finally { br.close(); conn.disconnect(); }

    JSONObject obj = new JSONObject(sb.toString());
    JSONArray arr = obj.optJSONArray("messages");
    if (arr == null) return;

    long maxId = last;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject m = arr.getJSONObject(i);
      // A missing id reads as 0, so it never advances the cursor.
      long id = m.optLong("id", 0);
      String title = m.optString("title", "");
      JSONArray segs = m.optJSONArray("segments");
      StringBuilder tb = new StringBuilder();
      if (segs != null) for (int j = 0; j < segs.length(); j++) {
        if (tb.length() > 0) tb.append("\n");
        tb.append(segs.optString(j));
      }
      String text = tb.toString();
      // Messages whose segments are absent or all empty show nothing but still advance the cursor.
      if (text.length() > 0) notifyMsg(title, text, id);
      if (id > maxId) maxId = id;
    }

    if (maxId > last) {
      // The cursor is saved before the ack, so the next pull starts after maxId even if the ack
      // fails. For example, ids 7 and 9 after last 5 store 9.
      p.edit().putLong("last_proactive", maxId).apply();
      // 向 Hub 确认已推到 maxId；失败忽略
      HttpURLConnection c2 = null;
      try {
        URL au = new URL(base + "/proactive/ack");
        c2 = (HttpURLConnection) au.openConnection();
        c2.setRequestMethod("POST");
        c2.setRequestProperty("X-Token", token);
        c2.setRequestProperty("Content-Type", "application/json");
        c2.setDoOutput(true);
        c2.setConnectTimeout(15000);
        c2.setReadTimeout(20000);
        OutputStream os = c2.getOutputStream();
        // Sends a body such as {"upto_id":9}.
        try { os.write(("{\"upto_id\":" + maxId + "}").getBytes("UTF-8")); } finally { os.close(); }
        // Reading the response code makes the POST actually complete. The code itself is ignored.
        c2.getResponseCode();
      } catch (Exception ignore) {
      } finally { if (c2 != null) c2.disconnect(); }
    }
  }
}
