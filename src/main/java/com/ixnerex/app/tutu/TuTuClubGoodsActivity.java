/*
 * Builds a club's product page in code: it resolves the club named in the launching Intent against
 * MockData.clubs(), then stacks a top bar, a search bar, category and sort chip rows, and a
 * scrolling two-column grid of product cards into one vertical root. The small helpers convert dp
 * to pixels and make rounded backgrounds and styled text views that every section reuses. Chip
 * taps only change which chip looks selected, and tapping a card opens TuTuGoodsDetailActivity
 * with that product's id.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.Club;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.List;

/** 俱乐部商品页（返回仅结束当前页面） */
public class TuTuClubGoodsActivity extends Activity {

    /**
     * Raw "club" extra read in onCreate; it may be null or name no known club, in which case the
     * page falls back to the first club.
     */
    private String sClub;
    /**
     * The club name travels in the Intent, so each page (also one recreated after the process
     * was killed) shows the club it was opened for.
     */
    public static void start(Context ctx, String clubName) { ctx.startActivity(new Intent(ctx, TuTuClubGoodsActivity.class).putExtra("club", clubName)); }

    /**
     * Adds 0.5 before truncating so the pixel value rounds to nearest; e.g. 14 dp at density 2.75
     * gives 38.5 + 0.5 = 39 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    GradientDrawable round(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    /**
     * The index wraps modulo the gradient table length, so any non-negative idx picks an entry;
     * with a table of four entries, idx 5 picks entry 1.
     */
    GradientDrawable grad(int idx, int r) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, MockData.GRADS[idx % MockData.GRADS.length]); d.setCornerRadius(dp(r)); return d; }
    TextView tv(String s, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t; }
    LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return r; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sClub = getIntent().getStringExtra("club");
        Club club = null;
        // Scans every club without breaking, so if names repeat the last match wins; a null extra
        // matches nothing because equals(null) is false.
        for (Club c : MockData.clubs()) if (c.name.equals(sClub)) club = c;
        // Falls back to the first club when no name matched.
        if (club == null) club = MockData.clubs().get(0);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7FA);

        // 顶部栏（返回仅结束本页）
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(0xFFFFFFFF);
        top.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView back = tv("‹", 22, 0xFF12324B, true); back.setPadding(dp(12), dp(6), dp(12), dp(6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back);
        top.addView(tv(club.name, 16, 0xFF12324B, true));
        // A zero-width spacer with weight 1 soaks up the free width, pushing the share arrow to
        // the right edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        top.addView(tv("↗", 16, 0xFF666666, false));
        root.addView(top);

        // 搜索框
        LinearLayout so = new LinearLayout(this); so.setBackground(round(0xFFF5F7FA, 16)); so.setGravity(Gravity.CENTER_VERTICAL);
        so.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams sop = new LinearLayout.LayoutParams(-1, dp(34)); sop.leftMargin = dp(12); sop.rightMargin = dp(12); sop.topMargin = dp(8);
        so.setLayoutParams(sop);
        so.addView(tv("🔍", 12, 0xFF999999, false)); so.addView(tv("  搜索", 12, 0xFF999999, false));
        root.addView(so);

        // 分类
        final String[] cats = {"全部", "超值体验单", "热门护航单", "双端陪玩"};
        final TextView[] catTvs = new TextView[cats.length];
        LinearLayout cr = row(); cr.setPadding(dp(12), dp(10), dp(12), 0);
        for (int i = 0; i < cats.length; i++) {
            final int idx = i;
            TextView t = tv(cats[i], 11, i == 0 ? 0xFF0E7A63 : 0xFF666666, i == 0);
            t.setBackground(round(i == 0 ? 0x140E9F8E : 0x11000000, 12));
            t.setPadding(dp(12), dp(6), dp(12), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = dp(8); t.setLayoutParams(lp);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // catTvs is fully filled before any tap can arrive, so each tap restyles every
                    // chip: the tapped one green, bold and tinted, the rest grey and normal,
                    // keeping exactly one selected.
                    for (int k = 0; k < catTvs.length; k++) {
                        boolean on = k == idx;
                        catTvs[k].setTextColor(on ? 0xFF0E7A63 : 0xFF666666);
                        catTvs[k].setBackground(round(on ? 0x140E9F8E : 0x11000000, 12));
                        catTvs[k].setTypeface(Typeface.defaultFromStyle(on ? Typeface.BOLD : Typeface.NORMAL));
                    }
                }
            });
            catTvs[i] = t; cr.addView(t);
        }
        root.addView(cr);

        // 排序
        final String[] sorts = {"上新", "销量", "价格"};
        final TextView[] sortTvs = new TextView[sorts.length];
        LinearLayout sr = row(); sr.setPadding(dp(12), dp(8), dp(12), 0);
        for (int i = 0; i < sorts.length; i++) {
            final int idx = i;
            TextView t = tv(sorts[i], 12, i == 0 ? 0xFF12324B : 0xFF666666, i == 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = dp(20); t.setLayoutParams(lp);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same single-selection scheme as the category chips, but with no background
                    // pill.
                    for (int k = 0; k < sortTvs.length; k++) {
                        boolean on = k == idx;
                        sortTvs[k].setTextColor(on ? 0xFF12324B : 0xFF666666);
                        sortTvs[k].setTypeface(Typeface.defaultFromStyle(on ? Typeface.BOLD : Typeface.NORMAL));
                    }
                }
            });
            sortTvs[i] = t; sr.addView(t);
        }
        root.addView(sr);

        // 商品列表（双列）
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(10), dp(4), dp(10), dp(14));
        // Together with fillViewport, the list stretches to the scroll view's height even when few
        // goods are shown.
        sc.addView(list, new FrameLayout.LayoutParams(-1, -2));
        List<Goods> gs = club.goods;
        // Steps two goods at a time, one row per pair; both cards get zero width and weight 1 so
        // they split the row evenly. With 5 goods the rows start at i = 0, 2, 4, and the last row
        // holds one card that, as the only weighted child, takes the full width.
        for (int i = 0; i < gs.size(); i += 2) {
            LinearLayout pr = row();
            pr.addView(card(gs.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
            if (i + 1 < gs.size()) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.leftMargin = dp(6); pr.addView(card(gs.get(i + 1)), lp); }
            // Only rows after the first get a top margin, so the gap sits between rows and not
            // above the grid.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2); if (i > 0) rowLp.topMargin = dp(8);
            list.addView(pr, rowLp);
        }
        // Height 0 with weight 1 gives the scroll view whatever height the header rows leave.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
    }

    /**
     * Builds one clickable product card: a fixed 140 dp centre-cropped cover, a title capped at
     * two lines, price with sales count, and a rating line only when rating is non-empty. g is
     * final so the click listener can pass its id to the detail page.
     */
    private View card(final Goods g) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(round(0xFFFFFFFF, 12));
        card.setPadding(dp(8), dp(8), dp(8), dp(10));
        ImageView cover = new ImageView(this); cover.setImageResource(TuTuImgs.goods(g.imgIdx)); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(cover, new LinearLayout.LayoutParams(-1, dp(140)));
        TextView title = tv(g.title, 11, 0xFF1A2233, false); title.setMaxLines(2);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2); tlp.topMargin = dp(6);
        card.addView(title, tlp);
        LinearLayout pr = row(); pr.setPadding(0, dp(4), 0, 0);
        pr.addView(tv(g.price, 15, 0xFFFF4D4F, true));
        // Weight 1 lets the sales label take the rest of the row after the price.
        pr.addView(tv("  " + g.sold, 10, 0xFF999999, false), new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(pr);
        if (g.rating != null && !g.rating.isEmpty()) card.addView(tv(g.rating, 9, 0xFF0E9F8E, false));
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { TuTuGoodsDetailActivity.start(TuTuClubGoodsActivity.this, g.id); }
        });
        return card;
    }
}
