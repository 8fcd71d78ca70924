/*
 * Collects a feedback type, a description and an optional contact, then posts them through
 * HttpApi.submitFeedback on a worker thread. The four type chips each update curType and recolour
 * every chip, so exactly one is highlighted and it matches curType. A description with fewer than
 * five characters after trimming is rejected before any request. Otherwise the result is toasted
 * and the screen closes, whether or not the server reported ok.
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
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;

/**
 * 反馈与投诉：选择问题类型，填写描述和联系方式后提交。
 */
public class TuTuFeedbackActivity extends Activity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuFeedbackActivity.class));
    }

    /**
     * Starts as the first chip's label, matching the chip drawn highlighted at index 0; the worker
     * thread reads it at submit time.
     */
    private String curType = "下单支付";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "反馈与投诉"));

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout form = TuTuUi.col(this);
        form.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 14), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16));

        form.addView(TuTuUi.tv(this, "问题类型", 14, 0xff12324b, true));
        final String[] types = new String[]{"下单支付", "服务体验", "账号安全", "其他建议"};
        // Filled inside the loop below; click handlers only run after the loop has finished, so
        // every slot is set by the time a handler indexes it.
        final TextView[] tvs = new TextView[4];
        LinearLayout tRow = TuTuUi.row(this); tRow.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            TextView t = TuTuUi.tv(this, types[i], 12, i == 0 ? 0xffffffff : 0xff666666, false);
            t.setBackground(TuTuUi.round(this, i == 0 ? 0xff0e9f8e : 0xffeff2f5, 16));
            t.setGravity(Gravity.CENTER); t.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 7), TuTuUi.dp(this, 16), TuTuUi.dp(this, 7));
            final TuTuFeedbackActivity a = this;
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                curType = types[idx];
                // Repaints all chips rather than only the old and new one, so no previous index
                // has to be tracked.
                for (int j = 0; j < types.length; j++) {
                    boolean on = j == idx;
                    tvs[j].setBackground(TuTuUi.round(a, on ? 0xff0e9f8e : 0xffeff2f5, 16));
                    tvs[j].setTextColor(on ? 0xffffffff : 0xff666666);
                }
            }});
            tvs[i] = t;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(this, 10); tRow.addView(t, lp);
        }
        form.addView(tRow);

        TextView dh = TuTuUi.tv(this, "问题描述", 14, 0xff12324b, true);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
        dlp.topMargin = TuTuUi.dp(this, 18);
        form.addView(dh, dlp);
        final EditText content = new EditText(this);
        content.setHint(MockData.cfg("TuTuFeedbackActivity_S1")); content.setHintTextColor(0xffaaaaaa);
        content.setTextColor(0xff333333); content.setTextSize(13);
        content.setBackground(TuTuUi.roundStroke(this, 0xffffffff, 10, 0xffe2e6ea));
        content.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        content.setMinLines(4); content.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = TuTuUi.dp(this, 8); form.addView(content, cp);

        TextView ch = TuTuUi.tv(this, "联系方式（选填）", 14, 0xff12324b, true);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.topMargin = TuTuUi.dp(this, 16);
        form.addView(ch, clp);
        final EditText contact = new EditText(this);
        contact.setHint(MockData.cfg("TuTuFeedbackActivity_S2")); contact.setHintTextColor(0xffaaaaaa);
        contact.setTextColor(0xff333333); contact.setTextSize(13);
        contact.setBackground(TuTuUi.roundStroke(this, 0xffffffff, 10, 0xffe2e6ea));
        contact.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams ctp = new LinearLayout.LayoutParams(-1, -2);
        ctp.topMargin = TuTuUi.dp(this, 8); form.addView(contact, ctp);

        TextView submit = TuTuUi.tv(this, "提交反馈", 15, 0xffffffff, true);
        submit.setBackground(TuTuUi.round(this, 0xff0e9f8e, 22));
        submit.setGravity(Gravity.CENTER); submit.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        final TuTuFeedbackActivity c = this;
        submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String text = content.getText().toString().trim();
            // Length is measured after trimming, so "  abcd  " counts as 4 characters and is
            // rejected with nothing sent.
            if (text.length() < 5) { TuTuUi.toast(c, MockData.cfg("TuTuFeedbackActivity_S3")); return; }
            // The id and the trimmed contact, which may be empty, are read on the UI thread before
            // the worker starts, while curType is read later inside the worker; the id is passed
            // on without any login check here.
            final int uid = com.ixnerex.app.Session.getUserId(c);
            final String ct = contact.getText().toString().trim();
            new Thread(new Runnable() { public void run() {
                JSONObject res = HttpApi.submitFeedback(TuTuFeedbackActivity.this, uid, curType, text, ct);
                // Only a non-null response with ok set to true counts as success; a null response
                // or a missing ok field gives the failure message.
                final String msg = (res != null && res.optBoolean("ok", false)) ?
                        "反馈已提交，我们会尽快处理" : "提交失败，请稍后重试";
                runOnUiThread(new Runnable() { public void run() {
                    // finish runs on both outcomes, so a failed submission also closes the screen
                    // and the typed text is discarded.
                    TuTuUi.toast(c, msg); finish(); }});
            }}).start();
        }});
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = TuTuUi.dp(this, 20); form.addView(submit, sp);

        sv.addView(form);
        // Zero height with weight 1 lets the form's scroll area fill the space below the title
        // bar.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
    }
}
