/*
 * Shell activity with a five-item bottom bar. When no user is logged in, it sends the user to
 * login and closes; otherwise it starts a background data refresh and message polling, inflates
 * the layout, builds the bar and shows tab 0. switchTab builds a fresh view for the chosen tab
 * each time and restyles the bar. The middle item opens the publish page instead of switching
 * tabs. buildTabbar must run before switchTab, because switchTab reads the tabs array and the
 * middle-item views that it fills.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.LoginActivity;
import com.ixnerex.app.R;
import com.ixnerex.app.Session;

/**
 * 图途 · 主壳：底部 5 tab = 看商品 / 看需求 / 发布商单 / 排行榜 / 我的。
 * Activity 只做容器：用 FrameLayout 承载各 tab 的 View，底部 tabbar 切换展示。
 */
public class TuTuMainActivity extends Activity {

    private FrameLayout content;     // 各 tab 内容承载区
    private LinearLayout tabbar;
    /**
     * Indexed in bar order. For every item except index 2, child 0 is the glyph and child 1 is the
     * name, and switchTab depends on that order.
     */
    private View[] tabs = new View[5];
    private TextView midText;   // 发布文字（激活变色）
    private View midCenter;     // 发布按钮（激活变化）
    private int cur = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user id of 0 means not logged in; the return skips all setup, so no layout or polling
        // is started.
        if (Session.getUserId(this) == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        com.ixnerex.app.tutu.model.MockData.refreshAsync(this); // 启动时拉取商品/配置/资料
        MsgCenter.start(getApplicationContext()); // 未读轮询与通知
        setContentView(R.layout.activity_tutu_main);
        // 进入时始终隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        content = (FrameLayout) findViewById(R.id.tutu_tab_content);
        tabbar = (LinearLayout) findViewById(R.id.tutu_tabbar);
        buildTabbar();
        // 默认进"看商品"页
        switchTab(0);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 3 dp at density 1.5 is
     * 4.5 + 0.5 = 5.0, which gives 5.
     */
    int dp(int v) {
        return (int)(v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 底栏：5 个弹性项（看商品 / 看需求 / 发布商单 / 排行榜 / 我的）；
     * 「发布商单」用向上探出的水滴形按钮，点击打开发布页而不切换 tab。
     */
    private void buildTabbar() {
        // Clipping is turned off on the bar and its parent so the middle button, pushed above the
        // bar by a negative margin, is drawn in full.
        tabbar.setClipChildren(false);
        if (tabbar.getParent() instanceof ViewGroup)
            ((ViewGroup) tabbar.getParent()).setClipChildren(false);  // 不裁掉上浮的发布按钮
        String[] tabNames = {"看商品", "看需求", "发布商单", "排行榜", "我的"};
        String[] glyphs = {"\uD83C\uDFE0", "\uD83D\uDCCB", "\u2795", "\uD83C\uDFC6", "\uD83D\uDC64"};
        for (int i = 0; i < 5; i++) {
            LinearLayout tab = new LinearLayout(this);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            // Zero width with weight 1 splits the bar into five equal widths.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            tab.setLayoutParams(lp);

            TextView gTv = new TextView(this);
            gTv.setText(glyphs[i]); gTv.setGravity(Gravity.CENTER);
            TextView nTv = new TextView(this);
            nTv.setText(tabNames[i]); nTv.setGravity(Gravity.CENTER);

            if (i == 2) {
                // 发布 = 水滴形按钮 + 下方文字
                tab.setClipChildren(false); tab.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                WaterDropBtn btn = new WaterDropBtn(this);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
                // Moving the button up by 24 dp puts its drawn baseline (baseY = 24 dp in onDraw)
                // level with the bar's top edge, so only the bump rises above the bar.
                bp.topMargin = -dp(24);               // 向上探出顶边
                tab.addView(btn, bp);
                midCenter = btn;                      // 未激活态：整按钮变浅
                midText = nTv; nTv.setTextSize(10); nTv.setTextColor(0xFF8A8F99);  // 灰色未激活态
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tp.topMargin = dp(-1);                // 文字上移对齐主项
                tab.addView(nTv, tp);
            } else {
                gTv.setTextSize(17); nTv.setTextSize(10); nTv.setTextColor(0xFF8A8F99);  // 灰色未激活态
            }

            final int idx = i;
            // The middle item has no glyph child; its button and name were already added in the
            // branch above.
            if (i != 2) { tab.addView(gTv); tab.addView(nTv); }   // 中间按钮分支里已添文字
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The publish item starts another activity and returns, so the current tab and
                    // its highlight stay unchanged.
                    if (idx == 2) { TuTuPublishActivity.start(TuTuMainActivity.this); return; }
                    switchTab(idx);
                }
            });
            tabs[i] = tab;
            tabbar.addView(tab);
        }
    }

