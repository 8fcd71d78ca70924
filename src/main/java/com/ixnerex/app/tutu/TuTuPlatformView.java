/*
 * Builds the marketplace hall screen in code and keeps it in step with one selection: curIdx,
 * curSection, curSub, curGame and curFilter. That screen holds an ad carousel, a notice line,
 * category, sub-category and game tab rows, and a two-column goods grid. A click changes the
 * selection, then reruns refresh methods that fetch through Api or HttpApi on a worker thread.
 * Those methods fall back to MockData lists when a call throws or returns null, and post the
 * result to the main thread. Each posted result is checked against the selection it was fetched
 * for and dropped if that selection has changed. build() must run before any refresh method,
 * because the refreshes write into the boxes it creates. The goods grid pages twenty records at a
 * time into cloudGoods, which keeps at most four hundred.
 */
package com.ixnerex.app.tutu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.R;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台大厅视图：顶栏 + 筛选入口 + 分类标签行 + 搜索框 + 广告轮播 + 公告条 + 商品网格。
 * needMode=true 时为需求模式：分类、子分类、徽标与搜索文案按需求切换，不显示顶栏与筛选入口。
 */
public class TuTuPlatformView {

    /**
     * Hosting activity; it is the Context for every view, for the Api and HttpApi calls and for
     * the activity starts.
     */
    private final Activity ctx;

    /** 需求模式：分类/子分类/搜索文案按需求切换 */
    protected final boolean needMode;
    /**
     * In need mode these replace MockData.SECTIONS as the category tabs; entry i pairs with entry
     * i of NEED_MAP_SECTION, so the two arrays must keep the same length and order.
     */
    protected static final String[] NEED_SECTIONS = {"找代陪练", "求购账号", "求租账号", "求购装备"};
    /** 需求分类对应的商品分类 */
    protected static final String[] NEED_MAP_SECTION = {"代练陪练", "账号交易", "账号租赁", "皮肤道具"};

    /**
     * Main-thread handler; every background fetch posts its result through it, and the auto
     * refresh and ad flip loops run on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 当前章节：0-3 分类章节（所有模式用同一套），-1=全部 */
    private int curIdx = 0;
    /**
     * The constructor overwrites this with 全部, so a new hall always opens on the all tab.
     */
    private String curSection = MockData.SECTIONS[0];
    /** 当前选中的游戏 tab（"游戏"或具体游戏名） */
    private String curGame = "游戏";
    /** 当前二级分类标签 */
    private String curSub = "全部";
    /** UI 筛选标签: ""=无, "fav"=收藏, "boost"=推荐, "new"=新发 */
    private String curFilter = "";
    /** 云端收藏商品 ID 集合 */
    private Set<Integer> favIds = null;
    /** 已渲染的商品条数 */
    private int renderedCount = 0;

    /**
     * The live pulse cycle; its stop step posts this same field again, so the loop keeps going
     * only while this holds the current runnable.
     */
    private Runnable hallBlinkTask;

    /**
     * Kept apart from handler so stopHallBlink can clear every pending pulse post with
     * removeCallbacksAndMessages(null) without touching the refresh and ad flip posts.
     */
    private final Handler hallBlinkHandler = new Handler(Looper.getMainLooper());

