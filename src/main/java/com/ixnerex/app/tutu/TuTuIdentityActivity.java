/*
 * Builds the identity center screen: a balance panel, four identity rows and a note, all drawn
 * from static fields of the model Session into one scroll container. refresh() draws at once from
 * that local state. When the app Session reports a positive user id, it also starts a cloud sync
 * and redraws once the sync calls back. Each row offers view, switch or certify actions depending
 * on its state value. Switching and certification call HttpApi.identitySave on a background
 * thread, update model fields on the UI thread when the call succeeds, and then call refresh
 * again.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.R;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.MockData;

import java.util.Locale;

import org.json.JSONObject;

/** 身份中心：账户余额区 + 4 种身份卡（查看 / 认证 / 切换）。 */
public class TuTuIdentityActivity extends Activity {

    /**
     * Scroll content container, assigned in onCreate; every buildUI clears and refills it, so
     * buildUI must not run before onCreate has set it.
     */
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuIdentityActivity.class)); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "身份中心"));

        // fillViewport stretches short content to the full height; the 0-height, weight-1 params
        // below make the scroll area fill whatever the title bar leaves.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,12), TuTuUi.dp(this,12), TuTuUi.dp(this,16));
        sv.addView(box);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        refresh();
    }

    /**
     * Redraws whenever the screen returns, for example from the merchant application page. On
     * first launch this follows the refresh in onCreate, so the screen is built twice.
     */
    @Override protected void onResume() { super.onResume(); if (box != null) refresh(); }

    private void refresh() {
        buildUI();
        // 已登录时异步从云端同步身份/余额，完成后重建界面
        if (Session.getUserId(this) > 0) {
            com.ixnerex.app.tutu.model.Session.syncFromCloud(this, new Runnable() {
                // runOnUiThread makes the rebuild run on the main thread, whichever thread the
                // sync callback arrives on.
                @Override public void run() { runOnUiThread(new Runnable() { @Override public void run() { buildUI(); } }); }
            });
        }
    }

    private void buildUI() {
        // Clearing first makes each rebuild replace the previous views instead of appending a
        // second copy.
        box.removeAllViews();

        // ===== 账户余额区 =====
        LinearLayout bal = TuTuUi.col(this);
        bal.setBackground(TuTuUi.round(this, 0xFF10243A, 14));
        bal.setPadding(TuTuUi.dp(this,16), TuTuUi.dp(this,16), TuTuUi.dp(this,16), TuTuUi.dp(this,16));
        bal.addView(TuTuUi.tv(this, "当前身份", 11, 0xB0FFFFFF, false));
        // Shows the name at index cur, with the certified suffix only when certified(cur) is true.
        bal.addView(TuTuUi.tv(this, com.ixnerex.app.tutu.model.Session.NAMES[com.ixnerex.app.tutu.model.Session.cur]
                + (com.ixnerex.app.tutu.model.Session.certified(com.ixnerex.app.tutu.model.Session.cur) ? " · 已认证" : ""), 22, 0xFFFFD166, true));

        LinearLayout stats = TuTuUi.row(this);
        stats.setPadding(0, TuTuUi.dp(this,14), 0, 0);
        // Each stat gets weight 1, so the four figures share the row equally; the amounts are
        // formatted by money().
        stats.addView(stat("账户余额", money(com.ixnerex.app.tutu.model.Session.balance)));
        stats.addView(stat("保证金", money(com.ixnerex.app.tutu.model.Session.deposit)));
        stats.addView(stat("冻结中", money(com.ixnerex.app.tutu.model.Session.frozen)));
        stats.addView(stat("待结算", money(com.ixnerex.app.tutu.model.Session.pending)));
        bal.addView(stats);
        box.addView(bal);

        // ===== 4 种身份卡 =====
        LinearLayout cards = TuTuUi.col(this);
        // The fixed count of 4 needs NAMES, DESCS and state to have at least four entries; the
        // loop index doubles as the identity id used by every action in the row.
        for (int i = 0; i < 4; i++) cards.addView(identityRow(com.ixnerex.app.tutu.model.Session.NAMES[i], com.ixnerex.app.tutu.model.Session.DESCS[i], com.ixnerex.app.tutu.model.Session.state[i], i));
        box.addView(cards);

        // ===== 说明 =====
        LinearLayout tip = TuTuUi.col(this);
        tip.setBackground(TuTuUi.round(this, 0xFFF7F9FC, 12));
        tip.setPadding(TuTuUi.dp(this,14), TuTuUi.dp(this,14), TuTuUi.dp(this,14), TuTuUi.dp(this,14));
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-1, -2);
        tipLp.topMargin = TuTuUi.dp(this,12);
        tip.setLayoutParams(tipLp);
        tip.addView(TuTuUi.tv(this, "说明", 13, 0xFF12324B, true));
        // The note text is looked up from MockData.cfg by key rather than written inline.
        tip.addView(TuTuUi.tv(this, MockData.cfg("TuTuIdentityActivity_S1"), 12, 0xFF7788A0, false));
        box.addView(tip);
    }

    /**
     * st indexes STATUS for the label. State 2 gets a view button plus either the in-use badge or
     * a switch button; every other state gets only a certify button.
     */
    private LinearLayout identityRow(String name, String desc, int st, final int id) {
        LinearLayout row = TuTuUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        row.setPadding(TuTuUi.dp(this,14), TuTuUi.dp(this,14), TuTuUi.dp(this,14), TuTuUi.dp(this,14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = TuTuUi.dp(this,10); row.setLayoutParams(lp);

        LinearLayout mid = TuTuUi.col(this);
        // Zero width with weight 1 lets the name column take the leftover space, pushing the
        // status and buttons to the right edge.
        mid.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        mid.addView(TuTuUi.tv(this, name, 15, 0xFF12324B, true));
        mid.addView(TuTuUi.tv(this, desc, 11, 0xFF7788A0, false));
        row.addView(mid);

        TextView stv = TuTuUi.tv(this, com.ixnerex.app.tutu.model.Session.STATUS[st], 12, 0xFF7788A0, false);
        stv.setPadding(0,0, TuTuUi.dp(this,6), 0);
        row.addView(stv);

        if (st == 2) {
            TextView view = TuTuUi.tv(this, "查看", 12, 0xFF0E9F8E, true);
            view.setBackground(TuTuUi.round(this, 0xFFE6F6F3, 16));
            view.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,6), TuTuUi.dp(this,12), TuTuUi.dp(this,6));
            view.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showViewDialog(id); } });
            row.addView(view);
            // The row of the current identity gets a grey badge with no click listener, so the
            // active identity cannot be switched to again.
            if (id == com.ixnerex.app.tutu.model.Session.cur) {
                TextView cur = TuTuUi.tv(this, "使用中", 12, 0xFFBBBBBB, true);
                cur.setBackground(TuTuUi.round(this, 0xFFEFEFEF, 16));
                cur.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,6), TuTuUi.dp(this,12), TuTuUi.dp(this,6));
                row.addView(cur);
            } else {
                TextView sw = TuTuUi.tv(this, "切换", 12, 0xFFFF6A3D, true);
                sw.setBackground(TuTuUi.round(this, 0xFFFFEDE6, 16));
                sw.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,6), TuTuUi.dp(this,12), TuTuUi.dp(this,6));
                // The user id is captured when the row is built, so a switch sends the id as it
                // was at the last rebuild.
                final int uid = Session.getUserId(this);
                sw.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doSwitch(id, uid); } });
                row.addView(sw);
            }
        } else {
            TextView ok = TuTuUi.tv(this, "认证", 12, 0xFFFFFFFF, true);
            ok.setBackground(TuTuUi.round(this, 0xFFFF6A3D, 16));
            ok.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,6), TuTuUi.dp(this,12), TuTuUi.dp(this,6));
            ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startCertify(id); } });
            row.addView(ok);
        }
        return row;
    }

    /** 发起该身份的认证 */
    private void startCertify(int id) {
        // Maps identity ids to flows: 0 player, 1 individual worker, 2 studio, 3 opens the
        // merchant application page. Any other id does nothing.
        if (id == 0) showPlayerVerifyDialog();
        else if (id == 1) showWorkerDialog();
        else if (id == 2) showStudioDialog();
        else if (id == 3) TuTuMerchantApplyActivity.start(this);
    }

    /** 切换身份：提交后端；未认证则引导去认证 */
    private void doSwitch(final int id, final int uid) {
        // The request runs on a new thread; everything that touches views or model state is posted
        // back with runOnUiThread.
        TuTuUi.toast(this, "正在切换…");
        final TuTuIdentityActivity act = this;
        new Thread(new Runnable() { @Override public void run() {
            JSONObject r = HttpApi.identitySave(act, uid, "switch", "", "", "", "", 0, id);
            // A null response makes both flags false and uses the network-error text. When msg is
            // absent, the fallback text depends on ok.
            final boolean ok = r != null && r.optBoolean("ok", false);
            final boolean needCertify = r != null && r.optBoolean("needCertify", false);
            final String msg = r == null ? "网络异常，请重试" : r.optString("msg", ok ? "操作成功" : "操作失败");
            runOnUiThread(new Runnable() { @Override public void run() {
                // needCertify is checked before ok, so a response with both flags true still leads
                // to the certify prompt.
                if (needCertify) {
                    TuTuUi.alert(act, "!", 0xFFFF9A3D, "需要先认证", msg + "。是否现在去完成「"
                            + com.ixnerex.app.tutu.model.Session.NAMES[id] + "」认证？", "去认证", new Runnable() {
                        @Override public void run() { startCertify(id); } }, "取消");
                } else if (ok) {
                    // On success the local model is updated at once, marking the target identity
                    // as current and state 2, before MockData reloads. The refresh below runs in
                    // all three branches and starts another cloud sync.
                    com.ixnerex.app.tutu.model.Session.cur = id;
                    com.ixnerex.app.tutu.model.Session.state[id] = 2;
                    MockData.refresh(act);
                    TuTuUi.toast(act, "已切换为「" + com.ixnerex.app.tutu.model.Session.NAMES[id] + "」");
                } else {
                    TuTuUi.toast(act, msg);
                }
                refresh();
            } });
        } }).start();
    }

    /** 向后切换：提交平台审核 */
    private void showAuditConfirm(final int id, final int uid) {
        // Confirms the move and, on submit, goes through the same doSwitch path with the same id
        // and uid.
        TuTuUi.alert(this, "?", 0xFF3D7EF7, "提交身份切换审核",
                "从「" + com.ixnerex.app.tutu.model.Session.NAMES[com.ixnerex.app.tutu.model.Session.cur] + "」切换为「" + com.ixnerex.app.tutu.model.Session.NAMES[id] + "」属于向后切换，须提交平台审核。是否提交申请？",
                "提交", new Runnable() { @Override public void run() { doSwitch(id, uid); } }, "取消");
    }

    /** 查看：按身份展示对应的认证/执照信息 */
    private void showViewDialog(int id) {
        final String title; final String msg;
        if (id == 3) {
            // A null license number is treated as empty and shown as the placeholder.
            String no = (com.ixnerex.app.tutu.model.Session.licenseNo != null) ? com.ixnerex.app.tutu.model.Session.licenseNo : "";
            title = "商家认证信息"; msg = "营业执照编号：\n" + (no.isEmpty() ? "（未填写）" : no);
        } else {
            String name = (com.ixnerex.app.tutu.model.Session.realName != null) ? com.ixnerex.app.tutu.model.Session.realName : "";
            String idc = (com.ixnerex.app.tutu.model.Session.idCard != null) ? com.ixnerex.app.tutu.model.Session.idCard : "";
            // Numbers longer than 8 characters keep the first 4 and last 4 with 10 asterisks
            // between; an 18-character number therefore stays 18 characters. Numbers of 8 or fewer
            // are shown in full.
            if (idc.length() > 8) idc = idc.substring(0, 4) + "**********" + idc.substring(idc.length() - 4);
            title = "实名认证信息"; msg = "实名姓名：" + (name.isEmpty() ? "（未填写）" : name) + "\n身份证号：" + (idc.isEmpty() ? "（未填写）" : idc);
        }
        // Info-only alert: no confirm callback and an empty second button label.
        TuTuUi.alert(this, "✓", 0xFF0E9F8E, title, msg, "知道了", null, "");
    }

    /** 实名认证（玩家） */
    private void showPlayerVerifyDialog() {
        // The callback only marks state 0 as 2 locally and redraws; no HttpApi call is made for
        // the player identity.
        TuTuUi.showVerify(this, "实名认证",
                "普通玩家买东西无需认证；若要卖东西（发布商品/需求单），请先完成身份证实名认证。",
                "提交认证", new Runnable() { @Override public void run() {
                    com.ixnerex.app.tutu.model.Session.state[0] = 2; refresh(); } });
    }

    /** 个人打手认证 */
    private void showWorkerDialog() {
        final int uid = Session.getUserId(this);
        final TuTuIdentityActivity act = this;
        verifyThen("个人打手认证", MockData.cfg("TuTuIdentityActivity_S2"),
                "提交认证", new Runnable() { @Override public void run() {
                    // Name and card are read when the callback runs, not when the dialog opens, so
                    // they hold the model's values after the verification step.
                    final String n = com.ixnerex.app.tutu.model.Session.realName, c = com.ixnerex.app.tutu.model.Session.idCard;
                    new Thread(new Runnable() { @Override public void run() {
                        // Uses action "auth_dashou" with amount 0 and -1 in the last argument,
                        // where doSwitch passes the target identity id.
                        JSONObject r = HttpApi.identitySave(act, uid, "auth_dashou", n, c, "", "", 0, -1);
                        final boolean ok1 = r != null && r.optBoolean("ok", false);
                        final String msg1 = r == null ? "网络异常，请重试" : r.optString("msg", "认证失败");
                        act.runOnUiThread(new Runnable() { @Override public void run() {
                            // The model is updated only with the same name and card that were
                            // sent. The screen is redrawn on success and on failure.
                            if (ok1) com.ixnerex.app.tutu.model.Session.applyWorker(n, c); else TuTuUi.msgFail(act, msg1);
                            refresh(); } });
                    } }).start(); } });
    }

    /** 打手工作室认证 —— 与个人打手一样需实名认证，同时需缴纳保证金 ¥1000 */
    private void showStudioDialog() {
        final int uid = Session.getUserId(this);
        final TuTuIdentityActivity act = this;
        verifyThen("打手工作室认证", "与个人打手一样，需身份证实名认证；同时需缴纳保证金 ¥1000（从账户余额扣除），认证后可接单卖货。",
                "核验并缴纳保证金", new Runnable() { @Override public void run() {
                    final String fName = com.ixnerex.app.tutu.model.Session.realName, fCard = com.ixnerex.app.tutu.model.Session.idCard;
                    new Thread(new Runnable() { @Override public void run() {
                        // Sends 1000 as the amount, the deposit stated in the dialog text; the id
                        // fields are captured the same way as in the worker flow.
                        JSONObject r = HttpApi.identitySave(act, uid, "auth_studio", fName, fCard, "", "", 1000, -1);
                        final boolean ok1 = r != null && r.optBoolean("ok", false);
                        final String msg1 = r == null ? "网络异常，请重试" : r.optString("msg", ok1 ? "打手工作室认证成功（已缴保证金¥1000）" : "认证失败");
                        act.runOnUiThread(new Runnable() { @Override public void run() {
                            // After applyStudio, MockData reloads so values derived from the model
                            // reflect the new identity before the success message and redraw.
                            if (ok1) { com.ixnerex.app.tutu.model.Session.applyStudio(fName, fCard); MockData.refresh(act); TuTuUi.msgOk(act, msg1); } else TuTuUi.msgFail(act, msg1);
                            refresh(); } });
                    } }).start(); } });
    }

    /** 已实名：showVerify 只展示资料、不回调，故直接进行认证；否则先实名 */
    private void verifyThen(String title, String desc, String okText, Runnable then) {
        // When already verified, then runs right away on the calling thread without any dialog.
        if (com.ixnerex.app.tutu.model.Session.isVerified()) then.run(); else TuTuUi.showVerify(this, title, desc, okText, then);
    }

    // ===== 通用认证对话框 =====
    private LinearLayout certCard(Dialog dlg, String title, String desc) {
        // requestWindowFeature must come before setContentView below, which Dialog requires. The
        // window is then made transparent and fixed at 320dp wide so only the rounded card
        // drawable shows.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackgroundResource(R.drawable.bg_login_card);
        int p = TuTuUi.dp(this, 20); card.setPadding(p, p, p, p);
        card.addView(TuTuUi.tv(this, "🎮 " + title, 17, 0xFF12324B, true));
        TextView d = TuTuUi.tv(this, desc, 12, 0xFF8A99AC, false);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2); dlp.topMargin = TuTuUi.dp(this, 8); card.addView(d, dlp);
        dlg.setContentView(card);
        Window w = dlg.getWindow(); if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(TuTuUi.dp(this, 320), ViewGroup.LayoutParams.WRAP_CONTENT); }
        return card;
    }

    private EditText certInput(String hint) {
        // Text field styled to match the card: 14sp dark text, light grey hint, and a background
        // drawable.
        EditText r = new EditText(this); r.setHint(hint); r.setBackgroundResource(R.drawable.bg_edit);
        r.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,10), TuTuUi.dp(this,12), TuTuUi.dp(this,10));
        r.setTextSize(14); r.setTextColor(0xFF12324B); r.setHintTextColor(0xFFBBBBBB); return r;
    }

    private TextView certBtn(String text, boolean primary) {
        // primary picks white text on the orange drawable; otherwise blue text on the outline
        // drawable.
        TextView b = TuTuUi.tv(this, text, 14, primary ? 0xFFFFFFFF : 0xFF3D7EF7, true);
        b.setGravity(Gravity.CENTER); b.setPadding(0, TuTuUi.dp(this,11), 0, TuTuUi.dp(this,11));
        b.setBackgroundResource(primary ? R.drawable.bg_btn_orange : R.drawable.bg_btn_outline); return b;
    }

    private LinearLayout stat(String label, String val) {
        LinearLayout c = TuTuUi.col(this); c.setGravity(Gravity.CENTER);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = TuTuUi.tv(this, val, 15, 0xFFFFD166, true); v.setGravity(Gravity.CENTER); c.addView(v);
        TextView l = TuTuUi.tv(this, label, 10, 0xB0FFFFFF, false); l.setGravity(Gravity.CENTER); c.addView(l);
        return c;
    }

    /**
     * Always two decimals with no grouping separators, for example 1000 gives "¥1000.00" and 0.5
     * gives "¥0.50".
     */
    private String money(double v) { return "¥" + String.format(Locale.CHINA, "%.2f", v); }
}
