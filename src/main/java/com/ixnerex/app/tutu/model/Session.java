/*
 * Keeps the app-wide session in static fields: the current role, each role's certification state,
 * identity details, invite codes and account balances. The apply methods change local state first
 * and then call saveCloud, which posts the change on a background thread and refreshes MockData
 * afterwards; nothing is saved without a context and a positive user id. syncFromCloud fetches the
 * cloud profile on a new thread and passes it to applyProfile, which overwrites each field the
 * profile contains and recomputes every role's state. Roles are indexes 0–3 into NAMES, state and
 * DESCS.
 */
package com.ixnerex.app.tutu.model;

import android.content.Context;

import com.ixnerex.app.HttpApi;

import org.json.JSONObject;

/** 当前会话：身份集合 + 各身份认证状态 + 当前身份 + 认证信息 + 我的入驻。 */
public final class Session {

    public static final int PLAYER = 0, WORKER = 1, STUDIO = 2, MERCHANT = 3;

    public static final String[] NAMES = {"普通玩家", "个人打手", "打手工作室", "商家"};
    public static final String[] STATUS = {"未认证", "审核中", "已认证"};
    // 各身份说明：云端下发 identityDescs 时以其为准
    public static String[] DESCS = {"", "", "", ""};

    private Session() {}

    /**
     * curName and certified index arrays with this, so it must stay within 0–3, including values
     * taken from the cloud profile.
     */
    public static int cur = PLAYER;
    // 各身份认证状态：普通玩家默认已认证，其余未认证
    public static int[] state = {2, 0, 0, 0};   // 0未认证 1审核中 2已认证

    // ---- 我的入驻 ----
    public static String ownCode = "";          // 我创建的入驻码

    // ---- 邀请码申请 ----
    public static String inviteApplyStatus = "";
    public static String inviteApplyCode = "";     // 申请时填写的邀请码

    // ---- 关联入驻码（上级邀请码）----
    public static String upCode;
    public static String studioCode;            // 上级为工作室时其邀请码，无则 null

    // ---- 身份资产（与云端 profile 对齐）----
    public static int deposit = 0;              // 保证金（可用）
    public static int frozen = 0;               // 冻结保证金
    public static double balance = 0;           // 已到账余额
    public static double pending = 0;           // 待到账（未结算）
    public static boolean hasPayPwd = false;    // 是否设置过支付密码

    public static String realName, idCard, inviteCode, licenseNo; // 收集到认证/入驻时填

    public static String curName() { return NAMES[cur]; }
    public static boolean certified(int role) { return state[role] == 2; }

    // ---- 云端同步 ----
    private static android.content.Context ctx() { return MockData.appCtx; }
    private static int uid() {
        android.content.Context c = ctx();
        // Returns 0 when MockData holds no context, which makes saveCloud skip the upload.
        return c == null ? 0 : com.ixnerex.app.Session.getUserId(c);
    }

    /** 异步存身份认证/入驻信息到云端（无用户ID则忽略），存后刷新内存缓存 */
    private static void saveCloud(final String act, final String name, final String card,
                                  final String invite, final String license, final double deposit, final int curIdentity) {
        final android.content.Context c = ctx();
        final int u = uid();
        // Local fields are already changed by the caller, so with no context or user the change
        // stays in memory only.
        if (c == null || u <= 0) return;
        new Thread(new Runnable() { public void run() {
            HttpApi.identitySave(c, u, act, name, card, invite, license, deposit, curIdentity);
            MockData.refresh(c);
        }}).start();
        // Runs right after the thread starts, so it does not wait for the save to finish.
        MockData.refreshIfStale(c, 0);
    }

    /** 申请打手身份：实名+身份证 → 直接生效，并同步云端 */
    public static void applyWorker(String name, String card) {
        // The role counts as certified at once, whatever the save's result; a later applyProfile
        // can reset it to 0.
        realName = name; idCard = card; state[WORKER] = 2;
        saveCloud("auth_dashou", name, card, "", "", 0, WORKER);
    }

    /** 申请打手工作室：实名+身份证 → 直接生效，并同步云端 */
    public static void applyStudio(String name, String card) {
        realName = name; idCard = card; state[STUDIO] = 2;
        saveCloud("auth_studio", name, card, "", "", 0, STUDIO);
    }

    /** 申请商家：营业执照 → 直接生效，并同步云端 */
    public static void applyMerchant(String license, int deposit) {
        // Qualified because the deposit parameter hides the static field of the same name.
        licenseNo = license; Session.deposit = deposit; state[MERCHANT] = 2;
        saveCloud("auth_merchant", "", "", "", license, deposit, MERCHANT);
    }

    /** 切换身份（需该身份已认证），并同步云端 */
    public static boolean switchTo(int role) {
        if (!certified(role)) return false;
        cur = role;
        // Only the switch is posted; on failure cur is left unchanged and nothing is sent.
        saveCloud("switch", "", "", "", "", 0, role);
        return true;
    }

