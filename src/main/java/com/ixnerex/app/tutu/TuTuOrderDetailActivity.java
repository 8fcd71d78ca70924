/*
 * Shows one order's details and the actions its state allows. onCreate keeps the id from the
 * intent and builds the scrolling container. Each onResume loads on a worker thread: a numeric id
 * is first tried on the server, and a local order with the same id string is used otherwise.
 * render then rebuilds every card and button on the UI thread. Cancel and complete go through
 * confirm, which calls the server in the background and reloads the page.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.Cloud;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Order;


/** 订单详情：状态、商品、金额明细、交易双方，以及当前状态可做的操作。 */
public class TuTuOrderDetailActivity extends Activity {

    /**
     * The id travels as a string so both numeric server ids and local ids fit.
     */
    public static void start(Context c, String orderId) {
        c.startActivity(new Intent(c, TuTuOrderDetailActivity.class).putExtra("id", orderId));
    }

    private String id;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getStringExtra("id");
        box = TuTuFundUi.scrollPage(this, "订单详情");
        box.setPadding(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
    }

    /** 每次回到本页（如付款后）都重新取单。 */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        new Thread(new Runnable() { public void run() {
            // 数字 id 先问服务端，取不到再用本地订单
            com.ixnerex.app.Order raw = null;
            // A non-numeric id throws NumberFormatException, which is swallowed; the lookup then
            // falls to local data, as it does for any other exception from the call.
            try { raw = Api.getOrder(TuTuOrderDetailActivity.this, Integer.parseInt(id)); } catch (Exception ignored) { }
            // A server answer with an id of 0 or below counts as not found.
            final com.ixnerex.app.Order s = raw != null && raw.id > 0 ? raw : null;
            // s stays the server order and drives the actions; o is the display model, converted
            // from s or found locally, and null o makes render show the not-found text.
            final Order o = s != null ? Cloud.toOrder(s) : MockData.findOrder(id);
            runOnUiThread(new Runnable() { public void run() { render(o, s); } });
        }}).start();
    }

    private void render(final Order o, final com.ixnerex.app.Order s) {
        box.removeAllViews();
        if (o == null) {
            TextView e = TuTuUi.tv(this, "订单不存在或已删除", 13, 0xff999999, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, TuTuUi.dp(this, 60), 0, 0);
            box.addView(e);
            return;
        }
        // 状态：交易状态 → 状态标签 → 状态码兜底（同订单列表）
        String st = o.tradeStatus != null && o.tradeStatus.length() > 0 ? o.tradeStatus
                : o.statusLabel != null && o.statusLabel.length() > 0 ? o.statusLabel
                : Cloud.tradeStatusFallback(o.status);
        LinearLayout c0 = card();
        c0.addView(TuTuUi.tv(this, st, 20, 0xFFFF4D4F, true));
        c0.addView(TuTuUi.tv(this, "订单号 " + o.id + (o.time != null && o.time.length() > 0 ? " · " + o.time : ""), 11, 0xFF999999, false));
        // lockStatus 1 adds a configured warning line under the order number.
        if (o.lockStatus == 1) c0.addView(TuTuUi.tv(this, MockData.cfg("TuTuOrderListActivity_S2"), 11, 0xffe11d48, false));

        LinearLayout g = TuTuUi.row(this);
        g.setGravity(Gravity.CENTER_VERTICAL);
        ImageView img = new ImageView(this);
        img.setImageResource(TuTuImgs.goods(o.imgIdx));
        img.setBackground(TuTuUi.round(this, 0xffeef2f5, 8));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(TuTuUi.dp(this, 64), TuTuUi.dp(this, 64));
        ip.rightMargin = TuTuUi.dp(this, 10);
        g.addView(img, ip);
        LinearLayout gi = TuTuUi.col(this);
        gi.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        gi.addView(TuTuUi.tv(this, o.title, 14, 0xff1a2233, true));
        gi.addView(TuTuUi.tv(this, o.section + " · " + o.game + (o.spec != null && o.spec.length() > 0 ? " · " + o.spec : ""), 11, 0xff7b93ad, false));
        if (o.goodsNo != null && o.goodsNo.length() > 0) gi.addView(TuTuUi.tv(this, "商品编号 " + o.goodsNo, 10, 0xff999999, false));
        g.addView(gi);
        LinearLayout c1 = card();
        c1.addView(g);

        LinearLayout c2 = card();
        c2.addView(TuTuUi.tv(this, "金额明细", 14, 0xFF12324B, true));
        c2.addView(line("订单金额", o.amountText()));
        c2.addView(line("平台服务费（2%）", TuTuFundUi.yuan(o.fee())));
        // The commission line appears only when positive, and the deposit line only when above
        // zero; fee and income always show.
        if (o.commission() > 0) c2.addView(line("分销佣金（2%）", TuTuFundUi.yuan(o.commission())));
        c2.addView(line("预估到账", TuTuFundUi.yuan(o.income())));
        if (o.deposit > 0) c2.addView(line("押金", TuTuFundUi.yuan(o.deposit)));

        LinearLayout c3 = card();
        c3.addView(TuTuUi.tv(this, "交易双方", 14, 0xFF12324B, true));
        c3.addView(line("买家", o.buyer));
        c3.addView(line("卖家 / 承接", o.worker));
        if (o.studio != null && o.studio.length() > 0) c3.addView(line("工作室", o.studio));

        // 操作区：按状态给出可做的操作
        LinearLayout acts = TuTuUi.row(this);
        acts.setGravity(Gravity.END);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = TuTuUi.dp(this, 14);
        // The action row is added before its buttons, and after the three cards, so it sits below
        // them.
        box.addView(acts, alp);
        final int me = Session.getUserId(this);
        // The other party is the side that is not me: with publisher 5 and grabber 9, user 5 gets
        // 9 and user 9 gets 5. With no server order it is 0, and no contact button appears.
        final int other = s == null ? 0 : (s.publisherId == me ? s.grabberId : s.publisherId);
        final String otherName = s == null ? o.worker : (s.publisherId == me ? o.buyer : o.worker);
        if (other > 0) acts.addView(btn("联系对方", false, new View.OnClickListener() { public void onClick(View v) {
            TuTuChatActivity.start(TuTuOrderDetailActivity.this, otherName, other); }}));
        // Cancel needs a server order that Cloud.canCancel accepts, and passes true to confirm.
        if (s != null && Cloud.canCancel(s)) acts.addView(btn("取消订单", false, new View.OnClickListener() { public void onClick(View v) {
            confirm("取消订单", MockData.cfg("TuTuOrderListActivity_S1"), "确认取消", true, s.id); }}));
        // Payment depends only on status 0, so it also shows for local orders.
        if (o.status == 0) acts.addView(btn("去支付", true, new View.OnClickListener() { public void onClick(View v) {
            TuTuPayActivity.start(TuTuOrderDetailActivity.this, "order", o.amount, o.id); }}));
        // Completion needs a server order whose trade status is 进行中 or whose status code is 2.
        if (s != null && ("进行中".equals(o.tradeStatus) || o.status == 2)) acts.addView(btn("确认完成", true, new View.OnClickListener() { public void onClick(View v) {
            confirm("确认完成", "确认已完成服务？确认后订单进入结算中，平台将在商家申请结算后审核打款。", "确认完成", false, s.id); }}));
    }

    /** 确认弹窗 → 后台调用取消 / 完成 → 重新取单。 */
    private void confirm(String title, String msg, String ok, final boolean cancel, final int serverId) {
        final Activity a = this;
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setNegativeButton("我再想想", null)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    new Thread(new Runnable() { public void run() {
                        int uid = Session.getUserId(a);
                        // The two calls order their ids differently: cancel takes the user then
                        // the order, complete takes the order then the user.
                        final boolean done = cancel ? Api.cancelOrder(a, uid, serverId) : Api.completeOrder(a, serverId, uid);
                        final String m = Api.lastMsg();
                        runOnUiThread(new Runnable() { public void run() {
                            // On failure, an empty server message falls back to a generic text.
                            TuTuUi.toast(a, done ? (cancel ? "订单已取消" : "已确认完成，订单进入结算中") : (m.length() > 0 ? m : "操作失败"));
                            // The reload runs on success and failure alike, so the page shows
                            // whatever state the server now reports.
                            load();
                        }});
                    }}).start();
                }}).show();
    }

    /**
     * Each call appends a new card to box at once and returns it for filling, so cards appear in
     * call order.
     */
    private LinearLayout card() {
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 12);
        box.addView(c, lp);
        return c;
    }

    /**
     * The key takes the free width on the left; a null value shows as empty text.
     */
    private LinearLayout line(String k, String v) {
        LinearLayout r = TuTuUi.row(this);
        r.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
        r.addView(TuTuUi.tv(this, k, 12, 0xFF777777, false), new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(TuTuUi.tv(this, v == null ? "" : v, 12, 0xFF12324B, false));
        return r;
    }

    /**
     * main picks the accent style; the left margin keeps buttons apart in the end-aligned row.
     */
    private TextView btn(String s, boolean main, View.OnClickListener l) {
        TextView t = TuTuUi.tv(this, s, 13, main ? 0xff0e9f8e : 0xff999999, true);
        t.setBackground(TuTuUi.roundStroke(this, main ? 0xffeff6f4 : 0xfff5f6f8, 16, main ? 0xff0e9f8e : 0xffccccd4));
        t.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 6), TuTuUi.dp(this, 14), TuTuUi.dp(this, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = TuTuUi.dp(this, 8);
        t.setLayoutParams(lp);
        t.setOnClickListener(l);
        return t;
    }
}
