/*
 * Shows the order-grab hall: a scrollable row of game tabs, a row of service tabs for the chosen
 * game, and a list of goods cards with grab buttons. onCreate builds the layout and calls
 * loadIndex, which fetches games and their services on a worker thread and then renders the tabs
 * on the UI thread. renderGameTabs always ends by rebuilding the service tabs and calling
 * loadGoods, so every game switch refetches the list. While the screen is resumed, a Handler poll
 * runs silentRefresh every 3 seconds; it re-renders only when the id-and-price signature changes.
 * The goodsSeq counter ties each reply to the selection that started it.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 抢单大厅。
 *
 * 数据来自后端：
 * - 游戏 Tab + 服务 Tab：HttpApi.hallIndex；商品列表：HttpApi.hallGoods
 * 顶部「更多游戏」抽屉式选择（4 列网格）。
 *
 * 自动刷新策略（每 3 秒轮询）：
 * - 轮询调用 hallGoods，按商品 ID + 价格 拼签名做去重；
 * - 仅当列表内容有变化时才重渲染；
 * - 刷新时保留当前 ScrollView 的 scrollY。
 */
public class TuTuGrabHallActivity extends Activity {

    /**
     * Accent colour for the selected game tab and its underline, the selected service tab, enabled
     * grab buttons, service chips and the more-games button.
     */
    private static final int BLUE = 0xFF3D7EF7;

    /** 自动刷新间隔（毫秒） */
    private static final int POLL_INTERVAL = 3000;

    /**
     * Filled in onCreate. gameTabBox children are rebuilt in the same order as games, so child i
     * is the tab for games.get(i).
     */
    private LinearLayout gameTabBox, serviceTabBox, listBox;
    private HorizontalScrollView gameScroll, serviceScroll;
    private ScrollView listScroll;
    private TextView emptyView;
    private TextView moreBtn;

    /** 游戏列表（首项「全部」+ 具体游戏，与 gameTabBox 子项 1:1 对应） */
    private final List<String> games = new ArrayList<>();
    /** 每个游戏对应的服务 Tab（不含「全部」） */
    private final HashMap<String, List<String>> servicesMap = new HashMap<>();
    /** 当前选中游戏在 games 内的下标；-1 = 尚未加载 */
    private int curGameIdx = -1;
    /** 当前选中服务 */
    private String curService = "全部";

    /** 自动刷新 */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * The repeating poll runnable. It is null while polling is stopped, and stopPolling uses it to
     * cancel the pending run.
     */
    private Runnable pollTask;
    /** 上次渲染商品的指纹（去重：避免无变化时无效重渲染丢滚动） */
    private volatile String lastSignature = "";
    /** 串行化轮询请求，防止上一轮未返回就重复发起 */
    private volatile boolean silentRefreshing = false;
    /** Bumped by each loadGoods; a reply (load or poll) of an older selection is dropped. */
    private int goodsSeq = 0;

