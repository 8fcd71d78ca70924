package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

/**
 * 支付密码校验：
 * 未设置 → 提示去设置（弹窗）；已设置 → 输入支付密码校验后再执行支付动作。
 */
public final class PayPwd {
    private PayPwd() {}

    /** 校验支付密码：通过后回调 onOk */
    public static void gate(final Activity activity, final Runnable onOk) {
        final int uid = Session.getUserId(activity);
        if (uid <= 0) { TuTuUi.toast(activity, "请先登录"); return; }
        new Thread(new Runnable() { public void run() {
            final JSONObject res = HttpApi.walletSummary(uid);
            final boolean has = res != null && res.optJSONObject("wallet") != null
                    && res.optJSONObject("wallet").optBoolean("hasPayPwd", false);
            activity.runOnUiThread(new Runnable() { public void run() {
                if (res == null || !res.optBoolean("ok", false)) {
                    TuTuUi.toast(activity, res == null ? "网络异常" : res.optString("msg", "读取钱包失败")); return;
                }
                if (!has) {
                    TuTuUi.alert(activity, "🔒", 0xFFFF7A2F,
                            "未设置支付密码",
                            "您尚未设置支付密码，请先设置后再进行余额支付。",
                            "去设置", new Runnable() { public void run() {
                                TuTuPayPwdActivity.start(activity);
                            }}, "取消");
                    return;
                }
                showPwdDialog(activity, onOk);
            }});
        }}).start();
    }

    private static void showPwdDialog(final Activity activity, final Runnable onOk) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = TuTuUi.col(activity);
        box.setBackground(TuTuUi.round(activity, 0xFFFFFFFF, 20));
        box.setPadding(TuTuUi.dp(activity, 24), TuTuUi.dp(activity, 26), TuTuUi.dp(activity, 24), TuTuUi.dp(activity, 22));

        TextView title = TuTuUi.tv(activity, "请输入支付密码", 16, 0xFF12324B, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        final EditText edit = new EditText(activity);
        edit.setHint("请输入支付密码");
        edit.setTextSize(16);
        edit.setGravity(Gravity.CENTER);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setSingleLine(true);
        edit.setBackground(TuTuUi.roundStroke(activity, 0xFFE2E8F0, 10, 0xFFE2E8F0));
        edit.setPadding(TuTuUi.dp(activity, 12), TuTuUi.dp(activity, 10), TuTuUi.dp(activity, 12), TuTuUi.dp(activity, 10));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = TuTuUi.dp(activity, 16);
        box.addView(edit, ep);

        LinearLayout btnRow = TuTuUi.row(activity);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = TuTuUi.dp(activity, 20);
        btnRow.setLayoutParams(rp);

        TextView cancel = TuTuUi.tv(activity, "取消", 15, 0xFF7A8A9A, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(TuTuUi.round(activity, 0xFFEFF3F8, 22));
        cancel.setPadding(TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11), TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11));
        LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(0, -2, 1f);
        cbp.rightMargin = TuTuUi.dp(activity, 8);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); } });
        btnRow.addView(cancel, cbp);

        TextView confirm = TuTuUi.tv(activity, "确认支付", 15, 0xFFFFFFFF, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(TuTuUi.round(activity, 0xFF0E9F8E, 22));
        confirm.setPadding(TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11), TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11));
        confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String pwd = edit.getText().toString().trim();
            if (pwd.length() == 0) { TuTuUi.toast(activity, "请输入支付密码"); return; }
            dialog.dismiss();
            final int uid = Session.getUserId(activity);
            new Thread(new Runnable() { public void run() {
                final JSONObject vr = HttpApi.verifyPayPassword(uid, pwd);
                activity.runOnUiThread(new Runnable() { public void run() {
                    if (vr != null && vr.optBoolean("ok", false)) {
                        if (onOk != null) onOk.run();
                    } else {
                        TuTuUi.toast(activity, vr == null ? "网络异常" : vr.optString("msg", "支付密码错误"));
                    }
                }});
            }}).start();
        }});
        btnRow.addView(confirm, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(btnRow);

        dialog.setContentView(box);
        Window win = dialog.getWindow();
        if (win != null) win.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.show();
        if (win != null) win.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f), -2);
    }
}
