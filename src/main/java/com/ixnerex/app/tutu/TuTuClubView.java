/*
 * Builds an Android ranking screen. Three tabs pick the 商家, 工作室 or 打手 ranking, a search bar opens
 * a rank search screen, a filter dialog sets the order, and a scrolling list shows one card per
 * entry. The shown state is held in curRankTab, curSort and curFilter. Tab clicks and the dialog
 * buttons change these fields and call refreshList, which clears listBox and rebuilds every card
 * from MockData. Entries are first ordered by daily bid; club lists are then filtered by badge and
 * re-sorted by the chosen key. build must run first, because it creates listBox and searchHintTv,
 * which the listeners and refreshList use.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.Club;
import com.ixnerex.app.tutu.model.Daren;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance drives one built screen, since build stores the list container and search hint in
 * fields that later clicks reuse.
 */
public class TuTuClubView {
    private final Activity ctx;
    private LinearLayout listBox;
    /**
     * refreshList matches these by exact string. A curSort outside the known labels leaves pure
     * bid order, and a curFilter outside "全部", "平台保障" and "新店" filters out every club.
     */
    private String curSort = "综合排序", curFilter = "全部";
    /**
     * Must match one of the keys in rankTabs. It starts on "商家" because tab 0 is highlighted at
     * start, so changing one means changing the other.
     */
    private String curRankTab = "商家";
    private android.widget.TextView searchHintTv;

    public TuTuClubView(Activity ctx) { this.ctx = ctx; }

    /**
     * Converts dp to pixels, rounding half up. At density 2.75, dp(12) is 33.0 + 0.5, giving 33,
     * and dp(3) is 8.25 + 0.5 = 8.75, giving 8.
     */
    int dp(int v) { return (int)(v * ctx.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * The colour is ARGB and the radius is in dp, so corners scale with screen density.
     */
    GradientDrawable round(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    TextView tv(String s, int sp, int color, boolean bold) { TextView t = new TextView(ctx); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.BOLD)); return t; }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a full-width strip as tall as its content, used
     * as the base of most rows here.
     */
    LinearLayout row() { LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.HORIZONTAL); l.setLayoutParams(new LinearLayout.LayoutParams(-1,-2)); return l; }

