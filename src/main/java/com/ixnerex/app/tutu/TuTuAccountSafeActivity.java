/*
 * Builds the account security screen: a dark card showing the bound phone number in masked form,
 * then entries for login password, payment password, real-name verification and withdrawal
 * account. The phone number comes from HttpApi.profile through TuTuFundUi.load, whose callback
 * fills the mobile field that the login-password dialog needs. The dialog verifies the SMS code
 * with smsLogin and sends the new password with setLoginPassword only for the user id that check
 * returns.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

/** 账号安全：绑定手机、登录密码（短信验证码设置）、支付密码、实名认证、提现账户。 */
public class TuTuAccountSafeActivity extends Activity {

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuAccountSafeActivity.class)); }

    /**
     * Stays "" until the profile callback fills it; the login-password dialog refuses to open
     * while it is empty.
     */
    private String mobile = "";
    private TextView phoneTv;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final TuTuAccountSafeActivity a = this;
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "账号安全"));
        ScrollView sv = new ScrollView(this);
        LinearLayout box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        LinearLayout status = TuTuUi.col(this);
        status.setBackground(TuTuUi.round(this, TuTuFundUi.DARK, 14));
        status.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 18), TuTuUi.dp(this, 16), TuTuUi.dp(this, 18));
        status.addView(TuTuUi.tv(this, "绑定手机", 11, 0xB0FFFFFF, false));
        phoneTv = TuTuUi.tv(this, "加载中…", 16, 0xFFFFD166, true);
        status.addView(phoneTv);
        box.addView(status);
        box.addView(TuTuFundUi.entry(this, "登录密码", "通过绑定手机短信验证码设置", new View.OnClickListener() { public void onClick(View v) { showLoginPwdDialog(); } }));
        box.addView(TuTuFundUi.entry(this, "支付密码", "余额支付时的安全校验", new View.OnClickListener() { public void onClick(View v) { TuTuPayPwdActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "实名认证", null, new View.OnClickListener() { public void onClick(View v) {
            // The session is synced from the cloud before the verify dialog is shown, and synced
            // again after submission. The dialog is posted with runOnUiThread because it is built
            // inside the sync callback.
            com.ixnerex.app.tutu.model.Session.syncFromCloud(a, new Runnable() { public void run() { runOnUiThread(new Runnable() { public void run() {
                TuTuUi.showVerify(a, "实名认证", "", "提交认证", new Runnable() { public void run() { com.ixnerex.app.tutu.model.Session.syncFromCloud(a); } });
            } }); } }); } }));
        box.addView(TuTuFundUi.entry(this, "提现账户", "绑定支付宝/银行卡", new View.OnClickListener() { public void onClick(View v) { TuTuFundBindActivity.start(a); } }));
        sv.addView(box);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);
        // This Session is com.ixnerex.app.Session, not the model Session used for syncing above.
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() { public JSONObject call() { return HttpApi.profile(a, uid); } },
                new TuTuFundUi.Callback() { public void onResult(JSONObject r) {
                    // A null result, as on a failed request, leaves mobile empty.
                    mobile = r == null ? "" : r.optString("mobile", "");
                    // Seven or more characters keep the first 3 and last 4, so "13812345678" shows
                    // as "138****5678". Shorter values show unmasked, and an empty one shows the
                    // not-bound label.
                    phoneTv.setText(mobile.length() >= 7 ? mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4) : (mobile.length() > 0 ? mobile : "未绑定"));
                } });
    }

    /** 与登录页「设置登录密码」同一流程：发码 → smsLogin 校验 → setLoginPassword。 */
    private void showLoginPwdDialog() {
        if (mobile.length() == 0) { TuTuUi.toast(this, "未获取到绑定手机，请稍后重试"); return; }
        final TuTuAccountSafeActivity a = this;
        LinearLayout dlg = TuTuUi.col(this);
        dlg.setPadding(TuTuUi.dp(this, 20), TuTuUi.dp(this, 14), TuTuUi.dp(this, 20), 0);
        LinearLayout codeRow = TuTuUi.row(this);
        final EditText code = edit("短信验证码", InputType.TYPE_CLASS_NUMBER);
        codeRow.addView(code, new LinearLayout.LayoutParams(0, -2, 1f));
        final TextView send = TuTuUi.tv(this, "获取验证码", 13, TuTuFundUi.GREEN, true);
        send.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), 0, TuTuUi.dp(this, 8));
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TuTuFundUi.load(a, new TuTuFundUi.Task() { public JSONObject call() { return HttpApi.sendSmsCode(a, mobile); } },
                    new TuTuFundUi.Callback() { public void onResult(JSONObject r) {
                        // A null result is treated as a network failure; otherwise the toast uses
                        // the data object's ok and msg keys.
                        boolean ok = r != null && r.optBoolean("ok", false);
                        String dbg = r != null && r.optString("debug", "").length() > 0 ? "，验证码：" + r.optString("debug") : "";
                        TuTuUi.toast(a, (ok ? "验证码已发送" : (r == null ? "网络异常" : r.optString("msg", "发送失败"))) + dbg);
                    } });
        } });
        codeRow.addView(send);
        dlg.addView(codeRow);
        final EditText pwd = edit("设置新密码（至少4位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dlg.addView(pwd);
        new AlertDialog.Builder(this).setTitle("设置登录密码 " + phoneTv.getText()).setView(dlg)
            .setPositiveButton("确认设置", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Both inputs are trimmed before the length checks, so spaces alone do not count.
                final String c = code.getText().toString().trim(), p = pwd.getText().toString().trim();
                if (c.length() < 4) { TuTuUi.toast(a, "请输入验证码"); return; }
                if (p.length() < 4) { TuTuUi.toast(a, "新密码至少4位"); return; }
                TuTuFundUi.load(a, new TuTuFundUi.Task() { public JSONObject call() {
                    // smsLogin returns a positive user id only when the code checks out. Any other
                    // value, including -1 on failure, returns an empty object, so setLoginPassword
                    // is never called.
                    int uid = HttpApi.smsLogin(a, mobile, c);
                    return uid > 0 ? HttpApi.setLoginPassword(a, uid, p) : new JSONObject();
                } }, new TuTuFundUi.Callback() { public void onResult(JSONObject r) {
                    boolean ok = r != null && r.optBoolean("ok", false);
                    // A result with no "ok" key, such as the empty object from a failed smsLogin,
                    // shows HttpApi.lastMsg(), the latest server or network message. A null result
                    // or ok false shows the generic retry text.
                    TuTuUi.toast(a, ok ? "登录密码设置成功" : (r != null && !r.has("ok") ? HttpApi.lastMsg() : "设置失败，请重试"));
                } });
            } })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Single-line input with the given hint and input type, used for both the code and the
     * password fields.
     */
    private EditText edit(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setInputType(type); e.setSingleLine(true); e.setTextSize(15);
        return e;
    }
}
