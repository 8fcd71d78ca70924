/*
 * Builds the view tree for a goods zone: a top bar, a search field and a scroll body holding a
 * banner and a two-column card grid. The goods come from MockData.rankedGoods for fixed
 * categories, and only items whose gender is "女" are kept. Each edit in the search field re-runs
 * refreshList with the trimmed text, which clears listBox and rebuilds the matching rows. A card
 * tap opens TuTuPlatDetailActivity with the goods id. The small helpers (dp, round, tv, row) read
 * the Activity passed in through the constructor.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

/**
 * 女陪专区：展示「代练陪练」下 gender=="女" 的商品，双列卡片网格；
 * 顶部搜索框按商品名称 / 游戏名过滤列表。
 */
public class TuTuGirlZoneView {

    private final Activity ctx;
    public TuTuGirlZoneView(Activity a) { ctx = a; }

    /**
     * Converts dp to pixels and rounds half up. At density 2.625, dp(10) is 26.25 + 0.5 = 26.75,
     * which truncates to 26.
     */
    int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f); }

    GradientDrawable round(int color, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(r)); return d;
    }
    GradientDrawable roundStroke(int color, int r, int strokeColor) {
        GradientDrawable d = round(color, r);
        d.setStroke(dp(1), strokeColor); return d;
    }
    /**
     * The index wraps around the gradient table for a non-negative idx; with five entries, idx 7
     * picks entry 2.
     */
    GradientDrawable grad(int idx, int r) {
        int[] c = MockData.GRADS[idx % MockData.GRADS.length];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, c);
        d.setCornerRadius(dp(r)); return d;
    }
    /**
     * The size is in sp, the default unit for TextView.setTextSize.
     */
    TextView tv(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(ctx); v.setText(t); v.setTextSize(sp); v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return v;
    }
    LinearLayout row() {
        LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return l;
    }

    private EditText searchEt;
    private LinearLayout listBox;

    public View build() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        root.setBackgroundColor(0xFFF5F7FA);
        root.setFocusableInTouchMode(true);

        // 顶栏：标题 + 角标
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0xFFFFFFFF);
        top.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView title = tv("女陪专区", 18, 0xFF12324B, true);
        top.addView(title);
        // A zero-width spacer with weight 1 pushes the badge to the right end of the bar.
        top.addView(new View(ctx), new LinearLayout.LayoutParams(0, 0, 1));
        TextView badge = tv("天花板版", 10, 0xFFFF7AA8, true);
        badge.setBackground(round(0x1AFF7AA8, 6));
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        top.addView(badge);
        root.addView(top);

        // 搜索框
        LinearLayout sbar = row();
        sbar.setGravity(Gravity.CENTER_VERTICAL);
        sbar.setBackgroundColor(0xFFFFFFFF);
        sbar.setPadding(dp(12), dp(6), dp(12), dp(8));
        LinearLayout field = new LinearLayout(ctx);
        field.setOrientation(LinearLayout.HORIZONTAL);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(38)));
        field.setBackground(roundStroke(0xFFFFFFFF, 19, 0xFFC3CFC9));
        field.setPadding(dp(14), 0, dp(10), 0);
        TextView hotTag = tv("热搜", 10, 0xFFFFFFFF, true);
        hotTag.setBackground(round(0xFFFF6A3D, 8));
        hotTag.setPadding(dp(5), dp(2), dp(5), dp(2));
        field.addView(hotTag);
        searchEt = new EditText(ctx); searchEt.setHint("搜索女陪专区商品");
        searchEt.setHintTextColor(0xFF9AA5A0); searchEt.setTextSize(13);
        searchEt.setSingleLine(); searchEt.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, -2, 1); ep.leftMargin = dp(8);
        field.addView(searchEt, ep);
        TextView mag = tv("🔍", 15, 0xFF666666, false);
        mag.setPadding(dp(6), dp(6), dp(2), dp(6));
        field.addView(mag);
        sbar.addView(field);
        root.addView(sbar);

        // 搜索框输入监听
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                refreshList(s.toString().trim());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        android.widget.ScrollView scroll = new android.widget.ScrollView(ctx);
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

        // S1 Banner
        LinearLayout banner = new LinearLayout(ctx);
        banner.setGravity(Gravity.CENTER);
        banner.setBackground(round(0xFFF3D9FF, 12));
        banner.setPadding(dp(14), dp(24), dp(14), dp(24));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.leftMargin = dp(12); bp.rightMargin = dp(12); bp.topMargin = dp(10);
        banner.setLayoutParams(bp);
        // The banner text is read from MockData.cfg under this key.
        banner.addView(tv(MockData.cfg("TuTuGirlZoneView_S1"), 15, 0xFFB8446A, true));
        body.addView(banner);

        // 商品网格（双列）
        listBox = new LinearLayout(ctx); listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(dp(10), dp(4), dp(10), dp(14));
        // listBox must exist before the first refreshList call, because refreshList starts by
        // clearing it.
        body.addView(listBox);

        // 首次渲染（搜索框为空）
        refreshList();

        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    // 无参刷新：默认空查询
    private void refreshList() { refreshList(""); }

    // 按搜索关键字刷新列表：仅「代练陪练」下的女陪商品；
    // 关键词命中 title 或 game 时才展示（模糊匹配）。
    private void refreshList(String query) {
        // Each refresh rebuilds the list from scratch instead of changing cards in place.
        listBox.removeAllViews();
        // The order of rankedGoods is kept, and filtering only removes items from it.
        List<Goods> all = MockData.rankedGoods("代练陪练", "陪练", "游戏");
        // 先过滤出 gender=="女" 的商品，再附加关键词过滤
        List<Goods> list = new ArrayList<Goods>();
        for (Goods g : all) {
            // Only an exact "女" match passes, so a null gender is skipped.
            if (!"女".equals(g.gender)) continue;
            // A null or empty query keeps every item that passed the gender filter.
            if (query != null && query.length() > 0) {
                // The match ignores case and checks title and game joined by a space, so a query
                // that contains a space can match across the two; a title ending in "abc" with
                // game "dota" matches "abc d".
                String hay = (g.title + " " + g.game).toLowerCase();
                if (!hay.contains(query.toLowerCase())) continue;
            }
            list.add(g);
        }
        // The same empty message shows whether no such goods exist or the search matched nothing.
        if (list.isEmpty()) {
            TextView empty = tv("暂无女陪商品", 13, 0xFF999999, false);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(40), 0, dp(40));
            listBox.addView(empty);
            return;
        }
        // 双列网格
        for (int i = 0; i < list.size(); i += 2) {
            LinearLayout pair = row();
            pair.setPadding(0, dp(6), 0, 0);
            pair.addView(card(list.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
            if (i + 1 < list.size()) {
                LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, -2, 1);
                p2.leftMargin = dp(8);
                pair.addView(card(list.get(i + 1)), p2);
            }
            listBox.addView(pair);
        }
    }

    /**
     * Builds one card: a 150dp center-cropped cover from TuTuImgs.goods, a title of at most two
     * lines, a line with game and relative time, and a price row.
     */
    private View card(final Goods g) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(0xFFFFFFFF, 12));
        card.setPadding(dp(8), dp(8), dp(8), dp(10));

        ImageView cover = new ImageView(ctx);
        cover.setImageResource(TuTuImgs.goods(g.imgIdx));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(cover, new LinearLayout.LayoutParams(-1, dp(150)));

        TextView t = tv(g.title, 11, 0xFF1A2233, false); t.setMaxLines(2);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = dp(6);
        card.addView(t, tp);

        card.addView(tv(g.game + " · " + g.relTime(), 10, 0xFF7B93AD, false));

        LinearLayout pr = row(); pr.setPadding(0, dp(4), 0, 0);
        pr.addView(tv(g.price, 15, 0xFFFF4D4F, true));
        TextView sold = tv("  " + g.sold, 10, 0xFF999999, false);
        // The sold count gets weight 1, so it fills the rest of the price row after the price.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1);
        sold.setLayoutParams(sp);
        pr.addView(sold);
        card.addView(pr);

        // The tap passes only the goods id, and the detail page looks the item up from that.
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TuTuPlatDetailActivity.start(ctx, g.id);
        } });
        return card;
    }
}
