/*
 * Keeps the logged-in user id in a static field backed by private SharedPreferences, so the id
 * survives a process restart. The value 0 means no user is logged in.
 */
package com.ixnerex.app;

import android.content.Context;

/** 当前登录会话（本地保存）。 */
public class Session {
    private static final String SP = "ttq_session";
    private static int currentUserId = 0;

    public static void login(Context ctx, int userId) {
        currentUserId = userId;
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putInt("uid", userId).apply();
    }

    public static int getUserId(Context ctx) {
        // 0 also means "not loaded yet", so while logged out each call rereads preferences and
        // still returns 0.
        if (currentUserId == 0) {
            currentUserId = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getInt("uid", 0);
        }
        return currentUserId;
    }

    public static void logout(Context ctx) {
        currentUserId = 0;
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().remove("uid").apply();
    }
}
