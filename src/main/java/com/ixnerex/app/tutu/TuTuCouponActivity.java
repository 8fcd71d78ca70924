/*
 * Builds the coupon page in code: a top bar with back and a redeem-code label, a row of three
 * selectable tabs titled from MockData.cfgArr("couponTabs"), and a scrolling list with one card
 * per row of MockData.cfgRows("coupons"). Each card is made by couponCard from the row's amount,
 * description, name and validity, tinted by a colour cycled from a fixed palette. Tab taps only
 * restyle the tabs; the list is built once in onCreate.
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

/** 优惠券页 - 卡片列表（左面值+右信息） */
public class TuTuCouponActivity extends Activity {

    public static void start(Context ctx) { ctx.startActivity(new Intent(ctx, TuTuCouponActivity.class)); }

    /**
     * Adds 0.5 before truncation so dp converts to the nearest whole pixel.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    GradientDrawable round(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    TextView tv(String s, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t; }
    LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return r; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7FA);

        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(0xFFFFFFFF);
        top.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView back = tv("‹", 22, 0xFF12324B, true); back.setPadding(dp(12), dp(6), dp(12), dp(6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back);
        top.addView(tv("优惠券", 17, 0xFF12324B, true));
        // The weighted zero-width spacer pushes the redeem-code label to the right edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        top.addView(tv("兑换码", 12, 0xFF0E9F8E, true));
        root.addView(top);

        // 顶 tab
        final String[] tabs = MockData.cfgArr("couponTabs");
        // Exactly three tabs are built, so cfgArr must return at least three titles; fewer throws
        // ArrayIndexOutOfBoundsException in the loop, and extra titles are never shown.
        final TextView[] tvs = new TextView[3];
        LinearLayout tr = row(); tr.setBackgroundColor(0xFFFFFFFF); tr.setPadding(dp(16), dp(10), dp(16), dp(2));
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView t = tv(tabs[i], 13, i == 0 ? 0xFF12324B : 0xFF666666, i == 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = dp(24); t.setLayoutParams(lp);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Restyles all three tabs on each tap so only the tapped one is dark and bold.
                    for (int k = 0; k < 3; k++) {
                        boolean on = k == idx;
                        tvs[k].setTextColor(on ? 0xFF12324B : 0xFF666666);
                        tvs[k].setTypeface(Typeface.defaultFromStyle(on ? Typeface.BOLD : Typeface.NORMAL));
                    }
                }
            });
            tvs[i] = t; tr.addView(t);
        }
        root.addView(tr);

        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(10), dp(12), dp(16));
        sc.addView(list, new FrameLayout.LayoutParams(-1, -2));

        final String[][] cs = MockData.cfgRows("coupons"); // 面值, 描述, 名称, 期限
        final int[] cols = {0xFFFF4D4F, 0xFFFF7A45, 0xFFB8446A};
        // Rows with fewer than four columns are skipped, yet the colour comes from the row index i
        // rather than the count of cards drawn; e.g. i = 4 gives cols[1], and if row 1 is skipped,
        // row 2 still gets cols[2].
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].length >= 4) {
                list.addView(couponCard(cs[i][0], cs[i][1], cs[i][2], cs[i][3], cols[i % cols.length]));
            }
        }
        // Height 0 with weight 1 gives the list all height left under the top bar and tabs.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * Lays out one coupon as a horizontal card carrying its own 10 dp bottom margin as list
     * spacing: an 80 dp centred column with amount and description, a 1 dp divider, and a weighted
     * right column taking the remaining width for name, validity and a pill button in the same
     * colour as the amount.
     */
    private View couponCard(String amount, String desc, String name, String time, int col) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setBackground(round(0xFFFFFFFF, 12));
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2); clp.bottomMargin = dp(10); card.setLayoutParams(clp);

        // 左：面值
        LinearLayout lc = new LinearLayout(this); lc.setOrientation(LinearLayout.VERTICAL); lc.setGravity(Gravity.CENTER); lc.setPadding(0, 0, dp(14), 0);
        lc.addView(tv(amount, 24, col, true));
        lc.addView(tv(desc, 10, 0xFF999999, false));
        card.addView(lc, new LinearLayout.LayoutParams(dp(80), -2));

        View div = new View(this); div.setBackgroundColor(0xFFF0F0F0);
        // Height -1 (match parent) stretches the divider over the card's full inner height.
        card.addView(div, new LinearLayout.LayoutParams(dp(1), -1));

        // 右：信息 + 去使用
        LinearLayout rc = new LinearLayout(this); rc.setOrientation(LinearLayout.VERTICAL); rc.setPadding(dp(14), 0, 0, 0);
        rc.addView(tv(name, 13, 0xFF1A2233, true));
        rc.addView(tv("有效期：" + time, 10, 0xFF999999, false));
        TextView btn = tv("去使用", 11, 0xFFFFFFFF, true); btn.setBackground(round(col, 12)); btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14), dp(4), dp(14), dp(4));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2); blp.topMargin = dp(6);
        rc.addView(btn, blp);
        card.addView(rc, new LinearLayout.LayoutParams(0, -2, 1));
        return card;
    }
}
