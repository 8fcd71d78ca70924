/*
 * Shows the signed-in user's wallet dashboard: a fixed page with a scrolling content column and a
 * bottom bar of withdraw and recharge buttons. load checks the session user, fetches
 * HttpApi.walletSummary through TuTuFundUi.load and hands the JSON to render, which rebuilds the
 * column with a balance card, a loading or error state, and entries that open other pages. Both
 * methods share the box field and clear it before adding views, so it only ever holds one state.
 * onResume repeats the load whenever the page comes back.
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
import com.ixnerex.app.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资金管理主页：余额总览、财务明细、充值/提现记录、冻结金额与保证金、支付密码、提现账户绑定。
 * 底部固定提现 / 充值按钮。
 */
public class TuTuWalletActivity extends Activity {
    /**
     * Scrolling content column; load and render always call removeAllViews first, so placeholder,
     * error and summary views never stack up.
     */
    private LinearLayout box;

    public static void start(Context ctx) { ctx.startActivity(new Intent(ctx, TuTuWalletActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "资金管理"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 4), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14));
        sv.addView(box);
        // Width -1 (match parent), height 0 with weight 1: the scroll view takes whatever height
        // the title bar and the bottom bar, added after it, leave over, so the bar stays pinned at
        // the bottom.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // 固定底部操作区：提现 / 充值
        LinearLayout bar = TuTuUi.row(this);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        // Captured so the anonymous click listeners can pass this activity to the start methods.
        final Activity act = this;
        TextView withdrawBtn = TuTuFundUi.button(this, "提现", 0xFFFF8A3D, new View.OnClickListener() {
            public void onClick(View v) { TuTuFundWithdrawActivity.start(act); }
        });
        ((LinearLayout.LayoutParams) withdrawBtn.getLayoutParams()).rightMargin = TuTuUi.dp(this, 6);
        bar.addView(withdrawBtn);
        TextView rechargeBtn = TuTuFundUi.button(this, "充值", 0xFF0E9F8E, new View.OnClickListener() {
            public void onClick(View v) { TuTuFundRechargeActivity.start(act); }
        });
        ((LinearLayout.LayoutParams) rechargeBtn.getLayoutParams()).leftMargin = TuTuUi.dp(this, 6);
        bar.addView(rechargeBtn);
        root.addView(bar);

