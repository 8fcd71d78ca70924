/*
 * Builds the TuTu home screen as a view tree made entirely in code, using MockData for goods,
 * colours and banner text. build() puts a fixed top bar above a vertical ScrollView whose content
 * column (root) receives, in order, the header sections, the type tabs, the platform segments, the
 * migrate banner, the goods grid and the coupon bar. Two pieces of state, curType and curPlatform,
 * drive the screen: tab and segment clicks change them and then call refreshChips, refreshHeader
 * and refreshGoods to restyle the controls, show or hide the header sections and rebuild the grid.
 * build() must run first, because the refresh methods use fields it assigns.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.R;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

/**
 * TuTu首页。全部以代码构建View，数据走假数据（MockData）。
 */
public class TuTuHomeView {

    private final Activity ctx;
    /**
     * root is the scrollable content column that every add* section appends to. goodsBox is the
     * container that refreshGoods empties and refills.
     */
    private LinearLayout root, goodsBox;
    /**
     * curType and curPlatform start as 推荐 and 全部, which means no filtering. The initial styling in
     * addTypeTabs and addPlatformSegs is hard-coded to match these two starting values.
     */
    private String curType = "推荐";
    private String curPlatform = "全部";
    /**
     * These hold the header sections that refreshHeader shows only for 推荐. They are null until
     * build() has created them, which is why refreshHeader checks each one.
     */
    private View mBanner, mEntries, mGameRow, mNotice, mTopClub, mTopTitle, mMigrate;
    /**
     * These hold the tab and segment TextViews that refreshChips restyles. They have no null
     * checks, so refreshChips is safe only after addTypeTabs and addPlatformSegs have run.
     */
    private TextView tabRec, tabHuhang, tabDashen, segAll, segPc, segMobile;

    public TuTuHomeView(Activity ctx) { this.ctx = ctx; }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating. For
     * example, at density 2.75, dp(10) is 27.5 + 0.5 = 28.0, which gives 28.
     */
    int dp(int v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    /**
     * Returns a new solid drawable each time, so no two views share the same background instance.
     * The radius is given in dp and converted here.
     */
    GradientDrawable round(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    GradientDrawable grad(int idx, int radiusDp) {
        // The modulo wraps idx around the length of GRADS, so any non-negative index picks a valid
        // entry. If GRADS had 3 entries, idx 4 would use entry 1. The chosen int[] is used as the
        // colour stops of a top-left to bottom-right gradient.
        int[] cc = MockData.GRADS[idx % MockData.GRADS.length];
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, cc);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    public View build() {
        LinearLayout main = new LinearLayout(ctx);
        main.setOrientation(LinearLayout.VERTICAL);
        // The layout params throughout use -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
        main.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addTopBar(main);

        ScrollView sv = new ScrollView(ctx);
        sv.setFillViewport(true);
        // 滚动内容填满 ScrollView 视口。
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView is a FrameLayout, so its child takes FrameLayout params. The height is
        // wrap-content so the column can grow taller than the viewport and scroll.
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));

        // The order of these calls is the order the sections appear on screen, because each one
        // appends to root. addGoodsFlow calls refreshGoods, which needs the goodsBox it has just
        // created.
        addBanner();
        addEntries();
        addGameRow();
        addNoticeBar();
        addTopClub();
        addTypeTabs();
        addPlatformSegs();
        addMigrateBanner();
        addGoodsFlow();
        addCouponBar();

        // A height of 0 with weight 1 makes the scroll view take all the height left below the top
        // bar.
        main.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        // Places the scroll position at the top when the tree is first built.
        sv.scrollTo(0, 0);
        return main;
    }

    /**
     * Creates a horizontal row that is full width and wraps its height. Many sections start from
     * it and then override padding or layout params.
     */
    LinearLayout row() {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return r;
    }

    TextView tv(String s, int sizeSp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        // setTextSize(float) treats the value as sp, so text scales with the user's font setting.
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return t;
    }

    void toast(String s) { Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show(); }

    // ===== 顶栏 =====
    private void addTopBar(LinearLayout parent) {
        LinearLayout r = row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(6), dp(12), dp(14), dp(4));
        r.setFocusableInTouchMode(true);  // 搜索框不抢焦点，键盘不自动弹出。
        r.setFocusable(true);

