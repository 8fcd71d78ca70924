/*
 * Builds a checkout screen for the action, amount and reference id that start passes as intent
 * extras, then settles the payment locally and through HttpApi. onCreate lays out an amount card,
 * a payment-way selector, notes and a pay button. refreshWays redraws the selector each time
 * selWay changes and again after the cloud profile sync. doPay checks the balance and, for balance
 * payments other than recharge, goes through PayPwd before doPayConfirmed runs. doPayConfirmed
 * adjusts the shared Session.balance, calls the backend for the action, syncs, shows a toast,
 * commits MockData changes and closes the screen.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import java.util.Locale;

/**
 * 统一收银台：账户充值 / 缴纳保证金 / 竞价排名支付 / 订单支付。
 */
public class TuTuPayActivity extends Activity {

    /**
     * The refId format depends on the action; doPayConfirmed splits it on '|' for deposit and bid,
     * and sends it as the order id otherwise.
     */
    public static void start(Context ctx, String action, double amount, String refId) {
        Intent i = new Intent(ctx, TuTuPayActivity.class);
        i.putExtra("action", action);     // recharge / deposit / bid / order
        i.putExtra("amount", amount);
        i.putExtra("refId",  refId);
        ctx.startActivity(i);
    }

    /**
     * These are read once in onCreate; a null or unknown action falls through to the order branch
     * in both subject and doPayConfirmed.
     */
    private String action, refId;
    private double amount;

    /**
     * WAYS and ICONS are parallel arrays indexed by selWay; index 2 is balance payment, which
     * refreshWays, doPay and doPayConfirmed all test by number.
     */
    private static final String[] WAYS = {"微信支付", "支付宝", "账户余额"};
    private static final String[] ICONS = {"💚", "💙", "💰"};