    /**
     * Opens the hall from any Context. No extras are passed, because the hall loads everything it
     * shows from the backend.
     */
    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuGrabHallActivity.class));
    }

    /**
     * The layout is a title bar, then a body, then a bottom bar. The body holds the game row, the
     * service row and the goods list, which takes the remaining height. Data loading starts only
     * after setContentView.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(buildTitleBar());

        LinearLayout body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 16));

        // 游戏 Tab 行（横向滚动 + 右侧「更多游戏」按钮）
        gameTabBox = TuTuUi.row(this);
        gameScroll = new HorizontalScrollView(this);
        gameScroll.setHorizontalScrollBarEnabled(false);
        // The tab row is WRAP_CONTENT inside the HorizontalScrollView, so it can grow wider than
        // the screen and be scrolled.
        gameScroll.addView(gameTabBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout gameRow = TuTuUi.row(this);
        gameRow.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 gives the scroller all the space left over after moreBtn
        // takes its own width on the right.
        gameRow.addView(gameScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        moreBtn = TuTuUi.tv(this, "更多游戏 ▾", 12, BLUE, true);
        moreBtn.setGravity(Gravity.CENTER);
        GradientDrawable mb = TuTuUi.round(this, 0xFFE8F1FF, 12); mb.setStroke(TuTuUi.dp(this, 1), BLUE);
        moreBtn.setBackground(mb);
        moreBtn.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 5), TuTuUi.dp(this, 10), TuTuUi.dp(this, 5));
        LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpm.leftMargin = TuTuUi.dp(this, 8); lpm.rightMargin = TuTuUi.dp(this, 2);
        moreBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showGamePicker(); } });
        // The button stays hidden until renderGameTabs finds at least 20 entries in games.
        moreBtn.setVisibility(View.GONE);
        gameRow.addView(moreBtn, lpm);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = TuTuUi.dp(this, 4);
        body.addView(gameRow, lp1);

        // 服务 Tab 行
        serviceScroll = new HorizontalScrollView(this);
        serviceScroll.setHorizontalScrollBarEnabled(false);
        serviceTabBox = TuTuUi.row(this);
        serviceTabBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        serviceScroll.addView(serviceTabBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = TuTuUi.dp(this, 4);
        body.addView(serviceScroll, lp2);

        // 商品列表
        listBox = TuTuUi.col(this);
        listBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        listScroll = new ScrollView(this);
        // fillViewport lets the list content, including the placeholder, stretch to the full
        // scroll height when it is short.
        listScroll.setFillViewport(true);
        listScroll.addView(listBox);
        body.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buildBottomBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // 占位（加载中）
        emptyView = TuTuUi.tv(this, "加载中…", 13, 0xFF999999, false);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, TuTuUi.dp(this, 60), 0, 0);
        // emptyView is the single placeholder view. showEmpty re-adds it after clearing listBox,
        // so it is never inflated twice.
        listBox.addView(emptyView);

        // onResume runs right after this call and starts polling. silentRefresh returns early
        // until loadIndex sets curGameIdx on the UI thread.
        loadIndex();
    }

    /* ============ 自动刷新生命周期 ============ */

    @Override protected void onResume() {
        super.onResume();
        // onResume also runs each time the screen comes back, so the list refreshes at once on
        // return.
        startPolling();
    }

    @Override protected void onPause() {
        super.onPause();
        // Cancelling here means no poll requests are sent while the screen is not in the
        // foreground.
        stopPolling();
    }

    private void startPolling() {
        // Stopping first makes sure repeated starts never leave two chains of posts running.
        stopPolling();
        pollTask = new Runnable() {
            @Override public void run() {
                // The first run happens as soon as the runnable is posted, and each later run
                // follows 3000 ms after the previous one.
                silentRefresh();
                // The runnable re-posts itself with this, so removeCallbacks(pollTask) also
                // cancels the next scheduled run.
                pollHandler.postDelayed(this, POLL_INTERVAL);
            }
        };
        pollHandler.post(pollTask);
    }

    private void stopPolling() {
        if (pollTask != null) {
            pollHandler.removeCallbacks(pollTask);
            pollTask = null;
        }
    }

    private View buildTitleBar() {
        LinearLayout bar = TuTuUi.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // A top-left to bottom-right gradient between the two colours forms the bar background.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xFFE8452A, 0xFFFFC93C });
        bar.setBackground(g);
        bar.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 10), TuTuUi.dp(this, 14), TuTuUi.dp(this, 10));
        TextView back = TuTuUi.tv(this, "‹", 24, 0xFFFFFFFF, true);
        back.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        bar.addView(back);
        TextView icon = TuTuUi.tv(this, "抢", 15, 0xFFFF7A2F, true);
        icon.setGravity(Gravity.CENTER); icon.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        LinearLayout.LayoutParams i = new LinearLayout.LayoutParams(TuTuUi.dp(this, 28), TuTuUi.dp(this, 28));
        i.leftMargin = TuTuUi.dp(this, 4); i.rightMargin = TuTuUi.dp(this, 8);
        bar.addView(icon, i);
        bar.addView(TuTuUi.tv(this, "抢单大厅", 17, 0xFFFFFFFF, true));
        return bar;
    }

    /* ============ 数据装载 ============ */

    /** 拉 hallIndex 填 game + 服务 Tab。没有游戏时显示空提示。 */
    private void loadIndex() {
        new Thread(new Runnable() { @Override public void run() {
            // This runs on the worker thread. A null response or a missing games array leaves gs
            // empty, which leads to the empty message below.
            JSONObject root = HttpApi.hallIndex(TuTuGrabHallActivity.this);
            JSONArray arr = root == null ? null : root.optJSONArray("games");
            final List<String> gs = new ArrayList<>();
            final HashMap<String, List<String>> sm = new HashMap<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject go = arr.optJSONObject(i);
                    // Entries that are not objects and games with blank names are skipped. A game
                    // without a services array gets an empty service list.
                    if (go == null) continue;
                    final String g = go.optString("game", "");
                    if (g.length() == 0) continue;
                    gs.add(g);
                    List<String> ser = new ArrayList<>();
                    JSONArray sarr = go.optJSONArray("services");
                    if (sarr != null) for (int x = 0; x < sarr.length(); x++) {
                        String s = sarr.optString(x, "");
                        if (s.length() > 0) ser.add(s);
                    }
                    // If a game name appears twice, gs holds it twice, but the map keeps only the
                    // services of the last entry.
                    sm.put(g, ser);
                }
            }
            // Results are built into locals and then swapped into the fields on the UI thread, so
            // games and servicesMap are written only there.
            runOnUiThread(new Runnable() { @Override public void run() {
                games.clear();
                // "全部" is always at index 0, so real games start at index 1. renderServiceTabs
                // uses this to offer only "全部" for index 0.
                games.add("全部");
                games.addAll(gs);
                servicesMap.clear(); servicesMap.putAll(sm);
                // This is set before the empty check. Even with no games, polling then proceeds
                // and requests the "全部" entry.
                curGameIdx = 0;
                if (gs.isEmpty()) {
                    // With no games, no tabs are drawn and loadGoods is never called. The list
                    // shows only this message.
                    showEmpty(MockData.cfg("TuTuGrabHallActivity_S2"));
                    return;
                }
                renderGameTabs();
            }});
        }}).start();
    }

    /**
     * Rebuilds every game tab from games and curGameIdx. It then scrolls to the selection,
     * rebuilds the service tabs and reloads the goods.
     */
    private void renderGameTabs() {
        gameTabBox.removeAllViews();
        for (int i = 0; i < games.size(); i++) {
            final int idx = i;
            LinearLayout item = TuTuUi.col(this);
            item.setGravity(Gravity.CENTER);
            item.setPadding(TuTuUi.dp(this, 11), TuTuUi.dp(this, 6), TuTuUi.dp(this, 11), 0);
            // The selected tab gets blue bold text and a blue 26x3 dp underline. The others keep a
            // transparent underline, so all tabs have the same height.
            boolean sel = (i == curGameIdx);
            TextView t = TuTuUi.tv(this, games.get(i), 14, sel ? BLUE : 0xFF556677, sel);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            item.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View line = new View(this); line.setBackgroundColor(sel ? BLUE : 0x00000000);
            LinearLayout.LayoutParams lq = new LinearLayout.LayoutParams(TuTuUi.dp(this, 26), TuTuUi.dp(this, 3));
            lq.topMargin = TuTuUi.dp(this, 4);
            item.addView(line, lq);
            item.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // A tap on the tab that is already selected does nothing, so the list is not
                // reloaded.
                if (curGameIdx == idx) return; selectGame(idx);
            }});
            gameTabBox.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Keeps the index inside games, for example after a reload that shrank the list. A value
        // of -1 becomes 0.
        if (curGameIdx < 0 || curGameIdx >= games.size()) curGameIdx = 0;
        // The count includes "全部", so the button appears once the backend returns 19 or more
        // games.
        moreBtn.setVisibility(games.size() >= 20 ? View.VISIBLE : View.GONE);
        scrollGameTabTo(curGameIdx);
        renderServiceTabs();
        // Called last, so the goods request uses the curGameIdx and curService set above.
        loadGoods();
    }

    private void selectGame(int idx) {
        curGameIdx = idx;
        // Each game has its own service list, so the previous service choice is reset to "全部".
        curService = "全部";
        renderGameTabs();
    }

    private void scrollGameTabTo(final int idx) {
        // The work is posted so the tabs have been measured. Before layout their widths are 0, and
        // the scroll target would then be 0.
        gameScroll.post(new Runnable() { @Override public void run() {
            int w = 0;
            for (int i = 0; i < idx && i < gameTabBox.getChildCount(); i++) w += gameTabBox.getChildAt(i).getWidth();
            // The target is the sum of the widths before idx, less 40 dp of lead-in. For example,
            // widths 100, 120 and 90 with idx 3 give 310 - dp(40), floored at 0.
            gameScroll.smoothScrollTo(Math.max(0, w - TuTuUi.dp(TuTuGrabHallActivity.this, 40)), 0);
        }});
    }

    /** 弹更多游戏抽屉（底部弹层 + 4 列网格），图标取游戏名首字 */
    private void showGamePicker() {
        // A title-less dialog styled as a bottom sheet. It lists every entry in games, including
        // "全部", in a 4-column grid.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = TuTuUi.col(this);
        GradientDrawable rbg = TuTuUi.round(this, 0xFFFFFFFF, 0);
        // Corner radii come in x/y pairs, clockwise from top-left. Only the two top corners are
        // rounded to 16 dp.
        rbg.setCornerRadii(new float[] { TuTuUi.dp(this, 16), TuTuUi.dp(this, 16), TuTuUi.dp(this, 16),
                TuTuUi.dp(this, 16), 0, 0, 0, 0 });
        root.setBackground(rbg);
        root.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 6), TuTuUi.dp(this, 10), TuTuUi.dp(this, 18));
        // 顶栏
        LinearLayout head = TuTuUi.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = TuTuUi.tv(this, "‹", 24, 0xFF12324B, true);
        back.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 4), TuTuUi.dp(this, 10), TuTuUi.dp(this, 4));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
        head.addView(back);
        TextView title = TuTuUi.tv(this, "选择游戏", 16, 0xFF12324B, true); title.setGravity(Gravity.CENTER);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // This 44 dp spacer balances the back arrow, so the title stays centred.
        head.addView(new View(this), new LinearLayout.LayoutParams(TuTuUi.dp(this, 44), 1));
        root.addView(head);
        // 4 列网格
        final int[] colors = { 0xFF3D7EF7, 0xFFFF7A2F, 0xFF9B5CFF, 0xFF0E9F8E, 0xFFFF5B7F, 0xFF27BDA8, 0xFFF2A33C, 0xFF6C7BFF };
        LinearLayout grid = TuTuUi.col(this); grid.setPadding(TuTuUi.dp(this, 6), TuTuUi.dp(this, 8), TuTuUi.dp(this, 6), 0);
        // Each row takes 4 games. With 10 games, the rows start at 0, 4 and 8, and the last row
        // has two empty cells.
        for (int r = 0; r < games.size(); r += 4) {
            LinearLayout row = TuTuUi.row(this);
            for (int c = 0; c < 4; c++) {
                final int idx = r + c;
                LinearLayout cell = TuTuUi.col(this); cell.setGravity(Gravity.CENTER);
                cell.setPadding(TuTuUi.dp(this, 4), TuTuUi.dp(this, 10), TuTuUi.dp(this, 4), TuTuUi.dp(this, 10));
                if (idx < games.size()) {
                    // The icon shows the first character of the name. loadIndex dropped blank
                    // names, so substring(0, 1) has at least one character to take.
                    TextView iconName = TuTuUi.tv(this, games.get(idx).substring(0, 1), 16, 0xFFFFFFFF, true);
                    // The colours cycle through the 8-entry palette, so game 9 reuses the colour
                    // of game 1.
                    iconName.setGravity(Gravity.CENTER); iconName.setBackground(TuTuUi.round(this, colors[idx % colors.length], 24));
                    cell.addView(iconName, new LinearLayout.LayoutParams(TuTuUi.dp(this, 46), TuTuUi.dp(this, 46)));
                    TextView n = TuTuUi.tv(this, games.get(idx), 11, 0xFF334455, false); n.setGravity(Gravity.CENTER);
                    n.setMaxLines(2); n.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
                    cell.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    cell.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        // Unlike the tab click, there is no same-index check here. Picking the
                        // current game again rebuilds the tabs and reloads the goods.
                        selectGame(idx); dlg.dismiss();
                    }});
                }
                // Every cell, empty or not, has weight 1, so the 4 columns stay aligned in the
                // last row.
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView sv = new ScrollView(this); sv.addView(grid);
        // The grid scrolls inside a fixed 380 dp height, however many games there are.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TuTuUi.dp(this, 380)));
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        // A transparent window background lets the rounded top corners show. The window spans the
        // full width and is pinned to the bottom.
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM); }
        dlg.show();
    }

    /* ============ 服务 Tab ============ */

    private void renderServiceTabs() {
        // Always starts with "全部". Services are added only for a real game, meaning index 1 or
        // higher.
        serviceTabBox.removeAllViews();
        List<String> svrs = new ArrayList<>();
        svrs.add("全部");
        if (curGameIdx > 0 && curGameIdx < games.size()) {
            List<String> arr = servicesMap.get(games.get(curGameIdx));
            if (arr != null) svrs.addAll(arr);
        }
        for (int i = 0; i < svrs.size(); i++) {
            final String name = svrs.get(i);
            // Selection is matched by name. If curService is not in this game's list, no chip is
            // highlighted.
            boolean sel = name.equals(curService);
            TextView t = TuTuUi.tv(this, name, 12, sel ? BLUE : 0xFF556677, sel);
            t.setGravity(Gravity.CENTER);
            GradientDrawable bg = TuTuUi.round(this, sel ? 0xFFE8F1FF : 0xFFFFFFFF, 14);
            bg.setStroke(TuTuUi.dp(this, 1), sel ? BLUE : 0xFFDDE4EC);
            t.setBackground(bg);
            t.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 6), TuTuUi.dp(this, 14), TuTuUi.dp(this, 6));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = TuTuUi.dp(this, 8);
            t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // A tap on a different service stores it, redraws the chips and reloads the goods
                // for the same game.
                if (curService.equals(name)) return;
                curService = name;
                renderServiceTabs();
                loadGoods();
            }});
            serviceTabBox.addView(t, p);
        }
        // The row scrolls back to the start after each rebuild.
        serviceScroll.post(new Runnable() { @Override public void run() { serviceScroll.smoothScrollTo(0, 0); }});
    }

    private void loadGoods() {
        // The game name is "" if the index is out of range, for example before loadIndex has
        // finished.
        final String game = (curGameIdx >= 0 && curGameIdx < games.size()) ? games.get(curGameIdx) : "";
        // The old cards are replaced with the loading placeholder before the request starts.
        showEmpty("加载中…");
        // Incrementing goodsSeq makes any earlier loadGoods reply, or any poll reply still in
        // flight, stale.
        final int seq = ++goodsSeq;
        new Thread(new Runnable() { @Override public void run() {
            // curService is read on the worker thread when the request runs, not when loadGoods
            // was called.
            JSONObject root = HttpApi.hallGoods(TuTuGrabHallActivity.this, game, curService);
            JSONArray arr = root == null ? null : root.optJSONArray("list");
            final ArrayList<Goods> list = new ArrayList<>();
            final HashMap<String, String> svc = new HashMap<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject go = arr.optJSONObject(i);
                    if (go == null) continue;
                    Goods g = Api.goodsFromJson(go);
                    if (g == null) continue;
                    list.add(g);
                    // Maps each goods id to its serviceType string for the chip. If an id repeats,
                    // the later entry wins.
                    svc.put(g.id, go.optString("serviceType", ""));
                }
            }
            runOnUiThread(new Runnable() { @Override public void run() {
                // A newer loadGoods has started since this request, so this reply is discarded.
                if (seq != goodsSeq) return;
                // 初始加载也记指纹，避免轮询立即触发首次重渲染
                lastSignature = signatureOf(list);
                renderGoods(list, svc);
            }});
        }}).start();
    }

    /* ============ 自动刷新 ============ */

    /** 静默刷新：仅在内容指纹变化时重渲染，保持滚动位置；后台异步不阻塞 */
    private void silentRefresh() {
        // Polling is skipped until games are loaded, and also while an earlier poll request is
        // still running.
        if (curGameIdx < 0 || curGameIdx >= games.size() || silentRefreshing) return;
        silentRefreshing = true;
        final String game = games.get(curGameIdx);
        // The current sequence is captured without incrementing it. A loadGoods started meanwhile
        // makes this reply stale.
        final int seq = goodsSeq;
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject root = HttpApi.hallGoods(TuTuGrabHallActivity.this, game, curService);
                JSONArray arr = root == null ? null : root.optJSONArray("list");
                final ArrayList<Goods> list = new ArrayList<>();
                final HashMap<String, String> svc = new HashMap<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject go = arr.optJSONObject(i);
                        if (go == null) continue;
                        Goods g = Api.goodsFromJson(go);
                        if (g == null) continue;
                        list.add(g);
                        svc.put(g.id, go.optString("serviceType", ""));
                    }
                }
                // The signature is built and compared on the worker thread. When it matches, the
                // method returns and nothing is posted, so the scroll position is untouched.
                final String sig = signatureOf(list);
                if (sig.equals(lastSignature)) return; // 无变化，不重渲染
                runOnUiThread(new Runnable() { @Override public void run() {
                    // Drops a poll reply when the user changed the game or service after this poll
                    // began.
                    if (seq != goodsSeq) return;
                    lastSignature = sig;
                    renderGoodsKeepScroll(list, svc);
                }});
            } finally {
                // Runs on every exit: on no change, on an exception, and after the UI post. The
                // next poll can then start even before the posted render runs.
                silentRefreshing = false;
            }
        }}).start();
    }

    /** 列表指纹：商品 ID + 价格，用于判断内容是否真的变化 */
    private String signatureOf(List<Goods> list) {
        // Null and empty lists share the signature "empty", so a list that stays empty never
        // re-renders.
        if (list == null || list.isEmpty()) return "empty";
        StringBuilder sb = new StringBuilder();
        sb.append(list.size()).append('|');
        // For example, goods a at price 5 and b at price 8 give "2|a:5,b:8,". A change to any id,
        // price, order or count changes the string.
        for (Goods g : list) sb.append(g.id).append(':').append(g.price).append(',');
        return sb.toString();
    }

    /** 重渲染商品但保留当前滚动位置 */
    private void renderGoodsKeepScroll(List<Goods> list, HashMap<String, String> serviceTypeById) {
        // The offset is read before the cards are replaced, because renderGoods empties listBox.
        final int sy = listScroll == null ? 0 : listScroll.getScrollY();
        renderGoods(list, serviceTypeById);
        // The restore is posted so it runs after the new cards are laid out. Scrolling before
        // layout would be limited by the old, cleared content height.
        if (listScroll != null) listScroll.post(new Runnable() { @Override public void run() {
            listScroll.scrollTo(0, sy);
        }});
    }

    /* ============ 商品列表 ============ */

    private void showEmpty(String msg) {
        // Clears the list and shows msg in the shared placeholder.
        listBox.removeAllViews();
        emptyView.setText(msg);
        listBox.addView(emptyView);
    }

    private void renderGoods(List<Goods> list, HashMap<String, String> serviceTypeById) {
        listBox.removeAllViews();
        // An empty or null list shows the configured empty message instead of cards.
        if (list == null || list.isEmpty()) { showEmpty(MockData.cfg("TuTuGrabHallActivity_S3")); return; }
        for (int i = 0; i < list.size(); i++) {
            final Goods g = list.get(i);
            // A goods id missing from the map gets an empty service, which hides the service chip.
            final String servicePick = serviceTypeById.get(g.id) == null ? "" : serviceTypeById.get(g.id);
            LinearLayout card = TuTuUi.row(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
            card.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 10), TuTuUi.dp(this, 10), TuTuUi.dp(this, 10));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.topMargin = TuTuUi.dp(this, 8);
            card.setLayoutParams(cp);

            ImageView thumb = new ImageView(this); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            TuTuImgs.setGoods(thumb, g);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(TuTuUi.dp(this, 64), TuTuUi.dp(this, 64));
            card.addView(thumb, tp);

            LinearLayout content = TuTuUi.col(this);
            LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cp2.leftMargin = TuTuUi.dp(this, 10);
            TextView title = TuTuUi.tv(this, g.title == null ? "" : g.title, 14, 0xFF1A2233, true);
            title.setMaxLines(2);
            content.addView(title);

            // 标签行 1：商家/个人 + 服务类型 + 平台保障
            LinearLayout tagRow1 = TuTuUi.row(this); tagRow1.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            if (g.pubIdentity != null && g.pubIdentity.length() > 0) {
                // An identity of "商家" gets an orange chip. Any other non-empty identity gets a
                // purple one.
                tagRow1.addView(chip(this, g.pubIdentity, "商家".equals(g.pubIdentity) ? 0xFFFF7A2F : 0xFF9B5CFF));
            }
            if (servicePick.length() > 0) tagRow1.addView(chip(this, servicePick, BLUE));
            // Every card carries this chip, whatever the goods data says.
            tagRow1.addView(chip(this, "平台保障", 0xFF0E9F8E));
            content.addView(tagRow1);

            // 标签行 2：俱乐部名称
            if (g.clubName != null && g.clubName.length() > 0) {
                TextView clubTv = TuTuUi.tv(this, g.clubName, 11, 0xFF8A97A6, false);
                clubTv.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
                content.addView(clubTv);
            }
            card.addView(content, cp2);

            int meId = Session.getUserId(this);
            final boolean isNormalPlayer = com.ixnerex.app.tutu.model.Session.cur == 0;
            // publisherId must be positive to count as the user's own order. A publisherId of 0
            // never matches, even when getUserId returns 0.
            final boolean isOwnOrder = g.publisherId > 0 && g.publisherId == meId;
            // Example: with Session.cur 0, or with the user as publisher, canGrab is false and the
            // button turns grey.
            final boolean canGrab = !isNormalPlayer && !isOwnOrder;

            LinearLayout priceBox = TuTuUi.col(this); priceBox.setGravity(Gravity.CENTER);
            TextView price = TuTuUi.tv(this, g.price == null ? "" : g.price, 16, 0xFFFF4D4F, true);
            price.setGravity(Gravity.CENTER); priceBox.addView(price);
            TextView btn = TuTuUi.tv(this, "立即抢购", 12, 0xFFFFFFFF, true);
            // The grey style is only visual. The click listener still runs and shows the matching
            // toast.
            btn.setGravity(Gravity.CENTER); btn.setBackground(TuTuUi.round(this, canGrab ? BLUE : 0xFFBFBFBF, 14));
            btn.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.topMargin = TuTuUi.dp(this, 6);
            priceBox.addView(btn, bp);
            card.addView(priceBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The card and its button share this listener. The detail screen opens only when
            // neither block applies.
            View.OnClickListener oc = new View.OnClickListener() { @Override public void onClick(View v) {
                if (isNormalPlayer) {
                    TuTuUi.toast(TuTuGrabHallActivity.this, "普通玩家不能抢单，可点击底部「快速发单」发布需求");
                    return;
                }
                if (isOwnOrder) {
                    TuTuUi.toast(TuTuGrabHallActivity.this, "这是您自己发布的需求单，不能抢自己发布的单");
                    return;
                }
                TuTuPlatDetailActivity.startHall(TuTuGrabHallActivity.this, g.id);
            }};
            card.setOnClickListener(oc); btn.setOnClickListener(oc);
            listBox.addView(card);
        }
    }

    private TextView chip(Context c, String t, int color) {
        TextView x = TuTuUi.tv(c, t, 10, color, true);
        // Keeps the chip's RGB and sets its alpha to 0x14, a faint tint. For example, BLUE
        // 0xFF3D7EF7 becomes 0x143D7EF7.
        x.setBackground(TuTuUi.round(c, (0x14000000 | (color & 0xFFFFFF)), 8));
        x.setPadding(TuTuUi.dp(c, 6), TuTuUi.dp(c, 2), TuTuUi.dp(c, 6), TuTuUi.dp(c, 2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = TuTuUi.dp(c, 6); x.setLayoutParams(lp); return x;
    }

    private View buildBottomBar() {
        LinearLayout bar = TuTuUi.row(this);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 10), TuTuUi.dp(this, 16), TuTuUi.dp(this, 10));
        TextView btn = TuTuUi.tv(this, "＋ 快速发单", 15, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        GradientDrawable b = TuTuUi.round(this, 0xFFFF7A2F, 22); b.setStroke(TuTuUi.dp(this, 1), 0xFFFF9A5F);
        btn.setBackground(b);
        btn.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 11), TuTuUi.dp(this, 16), TuTuUi.dp(this, 11));
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Only Session.cur values 0 and 3 may open the publish screen. Any other value shows a
            // toast with curName().
            if (com.ixnerex.app.tutu.model.Session.cur != 0 && com.ixnerex.app.tutu.model.Session.cur != 3) {
                TuTuUi.toast(TuTuGrabHallActivity.this, "当前身份「" + com.ixnerex.app.tutu.model.Session.curName()
                        + "」不符合发单要求（仅普通玩家/商家可发布需求）");
                return;
            }
            TuTuPublishActivity.startNeedOnly(TuTuGrabHallActivity.this);
        }});
        bar.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }
}
