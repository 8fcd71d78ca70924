/*
 * Shows a screen for setting, changing or recovering a payment password. On creation it fetches
 * the user's profile to learn whether a payment password exists and which mobile number is bound,
 * then builds the form to match. Submitting the form sends the new password, plus the old one when
 * changing it. When a password already exists, a recovery dialog requests an SMS code and resets
 * the password with it. Success in either path sets the shared hasPayPwd flag in the model
 * Session.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

public class TuTuPayPwdActivity extends Activity {
    private LinearLayout box;
    private EditText oldEdit;
    private EditText newEdit;
    private EditText confirmEdit;
    /**
     * Filled by loadStatus from the profile reply; stays false if that reply is null, so the
     * screen then offers first-time setup.
     */
    private boolean hasPayPwd = false;
    /**
     * Bound mobile number from the profile; an empty value blocks SMS requests and shows a
     * placeholder in the recovery dialog.
     */
    private String mobile = "";

    public static void start(Context context) {
        context.startActivity(new Intent(context, TuTuPayPwdActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "支付密码"));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        scroll.addView(box);
        // Width -1 matches the parent, and height 0 with weight 1 lets the scroll area fill all
        // space below the title bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        // The content box stays empty until the profile reply arrives and build runs.
        loadStatus();
    }

    private void loadStatus() {
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            public JSONObject call() {
                return HttpApi.profile(TuTuPayPwdActivity.this, uid);
            }
        }, new TuTuFundUi.Callback() {
            public void onResult(JSONObject result) {
                // A null reply keeps the defaults, but build still runs, so the page always
                // renders.
                if (result != null) {
                    hasPayPwd = result.optBoolean("hasPayPwd", false);
                    mobile = result.optString("mobile", "");
                    // Two different Session classes are used: the outer one supplies the user id,
                    // while this one in the model package holds the payment-password flag.
                    com.ixnerex.app.tutu.model.Session.hasPayPwd = hasPayPwd;
                }
                build();
            }
        });
    }

    private void build() {
        // Clearing first matters because build runs again after a successful reset, and it would
        // otherwise append a second copy of every view.
        box.removeAllViews();
        // Status card
        LinearLayout statusCard = TuTuUi.col(this);
        statusCard.setBackground(TuTuUi.round(this, 0xFF10243A, 14));
        statusCard.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 18), TuTuUi.dp(this, 16), TuTuUi.dp(this, 18));
        TextView statusTitle = TuTuUi.tv(this, hasPayPwd ? "支付密码已设置" : "尚未设置支付密码", 14, 0xFFFFD166, true);
        statusCard.addView(statusTitle);
        TextView statusSub = TuTuUi.tv(this, hasPayPwd ? "修改支付密码需验证原密码" : "设置后，余额支付需先输入支付密码", 11, 0xB0FFFFFF, false);
        statusCard.addView(statusSub);
        box.addView(statusCard);

        // Form section
        box.addView(TuTuFundUi.section(this, "支付密码"));
        LinearLayout form = TuTuFundUi.card(this, null);
        if (hasPayPwd) {
            form.addView(label(this, "原支付密码"));
            oldEdit = pwdEdit(this, "请输入原支付密码");
            form.addView(oldEdit);
        } else {
            // Clearing the field tells submit that no old password is collected, so it sends an
            // empty value there.
            oldEdit = null;
        }
        form.addView(label(this, hasPayPwd ? "新支付密码" : "设置支付密码"));
        newEdit = pwdEdit(this, "请输入 4-20 位支付密码");
        form.addView(newEdit);
        form.addView(label(this, "确认新密码"));
        confirmEdit = pwdEdit(this, "请再次输入新密码");
        form.addView(confirmEdit);
        box.addView(form);

        TextView submit = TuTuFundUi.button(this, hasPayPwd ? "确认修改" : "立即设置", 0xFF0E9F8E, new View.OnClickListener() {
            public void onClick(View v) { submit(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 14);
        box.addView(submit, lp);

        // Recovery by SMS is offered only when a password already exists.
        if (hasPayPwd) {
            TextView forgot = TuTuUi.tv(this, "忘记支付密码？短信验证码找回 ›", 13, 0xFF2563EB, false);
            forgot.setGravity(Gravity.CENTER);
            forgot.setPadding(0, TuTuUi.dp(this, 16), 0, TuTuUi.dp(this, 6));
            forgot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showForgetDialog(); }
            });
            box.addView(forgot);
        }

        box.addView(TuTuFundUi.tip(this, "支付密码用于账户余额支付时的安全校验，请勿与登录密码相同，并妥善保管。若忘记支付密码，可通过绑定手机短信验证码找回。"));
    }

    private void showForgetDialog() {
        LinearLayout dlg = new LinearLayout(this);
        dlg.setOrientation(LinearLayout.VERTICAL);
        dlg.setPadding(TuTuUi.dp(this, 20), TuTuUi.dp(this, 18), TuTuUi.dp(this, 20), TuTuUi.dp(this, 12));

        TextView t = TuTuUi.tv(this, "找回支付密码", 17, 0xFF12324B, true);
        dlg.addView(t);

        // The number is masked before display, or a notice is shown when no number was loaded.
        TextView mobileTip = TuTuUi.tv(this, "绑定手机：" + (mobile.isEmpty() ? "未获取到，请检查网络" : maskPhone(mobile)), 13, 0xFF666666, false);
        mobileTip.setPadding(0, TuTuUi.dp(this, 8), 0, TuTuUi.dp(this, 6));
        dlg.addView(mobileTip);

        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        final EditText codeEt = new EditText(this);
        codeEt.setHint("短信验证码");
        codeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEt.setSingleLine(true);
        codeEt.setTextSize(15);
        // Width 0 with weight 1 lets the code field take the row's free width, leaving the send
        // button its natural size.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
        codeEt.setLayoutParams(clp);
        final TextView sendBtn = TuTuUi.tv(this, "获取验证码", 13, 0xFF0E9F8E, true);
        sendBtn.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { requestSmsCode(sendBtn); }
        });
        codeRow.addView(codeEt);
        codeRow.addView(sendBtn);
        dlg.addView(codeRow);

        dlg.addView(label(this, "新支付密码"));
        final EditText npEt = pwdEdit(this, "请输入 4-20 位新支付密码");
        dlg.addView(npEt);

        dlg.addView(label(this, "确认新密码"));
        final EditText cpEt = pwdEdit(this, "请再次输入新密码");
        dlg.addView(cpEt);

        new AlertDialog.Builder(this)
            .setView(dlg)
            .setPositiveButton("确认找回", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The inputs are trimmed before validation, so leading or trailing spaces
                    // never count toward a password.
                    doReset(codeEt.getText().toString().trim(), npEt.getText().toString().trim(), cpEt.getText().toString().trim());
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * The button is passed in so its label can change to a sent state once the server accepts the
     * request.
     */
    private void requestSmsCode(final TextView btn) {
        if (mobile.isEmpty()) { TuTuUi.toast(this, "未获取到绑定手机，请稍后重试"); return; }
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            public JSONObject call() { return HttpApi.sendSmsCode(TuTuPayPwdActivity.this, mobile); }
        }, new TuTuFundUi.Callback() {
            public void onResult(JSONObject result) {
                // Only an explicit true ok counts as success; otherwise the server's msg is shown,
                // or a network-error text when there is no reply.
                boolean ok = result != null && result.optBoolean("ok", false);
                String msg = result == null ? "网络异常" : result.optString("msg", "");
                String debug = result != null && result.has("debug") ? "，验证码：" + result.optString("debug") : "";
                TuTuUi.toast(TuTuPayPwdActivity.this, (ok ? "验证码已发送" : msg) + debug);
                if (ok) btn.setText("已发送");
            }
        });
    }

    /**
     * Validates the dialog input locally before any request; each failed check shows a toast and
     * returns early.
     */
    private void doReset(final String code, final String np, final String cp) {
        // A code shorter than 4 characters is rejected, including an empty one.
        if (code.length() < 4) { TuTuUi.toast(this, "请输入短信验证码"); return; }
        if (np.length() < 4) { TuTuUi.toast(this, "支付密码至少 4 位"); return; }
        if (!np.equals(cp)) { TuTuUi.toast(this, "两次输入的新密码不一致"); return; }
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            // The reset request is keyed by the bound mobile number and the SMS code, not by the
            // user id.
            public JSONObject call() { return HttpApi.resetPayPassword(mobile, code, np); }
        }, new TuTuFundUi.Callback() {
            public void onResult(JSONObject result) {
                boolean ok = result != null && result.optBoolean("ok", false);
                TuTuUi.toast(TuTuPayPwdActivity.this, ok ? result.optString("msg", "支付密码已重置") : (result == null ? "网络异常" : result.optString("msg", "找回失败")));
                if (ok) {
                    com.ixnerex.app.tutu.model.Session.hasPayPwd = true;
                    // Rebuilding refreshes the form after a reset; this screen's own hasPayPwd is
                    // left as it was.
                    build();
                }
            }
        });
    }

    /**
     * Keeps the first 3 and last 4 characters, so 13812345678 becomes 138****5678; input that is
     * null or shorter than 7 characters is returned unchanged.
     */
    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private TextView label(Context context, String text) {
        TextView tv = TuTuUi.tv(context, text, 12, 0xFF999999, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(context, 10);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD hides the typed characters, and
     * single-line mode keeps the field to one row.
     */
    private EditText pwdEdit(Context context, String hint) {
        EditText et = new EditText(context);
        et.setHint(hint);
        et.setTextSize(15);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setSingleLine(true);
        et.setPadding(TuTuUi.dp(context, 2), TuTuUi.dp(context, 8), TuTuUi.dp(context, 2), TuTuUi.dp(context, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(context, 4);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Checks run in order: old password if one exists, then minimum length of 4, then that both
     * new entries match.
     */
    private void submit() {
        String oldPwd = oldEdit == null ? "" : oldEdit.getText().toString().trim();
        final String newPwd = newEdit.getText().toString().trim();
        String confirm = confirmEdit.getText().toString().trim();

        if (hasPayPwd && oldPwd.isEmpty()) { TuTuUi.toast(this, "请输入原支付密码"); return; }
        if (newPwd.length() < 4) { TuTuUi.toast(this, "支付密码至少 4 位"); return; }
        if (!newPwd.equals(confirm)) { TuTuUi.toast(this, "两次输入的新密码不一致"); return; }

        final int uid = Session.getUserId(this);
        final String oldP = oldPwd;
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            // An empty old password is sent as null, which happens in first-time setup where
            // oldEdit is null.
            public JSONObject call() { return HttpApi.setPayPassword(uid, newPwd, oldP.isEmpty() ? null : oldP); }
        }, new TuTuFundUi.Callback() {
            public void onResult(JSONObject result) {
                boolean ok = result != null && result.optBoolean("ok", false);
                TuTuUi.toast(TuTuPayPwdActivity.this, ok ? result.optString("msg", "设置成功") : (result == null ? "网络异常" : result.optString("msg", "设置失败")));
                if (ok) {
                    com.ixnerex.app.tutu.model.Session.hasPayPwd = true;
                    // Success closes the screen instead of rebuilding it, unlike the reset path.
                    finish();
                }
            }
        });
    }
}
