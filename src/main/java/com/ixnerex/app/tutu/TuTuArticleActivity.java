/*
 * Shows an article page with a title bar, a header holding the title and subtitle from the
 * launching Intent, and a body that fills the rest of the height. A body that starts with "http"
 * loads in a WebView. Any other body, including null, is laid out line by line by
 * TuTuDocActivity.render inside a scroll view.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 文章详情：标题 + 日期/副标题；正文为 http 地址时用 WebView 打开，否则按段落显示。 */
public class TuTuArticleActivity extends Activity {

    /**
     * The extras "title", "sub" and "body" must match the keys that onCreate reads back.
     */
    public static void start(Context c, String title, String subtitle, String bodyOrUrl) {
        c.startActivity(new Intent(c, TuTuArticleActivity.class)
                .putExtra("title", title).putExtra("sub", subtitle).putExtra("body", bodyOrUrl));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String title = getIntent().getStringExtra("title"), body = getIntent().getStringExtra("body");
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "详情"));
        LinearLayout head = TuTuUi.col(this);
        head.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14), TuTuUi.dp(this, 8));
        head.addView(TuTuUi.tv(this, title, 18, 0xFF12324B, true));
        head.addView(TuTuUi.tv(this, getIntent().getStringExtra("sub"), 12, 0xFF999999, false));
        page.addView(head);
        // A null body goes to the text branch, where render shows its empty-content placeholder.
        if (body != null && body.startsWith("http")) {
            WebView web = new WebView(this);
            // A plain WebViewClient keeps link navigation inside this WebView.
            web.setWebViewClient(new WebViewClient());
            web.loadUrl(body);
            // Width -1 with height 0 and weight 1 makes the view take all the space left below the
            // header.
            page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
        } else {
            ScrollView sv = new ScrollView(this);
            LinearLayout col = TuTuUi.col(this);
            col.setPadding(TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 14), TuTuUi.dp(this, 16));
            TuTuDocActivity.render(this, col, body);
            sv.addView(col);
            page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        setContentView(page);
    }
}
