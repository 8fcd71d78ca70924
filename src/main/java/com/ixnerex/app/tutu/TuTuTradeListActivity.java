/*
 * Shows the signed-in user's orders as a scrollable list of cards, in one of three views chosen by
 * an integer intent extra. onCreate reads the mode and picks the title, the subtitle and the label
 * for the other party. It then builds the page, shows a loading line and calls load. load fetches
 * the orders on a new thread and posts the result back to the main looper, where the shared orders
 * list is replaced and render rebuilds listBox. Tapping a card opens the order detail, and a card
 * with a linked goods id also gets a link to that goods page.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.Order;
import com.ixnerex.app.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 「我卖出的」/「我买到的」/「我找到的」订单列表。
 *
 * mode=0 → 我卖出的
 * mode=1 → 我买到的
 * mode=2 → 我找到的
 */
public class TuTuTradeListActivity extends Activity {

    /**
     * These values travel as the "mode" extra. Any value other than 1 or 2 behaves as sold, both
     * in onCreate and in load.
     */
    public static final int MODE_SOLD = 0;
    public static final int MODE_BOUGHT = 1;
    public static final int MODE_FOUND = 2;

    public static void startSold(Context ctx) { start(ctx, MODE_SOLD); }
    public static void startBought(Context ctx) { start(ctx, MODE_BOUGHT); }
    public static void startFound(Context ctx) { start(ctx, MODE_FOUND); }
    /**
     * Stores the mode under the key "mode", the same key onCreate reads with MODE_SOLD as the
     * default.
     */
    public static void start(Context ctx, int mode) {
        Intent i = new Intent(ctx, TuTuTradeListActivity.class);
        i.putExtra("mode", mode);
        ctx.startActivity(i);
    }

    private int mode = MODE_SOLD;
    private LinearLayout listBox;
    /**
     * Bound to the main looper so the worker thread in load can hand results back to the UI
     * thread, where orders and listBox are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written only inside main-thread posts and read by render. The worker thread builds its own
     * list and never touches this one.
     */
    private final List<Order> orders = new ArrayList<>();
    /**
     * Set once in onCreate. card puts it in front of the other party's name.
     */
    private String counterLabel;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("mode", MODE_SOLD);