    /**
     * The steps run in order: the tabs and search bar go above the list, and refreshList comes
     * last because it fills listBox, which is created just before it.
     */
    public View build() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        // 榜单切换 Tab
        root.addView(rankTabs());
        root.addView(searchBar()); // 搜索条（带搜索框+筛选按钮）
        // setFillViewport stretches the list to the full scroll height even when there are few or
        // no cards, so the empty tip keeps its padding inside a full-height area.
        ScrollView sv = new ScrollView(ctx); sv.setFillViewport(true);
        listBox = new LinearLayout(ctx); listBox.setOrientation(LinearLayout.VERTICAL); listBox.setPadding(dp(12),dp(8),dp(12),dp(14));
        sv.addView(listBox, new FrameLayout.LayoutParams(-1,-2));
        // Height 0 with weight 1 gives the scroll view all the height the tabs and search bar
        // leave free.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        refreshList();
        return root;
    }

    private View searchBar() {
        LinearLayout l = row(); l.setGravity(Gravity.CENTER_VERTICAL); l.setBackgroundColor(Color.WHITE); l.setPadding(dp(12),dp(10),dp(12),dp(10));
        LinearLayout box = new LinearLayout(ctx); box.setBackground(round(0x11000000,16)); box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(12), 0, dp(12), 0);
        box.addView(tv("🔍", 12, 0xff999999, false));
        // The hint is kept in a field so tab clicks in rankTabs can rewrite it. It is null until
        // this runs, which is why that listener checks for null.
        searchHintTv = tv("  搜索" + curRankTab, 12, 0xff999999, false);
        box.addView(searchHintTv);
        l.addView(box, new LinearLayout.LayoutParams(0, dp(34), 1));
        box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // curRankTab is read when the box is tapped, so the search screen follows the tab
            // chosen last.
            TuTuRankSearchActivity.start(ctx, curRankTab);
        }});
        TextView f = tv("筛选", 13, 0xff666666, true); f.setPadding(dp(12),dp(6),dp(6),dp(6));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2,-2); fp.leftMargin = dp(10); l.addView(f, fp);
        f.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showFilterDialog(); } });
        return l;
    }

    /**
     * A new dialog is built on every call, with chips preselected from the current fields. Only
     * the reset and OK buttons change state, and closing the dialog any other way leaves curSort
     * and curFilter as they were.
     */
    private void showFilterDialog() {
        final Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout pop = new LinearLayout(ctx); pop.setOrientation(LinearLayout.VERTICAL); pop.setBackgroundColor(Color.WHITE); pop.setPadding(dp(18),dp(18),dp(18),dp(10));
        pop.addView(tv("筛选" + curRankTab, 16, 0xff12324B, true));
        pop.addView(tv("排序方式", 12, 0xff999999, false));
        final String[] sorts = {"综合排序","销量优先","星级优先","粉丝最多","竞价最高"};
        // The loop below writes one chip per entry, and applying reads them all.
        final TextView[] sTvs = new TextView[sorts.length];
        final LinearLayout sRow = row(); sRow.setPadding(0,dp(8),0,0);
        for (int i = 0; i < sorts.length; i++) {
            final int idx = i; final String s = sorts[i];
            // curSort only ever holds one of these labels, so exactly one chip starts highlighted.
            boolean on = s.equals(curSort);
            TextView c = tv(s, 11, on ? 0xff0E7A63 : 0xff666666, false);
            c.setGravity(Gravity.CENTER);
            c.setBackground(round(on ? 0x140E9F8E : 0x11000000, 12));
            c.setPadding(dp(10),dp(6),dp(10),dp(6));
            sTvs[i] = c;
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                for (int j = 0; j < sTvs.length; j++) {
                    boolean a = (j == idx);
                    sTvs[j].setBackground(round(a ? 0x140E9F8E : 0x11000000, 12));
                    sTvs[j].setTextColor(a ? 0xff0E7A63 : 0xff666666);
                }
            }});
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2,-2); cp.rightMargin = dp(8); sRow.addView(c, cp);
        }
        pop.addView(sRow);
        // 筛选（仅店铺/工作室榜单显示平台保障/新店）
        final boolean hasFilter = !"打手".equals(curRankTab);
        final TextView[] fTvs = hasFilter ? new TextView[3] : null;
        final String[] fks = hasFilter ? new String[]{"全部", "平台保障", "新店"} : null;
        if (hasFilter) {
            // Any tab that is not 商家 here is 工作室, since 打手 never reaches this block.
            String filterLabel = "商家".equals(curRankTab) ? "商家类型" : "工作室类型";
            pop.addView(tv(filterLabel, 12, 0xff999999, false));
            final LinearLayout fRow = row(); fRow.setPadding(0,dp(8),0,0);
            for (int i = 0; i < fks.length; i++) {
                final int idx = i; final String k = fks[i];
                // A curFilter kept from another tab still preselects here, because both club tabs
                // use the same three keys.
                boolean on = k.equals(curFilter);
                TextView c = tv(k, 11, on ? 0xff0E7A63 : 0xff666666, false);
                c.setGravity(Gravity.CENTER); c.setBackground(round(on ? 0x140E9F8E : 0x11000000, 12));
                c.setTextColor(on ? 0xff0E7A63 : 0xff666666); c.setPadding(dp(12),dp(6),dp(12),dp(6));
                fTvs[i] = c;
                c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    for (int j = 0; j < fTvs.length; j++) {
                        boolean a = (j == idx);
                        fTvs[j].setBackground(round(a ? 0x140E9F8E : 0x11000000, 12));
                        fTvs[j].setTextColor(a ? 0xff0E7A63 : 0xff666666);
                    }
                }});
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2,-2); cp.rightMargin = dp(8); fRow.addView(c, cp);
            }
            pop.addView(fRow);
        }
        LinearLayout bRow = row(); bRow.setPadding(0,dp(16),0,0);
        TextView reset = tv("重置", 13, 0xff666666, false); reset.setBackground(round(0x11000000,10)); reset.setGravity(Gravity.CENTER); reset.setPadding(0,dp(10),0,dp(10));
        bRow.addView(reset, new LinearLayout.LayoutParams(0,-2,1));
        TextView ok = tv("确定", 13, 0xffFFFFFF, true); ok.setBackground(round(0xff0E9F8E,10)); ok.setGravity(Gravity.CENTER); ok.setPadding(0,dp(10),0,dp(10));
        LinearLayout.LayoutParams okp = new LinearLayout.LayoutParams(0,-2,1); okp.leftMargin = dp(10); bRow.addView(ok, okp);
        pop.addView(bRow);
        // Reset restores the defaults and rebuilds straight away, without reading the chips.
        reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { curSort="综合排序"; curFilter="全部"; dlg.dismiss(); refreshList(); } });
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Applying reads the choice back from the chip text colour, because the chip listeners
            // only repaint and store nothing. 0xff0E7A63 must stay the one selected colour the chips
            // paint, or the pick is lost. If no chip has it, curSort keeps its old value.
            for (int j = 0; j < sTvs.length; j++) { if (sTvs[j].getCurrentTextColor() == 0xff0E7A63) curSort = sorts[j]; }
            if (fTvs != null && fks != null) {
                for (int j = 0; j < fTvs.length; j++) { if (fTvs[j].getCurrentTextColor() == 0xff0E7A63) curFilter = fks[j]; }
            }
            dlg.dismiss(); refreshList();
        }});
        dlg.setContentView(pop);
        // The window is made full width and bottom-aligned with a transparent background, so only
        // the white panel shows as a bottom sheet. getWindow can return null, hence the guard.
        if (dlg.getWindow() != null) { dlg.getWindow().setLayout(-1, WindowManager.LayoutParams.WRAP_CONTENT); dlg.getWindow().setGravity(Gravity.BOTTOM); dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
        dlg.show();
    }

    private void refreshList() {
        // Each call discards every old card and rebuilds from fresh MockData lists, so nothing
        // from an earlier tab or filter carries over.
        listBox.removeAllViews();
        // One timestamp serves the whole refresh, so every comparator call sees the same bid for a
        // name and the sort order stays consistent.
        long now = System.currentTimeMillis();
        if ("打手".equals(curRankTab)) {
            // The sort works on this copy, not on the list MockData returns.
            List<Daren> list = new ArrayList<Daren>(MockData.darens());
            addMyBids(list, now);
            // 只按竞价降序排列
            Collections.sort(list, new Comparator<Daren>() { public int compare(Daren a, Daren b) {
                double ab = MockData.bidDailyOf(a.name, now);
                double bb = MockData.bidDailyOf(b.name, now);
                return Double.compare(bb, ab);
            }});
            if (list.isEmpty()) { listBox.addView(emptyTip("暂无打手参与排行")); }
            else { for (Daren d : list) listBox.addView(darenCard(d, now)); }
            return;
        }
        List<Club> list = new ArrayList<Club>();
        if ("商家".equals(curRankTab)) {
            list.addAll(MockData.clubs());
            addMyBids(list, now, "商家");
        } else {
            list.addAll(MockData.studios());
            addMyBids(list, now, "工作室");
        }
        // 默认按竞价降序排列
        Collections.sort(list, new Comparator<Club>() { public int compare(Club a, Club b) {
            double ab = MockData.bidDailyOf(a.name, now);
            double bb = MockData.bidDailyOf(b.name, now);
            return Double.compare(bb, ab);
        }});
        // 按筛选条件过滤
        List<Club> filtered = new ArrayList<Club>();
        for (Club c : list) {
            if ("全部".equals(curFilter)) filtered.add(c);
            else if ("平台保障".equals(curFilter) && c.badge != null && c.badge.contains("平台保障")) filtered.add(c);
            else if ("新店".equals(curFilter) && c.badge != null && c.badge.contains("新店")) filtered.add(c);
        }
        // 再按 curSort 二次排序
        if ("销量优先".equals(curSort)) {
            // b minus a sorts descending: "1.2万" (12000) goes before "月销3,200" (3200).
            Collections.sort(filtered, new Comparator<Club>() { public int compare(Club a, Club b) { return soldNum(b.sold) - soldNum(a.sold); }});
        } else if ("粉丝最多".equals(curSort)) {
            Collections.sort(filtered, new Comparator<Club>() { public int compare(Club a, Club b) { return fansNum(b.fans) - fansNum(a.fans); }});
        } else if ("星级优先".equals(curSort)) {
            // Ratings are compared as plain ints, highest first, so a synthetic entry's 50
            // competes directly with real ratings.
            Collections.sort(filtered, new Comparator<Club>() { public int compare(Club a, Club b) { return b.rating - a.rating; }});
        }
        // The empty message is a configured prefix followed by the current tab key.
        if (filtered.isEmpty()) { listBox.addView(emptyTip(MockData.cfg("TuTuClubView_S1") + curRankTab)); }
        else { for (Club c : filtered) listBox.addView(clubCard(c)); }
    }

    /** 如果有竞价，把"我的店铺/工作室"加入对应榜单 */
    private void addMyBids(List<Club> list, long now, String type) {
        // The user's own entry is appended only while its bid is above zero, and before the sort,
        // so it takes a place by bid like any other. The names passed here must be the ones
        // bidDailyOf knows for the user.
        if ("商家".equals(type) && MockData.bidDailyOf("我的店铺", now) > 0) list.add(syntheticClub("我的店铺"));
        if ("工作室".equals(type) && MockData.bidDailyOf("我的工作室", now) > 0) list.add(syntheticClub("我的工作室"));
    }
    /** 查询当前用户的竞价，不向榜单添加条目 */
    private void addMyBids(List<Daren> list, long now) {
        String rn = Session.realName;
        // With no real name in Session there is nothing to look up, so the method returns at once.
        if (rn == null || rn.isEmpty()) return;
        MockData.bidDailyOf(rn, now);
    }
    private Club syntheticClub(String name) {
        Club c = new Club();
        c.name = name; c.badge = MockData.cfg("badgePlatform",""); c.rating = 50;
        c.fans = "—"; c.sold = "—"; c.masters = "—";
        c.descs = MockData.cfgArr("myShopDescs");
        c.imgIdx = 0; c.goods = new ArrayList<Goods>();
        return c;
    }

    /**
     * names and keys are parallel: index i of names, keys, tv and ind all belong to the same tab.
     */
    private View rankTabs() {
        final String[] names = {"商家排行榜","工作室排行榜","打手排行榜"};
        final String[] keys = {"商家","工作室","打手"};
        LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setBackgroundColor(Color.WHITE);
        row.setPadding(dp(0), dp(6), dp(0), dp(6));
        final TextView[] tv = new TextView[3];
        final View[] ind = new View[3];
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER);
            col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            tv[i] = tv(names[i], 16, 0xff12324B, true);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2,-2); tp.bottomMargin = dp(4); tv[i].setLayoutParams(tp);
            ind[i] = new View(ctx); ind[i].setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(3)));
            col.addView(tv[i]); col.addView(ind[i]);
            col.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Switching tabs keeps curSort and curFilter, so a filter picked on one club tab
                // still applies on the other.
                curRankTab = keys[idx];
                if (searchHintTv != null) searchHintTv.setText("搜索" + curRankTab);
                // The tapped tab gets the accent colour and a visible underline, and the others go
                // back to dark text and a transparent underline.
                for (int j = 0; j < 3; j++) { tv[j].setTextColor(j==idx ? 0xff0E9F8E : 0xff12324B); ind[j].setBackgroundColor(j==idx ? 0xff0E9F8E : Color.TRANSPARENT); }
                refreshList();
            }});
            row.addView(col);
        }
        // Sets the starting highlight on index 0, which must match the initial curRankTab.
        for (int i=0;i<3;i++){ tv[i].setTextColor(i==0? 0xff0E9F8E : 0xff12324B); ind[i].setBackgroundColor(i==0? 0xff0E9F8E : Color.TRANSPARENT); }
        // The divider is 1 raw pixel high, not 1 dp.
        View div = new View(ctx); div.setLayoutParams(new LinearLayout.LayoutParams(-1,1)); div.setBackgroundColor(0xffEEEEEE);
        LinearLayout root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL);
        root.addView(row); root.addView(div);
        return root;
    }

    /**
     * Centred grey text with 40 dp of padding above and below, used when a list has no entries.
     */
    private TextView emptyTip(String s) { TextView t = tv(s, 13, 0xff999999, false); t.setGravity(Gravity.CENTER); t.setPadding(0,dp(40),0,dp(40)); return t; }

    /** 打手排行榜卡片 */
    private View darenCard(final Daren d, long now) {
        // now comes from refreshList, so the bid shown on the card is the same value used to rank
        // it.
        LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(Color.WHITE,12)); card.setPadding(dp(12),dp(12),dp(12),dp(10));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1,-2); cp.topMargin=dp(8); card.setLayoutParams(cp);
        // 头部：头像 + 名字 + 所属俱乐部
        LinearLayout head = row(); head.setGravity(Gravity.CENTER_VERTICAL);
        // The avatar drawable is picked by d.imgIdx through TuTuImgs.goods.
        ImageView av = new ImageView(ctx); av.setImageResource(TuTuImgs.goods(d.imgIdx)); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(40),dp(40)); ap.rightMargin=dp(8); head.addView(av, ap);
        LinearLayout info = new LinearLayout(ctx); info.setOrientation(LinearLayout.VERTICAL); info.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        // The gender is appended after two spaces only when present. A null club is shown as
        // "独立打手".
        info.addView(tv(d.name + (d.gender!=null?"  "+d.gender:""), 16, 0xff12324B, true));
        info.addView(tv("所属俱乐部：" + (d.club!=null?d.club:"独立打手"), 11, 0xff999999, false));
        head.addView(info);
        head.addView(tv(d.price, 14, 0xffFF7A45, true));
        card.addView(head);
        // 标签
        LinearLayout tags = row(); tags.setPadding(0,dp(8),0,0);
        // With null tags the row stays empty but is still added, keeping the spacing the same.
        if (d.tags != null) for (String t : d.tags) {
            TextView pill = tv(t, 10, 0xff0E7A63, false); pill.setBackground(round(0x1A0E9F8E,8));
            pill.setPadding(dp(6),dp(3),dp(6),dp(3));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2,-2); pp.rightMargin=dp(6); tags.addView(pill, pp);
        }
        card.addView(tags);
        // 竞价金额
        double bid = MockData.bidDailyOf(d.name, now);
        // The configured pattern gets a double, so it must hold a format specifier that accepts
        // one, or String.format throws. A bid of zero or less shows "竞价 -".
        TextView bidTv = tv(bid > 0 ? String.format(MockData.cfg("TuTuClubView_S2"), bid) : "竞价 -", 11, 0xffFF7A45, true);
        bidTv.setPadding(0,dp(8),0,0); card.addView(bidTv);
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The player screen is opened by name, so names must identify entries.
            TuTuDarenHomeActivity.start(ctx, d.name);
        }});
        return card;
    }

    /**
     * Keeps only the digits and the decimal point before parsing and counts "万" as ten thousand, so
     * "月销3,200" gives 3200 and "1.2万" gives 12000. Null, "—" or text with no digits gives 0, as does
     * unparsable text, through the caught exception. Synthetic entries therefore sort last by sales.
     */
    private int soldNum(String s) { if (s==null) return 0; try { String n = s.replaceAll("[^0-9.]",""); return n.isEmpty()?0:(int) Math.round(Double.parseDouble(n) * (s.contains("万")?10000:1)); } catch(Exception e){return 0;} }
    /**
     * Fan counts follow the same parsing as sales, so "1.5万" gives 15000.
     */
    private int fansNum(String s) { return soldNum(s); }

    /**
     * Builds one tappable club card from top to bottom: a head row, a stats row, optional
     * description chips and an optional goods strip.
     */
    private View clubCard(final Club c) {
        LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(Color.WHITE,12)); card.setPadding(dp(12),dp(12),dp(12),dp(10));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1,-2); cp.topMargin=dp(8); card.setLayoutParams(cp);
        // 头部：头像 + 认证 + 名称 + 极速接单
        LinearLayout head = row(); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(ctx); av.setImageResource(TuTuImgs.goods(c.imgIdx)); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(40),dp(40)); ap.rightMargin=dp(8); head.addView(av, ap);
        // The badge chip is always added, even for an empty badge such as a synthetic entry may
        // carry.
        TextView badge = tv(c.badge, 8, 0xff0E7A63, true); badge.setBackground(round(0x1A0E9F8E,6)); badge.setPadding(dp(5),dp(2),dp(5),dp(2));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2,-2); bp.rightMargin=dp(6); head.addView(badge, bp);
        head.addView(tv(c.name, 16, 0xff12324B, true));
        TextView fast = tv("⚡极速接单", 9, 0xffFF7A45, true); fast.setBackground(round(0x1AFF7A45,6)); fast.setPadding(dp(5),dp(2),dp(5),dp(2));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2,-2); fp.leftMargin=dp(6); head.addView(fast, fp);
        card.addView(head);
        // 统计行
        LinearLayout stat = row(); stat.setPadding(0,dp(4),0,0);
        stat.addView(tv(c.fans + "  ", 10, 0xff999999, false));
        stat.addView(tv(c.sold + "  ", 10, 0xff999999, false));
        stat.addView(tv(c.masters + "  ", 10, 0xff999999, false));
        // This reads the bid at a fresh time, not the timestamp refreshList sorted with. The int
        // cast drops the fraction, so 12.9 shows as "竞价¥12".
        double bid = MockData.bidDailyOf(c.name, System.currentTimeMillis());
        stat.addView(tv(bid > 0 ? "竞价¥"+(int)bid : "竞价-", 10, 0xffFF7A45, false));
        card.addView(stat);
        // 描述标签
        if (c.descs != null) {
            // Skipped when descs is null. Each chip is kept to a single line.
            LinearLayout dr = row(); dr.setPadding(0,dp(6),0,0);
            for (String d : c.descs) {
                TextView dl = tv(d, 9, 0xff0E7A63, false); dl.setBackground(round(0x140E9F8E,6));
                dl.setPadding(dp(6),dp(3),dp(6),dp(3)); dl.setSingleLine();
                LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-2,-2); dp2.rightMargin=dp(6); dr.addView(dl, dp2);
            }
            card.addView(dr);
        }
        // 商品横滑
        if (c.goods != null && !c.goods.isEmpty()) {
            // The strip appears only when there are goods, and it scrolls sideways when the cards
            // are wider than the screen.
            HorizontalScrollView hs = new HorizontalScrollView(ctx);
            LinearLayout hr = row(); hr.setPadding(0,dp(8),0,0);
            for (Goods g : c.goods) hr.addView(miniGoods(g));
            hs.addView(hr); card.addView(hs);
        }
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The club screen is opened by name.
            TuTuClubHomeActivity.start(ctx, c.name);
        }});
        return card;
    }

    /**
     * Builds one goods tile, 96 dp wide, with an image, a title, a price and a tap target.
     */
    private View miniGoods(final Goods g) {
        LinearLayout v = new LinearLayout(ctx); v.setOrientation(LinearLayout.VERTICAL); v.setBackground(round(0xffF5F7FA,8)); v.setPadding(dp(6),dp(6),dp(6),dp(8));
        ImageView im = new ImageView(ctx); im.setImageResource(TuTuImgs.goods(g.imgIdx)); im.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.addView(im, new LinearLayout.LayoutParams(dp(96), dp(64)));
        // The fixed 96 dp width with at most two lines keeps titles under the image at the same
        // width.
        TextView t = tv(g.title, 8, 0xff1A2233, false); t.setMaxLines(2);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(96),-2); tp.topMargin=dp(4); v.addView(t, tp);
        v.addView(tv(g.price, 12, 0xffFF4D4F, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2,-2); lp.rightMargin=dp(8); v.setLayoutParams(lp);
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            // Goods open by id, unlike clubs and players, which open by name.
            TuTuGoodsDetailActivity.start(ctx, g.id);
        }});
        return v;
    }
}