    /**
     * Pulses the hall button between full and 86% size, each swing lasting 400 ms, for 10 seconds,
     * then rests 10 seconds and starts again. It calls stopHallBlink first, so the second call
     * (once from headerBar, again on attach) does not stack two animator pairs or two timer
     * chains.
     */
    private void startHallBlink() {
        stopHallBlink();
        hallBlinkTask = new Runnable() {
            @Override public void run() {
                // With no button, as in need mode where no header is built, the cycle ends here
                // and nothing is rescheduled.
                if (hallBtnRef == null) return;
                // New animators every cycle; the previous pair has already been cancelled and
                // dropped by stopHallBlink.
                hallScaleX = ObjectAnimator.ofFloat(hallBtnRef, "scaleX", 1f, 0.86f);
                hallScaleY = ObjectAnimator.ofFloat(hallBtnRef, "scaleY", 1f, 0.86f);
                hallScaleX.setDuration(400); hallScaleY.setDuration(400);
                hallScaleX.setRepeatCount(ObjectAnimator.INFINITE); hallScaleY.setRepeatCount(ObjectAnimator.INFINITE);
                hallScaleX.setRepeatMode(ObjectAnimator.REVERSE); hallScaleY.setRepeatMode(ObjectAnimator.REVERSE);
                hallScaleX.start(); hallScaleY.start();
                // 10秒后停止，再过10秒重启
                hallBlinkHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // stopHallBlink clears every pending post on hallBlinkHandler, which is
                        // why the restart is posted only after it returns.
                        stopHallBlink();
                        hallBlinkHandler.postDelayed(hallBlinkTask, 10000);
                    }
                }, 10000);
            }
        };
        // The first cycle runs at once instead of being posted, so the pulse starts without delay.
        hallBlinkTask.run();
    }

    /**
     * Cancels both animators and sets the button back to normal scale, since a cancel mid-swing
     * would leave it shrunk.
     */
    private void stopHallBlink() {
        if (hallScaleX != null) { hallScaleX.cancel(); hallScaleX = null; }
        if (hallScaleY != null) { hallScaleY.cancel(); hallScaleY = null; }
        if (hallBtnRef != null) {
            hallBtnRef.setScaleX(1f);
            hallBtnRef.setScaleY(1f);
        }
        // Drops both a pending stop step and a pending restart, so a detach ends the cycle fully.
        hallBlinkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Interval between automatic goods refreshes; it is also the delay before the first one after
     * attach.
     */
    private static final long AUTO_REFRESH_MS = 30_000;
    private Runnable autoRefreshTask;
    /** 自动刷新时一次拉回的已加载页数；0 = 普通刷新（回到第一页） */
    private int autoRefreshPages = 0;
    /**
     * Schedules a task that runs every 30 seconds. Each run asks refreshGoods to refetch all
     * curPage pages in one request: with three pages loaded, that is one request for 60 records
     * from page 1. The task reposts itself even when it skipped or the refresh threw, so only
     * stopAutoRefresh ends the loop.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();
        autoRefreshTask = new Runnable() {
            @Override
            public void run() {
                // 仅在无筛选且非加载更多时刷新
                if (!isLoadingMore && curFilter.length() == 0) {
                    // The refresh reloads every page loaded so far and keeps the cards until its
                    // reply, so the content keeps its height. The restore is posted so it runs
                    // after the call has been laid out.
                    int scrollY = goodsScroll != null ? goodsScroll.getScrollY() : 0;
                    try {
                        // refreshGoods reads this and sets it back to 0 within the same call, so
                        // the page count applies to this refresh only.
                        autoRefreshPages = curPage;
                        refreshGoods();
                        // 恢复滚动位置
                        if (goodsScroll != null) {
                            final ScrollView sc = goodsScroll;
                            final int savedY = scrollY;
                            sc.post(new Runnable() {
                                @Override
                                public void run() {
                                    sc.scrollTo(0, savedY);
                                }
                            });
                        }
                    } catch (Exception e) {}
                }
                // Reposting from inside run keeps a single pending instance, which stopAutoRefresh
                // removes by this same reference.
                handler.postDelayed(this, AUTO_REFRESH_MS);
            }
        };
        // The first run waits a full interval, so attaching does not fetch again right on top of
        // the fetch made by build().
        handler.postDelayed(autoRefreshTask, AUTO_REFRESH_MS);
    }
    /**
     * Removing the callback and clearing the field makes a later startAutoRefresh begin one fresh
     * chain instead of adding a second.
     */
    private void stopAutoRefresh() {
        if (autoRefreshTask != null) {
            handler.removeCallbacks(autoRefreshTask);
            autoRefreshTask = null;
        }
    }

    /**
     * Opens the hall in goods mode.
     */
    public TuTuPlatformView(Activity ctx) { this(ctx, false); }

    /**
     * Starts on the 全部 tab with curIdx -1; cloudSection, the tab highlight and the sub-category
     * row all read -1 as no category chosen. No views exist until build() runs.
     */
    public TuTuPlatformView(Activity ctx, boolean needMode) {
        this.ctx = ctx;
        this.needMode = needMode;
        this.curIdx = -1;
        this.curSection = "全部";
    }

    /**
     * Category list for the current mode; its indexes are the curIdx values 0 to 3 used by
     * selectSection, refreshSubCats and loadItemTypes.
     */
    private String[] sections() { return needMode ? NEED_SECTIONS : MockData.SECTIONS; }
    /** 分类 tab：全部 + 各分类（皮肤道具显示为皮肤充值） */
    private String[] tabLabels() {
        // 第一个 tab 叫"全部"，内部 curIdx=-1，其余 1:1 对应 sections()
        String[] secs = sections();
        // One slot more than the sections for the leading all tab, so tab i shows section i - 1.
        String[] out = new String[secs.length + 1];
        out[0] = "全部";
        // Only the label changes; curSection still holds 皮肤道具, and provideBadge and
        // shouldUseSkinDetail accept both names.
        for (int i = 0; i < secs.length; i++) out[i + 1] = "皮肤道具".equals(secs[i]) ? "皮肤充值" : secs[i];
        return out;
    }
    /**
     * The all tab is detected by the section name, not by curIdx, so selectAll and selectSection
     * always set the two together.
     */
    private boolean isAllSection() { return "全部".equals(curSection); }
    /** 辅助 section (ads/notice)：全部时用第一个子分类的结果 */
    private String auxSection() { return isAllSection() ? sections()[0] : curSection; }
    /** 云端 section：需求模式映射到对应商品分类，否则用当前分类；未选分类时为全部 */
    private String cloudSection() {
        // In goods mode the mapping is skipped and curSection is returned; in need mode index 1,
        // for example, turns 求购账号 into 账号交易.
        if (curIdx < 0 || curIdx >= NEED_MAP_SECTION.length) return "全部";
        return needMode ? NEED_MAP_SECTION[curIdx] : curSection;
    }

    /**
     * Column of grid rows; renderGoods and appendGoodsRows write here, and the paging code treats
     * each child as one row of up to two goods.
     */
    private LinearLayout goodsBox;
    /**
     * Sub-category chip row; it is filled only for category index 0 or 3 and left empty otherwise.
     */
    private LinearLayout subCatBox;
    /**
     * Game tab row, rebuilt by refreshSubTabs on every selection change and after every goods
     * reply.
     */
    private LinearLayout subTabBox;
    /**
     * Games seen per section, in first-seen order. Only replies fetched with the 游戏 tab add to it,
     * so choosing one game narrows the grid but not the tab row.
     */
    private final Map<String, LinkedHashSet<String>> gamesCacheBySection = new HashMap<>();
    /** 五个筛选标签文字, 用于 highlight 切换 */
    private TextView[] filterViews;
    /** 五个筛选项的容器，用于切换背景高亮 */
    private LinearLayout[] filterItems;
    /**
     * The vertical scroll around the middle content; the scroll listener measures its child to
     * trigger paging, and the auto refresh saves and restores its offset.
     */
    private ScrollView goodsScroll;

    // ——分页加载状态——
    /** 已加载的云端商品记录 */
    private List<Goods> cloudGoods = null;
    /**
     * Highest page loaded; loadMore asks for curPage + 1, and the auto refresh refetches pages 1
     * to curPage as one request.
     */
    private int curPage = 1;
    /**
     * Stops the scroll listener, which fires on every scroll step, from starting a second page
     * load while one is out.
     */
    private boolean isLoadingMore = false;
    /**
     * Cleared when a reply is shorter than asked; loadMore then does nothing until refreshGoods
     * sets it again.
     */
    private boolean hasMore = true;
    private LinearLayout adBox;
    /**
     * Created in build(); refreshNotices, selectAll and the paging code check these for null
     * before writing to them.
     */
    private TextView noticeText, searchHint, loadMoreTip;
    private java.util.List<String> itemTypesForGame = null;

    /**
     * Records per page; a reply with fewer than this many ends paging.
     */
    private static final int PAGE_SIZE = 20;
    /** 内存中最多保留的商品条数 */
    private static final int MAX_KEEP = 400;

    /**
     * Assembles the screen from top to bottom. In need mode the header and filter rows are left
     * out. Inside goodsScroll, the middle column holds, in order, the ad box, notice bar,
     * sub-category row, game tab row, goods grid and load-more tip. Once the tree exists, it
     * starts every initial fetch and ties the timers to window attachment.
     */
    public View build() {
        LinearLayout root = TuTuUi.col(ctx);
        root.setBackgroundColor(0xFFF0F6F4);

        // 1. 顶栏（图标 + "昨日累计服务" + 抢单大厅按钮）
        if (!needMode) root.addView(headerBar());

        // 1.5 筛选入口行（收藏 | 推荐 | 新发 | 陪练 | 账号）
        if (!needMode) root.addView(filterEntryBar());

        // 2. 分类 tab（全部 + 各分类）
        root.addView(sectionBar());

        // 3. 搜索框：点击进入独立搜索页
        root.addView(searchRow());

        // 4. 中部可滚动内容（广告 / 公告 / 子分类横滚 / 游戏横滚 / 商品 2 列网格）
        goodsScroll = new ScrollView(ctx);
        // Stretches the content to at least the viewport height, so a short grid or the
        // empty-state text still fills the screen.
        goodsScroll.setFillViewport(true);
        LinearLayout mid = TuTuUi.col(ctx);
        mid.setPadding(TuTuUi.dp(ctx, 10), TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 10), TuTuUi.dp(ctx, 16));
        // adBox is assigned inline here; renderAds fills it later, once the ads arrive.
        mid.addView(adBox = TuTuUi.col(ctx));
        mid.addView(noticeBar());
        subCatBox = TuTuUi.row(ctx);
        subCatBox.setPadding(0, TuTuUi.dp(ctx, 4), 0, TuTuUi.dp(ctx, 4));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same shorthand is used for every layout
        // param in this class.
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = TuTuUi.dp(ctx, 8);
        HorizontalScrollView subScroll = new HorizontalScrollView(ctx);
        subScroll.setHorizontalScrollBarEnabled(false);
        // Wrap-content width lets the chip row grow past the screen edge, which is what gives the
        // horizontal scroll something to scroll.
        subScroll.addView(subCatBox, new FrameLayout.LayoutParams(-2, -2));
        mid.addView(subScroll, subLp);
        // subTabBox: 游戏 tab 横向滚动行
        subTabBox = TuTuUi.row(ctx);
        subTabBox.setPadding(0, TuTuUi.dp(ctx, 4), 0, TuTuUi.dp(ctx, 4));
        HorizontalScrollView tabScroll = new HorizontalScrollView(ctx);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(subTabBox, new FrameLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(-1, -2);
        tabLp.topMargin = TuTuUi.dp(ctx, 8);
        mid.addView(tabScroll, tabLp);
        goodsBox = TuTuUi.col(ctx);
        mid.addView(goodsBox);
        // Starts blank; refreshGoods sets the loading text and updateLoadMoreTip the final state.
        loadMoreTip = TuTuUi.tv(ctx, "", 12, 0xFF999999, false);
        loadMoreTip.setGravity(Gravity.CENTER);
        loadMoreTip.setPadding(0, TuTuUi.dp(ctx, 14), 0, TuTuUi.dp(ctx, 6));
        mid.addView(loadMoreTip);
        goodsScroll.addView(mid);
        // 滚动到距底 120dp 以内时加载下一页
        goodsScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                // The listener can fire before the boxes exist, hence the null checks.
                if (goodsScroll == null || goodsBox == null) return;
                View child = goodsScroll.getChildAt(0);
                if (child == null) return;
                // Pixels left below the visible window. With content 3000 px tall, scrollY 1900
                // and a 1000 px viewport, this gives 100. That falls inside the 120 dp band at any
                // density of 1 or more, so it starts loadMore.
                int dist = child.getBottom() - (goodsScroll.getScrollY() + goodsScroll.getHeight());
                // loadMore ignores calls while a load is out or no pages remain, so firing on
                // every scroll step is harmless.
                if (dist <= TuTuUi.dp(ctx, 120)) loadMore();
            }
        });
        // Zero height with weight 1 gives the scroll all the height left below the fixed bars.
        root.addView(goodsScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // These fetches run on separate threads and may finish in any order.
        refreshAds();
        refreshNotices();
        refreshSubCats();
        refreshSubTabs(); // 加载游戏分类行
        refreshGoods();
        // Acts only when curIdx is 3, which a new hall, starting at -1, never is.
        loadItemTypes();

        // 附着到窗口时开启 30 秒自动刷新，分离时停止
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // The timers live only while the view is in a window, so a detached hall makes no
            // background requests and holds no pending posts; they start again on attach.
            @Override public void onViewAttachedToWindow(View v) {
                startAutoRefresh(); startHallBlink();
                // A pending flip is removed before the repost, so repeated attaches leave one flip
                // chain, not two.
                if (autoFlip != null) { handler.removeCallbacks(autoFlip); handler.postDelayed(autoFlip, 4000); }
            }
            @Override public void onViewDetachedFromWindow(View v) {
                stopAutoRefresh(); stopHallBlink();
                // The autoFlip field is kept, so the next attach can post the same runnable again.
                if (autoFlip != null) handler.removeCallbacks(autoFlip);
            }
        });
        return root;
    }

    // 抢单大厅按钮的缩放闪烁
    private ObjectAnimator hallScaleX, hallScaleY;
    /**
     * Set by headerBar; it stays null in need mode, which turns the pulse into a no-op.
     */
    private View hallBtnRef;

    // ================= 顶栏：图标 + "昨日累计服务" + 抢单大厅按钮 =================
    private LinearLayout headerBar() {
        // Builds the white 68 dp top bar: the trimmed launcher icon, yesterday's served count and
        // the grab-hall button. The count starts from MockData.cfg, and a worker thread replaces
        // it from HttpApi.activeStats. The button is stored in hallBtnRef and its pulse starts at
        // once.
        final Context c = ctx;
        LinearLayout bar = TuTuUi.row(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, TuTuUi.dp(c, 68)));
        bar.setPadding(TuTuUi.dp(c, 12), 0, TuTuUi.dp(c, 12), 0);

        // 图标：裁掉四周透明边后按 FIT_CENTER 显示
        ImageView ic = new ImageView(c);
        // A null result from the trim, on any decode error, falls back to the plain mipmap
        // resource.
        Bitmap trimmed = trimmedLauncher();
        if (trimmed != null) {
            ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ic.setImageBitmap(trimmed);
        } else {
            ic.setImageResource(R.mipmap.ic_launcher);
        }
        bar.addView(ic, new LinearLayout.LayoutParams(TuTuUi.dp(c, 72), TuTuUi.dp(c, 72)));

        // 中段两行文字："昨日累计服务" + 人数
        LinearLayout mid = TuTuUi.col(c);
        mid.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, -2, 1);
        midLp.leftMargin = TuTuUi.dp(c, 12);
        mid.addView(TuTuUi.tv(c, "昨日累计服务", 13, 0xFF12324B, false));
        // Shows the configured default until the network value arrives.
        final TextView yesterdayView = TuTuUi.tv(c, MockData.cfg("yesterdayServed", "0人"), 12, 0xFF8A97A6, false);
        yesterdayView.setPadding(TuTuUi.dp(c, 1), TuTuUi.dp(c, 2), 0, 0);
        mid.addView(yesterdayView);
        bar.addView(mid, midLp);
        // 异步拉真实昨日活跃数（失败则不改动默认值）
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject r = HttpApi.activeStats(c);
                if (r == null) return;
                // optInt returns -1 when the key is absent or not a number, and the check below
                // treats any negative value as no data.
                final int n = r.optInt("yesterdayActive", -1);
                if (n < 0) return;
                // Views may only be changed on the main thread, so the text update is posted
                // there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { yesterdayView.setText(n + "人"); }
                });
            }
        }).start();

        // 抢单大厅入口
        TextView fb = TuTuUi.tv(c, "\u26A1 抢单大厅", 14, 0xFFFFFFFF, true);
        GradientDrawable fbBg = TuTuUi.round(c, 0xFFFF7A2F, 20);
        fbBg.setStroke(TuTuUi.dp(c, 1), 0xFFFF9A5F);
        fb.setBackground(fbBg);
        fb.setGravity(Gravity.CENTER);
        fb.setPadding(TuTuUi.dp(c, 14), TuTuUi.dp(c, 7), TuTuUi.dp(c, 14), TuTuUi.dp(c, 7));
        fb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TuTuGrabHallActivity.start(c);
            }
        });
        bar.addView(fb, new LinearLayout.LayoutParams(-2, -2));
        // The button must be stored before startHallBlink runs, because its runnable returns
        // without animating while hallBtnRef is null.
        hallBtnRef = fb;
        startHallBlink();

        return bar;
    }

    /** 加载 ic_launcher 并裁掉四周透明边 */
    private Bitmap trimmedLauncher() {
        // Crops the launcher icon to the box of pixels whose alpha is above 16. For a 192 px icon
        // whose visible pixels span 20 to 171 on both axes, the crop is 152 by 152 at (20, 20).
        // Any exception returns null, and the caller then uses the resource directly.
        try {
            Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
            if (src == null) return null;
            int w = src.getWidth(), h = src.getHeight();
            // One ARGB int per pixel, so the array holds width times height entries.
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The unsigned shift by 24 leaves the alpha as 0 to 255; only alpha above 16
                    // counts as visible, so faint halo pixels are cropped away too.
                    if ((px[y * w + x] >>> 24) > 16) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            // With no visible pixel at all, the source is returned rather than a crop of nothing.
            if (maxX < 0) return src;
            int cw = maxX - minX + 1, ch = maxY - minY + 1;
            // Crops only when the box is at least 3 px narrower or shorter than the source, so an
            // icon with a 1 px clear border on each side is kept as it is.
            if (cw < w - 2 || ch < h - 2) return Bitmap.createBitmap(src, minX, minY, cw, ch);
            return src;
        } catch (Exception e) { return null; }
    }

    /** 发单三按钮，当前未被 build() 引用。 */
    @SuppressWarnings("unused")
    private LinearLayout publishEntryBar() {
        final Activity c = ctx;
        LinearLayout bar = TuTuUi.row(c);
        bar.setPadding(TuTuUi.dp(c, 10), TuTuUi.dp(c, 10), TuTuUi.dp(c, 10), TuTuUi.dp(c, 10));
        final String[] txts = {"打手发单", "工作室发单", "商家发单"};
        int[] grads = {0xFF3D7EF7, 0xFF9B5CFF, 0xFFFF9F3A};
        // 各按钮要求的 Session.cur 身份值
        final int[] requireRoles = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = TuTuUi.col(c);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(TuTuUi.round(c, grads[i], 14));
            cell.setPadding(0, TuTuUi.dp(c, 10), 0, TuTuUi.dp(c, 10));
            TextView tv = TuTuUi.tv(c, txts[i], 15, 0xFFFFFFFF, true);
            tv.setGravity(Gravity.CENTER);
            cell.addView(tv);
            TextView tip = TuTuUi.tv(c, "发单快速入口", 10, 0xE6FFFFFF, false);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, TuTuUi.dp(c, 2), 0, 0);
            cell.addView(tip);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i < 2) lp.rightMargin = TuTuUi.dp(c, 10);
            cell.setLayoutParams(lp);
            final int idx = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // 身份校验
                    if (Session.cur != requireRoles[idx]) {
                        TuTuUi.alert(c, "⚠️", 0xFF3D7EF7, "身份校验未通过",
                                "您当前的身份不是【" + Session.NAMES[requireRoles[idx]] + "】，不能从这里进入发单！",
                                "知道了", null, ""); return;
                    }
                    TuTuPublishActivity.start(c);
                }
            });
            bar.addView(cell);
        }
        return bar;
    }
    // 筛选入口行：收藏 | 推荐 | 新发 | 陪练 | 账号
    private LinearLayout filterEntryBar() {
        // Builds five equal-width cells. filters[i] pairs with icons[i] and labels[i], and
        // updateFilterHighlight repeats the same key order, so these arrays must change together.
        // Each label and cell is kept in filterViews and filterItems for highlighting.
        final Activity c = ctx;
        LinearLayout bar = TuTuUi.row(c);
        bar.setBackgroundColor(0xFFDFF7F0);
        bar.setPadding(TuTuUi.dp(c, 4), TuTuUi.dp(c, 10), TuTuUi.dp(c, 4), TuTuUi.dp(c, 10));
        String[] icons = {"⭐", "🚀", "🆕", "💃", "📱"};
        String[] labels = {"收藏商品", "推荐商品", "新发商品", "陪练专区", "账号选购"};
        final String[] filters = {"fav", "boost", "new", "pei", "account"};
        filterViews = new TextView[5];
        filterItems = new LinearLayout[5];
        for (int i = 0; i < 5; i++) {
            // Copied to a final local so each click listener captures its own cell's index.
            final int idx = i;
            LinearLayout cell = TuTuUi.col(c);
            cell.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.leftMargin = TuTuUi.dp(c, 2); lp.rightMargin = TuTuUi.dp(c, 2);
            cell.setLayoutParams(lp);
            TextView ic = TuTuUi.tv(c, icons[i], 22, 0xFF555555, false);
            ic.setGravity(Gravity.CENTER);
            cell.addView(ic);
            TextView lb = TuTuUi.tv(c, labels[i], 10, 0xFF666666, false);
            lb.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
            lp2.topMargin = TuTuUi.dp(c, 4);
            cell.addView(lb, lp2);
            filterViews[i] = lb;
            filterItems[i] = cell;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onFilterClick(filters[idx]); }
            });
            bar.addView(cell);
        }
        return bar;
    }
    /**
     * The pei and account keys are shortcuts that change the category selection and never become
     * curFilter. The other three toggle, so clicking the active one clears it. Only the favourites
     * filter fetches from the server. Boost and new re-filter the goods already in cloudGoods
     * without a network call.
     */
    private void onFilterClick(final String filter) {
        if ("pei".equals(filter)) {
            // selectSection(0) fetches with curSub 全部; the refetch below uses 陪练, so the first
            // reply is dropped when its sub-category no longer matches.
            if (curIdx != 0) selectSection(0);
            curSub = "陪练";
            curFilter = "";
            updateFilterHighlight();
            refreshSubCats();
            refreshSubTabs();
            refreshGoods();
            return;
        }
        if ("account".equals(filter)) {
            curFilter = "";
            updateFilterHighlight();
            selectSection(1); // 跳到第 2 个分类
            return;
        }
        if (curFilter.equals(filter)) {
            curFilter = "";
        } else {
            curFilter = filter;
        }
        updateFilterHighlight();
        if ("fav".equals(curFilter)) {
            // Dropping the old set makes every activation of the favourites filter fetch a fresh
            // list.
            favIds = null;
            loadFavoritesThenFilter();
        } else {
            renderFilteredGoods();
        }
    }
    /**
     * Does nothing in need mode, where filterEntryBar is never built and filterViews stays null.
     * The i < 5 bound keeps i inside the local key array.
     */
    private void updateFilterHighlight() {
        if (filterViews == null) return;
        String[] filters = {"fav", "boost", "new", "pei", "account"};
        for (int i = 0; i < filterViews.length && i < 5; i++) {
            boolean on = filters[i].equals(curFilter);
            filterViews[i].setTextColor(on ? 0xFF0E9F8E : 0xFF666666);
            filterViews[i].setTypeface(Typeface.defaultFromStyle(on ? Typeface.BOLD : Typeface.NORMAL));
            // 背景高亮
            if (filterItems != null && i < filterItems.length && filterItems[i] != null) {
                // A transparent fill with a teal outline marks the active cell; null removes the
                // background from the others.
                filterItems[i].setBackground(on ? TuTuUi.roundStroke(ctx, 0x00000000, 8, 0xFF0E9F8E) : null);
            }
        }
    }
    private void loadFavoritesThenFilter() {
        // The user id comes from com.ixnerex.app.Session, a different class from the tutu model
        // Session imported above.
        final int uid = com.ixnerex.app.Session.getUserId(ctx);
        // Not logged in: an empty set matches no goods, and because renderFilteredGoods keeps an
        // empty result under fav, the grid shows the empty-state text.
        if (uid <= 0) { favIds = new HashSet<Integer>(); renderFilteredGoods();
            TuTuUi.toast(ctx, "请先登录后查看收藏"); return; }
        final Context c = ctx;
        new Thread(new Runnable() {
            @Override public void run() {
                JSONArray arr = HttpApi.favorites(c, uid);
                final Set<Integer> ids = new HashSet<Integer>();
                // Entries without an id add 0, and a null reply leaves the set empty, which the
                // toast below reports as no favourites.
                if (arr != null) { for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) ids.add(o.optInt("id", 0)); } }
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Assigned on the main thread, where renderFilteredGoods and
                        // appendFiltered read it.
                        favIds = ids;
                        renderFilteredGoods();
                        if (ids.isEmpty()) TuTuUi.toast(ctx, "您还没有收藏任何商品");
                    }
                });
            }
        }).start();
    }
    /**
     * Re-filters the loaded goods in memory by section, sub-category, game and UI filter, then
     * redraws the grid from scratch. For example, under the 账号交易 tab with a chosen game and the
     * boost filter, it keeps only account goods of that game whose boostCount is above zero.
     */
    private void renderFilteredGoods() {
        // Before the first goods reply there is nothing to filter, so the empty-state text is
        // shown.
        if (cloudGoods == null) { renderGoods(new ArrayList<Goods>()); return; }
        List<Goods> filtered = new ArrayList<Goods>();
        for (Goods g : cloudGoods) {
            // 章节/标签/游戏过滤
            if (!isAllSection() && (g.section == null || !g.section.equals(curSection))) continue;
            if (!subMatches(g)) continue;
            if (curGame != null && !"游戏".equals(curGame) && !curGame.equals(g.game)) continue;
            // UI filter
            if ("fav".equals(curFilter) && favIds != null && !favIds.contains(g.cloudId)) continue;
            if ("boost".equals(curFilter) && g.boostCount <= 0) continue;
            filtered.add(g);
        }
        if ("new".equals(curFilter)) {
            // Newest first by pubTime; for the other filters the order of the loaded list is kept.
            Collections.sort(filtered, new Comparator<Goods>() {
                @Override public int compare(Goods a, Goods b) {
                    return Long.compare(b.pubTime, a.pubTime);
                }
            });
        }
        // Under the favourites filter an empty result stays empty, so goods outside the favourites
        // are never shown as favourites.
        if (filtered.isEmpty() && !"fav".equals(curFilter)) {
            // 无匹配时显示全部已加载商品
            renderGoods(cloudGoods);
        } else {
            renderGoods(filtered);
        }
    }

    // ================= 分类 tab（全部 + 各分类）=================
    private View[] secInds;

    /**
     * Builds one weighted cell per tab label: text plus a 3 dp underline. Both views are kept in
     * secViews and secInds, so updateSectionHighlight can restyle them without rebuilding. Tab 0
     * calls selectAll and tab i calls selectSection(i - 1).
     */
    private LinearLayout sectionBar() {
        LinearLayout bar = TuTuUi.row(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setPadding(TuTuUi.dp(ctx, 6), TuTuUi.dp(ctx, 10), TuTuUi.dp(ctx, 6), TuTuUi.dp(ctx, 2));
        String[] secs = tabLabels();
        // 第 0 个是"全部"，内部 curIdx=-1；其余一一对应 sections()。
        secViews = new TextView[secs.length];
        secInds = new View[secs.length];
        // Maps the selection to a tab position: the all tab is 0, and category index 2, for
        // example, is tab 3.
        int activeIdx = isAllSection() ? 0 : curIdx + 1;
        for (int i = 0; i < secs.length; i++) {
            LinearLayout cell = TuTuUi.col(ctx);
            cell.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            cell.setLayoutParams(lp);
            TextView tv = TuTuUi.tv(ctx, secs[i], 15, i == activeIdx ? 0xFF0E9F8E : 0xFF666666, i == activeIdx);
            tv.setGravity(Gravity.CENTER);
            secViews[i] = tv;
            cell.addView(tv);
            // 下划线
            View ind = new View(ctx);
            ind.setBackgroundColor(i == activeIdx ? 0xFF0E9F8E : 0x00000000);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(TuTuUi.dp(ctx, 34), TuTuUi.dp(ctx, 3));
            ilp.topMargin = TuTuUi.dp(ctx, 6);
            cell.addView(ind, ilp);
            secInds[i] = ind;
            final int tabIdx = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (tabIdx == 0) selectAll();
                    else selectSection(tabIdx - 1);
                }
            });
            bar.addView(cell);
        }
        return bar;
    }

    /**
     * Uses the same selection-to-tab mapping as sectionBar and restyles every tab, so only the
     * selected one stays teal and bold.
     */
    private void updateSectionHighlight() {
        if (secViews == null) return;
        int activeIdx = isAllSection() ? 0 : curIdx + 1;
        for (int i = 0; i < secViews.length; i++) {
            boolean on = (i == activeIdx);
            secViews[i].setTextColor(on ? 0xFF0E9F8E : 0xFF666666);
            secViews[i].setTypeface(Typeface.defaultFromStyle(on ? Typeface.BOLD : Typeface.NORMAL));
            if (secInds != null && secInds[i] != null) secInds[i].setBackgroundColor(on ? 0xFF0E9F8E : 0x00000000);
        }
    }

    /**
     * Resets every part of the selection, then updates both highlights and reruns every refresh.
     * The fields must be set first, because each refresh reads curSection, curSub and curGame when
     * it starts.
     */
    private void selectAll() {
        curIdx = -1;
        curSection = "全部";
        curGame = "游戏";
        curSub = "全部";
        curFilter = "";
        updateFilterHighlight();
        updateSectionHighlight();
        if (searchHint != null) {
            // The all tab's hint names no category, only the mode.
            searchHint.setText("搜索" + (needMode ? "需求" : "商品"));
        }
        refreshAds();
        refreshNotices();
        refreshSubCats();
        refreshSubTabs();
        refreshGoods();
    }

    /**
     * idx indexes sections(), so it must be 0 to 3. Tab clicks pass the tab position minus one,
     * and the filter shortcuts pass 0 or 1.
     */
    private void selectSection(int idx) {
        curIdx = idx;
        curSection = sections()[idx];
        // 切换大分类时重置游戏、子分类与筛选
        curGame = "游戏";
        curSub = "全部";
        curFilter = "";
        updateFilterHighlight();
        updateSectionHighlight();
        // 搜索文案同步到当前分类
        if (searchHint != null) searchHint.setText("搜索" + curSection + (needMode ? "需求" : "商品"));
        refreshAds();
        refreshNotices();
        refreshSubCats();
        refreshSubTabs();
        refreshGoods();
        // 第 4 个分类加载道具类型
        if (idx == 3) loadItemTypes();
    }

    // region —— 搜索框（占位文字 + 搜索图标，点击跳到独立 TuTuSearchActivity） ——

    private TextView[] secViews;

    /**
     * Builds a tap-only search box whose hint names the current category and mode. The hint view
     * is kept in searchHint, so selectAll and selectSection can rewrite it.
     */
    private LinearLayout searchRow() {
        final Context c = ctx;
        LinearLayout row = TuTuUi.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xFFFFFFFF);
        row.setPadding(TuTuUi.dp(c, 12), TuTuUi.dp(c, 6), TuTuUi.dp(c, 12), TuTuUi.dp(c, 8));
        // 搜索框（点击进入独立搜索页）
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, TuTuUi.dp(c, 38)));
        box.setBackground(TuTuUi.roundStroke(c, 0xFFFFFFFF, 19, 0xFFC3CFC9));
        box.setPadding(TuTuUi.dp(c, 14), 0, TuTuUi.dp(c, 10), 0);
        // 左侧"热搜"标签
        TextView tag = TuTuUi.tv(c, "热搜", 10, 0xFFFFFFFF, true);
        tag.setBackground(TuTuUi.round(c, 0xFFFF6A3D, 8));
        tag.setPadding(TuTuUi.dp(c, 5), TuTuUi.dp(c, 2), TuTuUi.dp(c, 5), TuTuUi.dp(c, 2));
        box.addView(tag);
        searchHint = TuTuUi.tv(c,
                (isAllSection() ? "搜索" : "搜索" + curSection)
                        + (needMode ? "需求" : "商品"),
                13, 0xFF9AA5A0, false);
        LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(0, -2, 1);
        shlp.leftMargin = TuTuUi.dp(c, 8);
        searchHint.setLayoutParams(shlp);
        searchHint.setSingleLine();
        box.addView(searchHint);
        // 右侧搜索图标
        TextView ico = TuTuUi.tv(c, "\uD83D\uDD0D", 15, 0xFF666666, false);
        ico.setPadding(TuTuUi.dp(c, 6), TuTuUi.dp(c, 6), TuTuUi.dp(c, 2), TuTuUi.dp(c, 6));
        box.addView(ico);
        box.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // curSection is read at tap time, so the search opens for the category shown then,
                // 全部 included.
                TuTuSearchActivity.start(c, curSection, needMode);
            }
        });
        row.addView(box);
        return row;
    }

    /** 搜索框占位词：当前游戏（未选游戏时按分类取默认词） */
    private String fullHotWords() {
        String kw = curGame;
        if ("游戏".equals(kw)) {
            if ("代练陪练".equals(curSection)) kw = "三角洲护航";
            else if ("账号交易".equals(curSection)) kw = "全英雄账号";
            else if ("账号租赁".equals(curSection)) kw = "上号器租号";
            else kw = "限定皮肤";
        }
        return kw + " · 搜索全站商品";
    }

    // endregion

    // region —— 顶部广告轮播 ——
    private void refreshAds() {
        // Fetches ads for auxSection() on a worker thread. In need mode it calls the need ad list,
        // otherwise the goods ad list. MockData.platformAds is read on the calling thread before
        // the thread starts, as the fallback.
        final String adSec = auxSection();
        // Mock 兜底
        final List<String[]> fallback = MockData.platformAds(adSec);
        new Thread(new Runnable() {
            @Override public void run() {
                List<String[]> real = null;
                try {
                    real = needMode ? Api.listNeedAds(ctx, adSec) : Api.listAds(ctx, adSec);
                } catch (Exception e) { /* 失败时用 Mock */ }
                // An empty list from the server is kept; only null switches to the MockData list.
                final List<String[]> show = (real != null) ? real : fallback;
                // A reply for a section that is no longer shown is dropped.
                handler.post(new Runnable() { @Override public void run() { if (adSec.equals(auxSection())) renderAds(show); } });
            }
        }).start();
    }

    /**
     * The current flip runnable, replaced on every renderAds; the attach listener reposts whatever
     * this holds, and null means there is no carousel to flip.
     */
    private Runnable autoFlip;
    /**
     * Rebuilds the carousel in a 92 dp frame: a ViewFlipper of slides with page dots over its
     * bottom edge. For 代练陪练, two fixed image slides are shown whatever the ad list holds.
     * Otherwise each ad becomes a gradient card. A 4-second loop advances the slides, and a touch
     * on the flipper pauses the loop, swipes one slide or opens an ad's detail.
     */
    private void renderAds(final List<String[]> ads) {
        // The old flip loop goes first, since it holds the previous flipper and dots.
        stopAutoFlip();
        adBox.removeAllViews();
        // An empty list shows the no-ads text and leaves autoFlip null, so attach has nothing to
        // repost.
        final int count = ads.size();
        if (count == 0) {
            TextView empty = TuTuUi.tv(ctx, "暂无活动广告", 12, 0xFF7C9CBF, false);
            empty.setPadding(TuTuUi.dp(ctx, 14), TuTuUi.dp(ctx, 26), TuTuUi.dp(ctx, 14), TuTuUi.dp(ctx, 26));
            empty.setGravity(Gravity.CENTER);
            adBox.addView(empty);
            return;
        }

        // FrameLayout → ViewFlipper 轮播 + 底部页码点
        FrameLayout wrap = new FrameLayout(ctx);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(-1, TuTuUi.dp(ctx, 92)));

        final ViewFlipper vf = new ViewFlipper(ctx);
        vf.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        // 代练陪练：两张图片广告
        final List<AdSlide> slides;
        // auxSection() is read again here rather than passed in; the post that calls this has just
        // checked that it still matches the fetched section.
        if ("代练陪练".equals(auxSection())) {
            slides = new ArrayList<AdSlide>();
            AdSlide s1 = new AdSlide("周三免单日", MockData.cfg("TuTuPlatformView_S1"),
                    "\uD83D\uDCB0", // money bag 💰
                    new int[]{0xFFFF3D7F, 0xFFFF9EC9});
            // A non-zero bgRes makes the slide loop below draw this slide as a plain stretched
            // image.
            s1.bgRes = R.drawable.banner_dl_free;
            slides.add(s1);
            AdSlide s2 = new AdSlide(MockData.cfg("TuTuPlatformView_S2"), MockData.cfg("TuTuPlatformView_S3"),
                    "✨",
                    new int[]{0xFF2E7CF6, 0xFF18C8B4});
            s2.bgRes = R.drawable.banner_dl_go;
            slides.add(s2);
        } else {
            slides = new ArrayList<AdSlide>();
            int[][] grads = new int[][]{
                    {0xFFFF4FA0, 0xFFFF8A3D},
                    {0xFF2E7CF6, 0xFF18C8B4},
                    {0xFFE8452A, 0xFFFFC93C},
                    {0xFF8A3FF0, 0xFFFF4FA0},
            };
            String[] deco = {"\uD83E\uDE99", "\u2728", "\uD83D\uDD25", "\uD83C\uDF81"};
            for (int i = 0; i < count; i++) {
                String[] ad = ads.get(i);
                // ad[0] is the title and ad[1] the subtitle; i % 4 picks the colours and
                // decoration, so the fifth ad reuses the first ad's gradient.
                AdSlide s = new AdSlide(ad[0], ad[1], deco[i % deco.length], grads[i % grads.length]);
                slides.add(s);
            }
        }
        final int slCount = slides.size();
        for (int i = 0; i < slCount; i++) {
            final AdSlide s = slides.get(i);
            // 图片广告：全屏 ImageView
            if (s.bgRes != 0) {
                FrameLayout f = new FrameLayout(ctx);
                ImageView img = new ImageView(ctx);
                img.setImageResource(s.bgRes);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                f.addView(img, new FrameLayout.LayoutParams(-1, -1));
                vf.addView(f);
                continue;
            }
            // 渐变卡片：标题 + 副标题 + 装饰图标 + GO 标签
            LinearLayout row = TuTuUi.row(ctx);
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, s.grad);
            bg.setCornerRadius(TuTuUi.dp(ctx, 12));
            row.setBackground(bg);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(TuTuUi.dp(ctx, 14), TuTuUi.dp(ctx, 10), TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 10));
            row.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            LinearLayout left = TuTuUi.col(ctx);
            TextView tname = TuTuUi.tv(ctx, s.title, 18, 0xFFFFFFFF, true);
            tname.setShadowLayer(TuTuUi.dp(ctx, 3), TuTuUi.dp(ctx, 1), TuTuUi.dp(ctx, 1), 0x96000000);
            left.addView(tname);
            TextView sub = TuTuUi.tv(ctx, s.sub, 10, 0xFFFFFFFF, false);
            sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setBackground(TuTuUi.round(ctx, 0x59000000, 10));
            sub.setPadding(TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 3), TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 3));
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
            slp.topMargin = TuTuUi.dp(ctx, 6);
            left.addView(sub, slp);
            row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

            // 右侧装饰 icon
            TextView deco = TuTuUi.tv(ctx, s.deco, 20, 0xFFFFFFFF, false);
            row.addView(deco);
            // GO 标签
            TextView goTag = TuTuUi.tv(ctx, "GO ›", 14, 0xFF8A2B00, true);
            goTag.setGravity(Gravity.CENTER);
            goTag.setBackground(TuTuUi.round(ctx, 0xFFFFD400, 18));
            goTag.setPadding(TuTuUi.dp(ctx, 12), TuTuUi.dp(ctx, 7), TuTuUi.dp(ctx, 12), TuTuUi.dp(ctx, 7));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
            tlp.leftMargin = TuTuUi.dp(ctx, 6); tlp.rightMargin = TuTuUi.dp(ctx, 10);
            row.addView(goTag, tlp);
            vf.addView(row);
        }

        vf.setInAnimation(ctx, android.R.anim.slide_in_left);
        vf.setOutAnimation(ctx, android.R.anim.slide_out_right);
        wrap.addView(vf);

        // 底部居中的页码点
        LinearLayout dots = new LinearLayout(ctx);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(-2, -2);
        dlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dlp.bottomMargin = TuTuUi.dp(ctx, 8);
        dots.setLayoutParams(dlp);
        // One dot per slide, not per ad, since the fixed image slides need not match the ad count.
        final View[] dotViews = new View[slCount];
        for (int i = 0; i < slCount; i++) {
            View dot = makeDot(i == 0);
            dots.addView(dot);
            dotViews[i] = dot;
        }
        wrap.addView(dots);

        adBox.addView(wrap);

        // 每 4 秒自动翻页
        final int[] cur = {0};
        autoFlip = new Runnable() {
            @Override public void run() {
                // The index wraps around the slide count. For example, with 3 slides: 0 → 1 → 2 → 0.
                cur[0] = (cur[0] + 1) % slCount;
                vf.setDisplayedChild(cur[0]);
                updateDots(dotViews, cur[0]);
                handler.postDelayed(this, 4000);
            }
        };
        // A hall detached before the ads arrived starts the flip when it is attached again.
        if (adBox.isAttachedToWindow()) handler.postDelayed(autoFlip, 4000);

        // 触摸：左右滑切换，轻点进入广告详情
        vf.setOnTouchListener(new View.OnTouchListener() {
            private float sx, sy;
            private boolean horiz;

            @Override public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    // Returning true on DOWN claims the gesture, so the flipper receives the MOVE
                    // and UP events that follow.
                    case MotionEvent.ACTION_DOWN:
                        sx = ev.getX(); sy = ev.getY(); horiz = false;
                        // 按下时暂停自动翻页
                        handler.removeCallbacks(autoFlip);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(ev.getX() - sx), dy = Math.abs(ev.getY() - sy);
                        // Once horizontal travel passes 15 dp and beats the vertical, the parent
                        // ScrollView is told not to intercept, so the swipe is not turned into a
                        // vertical scroll.
                        if (dx > dy && dx > TuTuUi.dp(ctx, 15)) { horiz = true;
                            if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        float ux = ev.getX() - sx, uy = ev.getY() - sy;
                        // 左右滑切换到对应广告
                        if (horiz && Math.abs(ux) > Math.abs(uy) && Math.abs(ux) > TuTuUi.dp(ctx, 45)) {
                            // A leftward swipe (negative ux) moves forward. A rightward one moves
                            // back, adding slCount before the modulo so 0 wraps to the last slide:
                            // 0 → 2 with 3 slides.
                            if (ux < 0) cur[0] = (cur[0] + 1) % slCount;
                            else cur[0] = (cur[0] - 1 + slCount) % slCount;
                            vf.setDisplayedChild(cur[0]);
                            updateDots(dotViews, cur[0]);
                        } else if (Math.abs(ux) < TuTuUi.dp(ctx, 12) && Math.abs(uy) < TuTuUi.dp(ctx, 12)) {
                            // 点击：跳转广告详情页（传递ads各项数据）
                            // The fixed slides can outnumber the ads; a slide past the last ad opens
                            // the ad its index wraps onto.
                            String[] ad = ads.get(cur[0] % count);
                            // Each ad must carry at least five fields, and its third is parsed as
                            // an int for the detail screen.
                            TuTuAdDetailActivity.start(ctx, ad[0], ad[1], Integer.parseInt(ad[2]), ad[3], ad[4]);
                        }
                        // 抬起后恢复自动翻页
                        handler.postDelayed(autoFlip, 4000);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        handler.postDelayed(autoFlip, 4000);
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Clears the field as well, so an attach after this finds no flip to repost.
     */
    private void stopAutoFlip() {
        if (autoFlip != null) { handler.removeCallbacks(autoFlip); autoFlip = null; }
    }
    /**
     * Size is fixed at creation, 9 dp for the first slide's dot and 8 dp for the others;
     * updateDots swaps only the fill.
     */
    private View makeDot(boolean on) {
        int s = TuTuUi.dp(ctx, on ? 9 : 8);
        View d = new View(ctx);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(s, s);
        dlp.leftMargin = TuTuUi.dp(ctx, 4);
        dlp.rightMargin = TuTuUi.dp(ctx, 4);
        d.setLayoutParams(dlp);
        d.setBackground(dotShape(on));
        return d;
    }
    /**
     * Opaque white marks the current slide; white with alpha 0x66, about 40%, marks the rest.
     */
    private GradientDrawable dotShape(boolean on) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(on ? 0xFFFFFFFF : 0x66FFFFFF);
        return d;
    }
    /**
     * Gives every dot a new shape, with only the dot at index on drawn opaque.
     */
    private void updateDots(View[] v, int on) {
        for (int i = 0; i < v.length; i++) v[i].setBackground(dotShape(i == on));
    }
    // endregion

    // ================= 公告条 ================
    private LinearLayout noticeBar() {
        // Builds the one-line notice strip. Its text view is kept in noticeText for
        // refreshNotices, and a tap opens the full notice list for the auxSection() read at tap
        // time.
        LinearLayout bar = TuTuUi.row(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(TuTuUi.round(ctx, 0xFFFFFFFF, 10));
        bar.setPadding(TuTuUi.dp(ctx, 12), TuTuUi.dp(ctx, 9), TuTuUi.dp(ctx, 12), TuTuUi.dp(ctx, 9));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = TuTuUi.dp(ctx, 10);
        bar.setLayoutParams(blp);
        // 喇叭 emoji
        bar.addView(TuTuUi.tv(ctx, "\uD83D\uDCE2", 13, 0xFF12324B, false));
        // 单行显示第一条公告
        noticeText = TuTuUi.tv(ctx, "平台公告：加载中…", 11, 0xFF555555, false);
        noticeText.setSingleLine(true); noticeText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1);
        nlp.leftMargin = TuTuUi.dp(ctx, 8);
        bar.addView(noticeText, nlp);
        // 箭头图标
        bar.addView(TuTuUi.tv(ctx, "›", 14, 0xFF999999, false));
        // 点击进入完整公告列表页
        bar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TuTuNoticeActivity.start(ctx, auxSection());
            }
        });
        return bar;
    }
    /**
     * Resets the line to the loading text, then fetches notices for auxSection() on a worker
     * thread. When the call throws or returns null, it falls back to MockData.platformNotices.
     * Only the first field of the first notice is shown. A reply for a section that is no longer
     * current is dropped.
     */
    private void refreshNotices() {
        if (noticeText == null) return;
        noticeText.setText("平台公告：加载中…");
        final String sec = auxSection();
        new Thread(new Runnable() {
            @Override public void run() {
                List<String[]> lst = null;
                try { lst = Api.listNotices(ctx, sec); }
                catch (Exception e) { /* 失败时用 Mock */ }
                // 接口无数据时用 MockData.platformNotices 兜底
                final List<String[]> show = (lst != null) ? lst : MockData.platformNotices(sec);
                handler.post(new Runnable() { @Override public void run() {
                    if (noticeText == null || !sec.equals(auxSection())) return;
                    String title = "";
                    // An empty or null list shows the no-notice text; an entry with no fields
                    // shows the prefix alone.
                    if (show != null && !show.isEmpty()) {
                        String[] it = show.get(0);
                        title = "平台公告：" + (it.length > 0 ? it[0] : "");
                    } else title = "平台公告：暂无公告";
                    noticeText.setText(title);
                }});
            }
        }).start();
    }

    // ================= 子分类标签 =================
    private void refreshSubCats() {
        // Shows chips only for category index 0 and, through renderItemTypeTabs, index 3; any
        // other selection, the all tab included, leaves the row empty. The chip equal to curSub is
        // filled, orange in goods mode and blue in need mode.
        subCatBox.removeAllViews();
        // 第 4 个分类：展示道具类型分类
        if (curIdx == 3) {
            renderItemTypeTabs();
            return;
        }
        if (curIdx != 0) return;
        String[] subs;
        if (needMode) {
            subs = new String[]{"全部", "找代练", "找陪练", "找专陪"};
        } else {
            subs = new String[]{"全部", "代练", "陪练", "专区"};
        }
        for (final String s : subs) {
            boolean on = s.equals(curSub);
            TextView tab = TuTuUi.tv(ctx, s, 13, on ? 0xFFFFFFFF : 0xFF555555, on);
            tab.setBackground(TuTuUi.round(ctx, on ? (needMode ? 0xFF2B7FFF : 0xFFFF6A3D) : 0xFFE8EEF0, 16));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 6), TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 6));
            tab.setOnClickListener(new View.OnClickListener() {
                // A chip click changes only curSub and keeps the chosen game, then redraws the
                // chips, the game tabs and the grid.
                @Override public void onClick(View v) { curSub = s; refreshSubCats(); refreshSubTabs(); refreshGoods(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(ctx, 8);
            subCatBox.addView(tab, lp);
        }
    }

    // ================= 道具类型 tab =================
    /** 渲染第 4 个分类的道具类型 tab */
    private void renderItemTypeTabs() {
        // Chip labels must equal the subType values that subMatches compares, because for these
        // sub-categories the grid keeps a good only when its subType equals the chosen label.
        subCatBox.removeAllViews();
        if (curIdx != 3) return;
        java.util.List<String> tabs = new ArrayList<String>();
        tabs.add("全部");
        if (needMode) {
            tabs.add("求购皮肤");
            tabs.add("求购点券");
            tabs.add("求购道具");
        } else {
            tabs.add("皮肤专区");
            tabs.add("点券充值");
            tabs.add("装备道具");
        }
        for (int ti = 0; ti < tabs.size(); ti++) {
            final String sub = tabs.get(ti);
            boolean on = sub.equals(curSub);
            TextView tab = TuTuUi.tv(ctx, sub, 13, on ? 0xFFFFFFFF : 0xFF555555, on);
            // The selected item-type chip is teal in both modes, unlike the index-0 chips.
            tab.setBackground(TuTuUi.round(ctx, on ? 0xFF0E9F8E : 0xFFE8EEF0, 16));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 6), TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 6));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    curSub = sub;
                    refreshSubCats();
                    refreshSubTabs();
                    refreshGoods();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(ctx, 8);
            subCatBox.addView(tab, lp);
        }
    }
    /** 当前为第 4 个分类时渲染道具类型 tab */
    private void loadItemTypes() {
        // The guard is repeated here so build() and selectSection can call this without checking
        // the index first.
        if (curIdx != 3) return;
        renderItemTypeTabs();
    }

    // region —— 游戏分类 tab 行（根据 curGame 高亮） ——
    private void refreshSubTabs() {
        // Builds the game tabs: 游戏 first, then the games cached for curSection. With no cache yet,
        // it uses the distinct games of the loaded goods, or of the MockData list for the mode.
        // The tab equal to curGame is filled; a tap sets curGame, redraws the row and refetches
        // the goods.
        subTabBox.removeAllViews();
        final java.util.List<String> tabs = new ArrayList<String>();
        tabs.add("游戏");
        LinkedHashSet<String> cached = gamesCacheBySection.get(curSection);
        if (cached != null && !cached.isEmpty()) {
            tabs.addAll(cached);
        } else {
            // Before any goods reply, the MockData list seeds the row, so it is not empty on first
            // draw.
            List<Goods> boot = (cloudGoods != null) ? cloudGoods
                    : (needMode ? MockData.needGoods(curSection, "全部", "游戏")
                                : MockData.platformGoods());
            for (Goods g : boot) {
                // The contains check is a linear scan; it keeps first-seen order and skips repeats
                // and empty names.
                if (g != null && g.game != null && g.game.length() > 0 && !tabs.contains(g.game))
                    tabs.add(g.game);
            }
        }
        for (int ri = 0; ri < tabs.size(); ri++) {
            final String game = tabs.get(ri);
            boolean on = game.equals(curGame);
            TextView tab = TuTuUi.tv(ctx, game, 13, on ? 0xFFFFFFFF : 0xFF555555, on);
            tab.setBackground(TuTuUi.round(ctx, on ? 0xFF0E9F8E : 0xFFE8EEF0, 16));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(TuTuUi.dp(ctx, 14), TuTuUi.dp(ctx, 6), TuTuUi.dp(ctx, 14), TuTuUi.dp(ctx, 6));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    curGame = game;
                    refreshSubTabs();
                    refreshGoods();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(ctx, 8);
            subTabBox.addView(tab, lp);
        }
    }

    /**
     * In goods mode, 专区 means goods with gender 女 of any subType, and any other chip needs an
     * exact subType match. In need mode, 找代练 and 找陪练 also accept the plain 代练 and 陪练 subTypes, and
     * 找专陪 also needs gender 女. For example, a need with subType 陪练 and gender 女 matches 找陪练 and
     * 找专陪 but not 找代练.
     */
    private boolean subMatches(Goods g) {
        if ("全部".equals(curSub)) return true;
        // A null subType compares as empty text, which no chip label equals.
        String type = g.subType == null ? "" : g.subType;
        if (!needMode) {
            if ("专区".equals(curSub)) return "女".equals(g.gender);
            return curSub.equals(type);
        }
        if ("找专陪".equals(curSub))
            return ("找陪练".equals(type) || "陪练".equals(type)) && "女".equals(g.gender);
        if ("找代练".equals(curSub))
            return "找代练".equals(type) || "代练".equals(type);
        if ("找陪练".equals(curSub))
            return "找陪练".equals(type) || "陪练".equals(type);
        return curSub.equals(type);
    }

    // endregion

    // ================= 商品网格 + 分页加载 =================

    private void refreshGoods() {
        // 重置分页状态（自动刷新时保留已加载的页数）
        final int pages = Math.max(1, autoRefreshPages);
        // Refetches the current selection from page 1 as pages × 20 records on a worker thread,
        // falling back to MockData lists when the call throws or returns null. A normal call
        // fetches one page. The auto refresh sets the page count to curPage first, so three loaded
        // pages come back as one request for 60 records and curPage stays 3.
        curPage = pages;
        hasMore = true;
        // Reset so the new selection can page at once, without waiting for an older loadMore reply
        // to clear the flag.
        isLoadingMore = false;
        // The grid is emptied at once, before the fetch. The old cards never mix with results from
        // the new selection. An auto refresh keeps them until its reply, so the scroll holds.
        if (goodsBox != null && autoRefreshPages == 0) goodsBox.removeAllViews();
        // Consumed here, so the next manual refresh starts again from one page.
        autoRefreshPages = 0;
        renderedCount = 0;
        if (loadMoreTip != null) loadMoreTip.setText("加载中…");
        final Context c = ctx;
        // The selection is captured in finals; the reply compares them with the live fields and is
        // dropped if any differs.
        final String sec = curSection, sub = curSub;
        final String game = curGame;
        new Thread(new Runnable() {
            @Override public void run() {
                List<Goods> lst = null;
                try {
                    // Need mode passes gender 女 for 找专陪. Goods mode sends an empty sub-category
                    // plus gender 女 for 专区, the same pairing subMatches uses.
                    if (needMode) lst = Api.listNeeds(c, sec, sub, game, "找专陪".equals(sub) ? "女" : "", 1, pages * PAGE_SIZE);
                    else lst = Api.listGoods(c, sec, "专区".equals(sub) ? "" : sub, game, 0, 1, pages * PAGE_SIZE, "专区".equals(sub) ? "女" : "");
                } catch (Exception e) { /* 失败时降级 mock */ }
                if (lst == null) {
                    // The fallback list depends on the selection: the all tab, a need section, or
                    // ranked goods for a goods section.
                    if (isAllSection()) lst = needMode ? MockData.needGoods("全部", "全部", game) : MockData.platformGoods();
                    else if (needMode) lst = MockData.needGoods(sec, sub, game);
                    else lst = MockData.rankedGoods(sec, sub, game);
                }
                final List<Goods> result = (lst != null) ? lst : new ArrayList<Goods>();
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (!sec.equals(curSection) || !sub.equals(curSub) || !game.equals(curGame)) return;
                        // Copied so that loadMore's later appends change this list, not the one
                        // the fetch returned.
                        cloudGoods = new ArrayList<Goods>(result);
                        if ("游戏".equals(game)) {
                            LinkedHashSet<String> cache = gamesCacheBySection.get(sec);
                            // The cache for a section is created on its first unfiltered reply.
                            if (cache == null) { cache = new LinkedHashSet<String>(); gamesCacheBySection.put(sec, cache); }
                            for (Goods g : result) { if (g != null && g.game != null && g.game.length() > 0) cache.add(g.game); }
                        }
                        // Full pages (20 a page) mean another page may exist. A shorter reply ends
                        // paging, so 19 results for one page show the "no more" tip.
                        hasMore = result.size() >= pages * PAGE_SIZE;
                        MockData.cacheCloudGoods(cloudGoods);
                        renderedCount = 0;
                        if (goodsBox != null) goodsBox.removeAllViews();
                        // The tab row is redrawn because the game cache may have just grown.
                        refreshSubTabs();
                        renderFilteredGoods();
                        updateLoadMoreTip();
                    }
                });
            }
        }).start();
    }
    /**
     * Fetches the next PAGE_SIZE goods for the captured selection and appends the matches without
     * redrawing what is already shown. It starts only after a goods reply has set cloudGoods, and
     * only one load runs at a time.
     */
    private void loadMore() {
        if (isLoadingMore || !hasMore || cloudGoods == null) return;
        isLoadingMore = true;
        if (loadMoreTip != null) loadMoreTip.setText("加载中…");
        final Context c = ctx;
        final int nextPage = curPage + 1;
        final String sec = curSection, sub = curSub;
        final String game = curGame;
        new Thread(new Runnable() {
            @Override public void run() {
                List<Goods> pageData = null;
                try {
                    if (needMode) pageData = Api.listNeeds(c, sec, sub, game, "找专陪".equals(sub) ? "女" : "", nextPage, PAGE_SIZE);
                    else pageData = Api.listGoods(c, sec, "专区".equals(sub) ? "" : sub, game, 0, nextPage, PAGE_SIZE, "专区".equals(sub) ? "女" : "");
                } catch (Exception e) { /* 拉取失败视为没有更多 */ }
                final List<Goods> result = pageData;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // The flag is cleared before the selection check, so a dropped reply still
                        // frees paging for the new selection.
                        isLoadingMore = false;
                        if (!sec.equals(curSection) || !sub.equals(curSub) || !game.equals(curGame)) return;
                        // A failed or empty page stops paging until the next refreshGoods.
                        if (result == null || result.isEmpty()) {
                            hasMore = false;
                            updateLoadMoreTip();
                            return;
                        }
                        curPage = nextPage;
                        // A short page, for example 12 of 20, marks this as the last one.
                        hasMore = result.size() >= PAGE_SIZE;
                        if (cloudGoods == null) cloudGoods = new ArrayList<Goods>();
                        cloudGoods.addAll(result);
                        MockData.cacheCloudGoods(cloudGoods);
                        // 内存中最多保留 MAX_KEEP 条，丢弃最早的记录
                        if (cloudGoods.size() > MAX_KEEP) {
                            // With 410 records the first 10 are dropped, leaving the newest 400.
                            int dropCount = cloudGoods.size() - MAX_KEEP;
                            cloudGoods = new ArrayList<Goods>(cloudGoods.subList(dropCount, cloudGoods.size()));
                            // 每行两条，移除对应的行视图
                            if (goodsBox != null) {
                                // Each grid row holds two goods, so 10 dropped records remove 5
                                // rows from the top; rows are removed only when the grid has at
                                // least that many.
                                int removalCount = dropCount / 2;
                                int actualChild = goodsBox.getChildCount();
                                if (removalCount <= actualChild) {
                                    for (int i = 0; i < removalCount; i++) goodsBox.removeViewAt(0);
                                }
                            }
                            // Held at zero or above when more records are dropped than were drawn.
                            renderedCount = Math.max(0, renderedCount - dropCount);
                        }
                        // Only the new page is filtered and appended, so the cards already shown
                        // and the scroll offset stay put.
                        appendFiltered(result);
                        updateLoadMoreTip();
                    }
                });
            }
        }).start();
    }
    /**
     * The loading state wins over the end state, and the end state wins over the scroll prompt.
     */
    private void updateLoadMoreTip() {
        if (loadMoreTip == null) return;
        if (isLoadingMore) loadMoreTip.setText("加载中…");
        else if (!hasMore) loadMoreTip.setText("— 没有更多了 —");
        else loadMoreTip.setText("上滑加载更多");
    }

    /**
     * Runs one page through the same section, sub-category, game and UI filters as
     * renderFilteredGoods, then appends it. Under the favourites filter a null favIds drops every
     * item here. The new-first sort orders only this page, so its rows follow the rows already
     * shown.
     */
    private void appendFiltered(List<Goods> input) {
        if (goodsBox == null || input == null) return;
        List<Goods> filtered = new ArrayList<Goods>();
        for (Goods g : input) {
            if (!isAllSection() && (g.section == null || !g.section.equals(curSection))) continue;
            if (!subMatches(g)) continue;
            if (curGame != null && !"游戏".equals(curGame) && !curGame.equals(g.game)) continue;
            if ("fav".equals(curFilter) && (favIds == null || !favIds.contains(g.cloudId))) continue;
            if ("boost".equals(curFilter) && g.boostCount <= 0) continue;
            filtered.add(g);
        }
        if ("new".equals(curFilter)) {
            Collections.sort(filtered, new Comparator<Goods>() {
                @Override public int compare(Goods a, Goods b) {
                    return Long.compare(b.pubTime, a.pubTime);
                }
            });
        }
        appendGoodsRows(filtered);
    }
    // 渲染
    private void renderGoods(List<Goods> filtered) {
        goodsBox.removeAllViews();
        renderedCount = 0;
        if (filtered == null || filtered.isEmpty()) {
            TextView empty = TuTuUi.tv(ctx, needMode ? "该分类下暂无需求" : "该分类下暂无商品", 13, 0xFF999999, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, TuTuUi.dp(ctx, 40), 0, TuTuUi.dp(ctx, 40));
            goodsBox.addView(empty);
            return;
        }
        appendGoodsRows(filtered);
    }

    /**
     * 将 list 按 2 列构建追加到 goodsBox，不清空现有记录，并累加 renderedCount。
     */
    private void appendGoodsRows(List<Goods> list) {
        if (list == null || list.isEmpty() || goodsBox == null) {
            return;
        }
        Activity c = ctx;
        // The empty-state text is the only child the grid holds that is not a row, so one
        // non-LinearLayout child identifies it.
        if (goodsBox.getChildCount() == 1 && !(goodsBox.getChildAt(0) instanceof LinearLayout)) {
            // 仅有“暂无...”提示文字时，先清掉
            goodsBox.removeAllViews();
        }
        // Steps two at a time, so five goods make three rows, the last holding one card.
        for (int i = 0; i < list.size(); i += 2) {
            LinearLayout row = TuTuUi.row(c);
            Goods a = list.get(i);
            row.addView(goodsCard(a), new LinearLayout.LayoutParams(0, -2, 1));
            if (i + 1 < list.size()) {
                Goods b = list.get(i + 1);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -2, 1);
                // The 8 dp gap sits on the second card only, so a one-card row has no gap.
                rlp.leftMargin = TuTuUi.dp(c, 8);
                row.addView(goodsCard(b), rlp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(c, 8);
            goodsBox.addView(row, lp);
        }
        // Counts goods drawn, not rows.
        renderedCount += list.size();
    }

    /**
     * Picks the top-right badge in goods mode from the good's own section, or curSection when it
     * has none. Sections other than the four goods sections and 皮肤充值 get no badge. In the skin
     * branch an unknown subType still falls to the skin badge.
     */
    private String provideBadge(Goods g) {
        // 代练陪练：优先按 subType；否则当前子分类为"陪练"或标题含"陪"时为陪练，其余为代练
        String sec = (g.section != null && g.section.length() > 0) ? g.section : curSection;
        if ("代练陪练".equals(sec)) {
            String sk = g.subType;
            if ("陪练".equals(sk)) return "提供_陪练";
            if ("代练".equals(sk)) return "提供_代练";
            if ("陪练".equals(curSub) || (g.title != null && g.title.contains("陪")))
                return "提供_陪练";
            return "提供_代练";
        }
        if ("账号交易".equals(sec)) return "提供_账号";
        if ("账号租赁".equals(sec)) return "提供_租号";
        if ("皮肤道具".equals(sec) || "皮肤充值".equals(sec)) {
            String st = (g.subType == null) ? "" : g.subType;
            if ("点券充值".equals(st) || "求购点券".equals(st)) return "提供_点券";
            if ("装备道具".equals(st) || "求购道具".equals(st)) return "提供_道具";
            if ("皮肤专区".equals(st) || "求购皮肤".equals(st)) return "提供_皮肤";
            return "提供_皮肤";
        }
        return null;
    }

    /**
     * Picks the badge in need mode; a null good or section gets none. In 找代陪练 any gender
     * requirement also marks the need as 陪练. The skin branch accepts both need and goods labels
     * for the section and subType.
     */
    private String needBadge(Goods g) {
        String sec = (g != null && g.section != null) ? g.section : "";
        if ("找代陪练".equals(sec)) {
            String st = g.subType == null ? "" : g.subType;
            if ("找陪练".equals(st) || "陪练".equals(st) || (g.gender != null && g.gender.length() > 0)) return "寻找_陪练";
            return "寻找_代练";
        }
        if ("求购账号".equals(sec)) return "寻找_账号";
        if ("求租账号".equals(sec)) return "寻找_租号";
        if ("求购装备".equals(sec) || "皮肤道具".equals(sec) || "皮肤充值".equals(sec)) {
            String st = g.subType == null ? "" : g.subType;
            if ("求购点券".equals(st) || "点券充值".equals(st)) return "寻找_点券";
            if ("求购道具".equals(st) || "装备道具".equals(st)) return "寻找_道具";
            if ("求购皮肤".equals(st) || "皮肤专区".equals(st)) return "寻找_皮肤";
            return "寻找_皮肤";
        }
        return null;
    }

    /** 账号交易卡片下的标签行，按 Goods.attrs 拼接：
     *      区服：区服 / 系统 / 大区 字段       实名：含"实名"的字段      售后：含"售后"的字段
     * 缺失项分别退化为"官方验号""支持二次实名""找回包赔"。 */
    private View accountTagRow(Context c, Goods g) {
        // Scans attrs key-value pairs, skipping null entries and entries shorter than two, and a
        // later match overwrites an earlier one. For attrs [[区服, 微信区], [售后, 包赔]], the text is 微信区
        // · 支持二次实名 · 包赔.
        LinearLayout row = TuTuUi.row(c);
        row.setPadding(0, TuTuUi.dp(c, 3), 0, 0);
        String srv = "", real = "", sale = "";
        if (g.attrs != null) {
            for (String[] a : g.attrs) {
                if (a == null || a.length < 2) continue;
                String k = a[0] == null ? "" : a[0];
                String v = a[1] == null ? "" : a[1];
                // Keys match by substring in this order, so a key holding both 区服 and 实名 counts as
                // 区服.
                if (k.contains("区服") || k.contains("系统") || k.contains("大区")) srv = v;
                else if (k.contains("实名")) real = v;
                else if (k.contains("售后")) sale = v;
            }
        }
        String txt = (srv.length() > 0 ? srv + " · " : "官方验号 · ")
                + (real.length() > 0 ? real : "支持二次实名")
                + (sale.length() > 0 ? " · " + sale : " · 找回包赔");
        TextView t = TuTuUi.tv(c, txt, 10, 0xFFFF6A3D, false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(t);
        return row;
    }

    // 商品卡：图片 + 角标 + 标题 + 类型/游戏/时间 + 价格行
    private LinearLayout goodsCard(final Goods g) {
        // Builds one card. A 110 dp image carries an optional club tag at top left and the mode's
        // badge at top right. Below come the title in up to two lines, a type · game · time line,
        // then the gender line in need mode or the account tags in goods mode, and finally a price
        // row. A tap opens the skin detail or the general detail screen, chosen by section,
        // passing g.id.
        final Context c = ctx;
        LinearLayout card = TuTuUi.col(c);
        card.setBackground(TuTuUi.round(c, 0xFFFFFFFF, 12));
        card.setPadding(TuTuUi.dp(c, 8), TuTuUi.dp(c, 8), TuTuUi.dp(c, 8), TuTuUi.dp(c, 10));

        FrameLayout ph = new FrameLayout(c);
        ph.setLayoutParams(new LinearLayout.LayoutParams(-1, TuTuUi.dp(c, 110)));
        ImageView img = new ImageView(c);
        TuTuImgs.setGoods(img, g);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ph.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // 左上角俱乐部标签
        if (g.clubBadge != null && g.clubBadge.length() > 0) {
            TextView clubBadge = TuTuUi.tv(c, g.clubBadge, 9, 0xFFFFFFFF, true);
            clubBadge.setBackground(TuTuUi.round(c, 0x880E9F8E, 8));
            clubBadge.setPadding(TuTuUi.dp(c, 6), TuTuUi.dp(c, 2), TuTuUi.dp(c, 6), TuTuUi.dp(c, 2));
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2);
            clp.leftMargin = TuTuUi.dp(c, 6); clp.topMargin = TuTuUi.dp(c, 6);
            ph.addView(clubBadge, clp);
        }
        // 右上角类型标签："提供_" / "寻找_" + 类型
        String badge = needMode ? needBadge(g) : provideBadge(g);
        if (badge != null) {
            TextView tb = TuTuUi.tv(c, badge, 10, 0xFFFFFFFF, true);
            tb.setBackground(TuTuUi.round(c, needMode ? 0xFF2B7FFF : 0xFFFF4D8F, 6));
            tb.setPadding(TuTuUi.dp(c, 7), TuTuUi.dp(c, 3), TuTuUi.dp(c, 7), TuTuUi.dp(c, 3));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2);
            tlp.gravity = Gravity.TOP | Gravity.END;
            tlp.topMargin = TuTuUi.dp(c, 6); tlp.rightMargin = TuTuUi.dp(c, 6);
            ph.addView(tb, tlp);
        }
        card.addView(ph);

        TextView tv = TuTuUi.tv(c, g.title, 12, 0xFF1A2233, false);
        tv.setMaxLines(2);
        LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(-1, -2);
        tlp2.topMargin = TuTuUi.dp(c, 6);
        card.addView(tv, tlp2);

        // 第 2 行：细分类型 + 游戏 + 发布时间
        String fineType = (g.fineType != null && g.fineType.length() > 0) ? g.fineType
                : (g.subType == null ? "" : g.subType);
        // The type comes from fineType, else subType; when both are empty the line starts with the
        // game.
        TextView cateTv = TuTuUi.tv(c, (fineType.length() > 0 ? fineType + " · " : "")
                + (g.game == null ? "" : g.game) + " · " + g.relTime(), 10, 0xFF7B93AD, false);
        card.addView(cateTv);
        if (needMode && g.gender != null && g.gender.length() > 0) {
            card.addView(TuTuUi.tv(c, "指定打手性别：" + g.gender, 10, 0xFF2B7FFF, false));
        }
        // 账号交易商品显示账号标签行
        if (!needMode && "账号交易".equals(g.section)) {
            card.addView(accountTagRow(c, g));
        }

        // 第 3 行：价格 + 单位 + 已售（右对齐）
        LinearLayout priceRow = TuTuUi.row(c);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        priceRow.setPadding(0, TuTuUi.dp(c, 4), 0, 0);
        // The price is shown as the text stored in the good, with no formatting here.
        TextView priceTv = TuTuUi.tv(c, g.price, 16, 0xFFFF4D4F, true);
        priceRow.addView(priceTv);
        if (g.unit != null && g.unit.length() > 0) {
            TextView unitTv = TuTuUi.tv(c, g.unit, 10, 0xFF999999, false);
            priceRow.addView(unitTv);
        }
        if (g.sold != null && g.sold.length() > 0) {
            TextView soldTv = TuTuUi.tv(c, g.sold, 10, 0xFF999999, false);
            soldTv.setGravity(Gravity.END);
            // Weight 1 takes the row's remaining width, and END gravity pushes the sold count to
            // the right edge.
            soldTv.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            priceRow.addView(soldTv);
        }
        card.addView(priceRow);

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 皮肤类商品走皮肤详情页，其余走通用平台详情
                if (shouldUseSkinDetail(g)) {
                    TuTuSkinDetailActivity.start(c, g.id);
                } else {
                    TuTuPlatDetailActivity.start(c, g.id);
                }
            }
        });
        return card;
    }

    /**
     * 是否进入皮肤详情页（TuTuSkinDetailActivity）：
     * 需求模式下求购装备/皮肤道具/皮肤充值，普通模式下皮肤道具/皮肤充值；其余走 TuTuPlatDetailActivity。
     */
    private boolean shouldUseSkinDetail(Goods g) {
        // A null good or section opens the general detail screen in both modes.
        String sec = (g != null && g.section != null) ? g.section : "";
        if (needMode) {
            return "求购装备".equals(sec) || "皮肤道具".equals(sec) || "皮肤充值".equals(sec);
        }
        return "皮肤道具".equals(sec) || "皮肤充值".equals(sec);
    }

    /**
     * One carousel slide for renderAds: title, subtitle, decoration, a two-colour gradient and an
     * optional drawable that replaces the gradient card.
     */
    private static final class AdSlide {
        String title, sub, deco;
        int[] grad;
        int bgRes; // 图片广告：非0 显示该 drawable；0 显示渐变卡
        /**
         * bgRes stays 0 here, so a slide is drawn as a gradient card unless renderAds sets it
         * afterwards.
         */
        AdSlide(String t, String s, String d, int[] g) { title = t; sub = s; deco = d; grad = g; }
    }
}
