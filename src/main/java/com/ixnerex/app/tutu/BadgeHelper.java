package com.ixnerex.app.tutu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public final class BadgeHelper {
    private BadgeHelper() {}

    private static final String CHANNEL = "zyy_msg";
    private static final String LAUNCHER = "com.ixnerex.app.tutu.TuTuMainActivity";
    private static int last = -1;

    /** 设置未读数：同时写系统通知 + 桌面角标；与上次相同则跳过 */
    public static synchronized void set(Context ctx, int count) {
        if (count < 0) count = 0;
        if (count == last) return;
        last = count;
        // 消息通知页（TuTuNotifyActivity）的开关
        if (ctx.getSharedPreferences("zyt", Context.MODE_PRIVATE).getBoolean("notify_msg", true)) systemNotification(ctx, count);
        if (ctx.getSharedPreferences("zyt", Context.MODE_PRIVATE).getBoolean("notify_badge", true)) launcherBadge(ctx, count);
    }

    private static void systemNotification(Context ctx, int count) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (count == 0) { nm.cancel(1001); return; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "掌易游消息", NotificationManager.IMPORTANCE_DEFAULT));

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            Intent i = new Intent(ctx, TuTuMessageCenterActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, 1001, i,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            int icon = ctx.getResources().getIdentifier("ic_stat_msg", "drawable", ctx.getPackageName());
            b.setSmallIcon(icon != 0 ? icon : ctx.getApplicationInfo().icon)
                    .setContentTitle("掌易游")
                    .setContentText("您有 " + count + " 条新消息")
                    .setContentIntent(pi)
                    .setNumber(count)
                    .setAutoCancel(true)
                    .setOngoing(false);
            nm.notify(1001, b.build());
        } catch (Exception ignored) { }
    }

    private static void launcherBadge(Context ctx, int count) {
        String pkg = ctx.getPackageName();
        // 华为：角标 ContentProvider
        try {
            Bundle b = new Bundle();
            b.putString("package", pkg);
            b.putString("class", LAUNCHER);
            b.putInt("badgenumber", count);
            ctx.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, b);
        } catch (Exception ignored) { }
        // 其他桌面的角标广播
        try { Intent i = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            i.putExtra("android.intent.extra.application_package_name", pkg);
            i.putExtra("android.intent.extra.application_message_count", count);
            ctx.sendBroadcast(i); } catch (Exception ignored) { }
        try { Intent i = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            i.putExtra("packageName", pkg); i.putExtra("className", LAUNCHER); i.putExtra("notificationNum", count);
            ctx.sendBroadcast(i); } catch (Exception ignored) { }
        try { Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            i.putExtra("badge_count", count); i.putExtra("badge_count_package_name", pkg); i.putExtra("badge_count_class_name", LAUNCHER);
            ctx.sendBroadcast(i); } catch (Exception ignored) { }
    }
}