    /**
     * 水滴形按钮：顶边为向上隆起的曲线，曲线以下整片铺白并描细边；
     * 中央黄色圆 + 白色加号。
     */
    private class WaterDropBtn extends View {
        private final Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint yellow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        WaterDropBtn(Context c) {
            super(c);
            white.setColor(0xFFFFFFFF);
            yellow.setColor(0xFFFFD400);
            cross.setColor(0xFFFFFFFF); cross.setStrokeWidth(dp(4));
            cross.setStrokeCap(Paint.Cap.ROUND);
            edge.setColor(0xFFEBEEF0); edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(dp(2));
        }
        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // Two cubic curves rise from the flat ends at baseY to a peak amp (15 dp) higher at
            // the centre. The white fill then closes down to the bottom corners.
            float baseY = dp(24), amp = dp(15);
            Path path = new Path();
            path.moveTo(0, baseY);
            path.cubicTo(w * 0.24f, baseY, w * 0.34f, baseY - amp, w * 0.5f, baseY - amp);
            path.cubicTo(w * 0.66f, baseY - amp, w * 0.76f, baseY, w, baseY);  // 波峰回落到两侧
            Path fill = new Path(path);                        // 曲线以下整片白
            fill.lineTo(w, h); fill.lineTo(0, h); fill.close();
            cv.drawPath(fill, white);
            cv.drawPath(path, edge);                          // 顶边细描边
            // 中央黄色圆 + 小加号
            float cy = baseY + dp(8), r = dp(17);
            cv.drawCircle(w * 0.5f, cy, r, yellow);
            cv.drawLine(w * 0.5f - dp(6), cy, w * 0.5f + dp(6), cy, cross);
            cv.drawLine(w * 0.5f, cy - dp(6), w * 0.5f, cy + dp(6), cross);
        }
    }

    /** 切换 tab：换内容 + 高亮底栏 + 中央按钮随选中态变淡 */
    void switchTab(int idx) {
        cur = idx;
        // The previous tab view is dropped, and a new one is built on every switch, including a
        // switch to the tab already shown.
        content.removeAllViews();
        View v;
        switch (idx) {
            case 0: v = new TuTuPlatformView(this).build(); break;          // 看商品
            case 1: v = new TuTuNeedView(this).build(); break;              // 看需求
            // Reached only when a caller passes 2; the bar's own handler opens the publish page
            // instead.
            case 2: v = new TuTuGirlZoneView(this).build(); break;          // 女神区
            case 3: v = new TuTuClubView(this).build(); break;              // 排行榜
            default: v = new TuTuMineView(this).build(); break;             // 我的
        }
        content.addView(v, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 底栏高亮：选中态变主色 + 加粗，未选中保持灰色
        for (int i = 0; i < 5; i++) {
            boolean sel = i == idx;
            if (i == 2) {                                // 中央发布按钮：文字变色 + 按钮未选中时变淡
                if (midText != null) {
                    midText.setTextColor(sel ? 0xFFFFB020 : 0xFF8A8F99);
                    midText.setTypeface(Typeface.defaultFromStyle(sel ? Typeface.BOLD : Typeface.NORMAL));
                }
                // When not selected, the middle button is dimmed to 0.85 alpha rather than
                // recoloured.
                if (midCenter != null) midCenter.setAlpha(sel ? 1f : 0.85f);   // 未选中微透一档
                continue;
            }
            LinearLayout t = (LinearLayout) tabs[i];
            // These casts rely on the glyph-then-name child order set up in buildTabbar.
            TextView gt = (TextView) t.getChildAt(0), nt = (TextView) t.getChildAt(1);
            int c = sel ? 0xFF0E9F8E : 0xFF8A8F99;       // 主色；灰色
            nt.setTextColor(c);
            nt.setTypeface(Typeface.defaultFromStyle(sel ? Typeface.BOLD : Typeface.NORMAL));
            gt.setAlpha(sel ? 1f : 0.55f);
        }
    }
}