        // Logo
        ImageView logo = new ImageView(ctx);
        // The logo has a fixed size of 122x58 dp, and FIT_CENTER scales the image to fit inside
        // that box without cropping.
        logo.setImageResource(R.mipmap.zyy_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(dp(122), dp(58));
        lp1.rightMargin = dp(10);
        r.addView(logo, lp1);

        // 搜索框。本页只是入口，点一下跳到搜索页。
        LinearLayout searchBox = new LinearLayout(ctx);
        searchBox.setBackground(round(0xFFFFFFFF, 17));
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(dp(12), 0, dp(12), 0);
        // Zero width with weight 1 makes the search box take all the row width the logo and its
        // margin leave free.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, dp(34), 1);
        r.addView(searchBox, lp2);
        searchBox.addView(tv("🔍", 13, 0xFF9AA5A0, false));
        EditText et = new EditText(ctx);
        et.setHint("守夜人口琴🔥");
        et.setHintTextColor(0xFF9AA5A0);
        et.setTextSize(13);
        et.setTextColor(0xFF12324B);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setSingleLine(true);
        et.setFocusable(false);     // 不能真的输入，只做入口。
        et.setClickable(true);
        et.setOnClickListener(new View.OnClickListener() {
            // A tap on the read-only field opens TuTuSearchActivity with a fixed initial string.
            // Nothing typed here is ever passed on, because the field cannot be focused.
            @Override public void onClick(View v) { TuTuSearchActivity.start(ctx, "代练陪练"); }
        });
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, -1, 1);
        lp3.leftMargin = dp(8);
        searchBox.addView(et, lp3);

