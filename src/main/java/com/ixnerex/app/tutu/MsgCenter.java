package com.ixnerex.app.tutu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局消息中心：每 4 秒轮询未读数，驱动角标、通知栏和监听者回调。
 * 任一 Activity 可调 markRead / start / addListener。
 */
public final class MsgCenter {
    private MsgCenter() {}

    private static volatile int unread = 0;
    private static volatile JSONArray unreadList = new JSONArray();
    private static volatile boolean muted = false;
    private static boolean started = false;
    private static final List<Runnable> listeners = new ArrayList<Runnable>();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static synchronized void start(final Context app) {
        if (started) return;
        started = true;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    try {
                        int uid = Session.getUserId(app);
                        if (uid > 0) {
                            JSONObject uo = HttpApi.unreadMessages(uid);
                            if (uo != null && uo.optBoolean("ok", false)) {
                                int u = uo.optInt("unread", 0);
                                boolean m = uo.optInt("isMute", 0) == 1;
                                boolean changed = (u != unread) || (m != muted);
                                unread = u;
                                JSONArray arr = uo.optJSONArray("list");
                                unreadList = arr != null ? arr : new JSONArray();
                                muted = m;
                                BadgeHelper.set(app, u);
                                if (changed) notifyListeners();
                            }
                        }
                    } catch (Exception ignored) { }
                    try { Thread.sleep(4000); } catch (Exception ignored) { }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static int unread() { return unread; }
    public static boolean isMuted() { return muted; }

    /** 指定发送方(fromId)的未读条数。1=平台，其余为商家。 */
    public static int unreadFrom(int fromId) {
        JSONArray arr = unreadList;
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && it.optInt("fromId", 0) == fromId) n++;
        }
        return n;
    }
    public static int unreadPlatform() { return unreadFrom(1); }
    public static int unreadSeller() {
        JSONArray arr = unreadList;
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && it.optInt("fromId", 0) != 1) n++;
        }
        return n;
    }

    /** 立即向服务器拉一次未读+列表并回调（不等 4s 轮询） */
    public static void refreshNow(final Context app) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                int uid = Session.getUserId(app);
                if (uid <= 0) return;
                JSONObject uo = HttpApi.unreadMessages(uid);
                if (uo == null || !uo.optBoolean("ok", false)) return;
                int u = uo.optInt("unread", 0);
                JSONArray arr = uo.optJSONArray("list");
                unread = u;
                unreadList = arr != null ? arr : new JSONArray();
                BadgeHelper.set(app, u);
                notifyListeners();
            } catch (Exception ignored) { }
        }}).start();
    }

    public static synchronized void addListener(Runnable r) {
        if (r != null && !listeners.contains(r)) listeners.add(r);
    }
    public static synchronized void removeListener(Runnable r) { listeners.remove(r); }
    private static synchronized void notifyListeners() {
        final List<Runnable> copy = new ArrayList<Runnable>(listeners);
        UI.post(new Runnable() { @Override public void run() {
            for (Runnable r : copy) { try { r.run(); } catch (Exception ignored) { } }
        }});
    }

    /** 标已读后重新拉取未读数与列表，再通知监听者 */
    public static void markRead(final Context app, final int uid, final int fromId) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                HttpApi.markRead(uid, fromId);
                refreshNow(app);
            } catch (Exception ignored) { }
        }}).start();
    }

    public static void refreshUi() { notifyListeners(); }
}
