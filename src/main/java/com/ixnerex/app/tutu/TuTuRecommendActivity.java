/*
 * Lists platform goods that are not taken down in a two-column grid, with boosted goods first.
 * onCreate splits goods into boosted and rest, joins them, and passes the result to grid, which
 * pairs them into rows of cards. grid and open are package-visible static helpers. A card tap goes
 * to open, which picks the detail page by section.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

/** 猜你喜欢：在售商品双列网格，投流推广过的排前。 */
public class TuTuRecommendActivity extends Activity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuRecommendActivity.class));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "猜你喜欢"));
        List<Goods> boosted = new ArrayList<Goods>(), rest = new ArrayList<Goods>();
        for (Goods g : MockData.platformGoods()) {
            // Goods with status 下架 are left out altogether.
            if ("下架".equals(g.status)) continue;
            (g.boostCount > 0 ? boosted : rest).add(g);
        }
        // Appending rest after boosted keeps each group's source order: goods A(0) B(2) C(1)
        // become B, C, A.
        boosted.addAll(rest);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        sv.addView(grid(this, boosted, "暂无推荐商品"));
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
    }

    /** 双列商品网格；空列表时显示 empty 文案。 */
    static LinearLayout grid(Activity a, List<Goods> gs, String empty) {
        LinearLayout list = TuTuUi.col(a);
        list.setPadding(TuTuUi.dp(a, 10), TuTuUi.dp(a, 8), TuTuUi.dp(a, 10), TuTuUi.dp(a, 14));
        if (gs.isEmpty()) list.addView(TuTuFundUi.empty(a, empty));
        // Stepping by two makes one row per pair: five goods give rows 0-1, 2-3 and 4 alone.
        for (int i = 0; i < gs.size(); i += 2) {
            LinearLayout pr = TuTuUi.row(a);
            // Both cells use width 0 and weight 1, so they split the row evenly.
            pr.addView(card(a, gs.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.leftMargin = TuTuUi.dp(a, 6);
            // An odd last card keeps half the width: the spacer takes the other half.
            pr.addView(i + 1 < gs.size() ? card(a, gs.get(i + 1)) : new View(a), lp);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = TuTuUi.dp(a, 8);
            list.addView(pr, rp);
        }
        return list;
    }

    private static View card(final Activity a, final Goods g) {
        LinearLayout card = TuTuUi.col(a);
        card.setBackground(TuTuUi.round(a, 0xFFFFFFFF, 12));
        card.setPadding(TuTuUi.dp(a, 8), TuTuUi.dp(a, 8), TuTuUi.dp(a, 8), TuTuUi.dp(a, 10));
        ImageView cover = new ImageView(a); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TuTuImgs.setGoods(cover, g);
        card.addView(cover, new LinearLayout.LayoutParams(-1, TuTuUi.dp(a, 120)));
        // Titles are capped at two lines; missing text fields show as empty.
        TextView t = TuTuUi.tv(a, g.title == null ? "" : g.title, 12, 0xFF1A2233, false); t.setMaxLines(2);
        card.addView(t);
        // Boosted goods get a 推荐 mark after the game name.
        card.addView(TuTuUi.tv(a, (g.game == null ? "" : g.game) + (g.boostCount > 0 ? " · 推荐" : ""), 10, 0xFF7B93AD, false));
        // Price and unit are joined with no separator.
        card.addView(TuTuUi.tv(a, (g.price == null ? "" : g.price) + (g.unit == null ? "" : g.unit), 15, 0xFFFF4D4F, true));
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { open(a, g); }});
        return card;
    }

    /** 皮肤类商品走皮肤详情页，其余走通用平台详情（同平台页规则）；历史浏览也用它。 */
    static void open(Activity a, Goods g) {
        // Only the two skin sections go to the skin page; every other section, null included, goes
        // to the platform page.
        if ("皮肤道具".equals(g.section) || "皮肤充值".equals(g.section)) TuTuSkinDetailActivity.start(a, g.id);
        else TuTuPlatDetailActivity.start(a, g.id);
    }
}
