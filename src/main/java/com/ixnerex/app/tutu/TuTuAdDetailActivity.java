/*
 * Shows one ad in detail from the Intent extras set by start: a gradient banner with title and
 * subtitle, a card whose body is drawn by TuTuDocActivity.render, then a button or tip text chosen
 * by the link.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 广告详情：横幅（标题/副标题）、正文，链接为 http 地址时显示「立即前往」。 */
public class TuTuAdDetailActivity extends Activity {

    /**
     * The extra keys written here must match the ones onCreate reads back; n only selects the
     * banner colours.
     */
    public static void start(Context c, String title, String sub, int n, String body, String link) {
        c.startActivity(new Intent(c, TuTuAdDetailActivity.class).putExtra("title", title).putExtra("sub", sub)
                .putExtra("n", n).putExtra("body", body).putExtra("link", link));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        // Declared final because the button's click listener captures it.
        final String link = it.getStringExtra("link");
        // 与轮播同一组渐变，n 取模选色
        int[][] grads = {{0xFFFF4FA0, 0xFFFF8A3D}, {0xFF2E7CF6, 0xFF18C8B4}, {0xFFE8452A, 0xFFFFC93C}, {0xFF8A3FF0, 0xFFFF4FA0}};
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "活动详情"));
        ScrollView sv = new ScrollView(this);
        LinearLayout col = TuTuUi.col(this);
        col.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        LinearLayout banner = TuTuUi.col(this);
        // The absolute value of n, taken modulo 4, picks one of the four colour pairs: n = 5 gives
        // index 1, and n = -6 gives 6 % 4 = 2, the third pair.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, grads[Math.abs(it.getIntExtra("n", 0)) % 4]);
        g.setCornerRadius(TuTuUi.dp(this, 12));
        banner.setBackground(g);
        banner.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 22), TuTuUi.dp(this, 16), TuTuUi.dp(this, 22));
        banner.addView(TuTuUi.tv(this, it.getStringExtra("title"), 20, 0xFFFFFFFF, true));
        banner.addView(TuTuUi.tv(this, it.getStringExtra("sub"), 13, 0xE6FFFFFF, false));
        col.addView(banner);
        LinearLayout card = TuTuFundUi.card(this, null);
        TuTuDocActivity.render(this, card, it.getStringExtra("body"));
        col.addView(card);
        // Any link starting with "http", which includes https, gets a button that opens it with
        // ACTION_VIEW. Any other non-empty link is shown only as tip text, and a null or empty
        // link adds nothing.
        if (link != null && link.startsWith("http")) {
            LinearLayout bar = TuTuUi.row(this);
            bar.setPadding(0, TuTuUi.dp(this, 16), 0, 0);
            bar.addView(TuTuFundUi.button(this, "立即前往", TuTuFundUi.GREEN, new View.OnClickListener() { public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } }));
            col.addView(bar);
        } else if (link != null && link.length() > 0) {
            col.addView(TuTuFundUi.tip(this, link));
        }
        sv.addView(col);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);
    }
}