        // The local counterLabel shadows the field until it is copied over below.
        String title, sub, counterLabel;
        if (mode == MODE_BOUGHT) {
            title = "我买到的"; sub = "我作为买方下单的全部订单"; counterLabel = "卖家";
        } else if (mode == MODE_FOUND) {
            title = "我找到的"; sub = "我承接的需求单衍生订单"; counterLabel = "卖家";
        } else {
            title = "我卖出的"; sub = "我作为卖方被下单的全部订单"; counterLabel = "买家";
        }
        // Without this copy the field would stay null and every card would print "null：" before
        // the name.
        this.counterLabel = counterLabel;

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, title));

        TextView subTv = TuTuUi.tv(this, sub, 11, 0xFF999999, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), 0);
        root.addView(subTv, sp);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        listBox = TuTuUi.col(this);
        listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        sc.addView(listBox);
        // Zero height with weight 1 makes the scroll view fill the space left under the title bar
        // and subtitle.
        root.addView(sc, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // The placeholder is shown before the fetch starts, and render clears it once results
        // arrive.
        loading();
        load();
    }

    private void loading() {
        listBox.removeAllViews();
        TextView l = TuTuUi.tv(this, "加载中…", 12, 0xFF999999, false);
        l.setGravity(Gravity.CENTER);
        l.setPadding(0, TuTuUi.dp(this, 40), 0, TuTuUi.dp(this, 40));
        listBox.addView(l);
    }

    private void load() {
        // Read on the main thread. The worker captures uid and ctx as finals.
        final int uid = Session.getUserId(this);
        final android.content.Context ctx = this;
        new Thread(new Runnable() { @Override public void run() {
            List<Order> fresh = null;
            try {
                if (mode == MODE_BOUGHT) fresh = Api.myBought(ctx, uid);
                else if (mode == MODE_FOUND) fresh = Api.myFound(ctx, uid);
                else fresh = Api.mySold(ctx, uid);
            } catch (Exception e) {
                // On any exception orders keeps its previous contents, so render shows the old
                // list, or the empty message on the first load.
                handler.post(new Runnable() { @Override public void run() { render(); } });
                return;
            }
            final List<Order> listData = fresh;
            handler.post(new Runnable() { @Override public void run() {
                orders.clear();
                // A null result leaves the list cleared, so render shows the empty message.
                if (listData != null) orders.addAll(listData);
                render();
            } });
        } }).start();
    }

    private void render() {
        listBox.removeAllViews();
        if (orders.isEmpty()) {
            TextView e = TuTuUi.tv(this, "暂无相关订单", 13, 0xFF999999, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, TuTuUi.dp(this, 50), 0, TuTuUi.dp(this, 50));
            listBox.addView(e);
            return;
        }
        for (final Order o : orders) listBox.addView(card(o));
    }

    private LinearLayout card(final Order o) {
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = TuTuUi.dp(this, 10);
        c.setLayoutParams(lp);
        c.setClickable(true);
        // Passes the order id as a string to the detail screen.
        c.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            TuTuOrderDetailActivity.start(TuTuTradeListActivity.this, String.valueOf(o.id));
        } });

        LinearLayout head = TuTuUi.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView ti = TuTuUi.tv(this, o.title, 14, 0xFF1A2233, true);
        ti.setMaxLines(2);
        ti.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(ti);

        // A null status becomes empty. It then shows as "待处理" in purple, the fallback colour from
        // tsColor.
        String ts = o.tradeStatus != null ? o.tradeStatus : "";
        int color = tsColor(ts);
        // The text and border share the status colour, while the fill is always the same light
        // orange.
        head.addView(badge(ts.length() > 0 ? ts : "待处理", color, 0xFFFFF0E0, color));
        c.addView(head);

        // The type is appended after a middle dot only when it is non-empty. For example, game "A"
        // with type "B" gives "A · B", and with an empty type gives just "A".
        String metaTxt = o.game + (o.type != null && o.type.length() > 0 ? (" · " + o.type) : "");
        TextView meta = TuTuUi.tv(this, metaTxt, 11, 0xFF7B93AD, false);
        c.addView(meta);

        LinearLayout money = TuTuUi.row(this);
        money.setGravity(Gravity.CENTER_VERTICAL);
        money.setPadding(0, TuTuUi.dp(this, 4), 0, 0);
        TextView price = TuTuUi.tv(this, "¥" + String.format("%.2f", o.price), 14, 0xFFFF4D4F, true);
        money.addView(price);
        View sp2 = new View(this);
        sp2.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        money.addView(sp2);
        // In sold mode the other party is the grabber. In bought and found modes it is the
        // publisher, which matches the label chosen in onCreate.
        String counterUser = (mode == MODE_SOLD) ? (o.grabberName != null ? o.grabberName : "")
            : (o.publisherName != null ? o.publisherName : "");
        TextView cu = TuTuUi.tv(this, counterLabel + "：" + counterUser, 11, 0xFF555555, false);
        money.addView(cu);
        c.addView(money);

        // A non-empty goodsNo is preferred, and orderSn is used otherwise.
        String orderNo = (o.goodsNo != null && o.goodsNo.length() > 0) ? ("单号：" + o.goodsNo) : ("单号：" + o.orderSn);
        // The relative time is appended only when createdAt is positive.
        String no = orderNo + (o.createdAt > 0 ? ("  ·  " + relTime(o.createdAt)) : "");
        TextView noTv = TuTuUi.tv(this, no, 10, 0xFF999999, false);
        c.addView(noTv);

        // The goods link appears only for a positive goodsId.
        if (o.goodsId > 0) {
            TextView go = TuTuUi.tv(this, "查看关联商品 ›", 11, 0xFF0E9F8E, false);
            go.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            go.setClickable(true);
            go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                TuTuPlatDetailActivity.start(TuTuTradeListActivity.this, String.valueOf(o.goodsId));
            } });
            c.addView(go);
        }

        return c;
    }

    /**
     * Matches exact status strings. Anything else, including the empty string, gets purple.
     */
    private int tsColor(String s) {
        if ("已完成".equals(s) || "已结算".equals(s)) return 0xFF16A34A;
        if ("进行中".equals(s)) return 0xFF2563EB;
        if ("已预约".equals(s)) return 0xFFF59E0B;
        if ("已取消".equals(s) || "已退款".equals(s)) return 0xFFE11D48;
        return 0xFF8B5CF6;
    }

    /**
     * Each unit is reached by truncating integer division. For example, 5,400,000 ms ago gives
     * s=5400, m=90 and h=1, so the result is "1小时前". A future timestamp clamps to zero and gives
     * "刚刚". Months count as 30 days and years as 12 such months, so 400 days gives dd=400, mo=13
     * and "1年前".
     */
    private String relTime(long ms) {
        long d = System.currentTimeMillis() - ms;
        if (d < 0) d = 0;
        long s = d / 1000;
        if (s < 60) return "刚刚";
        long m = s / 60; if (m < 60) return m + "分钟前";
        long h = m / 60; if (h < 24) return h + "小时前";
        long dd = h / 24; if (dd < 30) return dd + "天前";
        long mo = dd / 30; if (mo < 12) return mo + "月前";
        return (mo / 12) + "年前";
    }

    /**
     * Text and border take separate colours over a rounded, stroked fill with corner value 8.
     */
    private TextView badge(String txt, int color, int bg, int border) {
        TextView t = TuTuUi.tv(this, txt, 10, color, true);
        t.setBackground(TuTuUi.roundStroke(this, bg, 8, border));
        t.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 2), TuTuUi.dp(this, 8), TuTuUi.dp(this, 2));
        return t;
    }
}
