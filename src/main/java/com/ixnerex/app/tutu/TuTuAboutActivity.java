/*
 * Builds the about screen entirely in code. It has a dark title bar whose back arrow finishes the
 * activity, followed by a scrolling column of texts looked up from MockData.cfg by key and a
 * centered footer. The small helpers dp, round and tv convert sizes and create the styled views.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.MockData;

public class TuTuAboutActivity extends Activity {
    /**
     * Rounds dp to the nearest pixel by adding 0.5 before the cast. At density 2.75, dp(6) gives
     * 16.5 + 0.5, which is 17.
     */
    int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
    /**
     * Solid-color drawable with its corner radius given in dp.
     */
    GradientDrawable round(int color,int r){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(r)); return d; }
    /**
     * Text size is in sp, because setTextSize with one argument uses scaled pixels. The typeface
     * is changed only when bold is requested.
     */
    TextView tv(String s,int sp,int co,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(co); if(bold)t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t; }

    public static void start(Context c){ c.startActivity(new Intent(c, TuTuAboutActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF101418);
        // custom titlebar with back arrow
        LinearLayout tb = new LinearLayout(this); tb.setOrientation(LinearLayout.HORIZONTAL); tb.setGravity(Gravity.CENTER_VERTICAL); tb.setBackgroundColor(0xFF101418); tb.setPadding(dp(6), dp(10), dp(14), dp(10));
        // The padding widens the tap area around the single back-arrow glyph.
        TextView back = tv("\u2039", 24, 0xFFFFFFFF, true); back.setPadding(dp(12), dp(6), dp(12), dp(6));
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });
        tb.addView(back);
        tb.addView(tv("\u5173\u4e8e\u6211\u4eec", 17, 0xFFFFFFFF, true));
        root.addView(tb);
        // fillViewport stretches the content to the viewport height when it is shorter than the
        // screen.
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),dp(16),dp(20),dp(24));
        // ScrollView extends FrameLayout, so it takes FrameLayout parameters: full width and
        // wrap-content height.
        sc.addView(content, new FrameLayout.LayoutParams(-1,-2));
        // Each text is looked up by key through MockData.cfg, and what a key returns is defined
        // there.
        content.addView(tv(MockData.cfg("TuTuAboutActivity_S1"), 20, 0xFFFFFFFF, true));
        content.addView(tv(MockData.cfg("TuTuAboutActivity_S2"), 14, 0xFFB8C0C8, false));
        content.addView(tv(MockData.cfg("TuTuAboutActivity_S3"), 14, 0xFFB8C0C8, false));
        content.addView(tv(MockData.cfg("TuTuAboutActivity_S4"), 14, 0xFFB8C0C8, false));
        // The 80 dp top margin pushes the footer below the body texts, and center gravity centers
        // each footer line.
        LinearLayout footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL); footer.setGravity(Gravity.CENTER); LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,-2); slp.topMargin=dp(80); footer.setLayoutParams(slp);
        footer.addView(tv("2025 TUTU. All right reserved",12,0xFF8A929C,false));
        footer.addView(tv(MockData.cfg("TuTuAboutActivity_S5"),12,0xFF8A929C,false));
        footer.addView(tv(MockData.cfg("TuTuAboutActivity_S6"),12,0xFF8A929C,false));
        content.addView(footer);
        // Height 0 with weight 1 gives the scroll area all the height below the title bar.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }
}
