/*
 * Shows the signed-in user's orders as a tabbed, filterable card list. The first refresh sees
 * loaded as false, shows a placeholder and calls load. load fetches published and grabbed orders
 * on a worker thread, merges them and removes duplicates by id, then posts back to the main
 * thread. There it converts them, fills cloudOrders and src, sets loaded and calls refresh again
 * to draw the cards. Tab clicks only change curTab and redraw. Cancel and complete actions call
 * the server off the main thread, then clear loaded and call load again.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.Cloud;
import com.ixnerex.app.Order;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的订单列表页
 * 8个Tab：全部/已预约/已下单/进行中/结算中/已完成/已取消/锁定中。
 */
public class TuTuOrderListActivity extends Activity {

    /**
     * Tab labels are also filter keys: refresh compares each order's status text with TABS[curTab]
     * by exact string equality, and index 0 means no filter.
     */
    private static final String[] TABS = {
            "全部", "已预约", "已下单", "进行中", "结算中", "已完成", "已取消", "锁定中"
    };
    /** 各状态对应主按钮文案 */
    private static final String[] ACTS = {
            "去支付", "去接单", "查看进度", "去验收", "去评价", "查看进度"
    };
    /**
     * Index into TABS; onCreate clamps it to the array's range and refresh reads it on every
     * redraw.
     */
    private int curTab = 0;
    /**
     * views and inds run parallel to TABS, one label and one underline per tab, so selectTab can
     * restyle every tab by index.
     */
    private TextView[] views;
    private View[] inds;
    /**
     * Card container that refresh empties and fills again on each redraw.
     */
    private LinearLayout box;

    /**
     * Bound to the main looper so worker threads can post their results to code that touches
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each display order id to the server Order it was converted from; cancel eligibility,
     * the lock note and the server id in the dialogs all come from here.
     */
    private final Map<String, Order> src = new HashMap<>();
    /**
     * Converted display orders; the only list refresh filters and renders.
     */
    private final List<com.ixnerex.app.tutu.model.Order> cloudOrders = new ArrayList<>();
    /**
     * While false, refresh shows the placeholder and starts a load. It is set true only in load's
     * main-thread callback, and set false again after a cancel or complete.
     */
    private boolean loaded = false;

    /** 从任意页跳转（默认定位「全部」Tab） */
    public static void start(Context c) {
        // No "tab" extra is set, so onCreate falls back to 0, the "全部" tab.
        Intent i = new Intent(c, TuTuOrderListActivity.class);
        c.startActivity(i);
    }