    private int selWay = 0;
    private LinearLayout wayBox;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        action = getIntent().getStringExtra("action");
        // A missing amount extra becomes 0.
        amount = getIntent().getDoubleExtra("amount", 0);
        refId  = getIntent().getStringExtra("refId");

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "收银台"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout inner = TuTuUi.col(this);
        inner.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));

        // 金额卡
        LinearLayout head = TuTuUi.col(this);
        head.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        head.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 18),
                TuTuUi.dp(this, 14), TuTuUi.dp(this, 18));
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView sub = TuTuUi.tv(this, subject(), 12, 0xFF666666, false);
        head.addView(sub);
        TextView mv = TuTuUi.tv(this, money(amount), 30, 0xFFFF4D4F, true);
        LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpm.topMargin = TuTuUi.dp(this, 6);
        head.addView(mv, lpm);
        inner.addView(head);

        // 支付方式
        LinearLayout pmC = card("支付方式");
        wayBox = TuTuUi.col(this);
        pmC.addView(wayBox);
        inner.addView(pmC);
        // Draws the rows at once with the local balance, then again when the sync finishes;
        // runOnUiThread makes the rebuild run on the UI thread whatever thread runs the callback.
        refreshWays();
        Session.syncFromCloud(this, new Runnable() {
            @Override public void run() { runOnUiThread(new Runnable() { @Override public void run() { refreshWays(); } }); }
        });

        // 资金说明
        LinearLayout tipC = card("资金说明");
        tipC.addView(line(MockData.cfg("TuTuPayActivity_S1")));
        tipC.addView(line(MockData.cfg("TuTuPayActivity_S2")));
        tipC.addView(line(MockData.cfg("TuTuPayActivity_S3")));
        inner.addView(tipC);

        // 支付按钮
        TextView pay = TuTuUi.tv(this, "确认支付 " + money(amount), 16, 0xFFFFFFFF, true);
        pay.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 24));
        pay.setGravity(Gravity.CENTER);
        pay.setPadding(0, TuTuUi.dp(this, 13), 0, TuTuUi.dp(this, 13));
        pay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doPay(); }
        });
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(-1, -2);
        lpp.topMargin = TuTuUi.dp(this, 18);
        inner.addView(pay, lpp);

        sv.addView(inner);
        // Height 0 with weight 1 makes the scroll view take all the space left under the title
        // bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * For deposit, a refId starting with "worker" selects the worker-deposit label and anything
     * else, including null, selects the category label; other actions use a config string.
     */
    private String subject() {
        if ("recharge".equals(action)) return "账户充值";
        if ("deposit".equals(action))  return refId != null && refId.startsWith("worker") ? "缴纳打手保证金" : "缴纳类目保证金";
        if ("bid".equals(action))      return "竞价排名支付";
        return MockData.cfg("TuTuPayActivity_S4");
    }

    /**
     * Clears and rebuilds every row on each call, so rows never duplicate. Each row's click sets
     * selWay and calls back here, so the highlight follows the selection.
     */
    private void refreshWays() {
        wayBox.removeAllViews();
        for (int i = 0; i < WAYS.length; i++) {
            final int idx = i;
            boolean active = (i == selWay);
            LinearLayout row = TuTuUi.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 10),
                    TuTuUi.dp(this, 10), TuTuUi.dp(this, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = TuTuUi.dp(this, 6);
            row.setLayoutParams(lp);
            row.setBackground(TuTuUi.round(this, active ? 0xFFE6F6F3 : 0xFFF7F9FA, 10));
            row.addView(TuTuUi.tv(this, ICONS[i], 18, 0xFF12324B, false));
            LinearLayout col = TuTuUi.col(this);
            LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(0, -2, 1);
            lpc.leftMargin = TuTuUi.dp(this, 10);
            col.setLayoutParams(lpc);
            col.addView(TuTuUi.tv(this, WAYS[i], 14, 0xFF12324B, true));
            String subInfo;
            // The balance row reads Session.balance each time, so the redraw after the sync shows
            // the synced amount.
            if (i == 2) subInfo = "可用余额 " + money(Session.balance);
            else if (i == 0) subInfo = MockData.cfg("TuTuPayActivity_S5");
            else subInfo = "支持花呗与银行卡";
            col.addView(TuTuUi.tv(this, subInfo, 11, 0xFF999999, false));
            row.addView(col);
            row.addView(TuTuUi.tv(this, active ? "◉" : "○", 18,
                    active ? 0xFF0E9F8E : 0xFFCCCCCC, false));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selWay = idx; refreshWays(); }
            });
            wayBox.addView(row);
        }
    }

    private void doPay() {
        // The balance is checked before the password gate for any action. For example, with a
        // balance of 50 and an amount of 80, the code shows a toast and stops.
        if (selWay == 2 && Session.balance < amount) {
            TuTuUi.toast(this, MockData.cfg("TuTuPayActivity_S6"));
            return;
        }
        // 余额支付需先校验支付密码（充值除外）
        if (selWay == 2 && !"recharge".equals(action)) {
            PayPwd.gate(this, new Runnable() { @Override public void run() { doPayConfirmed(); } });
        } else {
            doPayConfirmed();
        }
    }

    private void doPayConfirmed() {
        // Balance payments are deducted locally before any branch runs; the recharge branch then
        // adds the amount on top of that.
        if (selWay == 2) Session.balance -= amount;

        if ("recharge".equals(action)) {
            Session.balance += amount;
            // 云端充值 + 拉取钱包
            boolean ok = HttpApi.recharge(null, com.ixnerex.app.Session.getUserId(this), amount);
            String msg = HttpApi.lastMsg(); // read before the profile sync's own request replaces it
            Session.syncFromCloud(this);
            TuTuUi.toast(this, ok ? "充值成功 " + money(amount) : msg);
        } else if ("deposit".equals(action)) {
            // 打手保证金 / 商家保证金
            if (refId != null && refId.contains("|")) {
                String[] parts = refId.split("\\|");
                String cat = parts[0];
                // The cast drops the fraction, so 99.9 becomes 99.
                int dep = (int) amount;
                Session.applyMerchant(cat, dep);
                // 商家类目保证金：提交到云端身份资料
                String shopName = parts.length >= 2 ? parts[1] : "";
                HttpApi.identitySave(null, com.ixnerex.app.Session.getUserId(this),
                        "auth_merchant", shopName, "", "", cat, amount, -1);
                Session.syncFromCloud(this);
                TuTuUi.toast(this, "保证金缴纳成功，" + (parts.length >= 3 ? parts[2] : "") + " 类目已开通");
            } else {
                // 从可用余额缴纳，云端记账后同步保证金/余额
                org.json.JSONObject r = HttpApi.appActionObj(this, com.ixnerex.app.Session.getUserId(this),
                        "depositPay", "amount", String.valueOf(amount));
                String msg = HttpApi.lastMsg(); // read before the profile sync's own request replaces it
                Session.syncFromCloud(this);
                TuTuUi.toast(this, r != null && r.optBoolean("ok") ? "保证金缴纳成功" : msg);
            }
        } else if ("bid".equals(action)) {
            // 提交竞价：refId 以 bid| 开头，各字段以 | 分隔
            if (refId != null && refId.startsWith("bid|")) {
                // The expected layout is bid|x|y|price|days: parts 1 and 2 go to setBid, part 3 is
                // parsed as a double and part 4 as an int. Any parse or index error skips setBid
                // and only shows the plain success toast.
                String[] parts = refId.split("\\|");
                try {
                    double bid = Double.parseDouble(parts[3]);
                    int days = Integer.parseInt(parts[4]);
                    MockData.setBid(parts[1], parts[2], bid, days);
                    TuTuUi.toast(this, MockData.cfg("TuTuPayActivity_S7")
                            + String.format(Locale.CHINA, "%.2f", amount)
                            + MockData.cfg("TuTuPayActivity_S8"));
                } catch(Exception e) { TuTuUi.toast(this, "竞价成功"); }
            } else {
                TuTuUi.toast(this, "竞价成功");
            }
        } else {
            // 订单付款：余额支付由云端扣款托管；支付宝/微信未到账，订单仍待付款
            org.json.JSONObject r = selWay != 2 ? null : HttpApi.appActionObj(this,
                    com.ixnerex.app.Session.getUserId(this), "orderPay", "orderId", refId);
            String msg = HttpApi.lastMsg(); // read before the profile sync's own request replaces it
            Session.syncFromCloud(this);
            TuTuUi.toast(this, r != null && r.optBoolean("ok") ? MockData.cfg("TuTuPayActivity_S9")
                    : selWay == 2 ? msg : "未完成支付");
        }
        // Runs after every branch, and finish then closes the checkout screen.
        MockData.commitChanges();
        finish();
    }

    /**
     * Returns a white rounded panel with a 12dp top margin and a bold title; callers add their
     * content below the title.
     */
    private LinearLayout card(String title) {
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 12);
        c.setLayoutParams(lp);
        c.addView(TuTuUi.tv(this, title, 14, 0xFF12324B, true));
        return c;
    }
    private TextView line(String s) {
        TextView t = TuTuUi.tv(this, "· " + s, 11, 0xFF777777, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 6);
        t.setLayoutParams(lp);
        return t;
    }
    /**
     * Always two decimals with the yuan sign, so 12.5 becomes "¥12.50"; Locale.CHINA keeps '.' as
     * the decimal separator.
     */
    private String money(double v) {
        return "¥" + String.format(Locale.CHINA, "%.2f", v);
    }
}