    /** 应用云端 profile（云端为主源，覆盖认证/入驻/资产字段）。可在非主线程调用。 */
    public static void applyProfile(JSONObject p) {
        if (p == null) return;
        // Each key is read only when present, and the current value is the fallback, so a partial
        // profile leaves the other fields as they were.
        if (p.has("money"))      balance = p.optDouble("money", balance);
        // The cast truncates, so a deposit of 199.9 is stored as 199.
        if (p.has("deposit"))    deposit = (int) p.optDouble("deposit", deposit);
        if (p.has("frozen"))     frozen  = (int) p.optDouble("frozen", frozen);
        if (p.has("pending"))    pending = p.optDouble("pending", pending);
        if (p.has("hasPayPwd"))  hasPayPwd = p.optBoolean("hasPayPwd", false);
        if (p.has("curIdentity")) cur = p.optInt("curIdentity", cur);
        if (p.has("realName"))   realName = p.optString("realName", "");
        if (p.has("idCard"))     idCard = p.optString("idCard", "");
        if (p.has("inviteCode")) ownCode = p.optString("inviteCode", ownCode);
        if (p.has("upCode"))     upCode = p.optString("upCode", upCode == null ? "" : upCode);
        // An empty or missing string clears studioCode to null instead of storing "".
        if (p.has("studioCode")) studioCode = p.optString("studioCode", "").length() > 0 ? p.optString("studioCode") : null;
        if (p.has("inviteApplyStatus")) inviteApplyStatus = p.optString("inviteApplyStatus", "");
        // inviteApplyCode wins; inviteApplyReason is read only when inviteApplyCode is absent.
        if (p.has("inviteApplyCode"))   inviteApplyCode   = p.optString("inviteApplyCode", "");
        else if (p.has("inviteApplyReason")) inviteApplyCode = p.optString("inviteApplyReason", "");

        // Each flag is normalised so that only the value 1 counts; realName has already been
        // updated above, so the PLAYER check below sees this profile's name.
        int at = p.optInt("authType", 0);
        int gd = p.optInt("isGoldDashou", 0) == 1 ? 1 : 0;
        int gs = p.optInt("isGoldStore", 0) == 1 ? 1 : 0;
        int pl = p.optInt("certPlayer", 0) == 1 ? 1 : 0;
        int wk = p.optInt("certWorker", 0) == 1 ? 1 : 0;
        int st = p.optInt("certStudio", 0) == 1 ? 1 : 0;
        int me = p.optInt("certMerchant", 0) == 1 ? 1 : 0;
        // 普通玩家：云端 certPlayer 或已实名即视为已认证
        state[PLAYER] = (pl == 1 || isVerified()) ? 2 : 0;
        // 云端 cert* 为准；否则回退到 auth_type / 金牌
        state[WORKER] = (wk == 1 || (gd == 1 && at != 2)) ? 2 : 0;
        // Every role is set to 2 or 0, never to 1. Example: authType 2 with isGoldDashou 1 and no
        // certWorker makes STUDIO certified and WORKER not.
        state[STUDIO] = (st == 1 || at == 2)              ? 2 : 0;
        state[MERCHANT] = (me == 1 || gs == 1)            ? 2 : 0;

        // 各身份说明文案：云端下发优先于默认
        String[] cd = MockData.cfgArr("identityDescs");
        // Replaced only when the config gives exactly four entries, one for each role.
        if (cd != null && cd.length == 4) DESCS = cd;
    }

    /** 普通玩家是否完成实名认证（非空=已实名） */
    public static boolean isVerified() {
        // A whitespace-only name counts as not verified.
        return realName != null && realName.trim().length() > 0;
    }

    /** 后台拉取云端用户数据（认证/入驻/资产） */
    public static void syncFromCloud(android.content.Context ctx) {
        // The user id is read on the calling thread; the fetch and applyProfile both run on the
        // new thread.
        final int u = com.ixnerex.app.Session.getUserId(ctx);
        if (u <= 0) return;
        new Thread(new Runnable() { public void run() {
            applyProfile(HttpApi.profile(ctx, u));
        }}).start();
    }

    /** 同上，但拉取完成后在后台线程回调 done；无用户ID时直接回调 */
    public static void syncFromCloud(android.content.Context ctx, final Runnable done) {
        final int u = com.ixnerex.app.Session.getUserId(ctx);
        // Without a user, done runs at once on the calling thread; otherwise it runs on the worker
        // thread after applyProfile, even if the fetch returned null.
        if (u <= 0) { if (done != null) done.run(); return; }
        new Thread(new Runnable() { public void run() {
            applyProfile(HttpApi.profile(ctx, u));
            if (done != null) done.run();
        }}).start();
    }
}
