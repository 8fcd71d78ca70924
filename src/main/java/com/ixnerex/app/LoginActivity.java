/*
 * Login screen that keeps every login path behind acceptance of the service agreement and privacy
 * policy, then hands off to the main screen. onCreate jumps straight to goMain when a session user
 * id exists, or runs an auto-login from system properties, or else wires the layout's buttons to
 * dialogs built in code with newCard, styledInput and actionBtn. The password, SMS-code and
 * set-password dialogs check lengths locally, then call Api on the UI thread or HttpApi on a
 * background thread, posting results back through runOnUiThread. Code requests first open an
 * agreement confirmation for a result; the phone and button wait in
 * pendingCodePhone/pendingCodeBtn until onActivityResult calls sendCode.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.tutu.TuTuDocActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.TuTuPolicyActivity;
import com.ixnerex.app.tutu.TuTuUi;

/**
 * 登录页 —— 必须先同意协议才能登录。
 * 未同意时点击登录方式都会提示。
 */
public class LoginActivity extends Activity {

    // 协议是否已同意
    private boolean agreed = false;

    /**
     * Assigned only after the early returns in onCreate. The agree button in
     * showPrivacyAgreeDialog writes this view's glyph and color, so that dialog must only be shown
     * once this field is set, which both callers satisfy.
     */
    private TextView cbAgree; // 勾选圈 ◉/○

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Any non-zero stored user id counts as logged in; goMain finishes this activity, and the
        // return skips all the listener wiring below.
        if (Session.getUserId(this) != 0) {
            goMain();
            return;
        }

        // 自动登录：带 auto_login 参数、且运行时以系统属性给了账号时跳过登录页直登；未给则照常显示登录页
        String autoPhone = System.getProperty("ixnerex.autoLoginPhone"), autoPwd = System.getProperty("ixnerex.autoLoginPassword");
        // All three conditions must hold: the intent extra is true and both properties are
        // non-null. doLogin then registers or logs in with an empty nickname, and the return means
        // cbAgree and the buttons are never looked up on this path.
        if (getIntent().getBooleanExtra("auto_login", false) && autoPhone != null && autoPwd != null) {
            doLogin(autoPhone, autoPwd, "");
            return;
        }

        cbAgree = (TextView) findViewById(R.id.cb_agree);
        TextView btnWechat = (TextView) findViewById(R.id.btn_wechat_login);
        TextView btnPhone = (TextView) findViewById(R.id.btn_phone_login);
        View txtService = findViewById(R.id.txt_service);
        View txtPrivacy = findViewById(R.id.txt_privacy);
        // The set-password button may be absent from the layout, which is why its listener is
        // attached behind a null check.
        TextView btnSetPwd = (TextView) findViewById(R.id.btn_set_password);

