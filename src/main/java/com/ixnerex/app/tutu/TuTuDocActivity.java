/*
 * Shows a text document whose body comes from the config value at "doc_" plus the key extra. If
 * the config already holds text it renders at once. Otherwise it shows a loading line, refreshes
 * MockData on a worker thread and renders whatever text arrives on the UI thread. Confirm mode
 * adds a bottom bar: decline just finishes, while agree sets RESULT_OK first. The static render is
 * also used by TuTuArticleActivity.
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

import com.ixnerex.app.tutu.model.MockData;

/** 文档页（用户协议/消费者权益/充值协议/隐私政策）：正文取自启动配置；确认模式带 不同意/同意并继续。 */
public class TuTuDocActivity extends Activity {

    /**
     * Without the confirm extra there is no button bar and no result is set.
     */
    public static void start(Context c, String key, String title) {
        c.startActivity(new Intent(c, TuTuDocActivity.class).putExtra("key", key).putExtra("title", title));
    }

    /** 同意 → RESULT_OK；不同意/返回 → RESULT_CANCELED。 */
    public static void startForConfirm(Activity a, String key, String title, int requestCode) {
        a.startActivityForResult(new Intent(a, TuTuDocActivity.class).putExtra("key", key).putExtra("title", title).putExtra("confirm", true), requestCode);
    }

    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, getIntent().getStringExtra("title")));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16));
        sv.addView(body);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (getIntent().getBooleanExtra("confirm", false)) {
            LinearLayout bar = TuTuUi.row(this);
            bar.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 8), TuTuUi.dp(this, 14), TuTuUi.dp(this, 12));
            // Finishing without setResult leaves the canceled result, which the caller reads as
            // refusal.
            bar.addView(button("不同意", 0xFFEFF3F8, 0xFF666666, new View.OnClickListener() { public void onClick(View v) { finish(); } }));
            bar.addView(button("同意并继续", 0xFF0E9F8E, 0xFFFFFFFF, new View.OnClickListener() { public void onClick(View v) { setResult(RESULT_OK); finish(); } }));
            page.addView(bar);
        }
        setContentView(page);
        final String key = "doc_" + getIntent().getStringExtra("key");
        if (MockData.cfg(key).length() > 0) { render(MockData.cfg(key)); return; }
        // 未登录时启动配置可能还没拉取：先拉一次再显示
        body.addView(TuTuUi.tv(this, "加载中…", 13, 0xFF999999, false));
        new Thread(new Runnable() { public void run() {
            MockData.refresh(TuTuDocActivity.this);
            // If the config is still empty after the refresh, render shows its no-content
            // placeholder.
            runOnUiThread(new Runnable() { public void run() { render(MockData.cfg(key)); } });
        } }).start();
    }

    /**
     * Width 0 with weight 1 splits the bar evenly, with 5dp margins on each side.
     */
    private TextView button(String text, int bg, int fg, View.OnClickListener click) {
        TextView t = TuTuUi.tv(this, text, 15, fg, true);
        t.setBackground(TuTuUi.round(this, bg, 22)); t.setGravity(Gravity.CENTER);
        t.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.leftMargin = lp.rightMargin = TuTuUi.dp(this, 5);
        t.setLayoutParams(lp); t.setOnClickListener(click);
        return t;
    }

    /** 按行渲染（章节行加粗），空行变小间隔；TuTuArticleActivity 也用它。 */
    static void render(Context c, LinearLayout into, String text) {
        // Clearing first also removes the loading line when the text arrives late.
        into.removeAllViews();
        if (text == null || text.length() == 0) { into.addView(TuTuFundUi.empty(c, "暂无内容")); return; }
        for (String ln : text.split("\n")) {
            // A blank line becomes a small spacer view rather than being dropped.
            if (ln.length() == 0) { into.addView(TuTuUi.tv(c, " ", 6, 0, false)); continue; }
            // Example: "第三章 总则" or "二、定义" counts as a heading and renders bold at size 14; other
            // lines use size 13, not bold.
            boolean head = ln.matches("第[一二三四五六七八九十百]+[章节].*") || ln.matches("[一二三四五六七八九十]+、.*");
            TextView t = TuTuUi.tv(c, ln, head ? 14 : 13, head ? 0xFF12324B : 0xFF444F5A, head);
            t.setLineSpacing(TuTuUi.dp(c, 3), 1.25f);
            into.addView(t);
        }
    }

    private void render(String text) { render(this, body, text); }
}
