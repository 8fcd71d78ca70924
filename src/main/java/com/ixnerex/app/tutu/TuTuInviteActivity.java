/*
 * Builds the invite-code page entirely in code. It shows the user's own code and current upper
 * code from tutu.model.Session, and offers two actions on the code typed into the input box.
 * Binding goes through MockData.bindInvite and shows its returned text as a toast. A change
 * request is sent to the server with HttpApi on a background thread, and the result comes back on
 * the UI thread. After either action, refreshUp re-reads Session to update the upper-code label
 * and the review-status line. applyStatusTv must be created before refreshApplyStatus first runs,
 * or the status line is skipped.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import org.json.JSONObject;

/**
 * 上级邀请码管理：看我的邀请码 → 绑定上级 / 申请平台修改上级。
 */
public class TuTuInviteActivity extends Activity {

    /**
     * Kept as fields so refreshUp and refreshApplyStatus can rewrite these labels after a bind or
     * an approved request, without rebuilding the page.
     */
    private TextView upCodeTv;
    private TextView applyStatusTv;   // 上次修改申请的审核状态

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuInviteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = TuTuUi.pageRoot(this);
        // Captures the activity for the anonymous listeners and the dialog, where `this` would
        // mean the listener object.
        final Activity self = this;

        root.addView(TuTuUi.titleBar(this, "邀请码管理"));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 10), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16));

        // —— 我的邀请码 ——
        LinearLayout mine = TuTuUi.col(this);
        mine.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        mine.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14), TuTuUi.dp(this, 12));
        mine.addView(TuTuUi.tv(this, "我的邀请码", 12, 0xFF999999, false));
        // Read once at creation; nothing later on this page updates the own-code label.
        mine.addView(TuTuUi.tv(this, Session.ownCode, 22, 0xFF0E9F8E, true));
        mine.addView(TuTuUi.tv(this, MockData.cfg("TuTuInviteActivity_S1"), 11, 0xFF999999, false));
        body.addView(mine);

        // —— 上级邀请码 ——
        LinearLayout up = TuTuUi.col(this);
        up.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        up.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams upLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        upLp.topMargin = TuTuUi.dp(this, 12);
        up.setLayoutParams(upLp);

        up.addView(TuTuUi.tv(this, MockData.cfg("TuTuInviteActivity_S2"), 12, 0xFF999999, false));
        // A null or empty upper code shows the "未填写" placeholder; refreshUp applies the same rule
        // when it rewrites the label.
        upCodeTv = TuTuUi.tv(this,
                Session.upCode == null || Session.upCode.length() == 0 ? "未填写" : Session.upCode,
                20, 0xFF1A2233, true);
        upCodeTv.setPadding(0, TuTuUi.dp(this, 2), 0, 0);
        up.addView(upCodeTv);
        // 上次"申请修改上级邀请码"的审核状态
        applyStatusTv = TuTuUi.tv(this, "", 11, 0xFFD48806, false);
        applyStatusTv.setPadding(0, TuTuUi.dp(this, 4), 0, 0);
        up.addView(applyStatusTv);
        // Runs after applyStatusTv is assigned; called earlier, its null guard would leave the
        // status line blank.
        refreshApplyStatus();

        // 输入框
        final EditText et = new EditText(this);
        et.setHint(MockData.cfg("TuTuInviteActivity_S3")); et.setHintTextColor(0xFF9AA5A0);
        et.setTextSize(14); et.setSingleLine();
        et.setBackground(TuTuUi.roundStroke(this, 0xFFF4F6F8, 8, 0xFFE2E6E8));
        et.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etLp.topMargin = TuTuUi.dp(this, 10);
        up.addView(et, etLp);

        // 绑定按钮
        TextView bind = TuTuUi.tv(this, "绑定上级邀请码", 13, 0xFFFFFFFF, true);
        bind.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 18));
        bind.setGravity(Gravity.CENTER);
        bind.setPadding(0, TuTuUi.dp(this, 9), 0, TuTuUi.dp(this, 9));
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bLp.topMargin = TuTuUi.dp(this, 10);
        bind.setLayoutParams(bLp);
        bind.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The trimmed input is passed as-is, even when empty, and whatever text bindInvite
                // returns is shown. refreshUp then re-reads Session so any change the bind made
                // appears at once.
                TuTuUi.toast(self, MockData.bindInvite(et.getText().toString().trim()));
                refreshUp();
            }
        });
        up.addView(bind);

        // 申请平台修改上级邀请码（提交后台审核）
        TextView applyChange = TuTuUi.tv(this, MockData.cfg("TuTuInviteActivity_S4"), 12, 0xFF0E9F8E, true);
        applyChange.setBackground(TuTuUi.roundStroke(this, 0xFFEAF6F3, 16, 0xFFBFE6DD));
        applyChange.setGravity(Gravity.CENTER);
        applyChange.setPadding(0, TuTuUi.dp(this, 8), 0, TuTuUi.dp(this, 8));
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aLp.topMargin = TuTuUi.dp(this, 8);
        applyChange.setLayoutParams(aLp);
        applyChange.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String code = et.getText().toString().trim();
                // An empty input stops here, before any dialog opens, so a request is never sent
                // without a code.
                if (code.length() == 0) { TuTuUi.toast(self, "请先在上方输入新的上级邀请码"); return; }
                final EditText reason = new EditText(self);
                reason.setHint("修改理由（选填）"); reason.setTextSize(14);
                reason.setPadding(TuTuUi.dp(self, 14), TuTuUi.dp(self, 10), TuTuUi.dp(self, 14), TuTuUi.dp(self, 10));
                new AlertDialog.Builder(self)
                        .setTitle("申请平台修改上级邀请码")
                        .setMessage("新上级邀请码：" + code + "\n提交后由平台审核，通过后生效。")
                        .setView(reason)
                        .setPositiveButton("提交审核", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // The reason is optional; an empty reason is still sent as an
                                // empty string.
                                final String r = reason.getText().toString().trim();
                                // The user id comes from com.ixnerex.app.Session, while the
                                // codes shown on this page come from tutu.model.Session. It is
                                // read on the UI thread before the request starts.
                                final int uid = com.ixnerex.app.Session.getUserId(self);
                                // The request runs off the UI thread. Its result is posted back
                                // with runOnUiThread because the toast and labels must be touched
                                // on the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        final JSONObject js = HttpApi.appActionObj2(
                                                self, uid, "applyInviteChange", "code", code, "reason", r);
                                        runOnUiThread(new Runnable() { public void run() {
                                            // A missing or non-boolean "ok" counts as failure. The
                                            // server's "msg" wins when present; otherwise a
                                            // default is chosen from ok. For example, a reply of
                                            // {"ok":true} shows "已提交平台审核", and a null reply shows
                                            // the network-error text.
                                            boolean ok = js != null && js.optBoolean("ok", false);
                                            String msg = js == null ? "网络异常，请重试"
                                                    : js.optString("msg", ok ? "已提交平台审核" : "提交失败");
                                            TuTuUi.toast(self, msg);
                                            // Only a successful submit reloads the data and
                                            // refreshes the labels; a failure leaves the page as
                                            // it was.
                                            if (ok) { MockData.refresh(self); refreshUp(); }
                                        }});
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });
        up.addView(applyChange);
        body.addView(up);

        TextView note = TuTuUi.tv(this,
                MockData.cfg("TuTuInviteActivity_S6")
                + MockData.cfg("TuTuInviteActivity_S7")
                + MockData.cfg("TuTuInviteActivity_S8"),
                11, 0xFF999999, false);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nLp.topMargin = TuTuUi.dp(this, 14);
        note.setLayoutParams(nLp);
        body.addView(note);

        scroll.addView(body);
        // A height of 0 with weight 1 lets the scroll view take all space left under the title
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void refreshUp() {
        upCodeTv.setText(Session.upCode == null || Session.upCode.length() == 0
                ? "未填写" : Session.upCode);
        refreshApplyStatus();
    }

    /** 上次申请修改邀请码的审核状态：待审核时显示新上级，其他状态附带申请的邀请码 */
    private void refreshApplyStatus() {
        // Guards against a call made before onCreate has created the status label.
        if (applyStatusTv == null) return;
        String ast = Session.inviteApplyStatus;
        // With no status on record, the line is cleared rather than left showing an older text.
        if (ast == null || ast.length() == 0) { applyStatusTv.setText(""); return; }
        // A pending request shows the requested code, or "-" when it is empty. Any other status is
        // echoed with the code in brackets only if one exists: status S with code C gives
        // "上次修改申请：S（C）", and with no code just "上次修改申请：S".
        if ("待审核".equals(ast)) {
            applyStatusTv.setText("修改申请审核中：新上级 " + nz(Session.inviteApplyCode, "-"));
        } else {
            String tail = Session.inviteApplyCode != null && Session.inviteApplyCode.length() > 0
                    ? "（" + Session.inviteApplyCode + "）" : "";
            applyStatusTv.setText("上次修改申请：" + ast + tail);
        }
    }

    /**
     * Returns the fallback d for both null and empty s.
     */
    private static String nz(String s, String d) { return s == null || s.length() == 0 ? d : s; }
}
