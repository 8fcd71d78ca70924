/*
 * Builds a search page that lists Goods from an in-memory pool, showing either need entries or
 * listed goods for one section depending on the "need" extra. onCreate fills the pool from local
 * MockData, builds the views, shows the whole pool, then calls loadCloud. loadCloud fetches server
 * data on a background thread and posts the result back to the UI thread, which updates the pool
 * and re-renders with lastQuery. render filters the pool by a case-insensitive substring match on
 * title, game and club name and rebuilds every row each time. Both the search button and each text
 * change call it.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 搜索页 —— 按区域过滤商品或需求，关键词实时过滤 */
public class TuTuSearchActivity extends Activity {
    /**
     * Section and mode come from the launching Intent and are set before anything else in onCreate
     * uses them. The background loader reads them again.
     */
    private String sSection;
    private boolean sNeed;
    /**
     * The two-argument form opens goods mode, because need is false.
     */
    public static void start(Context c, String section) { start(c, section, false); }
    public static void start(Context c, String section, boolean need) {
        c.startActivity(new Intent(c, TuTuSearchActivity.class).putExtra("section", section).putExtra("need", need));
    }

    /**
     * Shared by onCreate, the cloud merge and render. After onCreate returns, it is changed only
     * inside runOnUiThread runnables.
     */
    private List<Goods> pool = new ArrayList<Goods>();
    private LinearLayout listBox;
    private TextView titleTv;
    /**
     * Remembers the last filter text, so a later cloud refresh redraws with the query the user
     * typed.
     */
    private String lastQuery = "";

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        sSection = getIntent().getStringExtra("section"); sNeed = getIntent().getBooleanExtra("need", false);
        if (sNeed) {
            // 需求模式：先用本地需求列表，并写入缓存
            pool.addAll(MockData.needGoods(sSection, "全部", "游戏"));
            // The local need list is passed to MockData.cacheCloudGoods before any cloud result
            // arrives.
            MockData.cacheCloudGoods(pool);
        } else {
            // 商品模式：本地商品立即可见
            for (Goods g : MockData.platformGoods())
                if (!"下架".equals(g.status) && g.section != null && ("全部".equals(sSection) || g.section.equals(sSection))) pool.add(g);
            // User goods go through the same filter and are appended after the platform goods.
            for (Goods g : MockData.userGoods)
                if (!"下架".equals(g.status) && g.section != null && ("全部".equals(sSection) || g.section.equals(sSection))) pool.add(g);
        }

        LinearLayout root = TuTuUi.pageRoot(this);

        root.addView(TuTuUi.titleBar(this, "搜索" + sSection + (sNeed ? "需求" : "商品")));

