/*
 * Shows a fixed membership page with no data loading: a title bar, then a scrolling column with a
 * large glyph, a heading, a hard-coded current level and a note. All of the content is set up in
 * onCreate, and the scroll view is given the height left below the title bar.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 会员中心 - 占位页。
 */
public class TuTuMemberActivity extends Activity {

    /**
     * Starts this page through an explicit intent. No new-task flag is added, so the context
     * passed in needs to be one that can start activities directly, such as an Activity.
     */
    public static void start(Context c) {
        Intent i = new Intent(c, TuTuMemberActivity.class);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "掌易会员"));

        ScrollView sv = new ScrollView(this);
        // Fill-viewport stretches the short body to the full scroll height, so the centred texts
        // keep their layout.
        sv.setFillViewport(true);
        LinearLayout body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 24), TuTuUi.dp(this, 16), TuTuUi.dp(this, 24));

        TextView crown = TuTuUi.tv(this, "\uD83D\uDC51", 40, 0xFFB8860B, true);
        crown.setGravity(Gravity.CENTER);
        body.addView(crown);

        TextView title = TuTuUi.tv(this, "掌易会员", 20, 0xFFB8860B, true);
        title.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each text spans the width and is as tall as
        // its content.
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams(-1, -2);
        pt.topMargin = TuTuUi.dp(this, 8);
        body.addView(title, pt);

        // The level is a fixed string and is not read from any account data.
        TextView level = TuTuUi.tv(this, "当前等级：A1", 16, 0xFF12324B, true);
        level.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plv = new LinearLayout.LayoutParams(-1, -2);
        plv.topMargin = TuTuUi.dp(this, 14);
        body.addView(level, plv);

        TextView tip = TuTuUi.tv(this,
                "会员等级将用于提升您店铺商品每天的自然曝光次数。\n"
                        + "完整晋级规则与权益即将上线，敬请期待。",
                12, 0xFF999999, false);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ptip = new LinearLayout.LayoutParams(-1, -2);
        ptip.topMargin = TuTuUi.dp(this, 20);
        body.addView(tip, ptip);

        sv.addView(body);
        // A height of 0 with weight 1 gives the scroll view all of the root's height left after
        // the title bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }
}
