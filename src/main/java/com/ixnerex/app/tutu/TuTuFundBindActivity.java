/*
 * Binds a payout account of the "alipay" or "wechat" type for the logged-in user, with account,
 * real name, mobile, a payment password and a verification code. onCreate builds a card with two
 * tabs, the labelled fields and a code row, then a submit button and a tip line, and finally calls
 * load to prefill saved values. bindType is the state shared by the other methods: switchType
 * changes it, restyles the tabs, relabels and clears the account fields and reloads; fill and
 * submit read it to choose which wallet keys to prefill and which bind request to send. Every
 * request goes through TuTuFundUi.load, with a Task that makes the call and a Callback that
 * handles the JSONObject.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

public class TuTuFundBindActivity extends Activity {

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, TuTuFundBindActivity.class);
        ctx.startActivity(i);
    }

    /**
     * Holds either "alipay" or "wechat"; it starts as "alipay" to match the tab built as active
     * and the initial labels in onCreate, so these three must change together.
     */
    private String bindType = "alipay";
    /**
     * These views are kept as fields so switchType can relabel them and fill can write to them
     * after onCreate.
     */
    private TextView alipayTab, wechatTab, titleTv, tipTv, acctLabel, realnameLabel;
    private EditText accountEdit, realnameEdit, mobileEdit, codeEdit, pwdEdit;
    /**
     * Tip text from the last loaded config; it stays empty until fill finds a "fundBindTip" value.
     */
    private String bindTip = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "账号绑定"));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));

        LinearLayout card = TuTuFundUi.card(this, null);
        LinearLayout tabs = TuTuUi.row(this);
        alipayTab = tab(this, "支付宝", true);
        wechatTab = tab(this, "微信", false);
        // Each tab gets its own LayoutParams because only the second has a left margin; equal
        // weights of 1 split the row in half.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        alipayTab.setLayoutParams(tp);
        LinearLayout.LayoutParams tp2 = new LinearLayout.LayoutParams(0, -2, 1);
        tp2.leftMargin = TuTuUi.dp(this, 8);
        wechatTab.setLayoutParams(tp2);
        alipayTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchType("alipay"); }
        });
        wechatTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchType("wechat"); }
        });
        tabs.addView(alipayTab);
        tabs.addView(wechatTab);
        card.addView(tabs);

        titleTv = TuTuUi.tv(this, "支付宝账号信息", 12, 0xFF12324B, false);
        LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(-1, -2);
        tvp.topMargin = TuTuUi.dp(this, 12);
        titleTv.setLayoutParams(tvp);
        card.addView(titleTv);

        acctLabel = TuTuUi.tv(this, "支付宝账户", 12, 0xFF12324B, false);
        // field() appends a labelled cell to the card and returns its EditText, so the order of
        // these calls is the order on screen.
        accountEdit = field(card, acctLabel, "请输入支付宝账号", false);
        realnameLabel = TuTuUi.tv(this, "支付宝实名", 12, 0xFF12324B, false);
        realnameEdit = field(card, realnameLabel, "请输入支付宝实名", false);
        // The mobile and password fields get no label view, only a hint.
        mobileEdit = field(card, null, "请输入手机号", false);
        pwdEdit = field(card, null, "请设置支付密码", true);

        LinearLayout codeRow = TuTuUi.row(this);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(-1, -2);
        crp.topMargin = TuTuUi.dp(this, 8);
        codeRow.setLayoutParams(crp);
        LinearLayout codeLeft = TuTuUi.col(this);
        codeLeft.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        codeLeft.addView(TuTuUi.tv(this, "验证码", 12, 0xFF12324B, false));
        codeEdit = new EditText(this);
        codeEdit.setHint("请输入验证码");
        codeEdit.setTextSize(13);
        // The code field accepts digits only.
        codeEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeEdit.setBackground(TuTuUi.round(this, 0xFFF5F7FA, 8));
        codeEdit.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        codeLeft.addView(codeEdit);
        codeRow.addView(codeLeft);
        TextView codeBtn = TuTuUi.tv(this, "获取验证码", 12, 0xFFFFFFFF, true);
        codeBtn.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 16));
        codeBtn.setGravity(Gravity.CENTER);
        codeBtn.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 9), TuTuUi.dp(this, 12), TuTuUi.dp(this, 9));
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sendCode(); }
        });
        codeRow.addView(codeBtn);
        card.addView(codeRow);

        body.addView(card);

        TextView submit = TuTuUi.tv(this, "立即绑定", 16, 0xFFFFFFFF, true);
        submit.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 24));
        submit.setGravity(Gravity.CENTER);
        submit.setPadding(0, TuTuUi.dp(this, 13), 0, TuTuUi.dp(this, 13));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = TuTuUi.dp(this, 18);
        submit.setLayoutParams(sp);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
        body.addView(submit);

        tipTv = TuTuUi.tv(this, "重要提示", 12, 0xFF999999, false);
        LinearLayout.LayoutParams tipp = new LinearLayout.LayoutParams(-1, -2);
        tipp.topMargin = TuTuUi.dp(this, 16);
        tipTv.setLayoutParams(tipp);
        body.addView(tipTv);

        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // load runs after every view exists, because fill writes into the edits and the tip line.
        load();
    }

    /**
     * Active tabs are white text on the accent fill and inactive ones dark text on light grey;
     * switchType repeats these colours, so both places must stay in step.
     */
    private TextView tab(Context ctx, String label, boolean active) {
        TextView t = TuTuUi.tv(ctx, label, 13, active ? 0xFFFFFFFF : 0xFF12324B, true);
        t.setBackground(TuTuUi.round(ctx, active ? 0xFF0E9F8E : 0xFFF5F7FA, 8));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, TuTuUi.dp(ctx, 9), 0, TuTuUi.dp(ctx, 9));
        return t;
    }

    /**
     * Runs on every tab tap, even on the tab already active, so that tap also clears the account
     * and real-name fields and reloads.
     */
    private void switchType(String type) {
        bindType = type;
        boolean al = "alipay".equals(type);
        alipayTab.setBackground(TuTuUi.round(this, al ? 0xFF0E9F8E : 0xFFF5F7FA, 8));
        alipayTab.setTextColor(al ? 0xFFFFFFFF : 0xFF12324B);
        wechatTab.setBackground(TuTuUi.round(this, al ? 0xFFF5F7FA : 0xFF0E9F8E, 8));
        wechatTab.setTextColor(al ? 0xFF12324B : 0xFFFFFFFF);
        if (al) {
            titleTv.setText("支付宝账号信息");
            acctLabel.setText("支付宝账户");
            realnameLabel.setText("支付宝实名");
            accountEdit.setHint("请输入支付宝账号");
            realnameEdit.setHint("请输入支付宝实名");
        } else {
            titleTv.setText("微信账号信息");
            acctLabel.setText("微信账户");
            realnameLabel.setText("微信实名");
            accountEdit.setHint("请输入微信账号");
            realnameEdit.setHint("请输入微信实名");
        }
        // The fields are cleared before load because fill writes only into empty fields; without
        // this, the previous type's account would stay and the new type's saved values would never
        // show.
        accountEdit.setText("");
        realnameEdit.setText("");
        load();
    }

    /**
     * A null label gives a cell with just the edit; pwd=true masks the input, and all other fields
     * keep the default input type.
     */
    private EditText field(LinearLayout parent, TextView label, String hint, boolean pwd) {
        LinearLayout cell = TuTuUi.col(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = TuTuUi.dp(this, 10);
        cell.setLayoutParams(cp);
        if (label != null) cell.addView(label);
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(13);
        if (pwd) e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setBackground(TuTuUi.round(this, 0xFFF5F7FA, 8));
        e.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 9), TuTuUi.dp(this, 10), TuTuUi.dp(this, 9));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = TuTuUi.dp(this, 5);
        e.setLayoutParams(ep);
        cell.addView(e);
        parent.addView(cell);
        return e;
    }

    /**
     * Fetches the wallet summary for the Session user id and hands the response to fill.
     */
    private void load() {
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            @Override public JSONObject call() { return HttpApi.walletSummary(uid); }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject r) { fill(r); }
        });
    }

    // 只填充用户尚未输入的字段
    private void fill(JSONObject r) {
        // A null response or one without ok=true leaves every field and the tip untouched.
        if (r == null || !r.optBoolean("ok", false)) return;
        JSONObject w = r.optJSONObject("wallet");
        JSONObject cfg = r.optJSONObject("config");
        String mobile = TuTuFundUi.str(w, "mobile", "");
        // Like the account fields below, the mobile number is written only into an empty field, so
        // text the user already typed is kept.
        if (mobile.length() > 0 && mobileEdit.getText().length() == 0) mobileEdit.setText(mobile);
        boolean al = "alipay".equals(bindType);
        // The keys depend on bindType, so with "wechat" the values come from wechatAccount and
        // wechatRealname.
        String account = TuTuFundUi.str(w, al ? "alipayAccount" : "wechatAccount", "");
        String realname = TuTuFundUi.str(w, al ? "alipayRealname" : "wechatRealname", "");
        if (account.length() > 0 && accountEdit.getText().length() == 0) accountEdit.setText(account);
        if (realname.length() > 0 && realnameEdit.getText().length() == 0) realnameEdit.setText(realname);
        // bindTip becomes empty when config is missing, but tipTv changes only for a non-empty
        // tip, so an earlier tip stays on screen.
        bindTip = cfg != null ? cfg.optString("fundBindTip", "") : "";
        if (bindTip.length() > 0) tipTv.setText("重要提示：" + bindTip);
    }

    /**
     * Requests a verification code for the trimmed mobile number and reports the outcome in a
     * toast.
     */
    private void sendCode() {
        final TuTuFundBindActivity c = this;
        final int uid = Session.getUserId(c);
        final String mobile = mobileEdit.getText().toString().trim();
        // A blank mobile stops here with a toast, and no request is sent.
        if (mobile.length() == 0) {
            TuTuUi.toast(c, "请先填写绑定手机");
            return;
        }
        TuTuFundUi.load(c, new TuTuFundUi.Task() {
            @Override public JSONObject call() { return HttpApi.sendBindCode(uid, mobile); }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject r) {
                if (r != null && r.optBoolean("ok", false)) {
                    String code = r.optString("code", "");
                    if (code.length() > 0) codeEdit.setText(code);
                    // On success the server's "msg" is shown when present, otherwise a default
                    // sent message.
                    TuTuUi.toast(c, r.optString("msg", "验证码已发送"));
                } else TuTuUi.toast(c, "验证码发送失败");
            }
        });
    }

    /**
     * Checks the trimmed inputs, sends the bind request for the current bindType, and closes the
     * page on success.
     */
    private void submit() {
        final TuTuFundBindActivity c = this;
        final String account = accountEdit.getText().toString().trim();
        final String realname = realnameEdit.getText().toString().trim();
        final String mobile = mobileEdit.getText().toString().trim();
        final String code = codeEdit.getText().toString().trim();
        final String pwd = pwdEdit.getText().toString().trim();
        // Account, real name, code and password are required; mobile is not checked here.
        if (account.length() == 0 || realname.length() == 0 || code.length() == 0 || pwd.length() == 0) {
            TuTuUi.toast(c, "请填写完整信息");
            return;
        }
        final int uid = Session.getUserId(c);
        TuTuFundUi.load(c, new TuTuFundUi.Task() {
            @Override public JSONObject call() {
                // bindType is read when the task runs, and only the "alipay" request carries the
                // mobile number.
                if ("wechat".equals(bindType)) return HttpApi.bindWechat(uid, account, realname, code, pwd);
                return HttpApi.bindAlipay(uid, account, realname, mobile, code, pwd);
            }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject r) {
                boolean ok = r != null && r.optBoolean("ok", false);
                // A null response shows a network error; a response without ok=true shows the
                // server's "msg" or a default failure text.
                TuTuUi.toast(c, ok ? "绑定成功" : (r == null ? "网络异常" : r.optString("msg", "绑定失败")));
                // The page closes only on success, so after a failure the entered values stay for
                // a retry.
                if (ok) finish();
            }
        });
    }
}