        // 搜索框（带搜索按钮）
        LinearLayout srow = TuTuUi.row(this);
        srow.setGravity(Gravity.CENTER_VERTICAL);
        srow.setBackground(TuTuUi.roundStroke(this, Color.WHITE, 20, 0xFFBFCBC5));
        srow.setPadding(TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 8), 0);
        // -1 is MATCH_PARENT; the height is fixed at 40dp.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 40));
        slp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), 0); srow.setLayoutParams(slp);
        final EditText et = new EditText(this);
        et.setHint("搜索" + sSection + (sNeed ? "需求" : "商品") + " / 游戏名");
        et.setHintTextColor(0xFF9AA5A0); et.setBackgroundColor(Color.TRANSPARENT);
        et.setTextSize(14); et.setSingleLine();
        // A width of 0 with weight 1 lets the field take all the width left beside the button.
        et.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f)); srow.addView(et);
        TextView sb = TuTuUi.tv(this, "搜索", 13, Color.WHITE, true);
        sb.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 16));
        sb.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 6), TuTuUi.dp(this, 16), TuTuUi.dp(this, 6));
        sb.setOnClickListener(new View.OnClickListener() {
            // Re-runs the same filter the text watcher applies, using the current trimmed text.
            public void onClick(View v) { render(et.getText().toString().trim()); }
        });
        srow.addView(sb);
        root.addView(srow);

        titleTv = TuTuUi.tv(this, "", 12, 0xFF999999, false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), 0);
        titleTv.setLayoutParams(tp); root.addView(titleTv);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        listBox = TuTuUi.col(this);
        listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        // A height of 0 with weight 1 makes the scroll area fill the space left under the header
        // rows.
        sv.addView(listBox); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);

        // Every keystroke calls render, which clears and rebuilds the whole list.
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int f, int c) { render(s.toString().trim()); }
            public void afterTextChanged(Editable s) {}
        });
        // An empty query shows the full local pool before any cloud data exists.
        render("");
        // 从云端补充列表
        loadCloud();
    }

    /** 拉云端数据：需求模式下非空结果直接替换 pool；商品模式按本页区域过滤后合并进 pool（按 id 去重），之后重新渲染 */
    private void loadCloud() {
        final TuTuSearchActivity self = this;
        // Network calls run on a plain thread. Every change to pool and the views is posted back
        // through runOnUiThread.
        new Thread(new Runnable() { public void run() {
            List<Goods> cloud = null;
            try {
                if (sNeed) {
                    cloud = Api.listNeeds(self, sSection, "全部", "游戏", "");
                } else {
                    cloud = Api.listGoods(self, sSection, "全部", "游戏");
                }
            } catch (Exception e) { cloud = null; }
            if (cloud == null) return;   // 失败 → 维持当前（本地）列表
            if (sNeed) {
                // 需求：用云端结果覆盖式替换
                if (!cloud.isEmpty()) {
                    final List<Goods> only = new ArrayList<Goods>(cloud);
                    runOnUiThread(new Runnable() { public void run() {
                        pool.clear(); pool.addAll(only); MockData.cacheCloudGoods(only); render(lastQuery);
                    }});
                }
                return;
            }
            final List<Goods> add = new ArrayList<Goods>();
            final Set<String> seen = new HashSet<String>();
            // Seeding the seen set with the pool's ids skips cloud items already shown locally.
            // Pool entries with a null id are not deduplicated against.
            for (Goods g : pool) if (g.id != null) seen.add(g.id);
            for (Goods g : cloud) {
                // Cloud entries without an id are dropped. Adding each accepted id to seen also
                // removes duplicates within the cloud list itself.
                if (g == null || g.id == null || seen.contains(g.id)) continue;
                if ("下架".equals(g.status)) continue;
                // Unlike the local filter, this lets through a cloud item with a null section, and
                // any item when sSection is null.
                if (g.section != null && sSection != null && !"全部".equals(sSection) && !g.section.equals(sSection)) continue;
                seen.add(g.id); add.add(g);
            }
            // When nothing new arrives, no re-render happens.
            if (add.isEmpty()) return;
            runOnUiThread(new Runnable() { public void run() { pool.addAll(add); MockData.cacheCloudGoods(add); render(lastQuery); } });
        }}).start();
    }

    private void render(String q) {
        lastQuery = q == null ? "" : q;
        listBox.removeAllViews();
        List<Goods> show = new ArrayList<Goods>();
        for (Goods g : pool) {
            // An empty query matches every pool entry.
            if (q.length() == 0) { show.add(g); continue; }
            // Both sides are lowercased, so matching ignores case. For example, the query "ABC"
            // matches a title containing "abc". The search text can also match across the joining
            // spaces.
            String hay = (g.title + " " + g.game + " " + g.clubName).toLowerCase();
            if (hay.contains(q.toLowerCase())) show.add(g);
        }
        // The count is the number of matches, not the size of the pool.
        titleTv.setText(sSection + " · 共 " + show.size() + (sNeed ? " 条需求" : " 件商品"));
        if (show.isEmpty()) {
            TextView em = TuTuUi.tv(this, sNeed ? "未找到匹配的需求" : "未找到匹配的商品", 13, 0xFF999999, false);
            em.setGravity(Gravity.CENTER); em.setPadding(0, TuTuUi.dp(this, 40), 0, TuTuUi.dp(this, 40));
            listBox.addView(em);
            return;
        }
        for (final Goods g : show) listBox.addView(goodsRow(g));
    }

    /**
     * Builds one card from the title, a line with the game and relative time, the price pushed to
     * the right, and an optional sold line. Tapping the card opens the detail page by id.
     */
    private LinearLayout goodsRow(final Goods g) {
        LinearLayout row = TuTuUi.col(this);
        row.setBackground(TuTuUi.round(this, Color.WHITE, 10));
        row.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = TuTuUi.dp(this, 8); row.setLayoutParams(lp);
        row.addView(TuTuUi.tv(this, g.title, 14, 0xFF1A2233, true));
        LinearLayout info = TuTuUi.row(this);
        info.setPadding(0, TuTuUi.dp(this, 4), 0, 0);
        info.addView(TuTuUi.tv(this, g.game + " · " + g.relTime(), 11, 0xFF7B93AD, false));
        // The unit is appended only when it is non-null.
        TextView pr = TuTuUi.tv(this, String.valueOf(g.price) + (g.unit != null ? g.unit : ""), 14, 0xFFFF4D4F, true);
        pr.setGravity(Gravity.END);
        // Weight 1 gives the price the remaining width, so END gravity places it at the right
        // edge.
        pr.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        info.addView(pr); row.addView(info);
        if (g.sold != null && g.sold.length() > 0)
            row.addView(TuTuUi.tv(this, g.sold, 11, 0xFF999999, false));
        row.setOnClickListener(new View.OnClickListener() {
            // Opens TuTuPlatDetailActivity with the item's id in both need and goods mode.
            public void onClick(View v) { TuTuPlatDetailActivity.start(TuTuSearchActivity.this, g.id); }
        });
        return row;
    }
}
