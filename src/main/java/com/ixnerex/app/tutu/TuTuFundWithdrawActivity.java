/*
 * Loads the user's wallet summary from the server, builds a withdrawal form from it and submits a
 * withdrawal request. load clears the container, shows a loading line and passes a walletSummary
 * request to TuTuFundUi.load, whose callback hands the JSON to render. render stores the balance,
 * the binding state of each method and the fee rate, then rebuilds the whole form, so every reload
 * clears a typed amount. Editing the amount re-runs calc, and the tabs switch payType. submit
 * checks binding, amount and balance, then gives doSubmit to PayPwd.gate, and doSubmit sends
 * withdrawApply and closes the page on success.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

/**
 * 提现申请：读取云端 walletSummary，经 withdrawApply 提交；
 * 未绑定时用弹窗引导去完善资料。
 */
public class TuTuFundWithdrawActivity extends Activity {

    /**
     * Content container under the scroll view; load and render empty it and refill it on every
     * load.
     */
    private LinearLayout box;
    private EditText amountEdit;
    private TextView feeTv, actualTv, accountTv;

    /**
     * available is the withdrawable balance in yuan and rate is a fraction, so 0.006 means a 0.6%
     * fee; both stay 0 until render reads them.
     */
    private double available = 0, rate = 0;
    private boolean alipayBound = false; private String alipayAccount = "";
    /**
     * Set once the automatic bind prompt has appeared, so later reloads from onResume do not show
     * it again.
     */
    private boolean autoPromptShown = false;
    // 微信独立账户
    private boolean wechatBound = false; private String wechatAccount = "";
    private String payType = "alipay";           // alipay | wechat
    private TextView alipayTabView, wechatTabView;

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuFundWithdrawActivity.class));
    }

    /**
     * Builds the fixed frame once. The scroll view gets zero height with weight 1 so it takes the
     * space left over, and the confirm button sits in a footer outside the scroll so it stays
     * visible. The form itself comes later from render.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "提现"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,10), TuTuUi.dp(this,12), TuTuUi.dp(this,16));
        sv.addView(box); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView confirmBtn = TuTuUi.tv(this, "确认提现", 16, 0xFFFFFFFF, true);
        confirmBtn.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 24)); confirmBtn.setGravity(Gravity.CENTER);
        confirmBtn.setPadding(0,TuTuUi.dp(this,13),0,TuTuUi.dp(this,13));
        confirmBtn.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        confirmBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){submit();}});
        LinearLayout foot = TuTuUi.col(this);
        foot.setBackgroundColor(0xFFFFFFFF);
        foot.setPadding(TuTuUi.dp(this,12),TuTuUi.dp(this,10),TuTuUi.dp(this,12),TuTuUi.dp(this,12));
        foot.addView(confirmBtn);
        root.addView(foot);
        setContentView(root);
        load();
    }

    /**
     * Runs whenever the page comes back to the front, for example after the bind page opened from
     * showBindDialog closes, so a new binding shows without restarting the page.
     */
    @Override protected void onResume() { super.onResume(); if (box != null) load(); }

    private void load() {
        box.removeAllViews();
        box.addView(TuTuFundUi.empty(this, "正在读取云端账户资金…"));
        // The user id is read on each load, so it reflects the current session.
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            public JSONObject call() { return HttpApi.walletSummary(uid); }
        }, new TuTuFundUi.Callback() {
            public void onResult(JSONObject d) { render(d); }
        });
    }

    private void render(JSONObject d) {
        box.removeAllViews();
        // A null reply or ok=false shows only the failure note, and no form is built.
        if (d == null || !d.optBoolean("ok", false)) {
            box.addView(TuTuFundUi.empty(this, "云端账户资金读取失败，请检查网络"));
            return;
        }
        JSONObject wallet = d.optJSONObject("wallet"), cfgD = d.optJSONObject("config");
        available = TuTuFundUi.num(wallet, "available");
        // Both bound flags fall back to false when the reply has no wallet object.
        alipayBound = wallet != null && wallet.optBoolean("alipayBound", false);
        alipayAccount = TuTuFundUi.str(wallet, "alipayAccount", "");
        wechatBound = wallet != null && wallet.optBoolean("wechatBound", false);
        wechatAccount = TuTuFundUi.str(wallet, "wechatAccount", "");
        // 支付宝未绑定而微信已绑定时默认选微信
        if (!alipayBound && wechatBound) payType = "wechat";
        // The rate comes as a string, for example "0.006". A missing config or a value that cannot
        // be parsed gives 0, which means no fee.
        try { rate = Double.parseDouble(cfgD != null ? cfgD.optString("fundWithdrawRate", "0") : "0"); }
        catch (Exception e) { rate = 0; }

        // 余额卡
        LinearLayout bcol = TuTuUi.col(this);
        bcol.setBackground(TuTuUi.round(this, 0xFF10243A, 14));
        bcol.setPadding(TuTuUi.dp(this,16), TuTuUi.dp(this,18), TuTuUi.dp(this,16), TuTuUi.dp(this,18));
        bcol.addView(TuTuUi.tv(this, "可提现余额(元)", 12, 0xB0FFFFFF, false));
        TextView amt = TuTuUi.tv(this, TuTuFundUi.money(available), 30, 0xFFFFD166, true);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2,-2); ap.topMargin = TuTuUi.dp(this,5);
        bcol.addView(amt, ap);
        LinearLayout.LayoutParams bcp = new LinearLayout.LayoutParams(-1,-2);
        bcp.topMargin = TuTuUi.dp(this,10); bcol.setLayoutParams(bcp);
        box.addView(bcol);

        // 提现金额（带全部提现）
        box.addView(TuTuFundUi.section(this, "提现金额"));
        LinearLayout amtCard = TuTuFundUi.card(this, null);
        LinearLayout row = TuTuUi.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(TuTuUi.tv(this, "¥", 20, 0xFF12324B, true));
        amountEdit = new EditText(this);
        amountEdit.setHint("请输入提现金额");
        amountEdit.setTextSize(18);
        // Digits with a decimal point and no sign key.
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountEdit.setBackground(null);
        amountEdit.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // The fee and net lines follow every edit, including the fill from the withdraw-all link.
        amountEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a,int b,int c,int d){}
            public void onTextChanged(CharSequence a,int b,int c,int d){}
            public void afterTextChanged(Editable e){ calc(); }
        });
        row.addView(amountEdit);
        TextView all = TuTuUi.tv(this, "全部提现", 12, 0xFF0E9F8E, true);
        all.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Putting the balance in the field fires the watcher, so calc updates right away.
            amountEdit.setText(String.valueOf(available)); }});
        row.addView(all);
        amtCard.addView(row);
        box.addView(amtCard);

        // 手续费 + 支付方式（支付宝/微信切换）
        LinearLayout feeCard = TuTuFundUi.card(this, "到账信息");
        feeTv = TuTuUi.tv(this, "手续费 ¥0.00", 13, 0xFF12324B, false);
        actualTv = TuTuUi.tv(this, "实际到账 ¥0.00", 14, 0xFF0E9F8E, true);
        LinearLayout.LayoutParams atp = new LinearLayout.LayoutParams(-1,-2); atp.topMargin = TuTuUi.dp(this,6); actualTv.setLayoutParams(atp);
        feeCard.addView(feeTv); feeCard.addView(actualTv);
        LinearLayout payRow = TuTuUi.row(this); payRow.setPadding(0, TuTuUi.dp(this,8), 0, 0);
        // payType has already been settled above, so typeTab can highlight the right tab when it
        // creates it.
        alipayTabView = typeTab(this, "支付宝", "alipay");
        payRow.addView(alipayTabView);
        wechatTabView = typeTab(this, "微信", "wechat");
        LinearLayout.LayoutParams wtp = new LinearLayout.LayoutParams(0,-2,1); wtp.leftMargin = TuTuUi.dp(this,8);
        wechatTabView.setLayoutParams(wtp);
        payRow.addView(wechatTabView);
        feeCard.addView(payRow);
        accountTv = TuTuUi.tv(this, "", 12, 0xFF12324B, false);
        LinearLayout.LayoutParams atp2 = new LinearLayout.LayoutParams(-1,-2); atp2.topMargin = TuTuUi.dp(this,10); accountTv.setLayoutParams(atp2);
        feeCard.addView(accountTv);
        box.addView(feeCard);
        // Runs after accountTv exists, because it returns early while that view is null.
        refreshAccountLabel();

        String tip = cfgD != null ? cfgD.optString("fundWithdrawTip", "") : "";
        // The tip card appears only when the config sends non-empty text.
        if (tip.length() > 0) box.addView(TuTuFundUi.tip(this, tip));

        // With the new empty field the amount is 0, so this shows ¥0.00 together with the current
        // rate.
        calc();
        // Only the first render that finds the chosen method unbound prompts on its own; submit
        // still prompts on every tap while the method is unbound.
        if (!effBound() && !autoPromptShown) { autoPromptShown = true; showBindDialog(); }
    }

    /**
     * A blank field or text that cannot be parsed, such as ".", gives 0, which submit rejects.
     */
    private double amount() {
        if (amountEdit == null) return 0;
        try { return Double.parseDouble(amountEdit.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }

    /**
     * The fee is rounded to cents, and the net amount is the input minus the fee. For example, 100
     * at rate 0.006 gives round(60)/100 = 0.60 and 99.40 paid out; 12.34 at 0.001 gives
     * round(1.234) = 1, so the fee is 0.01 and 12.33 is paid out.
     */
    private void calc() {
        double amt = amount();
        double fee = Math.round(amt * rate * 100) / 100.0;
        if (feeTv != null) feeTv.setText("手续费 ¥" + TuTuFundUi.money(fee)
                + "（费率 " + (rate * 100) + "%）");
        if (actualTv != null) actualTv.setText("实际到账 ¥" + TuTuFundUi.money(amt - fee));
    }

    // 当前选中提现方式是否已绑定 / 账号 / 名称
    private boolean effBound(){ return "wechat".equals(payType) ? wechatBound : alipayBound; }
    private String effAccount(){ return "wechat".equals(payType) ? wechatAccount : alipayAccount; }
    private String effName(){ return "wechat".equals(payType) ? "微信" : "支付宝"; }

    /**
     * The starting colours depend on whether t matches payType. A tap goes to selectPayType, which
     * restyles both tabs.
     */
    private TextView typeTab(Context c, String text, final String t) {
        boolean sel = t.equals(payType);
        TextView tv = TuTuUi.tv(c, text, 13, sel ? 0xFFFFFFFF : 0xFF12324B, true);
        tv.setBackground(TuTuUi.round(c, sel ? 0xFF0E9F8E : 0xFFF5F7FA, 8));
        tv.setGravity(Gravity.CENTER); tv.setPadding(0, TuTuUi.dp(c,9), 0, TuTuUi.dp(c,9));
        tv.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectPayType(t); }});
        return tv;
    }

    // 切换提现方式：刷新两个 Tab 高亮 + 账户文案
    private void selectPayType(String t) {
        payType = t;
        // Any value other than "alipay" highlights the WeChat tab. The fee does not depend on the
        // method, so calc does not run here.
        boolean sel = "alipay".equals(t);
        if (alipayTabView != null) {
            alipayTabView.setBackground(TuTuUi.round(this, sel ? 0xFF0E9F8E : 0xFFF5F7FA, 8));
            alipayTabView.setTextColor(sel ? 0xFFFFFFFF : 0xFF12324B);
        }
        if (wechatTabView != null) {
            wechatTabView.setBackground(TuTuUi.round(this, sel ? 0xFFF5F7FA : 0xFF0E9F8E, 8));
            wechatTabView.setTextColor(sel ? 0xFF12324B : 0xFFFFFFFF);
        }
        refreshAccountLabel();
    }

    /**
     * Shows the bound account in dark text, or the "not bound" message with the method name in
     * red.
     */
    private void refreshAccountLabel() {
        if (accountTv == null) return;
        boolean b = effBound();
        accountTv.setText("提现账户：" + (b ? effAccount() : "未绑定" + effName()));
        accountTv.setTextColor(b ? 0xFF12324B : 0xFFFF4D4F);
    }

    /**
     * The message names the method currently selected. "去完善" opens TuTuFundBindActivity and cancel
     * only closes the dialog; onResume then reloads the binding state.
     */
    private void showBindDialog() {
        final TuTuFundWithdrawActivity me = this;
        new android.app.AlertDialog.Builder(this).setTitle("完善资料").setMessage("为了您的资金安全，请先绑定" + effName() + "后提现。")
            .setNegativeButton("取消", null)
            .setPositiveButton("去完善", new android.content.DialogInterface.OnClickListener(){
                public void onClick(android.content.DialogInterface d, int w){ TuTuFundBindActivity.start(me); } }).show();
    }

    /**
     * The checks run in this order: the chosen method must be bound, the amount must be above 0,
     * and the amount must not exceed the cached balance. The request goes out only after
     * PayPwd.gate runs the runnable.
     */
    private void submit() {
        if (!effBound()) { showBindDialog(); return; }
        // uid and amt are fixed at tap time, so edits made while the password gate is open do not
        // change the request.
        final double amt = amount();
        if (amt <= 0) { TuTuUi.toast(this, "请输入提现金额"); return; }
        if (amt > available) { TuTuUi.toast(this, "可提现余额不足"); return; }
        final int uid = Session.getUserId(this);
        // 支付密码校验通过后再提交提现
        PayPwd.gate(this, new Runnable(){ public void run(){ doSubmit(uid, amt); } });
    }

    private void doSubmit(final int uid, final double amt) {
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            // payType is read when the task runs, not when the button was tapped.
            public JSONObject call() { return HttpApi.withdrawApply(uid, amt, payType); }
        }, new TuTuFundUi.Callback() { public void onResult(JSONObject r) {
            boolean ok = r != null && r.optBoolean("ok", false);
            TuTuUi.toast(TuTuFundWithdrawActivity.this,
                    ok ? "提现申请已提交，资金已冻结" : (r == null ? "网络异常" : r.optString("msg", "提现失败")));
            // Only a successful reply closes the page. A null reply shows a network error, and any
            // other failure shows the server's msg or a default text.
            if (ok) finish();
        }});
    }
}