        setContentView(root);
        load();
    }

    /**
     * box is assigned in onCreate, which runs before onResume, so returning from any page opened
     * here refreshes the figures.
     */
    @Override protected void onResume() { super.onResume(); if (box != null) load(); } // 每次回到页面时重新读取

    /**
     * Shows the loading placeholder first, then either the login prompt or the network call, whose
     * result goes to render.
     */
    private void load() {
        box.removeAllViews();
        box.addView(TuTuFundUi.empty(this, "正在读取云端资金数据…"));
        final int uid = Session.getUserId(this);
        // Any id of zero or below counts as not logged in: no request is sent and the prompt
        // replaces the placeholder.
        if (uid <= 0) {
            box.removeAllViews();
            box.addView(TuTuFundUi.empty(this, "请先登录后再查看资金管理"));
            return;
        }
        TuTuFundUi.load(this, new TuTuFundUi.Task() { public JSONObject call() { return HttpApi.walletSummary(uid); } },
                new TuTuFundUi.Callback() { public void onResult(JSONObject data) { render(data); } });
    }

    private void render(JSONObject d) {
        box.removeAllViews();
        // 读取失败（ok=false）→ 空态 + 点击重试
        if (d == null || !d.optBoolean("ok", false)) {
            box.addView(TuTuFundUi.empty(this, "云端资金数据读取失败，请检查网络后重试"));
            TextView retry = TuTuUi.tv(this, "点击重新加载", 13, 0xFF0E9F8E, true);
            retry.setGravity(Gravity.CENTER);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { load(); }
            });
            box.addView(retry);
            return;
        }
        // Both may be null; later reads either test w and config for null or pass w to
        // TuTuFundUi.num.
        JSONObject w = d.optJSONObject("wallet");
        JSONObject config = d.optJSONObject("config");

        // ① 资金总览卡
        double avail = TuTuFundUi.num(w, "available");
        double frozen = TuTuFundUi.num(w, "frozen");
        double dep = TuTuFundUi.num(w, "deposit");
        double pending = TuTuFundUi.num(w, "pending");
        LinearLayout card = TuTuUi.col(this);
        card.setBackground(TuTuUi.round(this, 0xFF10243A, 14));
        card.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 18), TuTuUi.dp(this, 16), TuTuUi.dp(this, 16));
        card.addView(TuTuUi.tv(this, "可用余额(元)", 12, 0xB0FFFFFF, false));
        TextView amt = TuTuUi.tv(this, TuTuFundUi.money(avail), 32, 0xFFFFD166, true);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
        alp.topMargin = TuTuUi.dp(this, 5);
        card.addView(amt, alp);

        // Each headStat column has width 0 and weight 1, so the three figures split the card width
        // equally.
        LinearLayout mini = TuTuUi.row(this);
        mini.setPadding(0, TuTuUi.dp(this, 16), 0, 0);
        mini.addView(headStat(this, "冻结金额(元)", TuTuFundUi.money(frozen)));
        mini.addView(headStat(this, "已缴保证金(元)", TuTuFundUi.money(dep)));
        mini.addView(headStat(this, "待结算(元)", TuTuFundUi.money(pending)));
        card.addView(mini);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = TuTuUi.dp(this, 10);
        card.setLayoutParams(clp);
        box.addView(card);

        final Activity act = this;
        // ② 财务明细：全部流水 / 分区收入支出明细
        box.addView(TuTuFundUi.section(this, "财务明细"));
        // An empty section string opens the full ledger across all sections.
        box.addView(TuTuFundUi.entry(this, "资金明细", "查看全部收入 / 支出财务流水",
                new View.OnClickListener() { public void onClick(View v) { TuTuFinanceDetailActivity.start(act, ""); } }));
        // One entry per array element; elements that are not objects are skipped, and a missing
        // array adds nothing. For monthIncome 0, incomeCount 3 the subtitle reads "本月收入 ¥" +
        // money(0) + " · 3笔".
        JSONArray sections = d.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject sm = sections.optJSONObject(i);
                if (sm == null) continue;
                // final so the listener captures this iteration's value; a missing name gives the
                // title "财务明细" and passes "", the same as the full-ledger entry.
                final String section = sm.optString("section", "");
                String sub = "本月收入 ¥" + TuTuFundUi.money(sm.optDouble("monthIncome", 0))
                        + " · " + sm.optInt("incomeCount", 0) + "笔　　"
                        + "本月支出 ¥" + TuTuFundUi.money(sm.optDouble("monthExpense", 0))
                        + " · " + sm.optInt("expenseCount", 0) + "笔";
                box.addView(TuTuFundUi.entry(this, section + "财务明细", sub,
                        new View.OnClickListener() { public void onClick(View v) { TuTuFinanceDetailActivity.start(act, section); } }));
            }
        }

        // ③ 充值提现：总充值/提现合计 + 充值记录/提现记录
        box.addView(TuTuFundUi.section(this, "充值提现"));
        // Totals and counts come from the top level of the response, not from the wallet object.
        String rechargeSub = "总充值金额 ¥" + TuTuFundUi.money(d.optDouble("rechargeTotal", 0))
                + " · 总充值次数 " + d.optInt("rechargeCount", 0) + " 笔";
        String withdrawSub = "总提现金额 ¥" + TuTuFundUi.money(d.optDouble("withdrawTotal", 0))
                + " · 总提现次数 " + d.optInt("withdrawCount", 0) + " 笔";
        // The records page is shared, and the kind string ("recharge", "withdraw", "freeze",
        // "deposit") selects which list it shows.
        box.addView(TuTuFundUi.entry(this, "充值记录", rechargeSub,
                new View.OnClickListener() { public void onClick(View v) { TuTuFundRecordsActivity.start(act, "recharge"); } }));
        box.addView(TuTuFundUi.entry(this, "提现记录", withdrawSub,
                new View.OnClickListener() { public void onClick(View v) { TuTuFundRecordsActivity.start(act, "withdraw"); } }));

        // ④ 冻结金额 + 保证金
        box.addView(TuTuFundUi.entry(this, "冻结金额明细",
                "冻结金额 ¥" + TuTuFundUi.money(frozen) + "（人工冻结 / 订单托管 / 提现冻结 / 保证金）",
                new View.OnClickListener() { public void onClick(View v) { TuTuFundRecordsActivity.start(act, "freeze"); } }));
        box.addView(TuTuFundUi.entry(this, "保证金明细",
                "已缴保证金 ¥" + TuTuFundUi.money(dep) + "（缴纳 / 退还 / 扣划 / 冻结）",
                new View.OnClickListener() { public void onClick(View v) { TuTuFundRecordsActivity.start(act, "deposit"); } }));
        box.addView(TuTuFundUi.entry(this, "保证金缴纳 / 申请退还", "从可用余额缴纳保证金，退还需提交申请，平台审核后到账",
                new View.OnClickListener() { public void onClick(View v) { TuTuDepositActivity.start(act); } }));

        // ⑤ 安全设置：支付密码
        box.addView(TuTuFundUi.section(this, "安全设置"));
        // A missing wallet object shows the "not set" text.
        boolean hasPwd = w != null && w.optBoolean("hasPayPwd", false);
        box.addView(TuTuFundUi.entry(this, "支付密码", hasPwd ? "已设置 · 点击修改" : "未设置 · 余额支付需先设置",
                new View.OnClickListener() { public void onClick(View v) { TuTuPayPwdActivity.start(act); } }));

        // ⑥ 提现账户：支付宝 / 微信
        box.addView(TuTuFundUi.section(this, "提现账户绑定"));
        // An empty or absent account shows the unbound text; Alipay and WeChat both open the same
        // bind page.
        String ali = w != null ? w.optString("alipayAccount", "") : "";
        box.addView(TuTuFundUi.entry(this, "支付宝", ali.length() > 0 ? "已绑定 " + ali : "未绑定 · 点击绑定",
                new View.OnClickListener() { public void onClick(View v) { TuTuFundBindActivity.start(act); } }));
        String wx = w != null ? w.optString("wechatAccount", "") : "";
        box.addView(TuTuFundUi.entry(this, "微信", wx.length() > 0 ? "已绑定 " + wx : "未绑定 · 点击绑定",
                new View.OnClickListener() { public void onClick(View v) { TuTuFundBindActivity.start(act); } }));

        // The tip is appended last, and only when config holds a non-empty fundFreezeTip.
        String tip = config != null ? config.optString("fundFreezeTip", "") : "";
        if (tip.length() > 0) box.addView(TuTuFundUi.tip(this, tip));
    }

    /**
     * Builds one card statistic, with the value in large yellow above a small label and width 0,
     * weight 1 so the row shares space evenly.
     */
    private LinearLayout headStat(Context c, String label, String value) {
        LinearLayout col = TuTuUi.col(c);
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(TuTuUi.tv(c, value, 15, 0xFFFFD166, true));
        col.addView(TuTuUi.tv(c, label, 10, 0xB0FFFFFF, false));
        return col;
    }
}