        // 勾选框：未同意→弹出协议同意弹窗；已同意→取消同意
        cbAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ticking never sets agreed directly; only the dialog's agree button does.
                // Unticking clears just the in-memory flag, while the stored privacy_agreed
                // preference stays true.
                if (!agreed) showPrivacyAgreeDialog();
                else { agreed = false; cbAgree.setText("○"); cbAgree.setTextColor(0xFF888888); }
            }
        });

        // 未同意任何登录方式都先提示
        btnWechat.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // checkAgreed shows a toast and returns false when not agreed, so the dialog never
            // opens. The button bound to btn_wechat_login opens the SMS-code dialog.
            if (!checkAgreed()) return; showCodeDialog(); }});
        btnPhone.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (!checkAgreed()) return; showPwdDialog(); }});
        // 设置登录密码
        if (btnSetPwd != null) btnSetPwd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Not gated by checkAgreed; its code request goes through the agreement confirmation
            // screen instead.
            showSetPwdDialog(); }});

        // 查看协议
        txtService.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TuTuDocActivity.start(LoginActivity.this, "user_agreement", "用户协议");
        }});
        txtPrivacy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TuTuPolicyActivity.start(LoginActivity.this, "隐私政策");
        }});

        // 首次进入主动弹出协议同意弹窗
        if (!getSharedPreferences("zyt", MODE_PRIVATE).getBoolean("privacy_agreed", false)) {
            // The stored flag only decides whether this dialog pops up on its own. agreed starts
            // false on every creation regardless, so the user must still tick the circle, which
            // reopens this dialog, before a login button works.
            showPrivacyAgreeDialog();
        }
    }

    /**
     * 强制同意的隐私/用户协议弹窗：白卡、加粗标题、
     * 大段说明（《隐私政策》《用户协议》可点）、底部「不同意」「同意」。
     * 同意写入状态后不再弹出；不同意直接关闭登录页。
     */
    private void showPrivacyAgreeDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With the dialog not cancelable, the two buttons below are the only ways out of it.
        d.setCancelable(false); // 必须选，不可按返回关闭
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 20));
        // dp rounds to the nearest pixel; at density 2.75, dp(20) = (int)(55 + 0.5) = 55 px.
        int p = dp(20); box.setPadding(p, p, p, p);

        box.addView(mk("服务协议和隐私政策", 17, 0xFF12324B, true, 0));

        TextView body = new TextView(this);
        final String intro = "欢迎使用掌易游APP，我们非常重视您的个人信息和隐私保护，在您使用\u201c掌易游\u201d的服务之前，请您务必审慎阅读";
        final String m1 = "《隐私政策》"; final String mid = "和"; final String m2 = "《用户协议》";
        final String tail = "，并充分理解协议条款内容。我们将严格按照您同意的各项条款使用您的个人信息。以便为您提供更好的服务。";
        // The four pieces are joined once, and the span offsets below are computed from their
        // lengths, so editing any piece keeps both links on the right characters.
        SpannableString ss = new SpannableString(intro + m1 + mid + m2 + tail);
        ClickableSpan privacyLink = new ClickableSpan() { public void onClick(View w) {
            TuTuPolicyActivity.start(LoginActivity.this, "隐私政策"); }
            public void updateDrawState(android.text.TextPaint ds){ ds.setColor(0xFF1E88E5); ds.setUnderlineText(true); } };
        // 《隐私政策》 is 6 characters, so the privacy link covers [intro.length(), intro.length() + 6).
        ss.setSpan(privacyLink, intro.length(), intro.length() + m1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan agreementLink = new ClickableSpan() { public void onClick(View w) {
            TuTuDocActivity.start(LoginActivity.this, "user_agreement", "用户协议"); }
            public void updateDrawState(android.text.TextPaint ds){ ds.setColor(0xFF1E88E5); ds.setUnderlineText(true); } };
        // The agreement link starts after intro, the 6-character privacy title and the 1-character
        // joiner, so m2Start = intro.length() + 7.
        int m2Start = intro.length() + m1.length() + mid.length();
        ss.setSpan(agreementLink, m2Start, m2Start + m2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        body.setText(ss);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links are
        // drawn blue and underlined but do nothing.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        body.setTextSize(13);
        body.setTextColor(0xFF5A6672);
        // Adds dp(4) of extra spacing on top of a 1.25 line-height multiplier.
        body.setLineSpacing(dp(4), 1.25f);
        body.setPadding(0, dp(14), 0, dp(8));
        box.addView(body);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, dp(14), 0, 0);
        TextView cancel = mk("不同意", 15, 0xFF7A8A9A, true, 0);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(TuTuUi.round(this, 0xFFEFF3F8, 22));
        cancel.setPadding(0, dp(12), 0, dp(12));
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            d.dismiss();
            // Declining closes the login page itself, not just the dialog.
            finish(); // 不同意则关闭登录页
        }});
        // Zero width with weight 1 on both buttons splits the row evenly, with the agree button's
        // 10dp left margin taken from its half.
        row.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView ok = mk("同意", 15, 0xFFFFFFFF, true, 0);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 22));
        ok.setPadding(0, dp(12), 0, dp(12));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        okLp.leftMargin = dp(10);
        row.addView(ok, okLp);
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            agreed = true; cbAgree.setText("◉"); cbAgree.setTextColor(0xFF3D7EF7);
            // commit writes synchronously, so the flag is stored before the dialog closes and the
            // next onCreate will not pop it up again.
            getSharedPreferences("zyt", MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit();
            d.dismiss();
        }});
        box.addView(row);

        d.setContentView(box);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog takes 88% of the screen width; on a 1080 px wide screen, (int)(1080 ×
            // 0.88) = 950 px.
            d.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.88f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /** 程序化文本：size(sp) color bold topMargin(dp)，省得每处都写 LinearLayout.LayoutParams。 */
    private TextView mk(String t, float sp, int color, boolean bold, int topDp) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        tv.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        if (topDp > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(topDp); tv.setLayoutParams(lp);
        }
        return tv;
    }

    /** 未同意则提示，返回 false 表示拦截。 */
    private boolean checkAgreed() {
        // Returning false tells the caller to stop before opening any login dialog.
        if (!agreed) {
            Toast.makeText(this, "请先阅读并同意《服务协议》和《隐私协议》", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** dp 转 px。 */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * The -1/-2 params are MATCH_PARENT width and WRAP_CONTENT height, so each input fills the
     * card width, with a dp(10) gap above it.
     */
    private EditText styledInput(String hint, int inputType) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(inputType);
        et.setBackgroundResource(R.drawable.bg_edit);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        et.setTextSize(14);
        et.setTextColor(0xFF12324B);
        et.setHintTextColor(0xFFBBBBBB);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Primary buttons get the orange background with white text; others get the outline background
     * with blue text.
     */
    private TextView actionBtn(String t, boolean primary) {
        TextView b = new TextView(this);
        b.setText(t);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, dp(11), 0, dp(11));
        b.setBackgroundResource(primary ? R.drawable.bg_btn_orange : R.drawable.bg_btn_outline);
        b.setTextColor(primary ? 0xFFFFFFFF : 0xFF3D7EF7);
        return b;
    }

    /** 登录弹窗卡片：标题 + 说明，返回内容容器。 */
    private LinearLayout newCard(Dialog d, String title, String hint) {
        // requestWindowFeature has to come before setContentView, which this method also calls, so
        // callers only add views to the returned box and never set the content again.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_login_card);
        int p = dp(20);
        box.setPadding(p, p, p, p);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(18);
        t.setTextColor(0xFF12324B);
        t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        box.addView(t);
        TextView h = new TextView(this);
        h.setText(hint);
        h.setTextSize(12);
        h.setTextColor(0xFF999999);
        h.setPadding(0, dp(6), 0, 0);
        box.addView(h);
        d.setContentView(box);
        android.view.Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // The card has a fixed 320dp width and wraps its height; the transparent window
            // background lets the card drawable's shape show.
            w.setLayout(dp(320), -2);
        }
        return box;
    }

    /** 手机号 + 密码登录弹窗 */
    private void showPwdDialog() {
        final Dialog d = new Dialog(this);
        LinearLayout box = newCard(d, "密码登录", "输入手机号与登录密码");

        final EditText etPhone = styledInput("请输入手机号", InputType.TYPE_CLASS_PHONE);
        box.addView(etPhone);
        final EditText etPwd = styledInput("请输入登录密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(etPwd);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(16), 0, 0);
        TextView btnCancel = actionBtn("取消", false);
        TextView btnOk = actionBtn("登录", true);
        row.addView(btnCancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, -2, 1);
        okLp.leftMargin = dp(10);
        row.addView(btnOk, okLp);
        box.addView(row);

        btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); }});
        btnOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The dialog closes before validation, so an entry that fails the checks in
            // doPasswordLogin means reopening the dialog.
            d.dismiss();
            doPasswordLogin(etPhone.getText().toString().trim(), etPwd.getText().toString().trim());
        }});
        d.show();
    }

    private void doPasswordLogin(String phone, String pwd) {
        // Lengths are measured after trimming, so "1234" or a phone padded with spaces to five
        // characters is rejected here.
        if (phone.length() < 5) { Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return; }
        if (pwd.length() < 4) { Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show(); return; }
        // Runs synchronously on the UI thread; only negative values count as failure here.
        int uid = Api.login(this, phone, pwd);   // 负数表示登录失败
        if (uid < 0) { Toast.makeText(this, "手机号或密码错误", Toast.LENGTH_SHORT).show(); return; }
        Session.login(this, uid);
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        goMain();
    }

    /** 短信验证码登录弹窗：手机号 + 验证码。 */
    private void showCodeDialog() {
        final Dialog d = new Dialog(this);
        LinearLayout box = newCard(d, "短信验证码登录", "输入手机号获取验证码后登录（未注册将自动注册）");

        final EditText etPhone = styledInput("请输入手机号", InputType.TYPE_CLASS_PHONE);
        box.addView(etPhone);

        final EditText etCode = styledInput("请输入验证码", InputType.TYPE_CLASS_NUMBER);
        // Sets the same number input type that styledInput already applied.
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        box.addView(etCode);

        final TextView btnGet = new TextView(this);
        btnGet.setText("获取验证码");
        btnGet.setTextSize(13);
        btnGet.setTextColor(0xFF3D7EF7);
        btnGet.setGravity(Gravity.END);
        btnGet.setPadding(0, dp(12), dp(2), 0);
        // The phone is checked here, but the code is only requested after the agreement screen
        // returns RESULT_OK.
        btnGet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String phone = etPhone.getText().toString().trim();
            if (phone.length() < 5) { Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return; }
            // 发码前先确认用户协议，确认结果在 onActivityResult 中处理
            pendingCodePhone = phone; pendingCodeBtn = btnGet;
            // The request code tells onActivityResult which flow started the confirmation.
            TuTuDocActivity.startForConfirm(LoginActivity.this, "user_agreement", "用户协议", REQ_AGREEMENT_BEFORE_CODE);
        }});
        box.addView(btnGet);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(16), 0, 0);
        TextView btnCancel = actionBtn("取消", false);
        TextView btnOk = actionBtn("登录", true);
        row.addView(btnCancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, -2, 1);
        okLp.leftMargin = dp(10);
        row.addView(btnOk, okLp);
        box.addView(row);

        btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); }});
        btnOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String phone = etPhone.getText().toString().trim();
            String code = etCode.getText().toString().trim();
            // Unlike the password dialog, validation runs before dismissing, so bad input keeps
            // the dialog open.
            if (phone.length() < 5) { Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return; }
            if (code.length() < 4) { Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
            d.dismiss();
            doSmsLogin(phone, code);
        }});
        d.show();
    }

    /** 短信登录：返回的 userId 大于 0 即登录成功 */
    private void doSmsLogin(final String phone, final String code) {
        // The HTTP call runs on a new thread, and only the UI work is posted back to the main
        // thread.
        new Thread(new Runnable() { public void run() {
            final int uid = HttpApi.smsLogin(LoginActivity.this, phone, code);
            // The message is read on the same worker thread right after smsLogin, so the toast
            // shows the text from this call.
            final String msg = HttpApi.lastMsg();
            runOnUiThread(new Runnable() { public void run() {
                // Zero or negative means failure here, and the server message is shown as-is.
                if (uid <= 0) {
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                Session.login(LoginActivity.this, uid);
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                goMain();
            }});
        }}).start();
    }

    /** 短信登录发码前的协议确认 requestCode */
    private static final int REQ_AGREEMENT_BEFORE_CODE = 1001;
    /** 设置密码发码前的协议确认 requestCode */
    private static final int REQ_AGREEMENT_BEFORE_SETPWD_CODE = 1002;
    /**
     * Shared by the SMS-login and set-password dialogs; whichever "get code" tap came last decides
     * the phone and the button that gets the countdown.
     */
    private String pendingCodePhone = ""; private android.widget.TextView pendingCodeBtn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 协议确认返回 RESULT_OK 才发送验证码；取消即中止
        if (resultCode != android.app.Activity.RESULT_OK) return;
        if (requestCode == REQ_AGREEMENT_BEFORE_CODE) {
            // Both request codes end in the same sendCode call with the stored phone and button.
            if (pendingCodeBtn != null) { sendCode(pendingCodePhone, pendingCodeBtn); }
            return;
        }
        if (requestCode == REQ_AGREEMENT_BEFORE_SETPWD_CODE) {
            if (pendingCodeBtn != null) { sendCode(pendingCodePhone, pendingCodeBtn); }
        }
    }

    /** 请求服务端发送短信验证码；发送失败但服务端返回调试码时直接展示 */
    private void sendCode(final String phone, final TextView btn) {
        new Thread(new Runnable() { public void run() {
            org.json.JSONObject r = HttpApi.sendSmsCode(LoginActivity.this, phone);
            runOnUiThread(new Runnable() { public void run() {
                // A null response is reported as a network error and starts no countdown.
                if (r == null) {
                    Toast.makeText(LoginActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean ok = r.optBoolean("ok", false);
                // Used only on the failure branch without a debug code; when the server omits msg,
                // the fallback is "发送失败".
                String msg = r.optString("msg", ok ? "验证码已发送" : "发送失败");
                if (ok) {
                    Toast.makeText(LoginActivity.this, "验证码已发送，请查收短信", Toast.LENGTH_LONG).show();
                    startCountdown(btn); // 发送成功 → 启动 60s 重发倒计时
                } else {
                    // When sending fails but the server returns a non-empty debug value, that
                    // value is shown and the countdown still starts, so the flow can go on without
                    // a text message.
                    String dbg = r.optString("debug", "");
                    if (dbg.length() > 0) { // 未配置短信服务：显示调试码
                        Toast.makeText(LoginActivity.this, "（未配置短信服务）调试验证码："+dbg, Toast.LENGTH_LONG).show();
                        startCountdown(btn);
                    } else {
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }});
        }}).start();
    }

    /** 发送成功后 60s 重发倒计时 */
    private void startCountdown(final TextView btn) {
        // Disabling the button blocks repeat requests until the countdown ends.
        btn.setEnabled(false);
        // A one-element array gives the anonymous Runnable a counter it can change.
        final int[] left = {60};
        // A main-looper Handler lets the ticks update the button text directly.
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        // The first tick fires after 1 s and shows "59s 后重发"; each tick re-posts itself, and the
        // 60th tick hits 0, restores "重新获取" and re-enables the button.
        h.postDelayed(new Runnable() { public void run() {
            left[0]--;
            if (left[0] <= 0) { btn.setText("重新获取"); btn.setEnabled(true); }
            else { btn.setText(left[0] + "s 后重发"); h.postDelayed(this, 1000); }
        }}, 1000);
    }

    /** 设置登录密码弹窗：手机号 + 验证码（短信校验）+ 新密码 */
    private void showSetPwdDialog() {
        final Dialog d = new Dialog(this);
        LinearLayout box = newCard(d, "设置登录密码", "通过短信验证后，为手机号设置新的登录密码");

        final EditText etPhone = styledInput("请输入手机号", InputType.TYPE_CLASS_PHONE);
        box.addView(etPhone);

        final EditText etCode = styledInput("请输入验证码", InputType.TYPE_CLASS_NUMBER);
        box.addView(etCode);
        final TextView btnGet = new TextView(this);
        btnGet.setText("获取验证码");
        btnGet.setTextSize(13);
        btnGet.setTextColor(0xFF3D7EF7);
        btnGet.setGravity(Gravity.END);
        btnGet.setPadding(0, dp(12), dp(2), 0);
        btnGet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String phone = etPhone.getText().toString().trim();
            if (phone.length() < 5) { Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return; }
            // 发码前先确认用户协议
            pendingCodePhone = phone; pendingCodeBtn = btnGet;
            // Uses the set-password request code, though onActivityResult handles it the same way
            // as the SMS-login one.
            TuTuDocActivity.startForConfirm(LoginActivity.this, "user_agreement", "用户协议", REQ_AGREEMENT_BEFORE_SETPWD_CODE);
        }});
        box.addView(btnGet);

        final EditText etPwd = styledInput("设置新密码（至少4位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(etPwd);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(16), 0, 0);
        TextView btnCancel = actionBtn("取消", false);
        TextView btnOk = actionBtn("确认设置", true);
        row.addView(btnCancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, -2, 1);
        okLp.leftMargin = dp(10);
        row.addView(btnOk, okLp);
        box.addView(row);

        btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); }});
        // Checks phone, then code, then password in that order, each with its own toast, and
        // closes the dialog only when all three pass.
        btnOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String phone = etPhone.getText().toString().trim();
            String code = etCode.getText().toString().trim();
            String pwd = etPwd.getText().toString().trim();
            if (phone.length() < 5) { Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return; }
            if (code.length() < 4) { Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
            if (pwd.length() < 4) { Toast.makeText(LoginActivity.this, "新密码至少4位", Toast.LENGTH_SHORT).show(); return; }
            d.dismiss();
            doSetPwd(phone, code, pwd);
        }});
        d.show();
    }

    /** 设置密码：先短信登录拿 userId（同时校验验证码），再设置密码，最后提示用新密码登录 */
    private void doSetPwd(final String phone, final String code, final String pwd) {
        new Thread(new Runnable() { public void run() {
            // smsLogin is used here to verify the code and obtain the user id; it runs off the UI
            // thread together with the password call.
            int uid = HttpApi.smsLogin(LoginActivity.this, phone, code); // 校验验证码
            // setLoginPassword is only called when the code check produced a positive id;
            // otherwise r stays null.
            final org.json.JSONObject r = (uid > 0) ? HttpApi.setLoginPassword(LoginActivity.this, uid, pwd) : null;
            runOnUiThread(new Runnable() { public void run() {
                if (uid <= 0) {
                    // Here lastMsg is read on the UI thread after the switch, unlike doSmsLogin,
                    // which reads it on the worker thread.
                    Toast.makeText(LoginActivity.this, HttpApi.lastMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Success needs both a response and ok = true. No session is saved here, so the
                // user stays on the login screen and must log in with the new password.
                boolean ok = r != null && r.optBoolean("ok", false);
                Toast.makeText(LoginActivity.this,
                        ok ? "登录密码设置成功，请用新密码登录" : "设置失败，请重试",
                        Toast.LENGTH_LONG).show();
            }});
        }}).start();
    }

    /** 未注册则注册并登录；已存在则按密码登录 */
    private void doLogin(final String phone, final String pwd, final String nickname) {
        // Same minimums as the dialogs: at least 5 characters of phone and 4 of password.
        if (phone.length() < 5 || pwd.length() < 4) { Toast.makeText(this, "手机号或密码格式不正确", Toast.LENGTH_SHORT).show(); return; }
        // A null lookup means no account exists for the phone, so it takes the register path;
        // otherwise the password path.
        if (Api.findByPhone(this, phone) == null) {
            long uid = Api.register(this, phone, pwd, nickname);
            // A non-positive id from register is reported as a failed registration.
            if (uid <= 0) { Toast.makeText(this, "注册失败（手机号可能已存在）", Toast.LENGTH_SHORT).show(); return; }
            // The long id is cast to int because Session.login is called with the same int type
            // used by the other login paths.
            Session.login(this, (int) uid);
            Toast.makeText(this, "注册并登录成功", Toast.LENGTH_SHORT).show();
        } else {
            int uid = Api.login(this, phone, pwd);
            // Only a negative id counts as a wrong password on this path.
            if (uid < 0) { Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show(); return; }
            Session.login(this, uid);
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        }
        goMain();
    }

    private void goMain() {
        Intent i = new Intent(this, TuTuMainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this screen and anything under it, so Back
        // from the main screen does not return to login.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