        parent.addView(r);
    }

    // ===== 3 个横幅卡片 =====
    private View bannerCard(String t1, String t2, int bg, int c1, int c2, float w) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackground(round(bg, 14));
        c.setPadding(dp(5), dp(5), dp(5), dp(5));
        c.addView(tv(t1, 13, c1, true));
        c.addView(tv(t2, 8, c2, false));
        // The width comes from the weight w. With the weights 1.2, 1 and 1 used in addBanner, the
        // first card gets 1.2/3.2 = 37.5% of the free width and each of the others 31.25%. Every
        // card, including the last, keeps an 8 dp right margin.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(46), w);
        p.rightMargin = dp(8);
        c.setLayoutParams(p);
        return c;
    }

    private void addBanner() {
        LinearLayout r = row();
        r.setPadding(dp(12), dp(8), dp(12), 0);
        // The first card uses weight 1.2, so it is slightly wider than the other two.
        r.addView(bannerCard("女陪天花板版", "甜蜜双姬都在这里", 0xFFF3D9FF, 0xFF5B3A8E, 0xFF8A6BB8, 1.2f));
        r.addView(bannerCard("掌易特勤处", "SECRET SERVICE", 0xFFD9F5EF, 0xFF0E7A63, 0xFF3FA98F, 1f));
        r.addView(bannerCard("定制单", "SPECIFY", 0xFFFFE0E8, 0xFFB8446A, 0xFFD77E99, 1f));
        // 切换类型时与其它首页页眉一起隐藏。
        mBanner = r;
        root.addView(r);
    }

    // ===== 3 个入口 =====
    private View entry(String icon, String label, int bg) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView iv = tv(icon, 22, 0xFF12324B, false);
        iv.setGravity(Gravity.CENTER);
        // A corner radius of 27 dp on a 54 dp square turns the icon background into a circle.
        iv.setBackground(round(bg, 27));
        c.addView(iv, new LinearLayout.LayoutParams(dp(54), dp(54)));
        TextView lb = tv(label, 12, 0xFF12324B, false);
        lb.setGravity(Gravity.CENTER);
        c.addView(lb);
        return c;
    }

    private void addEntries() {
        LinearLayout r = row();
        r.setPadding(dp(14), dp(12), dp(14), 0);
        // Each entry opens its own activity. These views are created only once, so the listeners
        // are attached only once.
        final View e1 = entry("🛠", "战备工具", 0xFFD9F5EF);
        final View e2 = entry("👩", "女陪专区", 0xFFFFE0E8);
        final View e3 = entry("🎮", "更多游戏", 0xFFEDE4FF);
        e1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TuTuToolsActivity.start(ctx); }
        });
        e2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TuTuGirlZoneActivity.start(ctx); }
        });
        e3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TuTuMoreGamesActivity.start(ctx); }
        });
        r.addView(e1);
        r.addView(e2);
        r.addView(e3);
        // The whole row is stored, so refreshHeader hides all three entries together.
        mEntries = r;
        root.addView(r);
    }

    // ===== 游戏卡片横排 =====
    private View gameCard(String emoji, String n, String c, int idx) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // The card's gradient is chosen by idx through grad, so the cards in addGameRow get
        // successive gradients.
        card.setBackground(grad(idx, 12));
        card.setPadding(dp(8), dp(4), dp(6), dp(4));
        TextView ic = tv(emoji, 17, 0xFFFFFFFF, false);
        ic.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(dp(26), dp(26));
        p1.rightMargin = dp(6);
        card.addView(ic, p1);
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(tv(n, 11, 0xFFFFFFFF, true));
        info.addView(tv(c, 8, 0xE0FFFFFF, false));
        // The text column takes the leftover width, which pushes the › glyph to the right edge of
        // the fixed 104x46 dp card.
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(tv("›", 18, 0xE0FFFFFF, false));
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(dp(104), dp(46));
        p2.rightMargin = dp(8);
        card.setLayoutParams(p2);
        return card;
    }

    private void addGameRow() {
        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        // The overlay scrollbar is drawn inside the content instead of adding padding. A
        // HorizontalScrollView lets cards beyond the screen width be reached by swiping.
        hsv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        LinearLayout r = row();
        r.setPadding(dp(12), dp(12), dp(12), 0);
        r.addView(gameCard("🎯", "无畏契约", "枪法特训", 0));
        r.addView(gameCard("⚔️", "英雄联盟", "游戏搭子", 1));
        r.addView(gameCard("⚡", "打手畅玩", "0元购", 2));
        hsv.addView(r);
        // The scroller itself is stored, not the inner row, so hiding it also removes its padding
        // and space.
        mGameRow = hsv;
        root.addView(hsv);
    }

    private void addNoticeBar() {
        LinearLayout r = row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(round(0xFFFFF3D6, 8));
        r.setPadding(dp(12), dp(7), dp(12), dp(7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = dp(12);
        lp.rightMargin = dp(12);
        lp.topMargin = dp(10);
        r.setLayoutParams(lp);
        r.addView(tv("📣", 12, 0xFF12324B, false));
        // The notice text is read from MockData.cfg under a fixed key. Zero width with weight 1
        // lets long text wrap within the space left after the icon.
        TextView t = tv(MockData.cfg("TuTuHomeView_S1"), 12, 0xFF6B4A00, false);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
        lp2.leftMargin = dp(8);
        r.addView(t, lp2);
        root.addView(r);
        mNotice = r;
    }

    // ===== TOP 俱乐部 =====
    private View clubChip(String name, int i) {
        // The chip is fixed at 84x64 dp. It is styled only by name, and every chip shows the same
        // small label above that name.
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackground(round(0xFF10243A, 10));
        c.setPadding(dp(10), dp(10), dp(10), dp(10));
        c.addView(tv("平台前十", 8, 0xFF3BE0C0, false));
        c.addView(tv(name, 12, 0xFFFFFFFF, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(84), dp(64));
        lp.rightMargin = dp(8);
        c.setLayoutParams(lp);
        return c;
    }

    private View topClubChip(String name, int idx) {
        View chip = clubChip(name, idx);
        chip.setClickable(true);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip's name is captured and passed to TuTuClubHomeActivity, so each chip
                // opens the club it shows.
                TuTuClubHomeActivity.start(ctx, name);
            }
        });
        return chip;
    }

    private void addTopClub() {
        LinearLayout t = row();
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(14), dp(14), dp(14), 0);
        t.addView(tv("TOP俱乐部", 16, 0xFF12324B, true), new LinearLayout.LayoutParams(0, -2, 1));
        t.addView(tv("↻ 换一换", 12, 0xFF666666, false));
        // The title row and the chip scroller are separate views stored in separate fields, and
        // refreshHeader must hide both.
        mTopTitle = t;
        root.addView(t);

        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        LinearLayout r = row();
        r.setPadding(dp(12), dp(8), dp(12), 0);
        r.addView(topClubChip("九度电竞", 0));
        r.addView(topClubChip("小软喵", 1));
        r.addView(topClubChip("路亚电竞", 2));
        r.addView(topClubChip("星穹创游", 3));
        r.addView(topClubChip("蓝瑞电竞", 4));
        hsv.addView(r);
        mTopClub = hsv;
        root.addView(hsv);
    }

    // ===== 类型 + 平台筛选 =====
    private TextView chipTab(String s, final boolean isType) {
        final TextView tv = tv(s, 16, 0xFF666666, false);
        tv.setPadding(0, dp(8), dp(22), dp(8));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // isType decides which state field the label is written into, so one factory
                // serves both kinds of control. The text of each tab is also its state value and
                // its filter value.
                if (isType) curType = s; else curPlatform = s;
                refreshChips();
                // refreshHeader is needed here because header visibility depends only on curType.
                // The platform segment listeners skip it because they never change curType.
                refreshHeader();
                refreshGoods();
            }
        });
        return tv;
    }

    private void refreshChips() {
        // Each control is active exactly when its label equals the current state. A state value
        // that matches no control would leave all of them inactive.
        setChip(tabRec, "推荐".equals(curType));
        setChip(tabHuhang, "护航".equals(curType));
        setChip(tabDashen, "打手".equals(curType));
        setSeg(segAll, "全部".equals(curPlatform));
        setSeg(segPc, "端游".equals(curPlatform));
        setSeg(segMobile, "手游".equals(curPlatform));
    }

    // 只有「推荐」显示横幅、快捷入口、游戏卡片、公告、TOP 俱乐部和搬运公告；
    // 护航 / 打手隐藏这些页眉。
    private void refreshHeader() {
        // The value is computed once and applied to every header section. In practice, 护航 or 打手
        // collapses them with GONE so they take no space, and 推荐 restores them.
        int rec = "推荐".equals(curType) ? View.VISIBLE : View.GONE;
        if (mBanner != null) mBanner.setVisibility(rec);
        if (mEntries != null) mEntries.setVisibility(rec);
        if (mGameRow != null) mGameRow.setVisibility(rec);
        if (mNotice != null) mNotice.setVisibility(rec);
        if (mTopClub != null) mTopClub.setVisibility(rec);
        if (mTopTitle != null) mTopTitle.setVisibility(rec);
        if (mMigrate != null) mMigrate.setVisibility(rec);
    }

    private void setChip(TextView tv, boolean active) {
        // The active style (dark colour, bold, 17 sp) is the same style addTypeTabs gives tabRec
        // at creation time.
        tv.setTextColor(active ? 0xFF12324B : 0xFF666666);
        tv.setTypeface(Typeface.defaultFromStyle(active ? Typeface.BOLD : Typeface.NORMAL));
        tv.setTextSize(active ? 17 : 16);
    }

    private void setSeg(TextView tv, boolean active) {
        tv.setTextColor(active ? 0xFFFFFFFF : 0xFF666666);
        // Each call replaces the background with a fresh drawable: teal when the segment is
        // active, a faint translucent grey when it is not.
        tv.setBackground(round(active ? 0xFF0E9F8E : 0x11000000, 14));
    }

    private void addTypeTabs() {
        LinearLayout r = row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(16), dp(8), dp(16), 0);
        tabRec = chipTab("推荐", true);
        // This pre-applies the active style to 推荐 because curType starts as 推荐. refreshChips is
        // not called during build.
        tabRec.setTextSize(17);
        tabRec.setTextColor(0xFF12324B);
        tabRec.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tabHuhang = chipTab("护航", true);
        tabDashen = chipTab("打手", true);
        r.addView(tabRec);
        r.addView(tabHuhang);
        r.addView(tabDashen);
        TextView fast = tv("⚡ 一键开玩", 12, 0xFF0E9F8E, true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        // The weighted label fills the rest of the row to the right of the three tabs. The type
        // row itself is not stored in a field, so it stays visible for every type.
        r.addView(fast, p);
        root.addView(r);
    }

    private void addPlatformSegs() {
        LinearLayout r = row();
        r.setPadding(dp(16), dp(4), dp(16), 0);
        segAll = tv("全部", 12, 0xFFFFFFFF, false);
        segAll.setGravity(Gravity.CENTER);
        // 全部 starts with the active teal style to match the initial curPlatform, and the other two
        // segments start inactive.
        segAll.setBackground(round(0xFF0E9F8E, 14));
        segAll.setPadding(dp(16), dp(6), dp(16), dp(6));
        segAll.setOnClickListener(new View.OnClickListener() {
            // These listeners update only the platform state, the segment styling and the grid.
            // They leave the header untouched.
            @Override public void onClick(View v) { curPlatform = "全部"; refreshChips(); refreshGoods(); }
        });
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-2, -2);
        pa.rightMargin = dp(10);
        r.addView(segAll, pa);
        segPc = tv("端游", 12, 0xFF666666, false);
        segPc.setGravity(Gravity.CENTER);
        segPc.setBackground(round(0x11000000, 14));
        segPc.setPadding(dp(16), dp(6), dp(16), dp(6));
        segPc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { curPlatform = "端游"; refreshChips(); refreshGoods(); }
        });
        LinearLayout.LayoutParams ppc = new LinearLayout.LayoutParams(-2, -2);
        ppc.rightMargin = dp(10);
        r.addView(segPc, ppc);
        segMobile = tv("手游", 12, 0xFF666666, false);
        segMobile.setGravity(Gravity.CENTER);
        segMobile.setBackground(round(0x11000000, 14));
        segMobile.setPadding(dp(16), dp(6), dp(16), dp(6));
        segMobile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { curPlatform = "手游"; refreshChips(); refreshGoods(); }
        });
        r.addView(segMobile);
        root.addView(r);
    }

    // ===== 搬运公告 =====
    private void addMigrateBanner() {
        // This builds a plain LinearLayout with its own margin params instead of using row(). Its
        // default horizontal orientation places the text column and the button side by side.
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(round(0xFF10243A, 10));
        r.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = dp(12);
        lp.rightMargin = dp(12);
        lp.topMargin = dp(10);
        r.setLayoutParams(lp);
        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(LinearLayout.VERTICAL);
        // Both lines of text are read from MockData.cfg under fixed keys.
        left.addView(tv(MockData.cfg("TuTuHomeView_S2"), 13, 0xFFFFD166, true));
        left.addView(tv(MockData.cfg("TuTuHomeView_S3"), 10, 0xB0FFFFFF, false));
        r.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        TextView btn = tv("立即前往 ›", 12, 0xFF3BE0C0, true);
        btn.setBackground(round(0x2200E5CC, 14));
        btn.setPadding(dp(12), dp(6), dp(12), dp(6));
        r.addView(btn);
        root.addView(r);
        // The banner is stored so refreshHeader can hide it outside 推荐.
        mMigrate = r;
    }

    // ===== 商品 2 列流 =====
    private void addGoodsFlow() {
        goodsBox = new LinearLayout(ctx);
        goodsBox.setOrientation(LinearLayout.VERTICAL);
        goodsBox.setPadding(dp(10), dp(8), dp(10), 0);
        root.addView(goodsBox);
        // Fills the grid once with the initial state. Later clicks call refreshGoods again on the
        // same goodsBox.
        refreshGoods();
    }

    private void refreshGoods() {
        // Clearing first means each refresh rebuilds the grid from scratch instead of appending to
        // it.
        goodsBox.removeAllViews();
        List<Goods> all = MockData.goods();
        List<Goods> list = new ArrayList<>();
        for (Goods g : all) {
            // 推荐 lets every type through. Otherwise g.type must equal curType exactly, and goods
            // with a null type are skipped. The platform check works the same way with 全部. For
            // example, 护航 with 手游 keeps only goods that have both values.
            if (!"推荐".equals(curType) && !curType.equals(g.type)) continue;
            if (!"全部".equals(curPlatform) && !curPlatform.equals(g.platform)) continue;
            list.add(g);
        }
        // When no goods match, a single centred message replaces the grid and no rows are built.
        if (list.isEmpty()) {
            TextView empty = tv("该分类下暂无商品", 13, 0xFF999999, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(30), 0, dp(30));
            goodsBox.addView(empty);
            return;
        }
        // 2 列
        for (int i = 0; i < list.size(); i += 2) {
            LinearLayout row = row();
            final Goods g1 = list.get(i);
            View c1 = goodsCard(g1);
            row.addView(c1, new LinearLayout.LayoutParams(0, -2, 1));
            if (i + 1 < list.size()) {
                final Goods g2 = list.get(i + 1);
                View c2 = goodsCard(g2);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
                lp2.leftMargin = dp(6);
                row.addView(c2, lp2);
            } else {
                // An empty spacer with weight 1 keeps a lone last card at half width instead of
                // stretching it across the row.
                row.addView(new View(ctx), new LinearLayout.LayoutParams(0, 0, 1));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get a top margin, so the gap appears only between rows.
            if (i > 0) lp.topMargin = dp(8);
            goodsBox.addView(row, lp);
        }
    }

    private View goodsCard(final Goods g) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(0xFFFFFFFF, 12));
        card.setPadding(dp(8), dp(8), dp(8), dp(10));

        // 图片区
        FrameLayout img = new FrameLayout(ctx);
        img.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(140)));
        ImageView iv = new ImageView(ctx);
        // TuTuImgs.goods maps the goods' imgIdx to the image shown. CENTER_CROP fills the 140 dp
        // tall area and crops any overflow.
        iv.setImageResource(TuTuImgs.goods(g.imgIdx));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // 类型标签（左上 overlay）
        TextView tag = tv(g.type, 9, 0xFFFFFFFF, true);
        tag.setBackground(round(0x66000000, 8));
        tag.setPadding(dp(6), dp(2), dp(6), dp(2));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2);
        tp.leftMargin = dp(6);
        tp.topMargin = dp(6);
        img.addView(tag, tp);
        card.addView(img);

        // 标题
        TextView title = tv(g.title, 11, 0xFF1A2233, false);
        // The title is capped at two lines so cards with long titles keep a bounded height.
        title.setMaxLines(2);
        LinearLayout.LayoutParams tpa = new LinearLayout.LayoutParams(-1, -2);
        tpa.topMargin = dp(6);
        card.addView(title, tpa);

        // 价格行
        LinearLayout priceRow = row();
        // Bottom gravity lines the small unit text up with the lower edge of the larger price
        // text.
        priceRow.setGravity(Gravity.BOTTOM);
        priceRow.setPadding(0, dp(4), 0, 0);
        priceRow.addView(tv(g.price, 16, 0xFFFF4D4F, true));
        TextView unit = tv(g.unit, 10, 0xFF999999, false);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
        up.leftMargin = dp(2);
        priceRow.addView(unit, up);
        card.addView(priceRow);

        // 销量、评分
        LinearLayout metaRow = row();
        metaRow.setPadding(0, dp(2), 0, 0);
        // sold and rating are each added only when they are non-null and non-empty, so the meta
        // row can end up with zero, one or two labels.
        if (g.sold != null && !g.sold.isEmpty()) metaRow.addView(tv(g.sold, 10, 0xFF999999, false));
        if (g.rating != null && !g.rating.isEmpty()) {
            TextView ra = tv(g.rating, 10, 0xFF0E9F8E, false);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            rp.leftMargin = dp(6);
            metaRow.addView(ra, rp);
        }
        card.addView(metaRow);

        // 俱乐部
        TextView club = tv("🏪 " + g.clubName, 10, 0xFF666666, false);
        club.setSingleLine(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = dp(3);
        card.addView(club, cp);

        card.setOnClickListener(new View.OnClickListener() {
            // The captured goods' id is passed to TuTuGoodsDetailActivity, so each card opens its
            // own item.
            @Override public void onClick(View v) { TuTuGoodsDetailActivity.start(ctx, g.id); }
        });
        return card;
    }

    // ===== 底部优惠券条 =====
    private void addCouponBar() {
        LinearLayout r = row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(round(0xFFFFE9E5, 8));
        r.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = dp(12);
        lp.rightMargin = dp(12);
        lp.topMargin = dp(10);
        // The bottom margin leaves space at the end of the scroll content. This bar is not stored
        // in a field, so it stays visible for every type.
        lp.bottomMargin = dp(14);
        r.setLayoutParams(lp);
        // The offer text is read from MockData.cfg under a fixed key. It takes the weighted width,
        // which pushes the action label to the right edge.
        r.addView(tv(MockData.cfg("TuTuHomeView_S4"), 12, 0xFFB02A20, true), new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(tv("去体验 ›", 12, 0xFFB02A20, true));
        root.addView(r);
    }
}