    /** 跳转并定位到指定 Tab */
    public static void start(Context c, int tab) {
        Intent i = new Intent(c, TuTuOrderListActivity.class);
        i.putExtra("tab", tab);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // For example, start(c, 5) opens on "已完成", while start(c, 9) or start(c, -1) is reset to
        // 0.
        curTab = getIntent().getIntExtra("tab", 0);
        if (curTab < 0 || curTab >= TABS.length) {
            curTab = 0;
        }

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "我的订单"));

        // Tab 栏（等分宽度，承载全部状态）
        views = new TextView[TABS.length];
        inds = new View[TABS.length];
        LinearLayout tb = TuTuUi.row(this);
        tb.setBackgroundColor(0xffffffff);
        tb.setPadding(TuTuUi.dp(this, 4), TuTuUi.dp(this, 8), TuTuUi.dp(this, 4), 0);
        // Each column has width 0 and weight 1, so all eight tabs share the row evenly. The
        // initial colours must match those in selectTab so later switches look the same as the
        // first draw.
        for (int i = 0; i < TABS.length; i++) {
            // Final copy so each listener captures its own iteration's index.
            final int idx = i;
            LinearLayout c = TuTuUi.col(this);
            c.setGravity(Gravity.CENTER);
            c.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView t = TuTuUi.tv(this, TABS[i], 11,
                    i == curTab ? 0xff12324b : 0xff666666,
                    i == curTab);
            t.setGravity(Gravity.CENTER);
            views[i] = t;
            c.addView(t);
            View ind = new View(this);
            // Colour 0 is fully transparent, which hides the underline on unselected tabs.
            ind.setBackgroundColor(i == curTab ? 0xff0e9f8e : 0);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(TuTuUi.dp(this, 18), TuTuUi.dp(this, 3));
            ip.topMargin = TuTuUi.dp(this, 4);
            c.addView(ind, ip);
            inds[i] = ind;
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectTab(idx);
                }
            });
            tb.addView(c);
        }
        root.addView(tb);

        // 订单列表
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        scroll.addView(box);
        // Height 0 with weight 1 makes the scroll area take all space left under the title and tab
        // bars.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        // loaded is still false here, so this call only shows the placeholder and starts load.
        refresh();
    }

    /** 选中指定Tab */
    private void selectTab(int idx) {
        // Choosing the tab that is already selected still redraws; there is no early return.
        curTab = idx;
        for (int i = 0; i < TABS.length; i++) {
            boolean sel = i == idx;
            views[i].setTextColor(sel ? 0xff12324b : 0xff666666);
            views[i].setTypeface(Typeface.defaultFromStyle(sel ? Typeface.BOLD : Typeface.NORMAL));
            inds[i].setBackgroundColor(sel ? 0xff0e9f8e : 0);
        }
        refresh();
    }

    /** 刷新列表：按当前Tab状态过滤后逐条渲染订单卡 */
    private void refresh() {
        // Cleared first on every path so the placeholder, the empty state or the cards never stack
        // on the previous content.
        box.removeAllViews();
        if (!loaded) {
            TextView loading = TuTuUi.tv(this, "加载中…", 12, 0xff999999, false);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(0, TuTuUi.dp(this, 40), 0, TuTuUi.dp(this, 40));
            box.addView(loading);
            // Returns without filtering; the list is drawn when load's callback calls refresh
            // again with loaded set.
            load();
            return;
        }
        List<com.ixnerex.app.tutu.model.Order> sub = new ArrayList<>();
        // Status text is picked as in orderCard: a non-empty tradeStatus, else a non-empty
        // statusLabel, else the fallback for the status code. For example, an empty tradeStatus
        // and a statusLabel of "已完成" put the order under tab 5.
        for (com.ixnerex.app.tutu.model.Order o : cloudOrders) {
            // 交易状态优先，其次状态标签，最后按状态码兜底
            if (curTab == 0 || TABS[curTab].equals(
                    o.tradeStatus != null && o.tradeStatus.length() > 0 ? o.tradeStatus
                    : o.statusLabel != null && o.statusLabel.length() > 0 ? o.statusLabel
                    : Cloud.tradeStatusFallback(o.status))) {
                sub.add(o);
            }
        }
        // Reached when no order matches the tab, including when nothing was loaded at all.
        if (sub.isEmpty()) {
            TextView empty = TuTuUi.tv(this, "📦", 48, 0xffdddddd, false);
            empty.setGravity(Gravity.CENTER);
            box.addView(empty);
            TextView t = TuTuUi.tv(this, "暂无相关订单", 13, 0xff999999, false);
            t.setGravity(Gravity.CENTER);
            box.addView(t);
            return;
        }
        for (com.ixnerex.app.tutu.model.Order o : sub) {
            box.addView(orderCard(o));
        }
    }

    private void load() {
        // Read on the main thread before the worker starts.
        final int uid = Session.getUserId(this);
        new Thread(new Runnable() {
            @Override public void run() {
                // Each server call has its own try, so a failure in one still keeps the other's
                // orders. If both fail, the merged list is empty and the page shows the empty
                // state.
                List<Order> merged = new ArrayList<>();
                try {
                    List<Order> pub = Api.myPublished(TuTuOrderListActivity.this, uid);
                    if (pub != null) {
                        for (Order po : pub) {
                            // Published orders are kept only when grabberId is positive.
                            if (po.grabberId > 0) {
                                merged.add(po);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    List<Order> grab = Api.myGrabbed(TuTuOrderListActivity.this, uid);
                    if (grab != null) {
                        merged.addAll(grab);
                    }
                } catch (Exception ignored) {
                }
                // 按订单 id 去重
                Map<Integer, Order> d = new HashMap<>();
                for (Order o : merged) {
                    d.put(o.id, o);
                }
                final List<Order> finalMerged = new ArrayList<>(d.values());
                // All field updates happen in this main-thread runnable, so refresh and orderCard
                // never see a half-filled list.
                handler.post(new Runnable() {
                    @Override public void run() {
                        src.clear();
                        List<com.ixnerex.app.tutu.model.Order> converted =
                                Cloud.convertOrders(finalMerged);
                        MockData.syncCloudOrders(converted);
                        cloudOrders.clear();
                        cloudOrders.addAll(converted);
                        // Pairs entries by position, so this relies on convertOrders returning one
                        // entry per input in the same order.
                        for (int i = 0; i < converted.size(); i++) {
                            src.put(converted.get(i).id, finalMerged.get(i));
                        }
                        // Must be set before refresh, or refresh would show the placeholder and
                        // start yet another load.
                        loaded = true;
                        refresh();
                    }
                });
            }
        }).start();
    }

    private void confirmCancel(final String id) {
        final Order s = src.get(id);
        // The server id comes from src when present, otherwise from parsing the display id. For
        // example, "123" gives 123 and "abc" gives 0.
        final int serverId = (s != null) ? s.id : parseIntSafe(id, 0);
        new AlertDialog.Builder(this)
                .setTitle("取消订单")
                .setMessage(MockData.cfg("TuTuOrderListActivity_S1"))
                .setNegativeButton("我再想想", null)
                .setPositiveButton("确认取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the worker thread, and lastMsg is read right after on
                                // that same thread.
                                final boolean ok = Api.cancelOrder(TuTuOrderListActivity.this,
                                        Session.getUserId(TuTuOrderListActivity.this), serverId);
                                final String msg = Api.lastMsg();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TuTuUi.toast(TuTuOrderListActivity.this,
                                                ok ? "订单已取消" : (msg.length() > 0 ? msg : "取消失败"));
                                        // Runs whether or not the call succeeded. load is called
                                        // directly, not through refresh, so the old cards stay on
                                        // screen until fresh data arrives.
                                        loaded = false;
                                        load();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .show();
    }

    /** 确认完成（进行中→结算中） */
    private void confirmComplete(final String id, final Order s) {
        // Same id resolution as in confirmCancel, but the caller passes in the server order.
        final int serverId = (s != null) ? s.id : parseIntSafe(id, 0);
        new AlertDialog.Builder(this)
                .setTitle("确认完成")
                .setMessage("确认已完成服务？确认后订单进入结算中，平台将在商家申请结算后审核打款。")
                .setNegativeButton("我再想想", null)
                .setPositiveButton("确认完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Arguments go in as (order id, user id), the reverse of
                                // cancelOrder's (user id, order id).
                                final boolean ok = Api.completeOrder(TuTuOrderListActivity.this,
                                        serverId, Session.getUserId(TuTuOrderListActivity.this));
                                final String msg = Api.lastMsg();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TuTuUi.toast(TuTuOrderListActivity.this,
                                                ok ? "已确认完成，订单进入结算中" : (msg.length() > 0 ? msg : "操作失败"));
                                        loaded = false;
                                        load();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .show();
    }

    /**
     * Any parse error, including a null id, returns def; for example, "42" gives 42 and "4x" gives
     * def.
     */
    private static int parseIntSafe(String id, int def) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return def;
        }
    }

    /** 构建订单卡 */
    private LinearLayout orderCard(final com.ixnerex.app.tutu.model.Order o) {
        LinearLayout card = TuTuUi.col(this);
        card.setBackground(TuTuUi.round(this, 0xffffffff, 12));
        card.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = TuTuUi.dp(this, 10);
        card.setLayoutParams(cp);

        // 分区·游戏 + 状态
        LinearLayout head = TuTuUi.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(TuTuUi.tv(this, o.section + " · " + o.game, 11, 0xff7b93ad, false));
        // Uses the same priority as the filter in refresh, so the card's label matches the tab it
        // appears under.
        TextView st = TuTuUi.tv(this,
                o.tradeStatus != null && o.tradeStatus.length() > 0 ? o.tradeStatus
                : o.statusLabel != null && o.statusLabel.length() > 0 ? o.statusLabel
                : Cloud.tradeStatusFallback(o.status), 12, 0xffff4d4f, true);
        st.setGravity(Gravity.END);
        // Weight 1 makes this label fill the rest of the header, so END gravity pushes the text to
        // the right edge.
        st.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(st);
        card.addView(head);

        // 商品（图+名+规格）
        LinearLayout goods = TuTuUi.row(this);
        goods.setGravity(Gravity.CENTER_VERTICAL);
        goods.setPadding(0, TuTuUi.dp(this, 8), 0, TuTuUi.dp(this, 8));
        ImageView img = new ImageView(this);
        img.setImageResource(TuTuImgs.goods(o.imgIdx));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(TuTuUi.round(this, 0xffeef2f5, 8));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(TuTuUi.dp(this, 56), TuTuUi.dp(this, 56));
        ip.rightMargin = TuTuUi.dp(this, 10);
        goods.addView(img, ip);

        LinearLayout gi = TuTuUi.col(this);
        gi.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView gn = TuTuUi.tv(this, o.title, 13, 0xff1a2233, false);
        gn.setMaxLines(2);
        gi.addView(gn);
        // With a goodsNo the line reads "商品编号 X · spec"; without one it shows the spec alone.
        gi.addView(TuTuUi.tv(this, (o.goodsNo != null && o.goodsNo.length() > 0) ? "商品编号 " + o.goodsNo + " · " + o.spec : o.spec, 10, 0xff999999, false));
        TextView price = TuTuUi.tv(this, o.amountText(), 16, 0xffff4d4f, true);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
        pp.topMargin = TuTuUi.dp(this, 4);
        gi.addView(price, pp);
        goods.addView(gi);
        card.addView(goods);

        // 底部：时间 + 状态操作按钮
        LinearLayout foot = TuTuUi.row(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        TextView time = TuTuUi.tv(this, o.time + "  承接：" + o.worker, 11, 0xff999999, false);
        time.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        foot.addView(time);
        // This local hides the field. It is null when no server order was paired with this id,
        // which hides the cancel button and the lock note and makes confirmComplete parse the id
        // instead.
        final Order src = this.src.get(o.id);
        boolean canCancel = (src != null) && Cloud.canCancel(src);
        if (canCancel) {
            TextView cancel = TuTuUi.tv(this, "取消订单", 12, 0xff999999, true);
            cancel.setBackground(TuTuUi.roundStroke(this, 0xfff5f6f8, 14, 0xffccccd4));
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 5),
                    TuTuUi.dp(this, 12), TuTuUi.dp(this, 5));
            LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(-2, -2);
            cp2.rightMargin = TuTuUi.dp(this, 8);
            cancel.setLayoutParams(cp2);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmCancel(o.id);
                }
            });
            foot.addView(cancel);
        }
        // True when the trade status text is "进行中" or the status code is 2. The button then reads
        // "确认完成" and opens the complete dialog; otherwise its label is ACTS indexed by the status
        // code (status 0 gives "去支付") and it opens the detail page.
        boolean inProgress = "进行中".equals(o.tradeStatus) || o.status == 2;
        TextView act = TuTuUi.tv(this, inProgress ? "确认完成" : ACTS[o.status], 12, 0xff0e9f8e, true);
        act.setBackground(TuTuUi.roundStroke(this, 0xffeff6f4, 14, 0xff0e9f8e));
        act.setGravity(Gravity.CENTER);
        act.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 5),
                TuTuUi.dp(this, 14), TuTuUi.dp(this, 5));
        act.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inProgress) {
                    confirmComplete(o.id, src);
                } else {
                    TuTuOrderDetailActivity.start(TuTuOrderListActivity.this, o.id);
                }
            }
        });
        foot.addView(act);
        card.addView(foot);

        // A lockStatus of 1 adds a note line below the footer.
        if (src != null && src.lockStatus == 1) {
            TextView lock = TuTuUi.tv(this, MockData.cfg("TuTuOrderListActivity_S2"), 11, 0xffe11d48, false);
            lock.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            card.addView(lock);
        }

        // The buttons have their own listeners, so only taps outside them reach this one and open
        // the detail page.
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TuTuOrderDetailActivity.start(TuTuOrderListActivity.this, o.id);
            }
        });
        return card;
    }

}
