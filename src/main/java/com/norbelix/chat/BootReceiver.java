/*
 * Restarts the proactive polling service after the device boots, but only when the
 * ProactiveService.PREFS preferences already hold a non-blank hub_base and hub_token. Both values
 * are also attached to the start intent as extras.
 */
package com.norbelix.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 开机自启：系统启动广播到达后，若本机之前保存过主控地址+token（即设置过服务器），
 * 就自动拉起 ProactiveService。没保存过则安静地什么都不做。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences p = context.getSharedPreferences(ProactiveService.PREFS, Context.MODE_PRIVATE);
        String base = p.getString("hub_base", null);
        String token = p.getString("hub_token", null);
        if (base == null || token == null || base.trim().length() == 0 || token.trim().length() == 0) {
            return; // 没设过服务器：不自拉
        }
        Log.i("AURE", "[BootReceiver] 检测到开机，重启主动消息服务：" + base);
        Intent svc = new Intent(context, ProactiveService.class);
        svc.putExtra("base", base);
        svc.putExtra("token", token);
        // startForegroundService requires the service to call startForeground soon after starting,
        // and ProactiveService does this in onCreate.
        context.startForegroundService(svc);
    }
}
