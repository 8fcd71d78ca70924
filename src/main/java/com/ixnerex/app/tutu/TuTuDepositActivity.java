/*
 * Shows the paid deposit with the available and frozen balances, plus forms to pay more or request
 * a refund. onResume calls load, which checks login and fetches walletSummary through
 * TuTuFundUi.load. The reply's "wallet" object goes to render, which rebuilds the whole page.
 * Paying hands the amount to TuTuPayActivity with kind "deposit", and coming back from it triggers
 * onResume and a reload. A refund calls the "depositRefund" action directly, then resyncs the
 * model Session and reloads.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

/** 保证金：从可用余额缴纳（经收银台「deposit」），申请退还，查看保证金明细。 */
public class TuTuDepositActivity extends Activity {
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuDepositActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        box = TuTuFundUi.scrollPage(this, "保证金");
    }

    /** 缴纳（收银台）返回后重新读取余额与保证金 */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        final int uid = Session.getUserId(this);
        // When not logged in, the page shows a prompt and sends no request.
        if (uid <= 0) { box.removeAllViews(); box.addView(TuTuFundUi.empty(this, "请先登录")); return; }
        TuTuFundUi.load(this, new TuTuFundUi.Task() { public JSONObject call() { return HttpApi.walletSummary(uid); } },
                new TuTuFundUi.Callback() { public void onResult(JSONObject d) { render(d == null ? null : d.optJSONObject("wallet")); } });
    }

    private void render(JSONObject w) {
        box.removeAllViews();
        final Activity a = this;
        LinearLayout card = TuTuFundUi.darkCard(this);
        card.addView(TuTuUi.tv(this, "已缴保证金(元)", 12, 0xB0FFFFFF, false));
        card.addView(TuTuUi.tv(this, TuTuFundUi.money(TuTuFundUi.num(w, "deposit")), 30, 0xFFFFD166, true));
        card.addView(TuTuUi.tv(this, "可用余额 " + TuTuFundUi.yuan(TuTuFundUi.num(w, "available"))
                + "　冻结 " + TuTuFundUi.yuan(TuTuFundUi.num(w, "frozen")), 12, 0xB0FFFFFF, false));
        box.addView(card);

        box.addView(TuTuFundUi.section(this, "缴纳保证金"));
        LinearLayout pay = TuTuFundUi.card(this, null);
        final EditText payEt = TuTuFundUi.amountInput(this, "请输入缴纳金额");
        pay.addView(payEt);
        pay.addView(TuTuFundUi.tip(this, "保证金从可用余额缴纳，按所选支付方式确认后生效。"));
        pay.addView(TuTuFundUi.buttonRow(this, TuTuFundUi.button(this, "立即缴纳", TuTuFundUi.GREEN, new View.OnClickListener() { public void onClick(View v) {
            // amount returns 0 for unparsable text, so bad input and zero give the same prompt.
            double amt = amount(payEt);
            if (amt <= 0) { TuTuUi.toast(a, "请输入正确的金额"); return; }
            TuTuPayActivity.start(a, "deposit", amt,
                    com.ixnerex.app.tutu.model.Session.cur == com.ixnerex.app.tutu.model.Session.WORKER ? "worker" : "");
        } })));
        box.addView(pay);

        box.addView(TuTuFundUi.section(this, "申请退还"));
        LinearLayout ref = TuTuFundUi.card(this, null);
        final EditText refEt = TuTuFundUi.amountInput(this, "请输入退还金额");
        // The reason field reuses amountInput's styling and is switched to text input right after.
        final EditText reasonEt = TuTuFundUi.amountInput(this, "退还原因（选填）");
        reasonEt.setInputType(InputType.TYPE_CLASS_TEXT);
        ref.addView(refEt);
        ref.addView(reasonEt);
        ref.addView(TuTuFundUi.tip(this, "退还需提交申请，平台审核后退回可用余额。"));
        ref.addView(TuTuFundUi.buttonRow(this, TuTuFundUi.button(this, "提交退还申请", TuTuFundUi.ORANGE, new View.OnClickListener() { public void onClick(View v) {
            refund(amount(refEt), reasonEt.getText().toString().trim());
        } })));
        box.addView(ref);

        box.addView(TuTuFundUi.entry(this, "保证金明细", "缴纳 / 退还记录", new View.OnClickListener() { public void onClick(View v) {
            TuTuFundRecordsActivity.start(a, "deposit");
        } }));
    }

    private void refund(final double amt, final String reason) {
        // Example: "abc" parses to 0, which shows the prompt and sends nothing.
        if (amt <= 0) { TuTuUi.toast(this, "请输入正确的金额"); return; }
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() { public JSONObject call() {
            // The amount goes out as String.valueOf of a double, so 50 is sent as "50.0". An empty
            // reason is sent as an empty string.
            return HttpApi.appActionObj2(TuTuDepositActivity.this, uid, "depositRefund", "amount", String.valueOf(amt), "reason", reason);
        } }, new TuTuFundUi.Callback() { public void onResult(JSONObject r) {
            TuTuUi.toast(TuTuDepositActivity.this, r == null ? "网络异常" : r.optString("msg", r.optBoolean("ok") ? "申请已提交" : "申请失败"));
            // The resync and reload run whether or not the request succeeded.
            com.ixnerex.app.tutu.model.Session.syncFromCloud(TuTuDepositActivity.this);
            load();
        } });
    }

    /**
     * Trims and parses the text; any failure, empty text included, returns 0, which callers treat
     * as invalid.
     */
    private static double amount(EditText e) {
        try { return Double.parseDouble(e.getText().toString().trim()); } catch (Exception ex) { return 0; }
    }
}
