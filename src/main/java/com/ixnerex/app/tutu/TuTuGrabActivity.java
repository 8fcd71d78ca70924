/*
 * Shows the order hall: a dark card summarising the session's deposit, frozen and pending amounts,
 * then one card per order from MockData.grabPool(). The figures come from static Session fields
 * and MockData, so render() clears the container and rebuilds everything each time: in onCreate,
 * after every grab and on every resume. Grabbing needs the worker identity and a positive deposit.
 * It adds the order's deposit to Session.frozen, sets the order status to 2, commits through
 * MockData and redraws. With no deposit paid, a button opens the payment screen for a fixed 200.0
 * deposit.
 */
package com.ixnerex.app.tutu;

import static com.ixnerex.app.tutu.TuTuUi.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Order;
import com.ixnerex.app.tutu.model.Session;

import java.util.List;
import java.util.Locale;

/** 接单大厅：查看可接订单，缴纳保证金后立即抢单。 */
public class TuTuGrabActivity extends Activity {

    /**
     * Scrollable column that render() empties and refills; it is assigned once in onCreate and
     * reused on every redraw.
     */
    private LinearLayout box;

    // 启动接单大厅。
    public static void start(Context c) { c.startActivity(new Intent(c, TuTuGrabActivity.class)); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = pageRoot(this);
        root.addView(titleBar(this, "接单大厅"));
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        box = col(this);
        box.setPadding(dp(this, 12), dp(this, 12), dp(this, 12), dp(this, 16));
        sv.addView(box);
        // Height 0 with weight 1 lets the scroll view take all the height left below the title
        // bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return so changes made in the payment, identity or detail screens show up; on
        // first launch this repeats the render already done in onCreate.
        if (box != null) render();   // 返回后刷新
    }

    // 渲染保证金状态与待接订单列表。
    private void render() {
        // Clearing first is required because render runs many times; without it each call would
        // append a second status card and list.
        box.removeAllViews();

        // 保证金状态卡
        LinearLayout stat = col(this);
        stat.setBackground(round(this, 0xFF10243A, 14));
        stat.setPadding(dp(this, 14), dp(this, 14), dp(this, 14), dp(this, 14));
        stat.addView(tv(this, "当前身份：" + Session.curName(), 12, 0xB0FFFFFF, false));
        LinearLayout sr = row(this);
        sr.setPadding(0, dp(this, 10), 0, 0);
        sr.addView(stat("已缴保证金", "¥" + Session.deposit));
        sr.addView(stat("冻结中", "¥" + Session.frozen));
        // Only the pending amount goes through money() for two decimals, so 12.5 shows as ¥12.50,
        // while deposit and frozen are concatenated as they are.
        sr.addView(stat("待结算", money(Session.pending)));
        stat.addView(sr);
        // The pay button appears only while no deposit is recorded, so a zero or negative
        // Session.deposit both show it.
        if (Session.deposit <= 0) {
            TextView pay = tv(this, MockData.cfg("TuTuGrabActivity_S1"), 13, 0xFFFFFFFF, true);
            pay.setBackground(round(this, 0xFFFF6A3D, 18));
            pay.setGravity(Gravity.CENTER);
            pay.setPadding(0, dp(this, 9), 0, dp(this, 9));
            // Opens payment with type "deposit" and the fixed amount 200.0.
            pay.setOnClickListener(v -> TuTuPayActivity.start(this, "deposit", 200.0, MockData.cfg("TuTuGrabActivity_S2")));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(this, 12);
            stat.addView(pay, lp);
        }
        box.addView(stat);

        // 待接订单
        TextView h = tv(this, "待接订单", 15, 0xFF12324B, true);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2); hp.topMargin = dp(this, 14); hp.bottomMargin = dp(this, 8);
        box.addView(h, hp);
        List<Order> pool = MockData.grabPool();
        // An empty pool shows a single centred placeholder instead of cards.
        if (pool.isEmpty()) {
            TextView e = tv(this, MockData.cfg("TuTuGrabActivity_S3"), 13, 0xFF999999, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, dp(this, 40), 0, dp(this, 40));
            box.addView(e);
        } else {
            for (Order o : pool) box.addView(orderCard(o));
        }
    }

    // 构建大厅中的订单卡片。
    private LinearLayout orderCard(Order o) {
        LinearLayout c = col(this);
        c.setBackground(round(this, 0xFFFFFFFF, 12));
        c.setPadding(dp(this, 12), dp(this, 12), dp(this, 12), dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(this, 10);
        c.setLayoutParams(lp);

        LinearLayout top = row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView img = new ImageView(this);
        img.setImageResource(TuTuImgs.goods(o.imgIdx));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(round(this, 0xFFEEF2F5, 8));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(this, 54), dp(this, 54)); ip.rightMargin = dp(this, 10);
        top.addView(img, ip);
        LinearLayout info = col(this);
        // Zero width with weight 1 makes the text column fill the space to the right of the 54dp
        // image.
        info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        info.addView(tv(this, o.title, 14, 0xFF12324B, true));
        info.addView(tv(this, o.section + " · " + o.game, 11, 0xFF7B93AD, false));
        info.addView(tv(this, o.amountText(), 17, 0xFFFF4D4F, true));
        top.addView(info);
        c.addView(top);

        c.addView(tv(this, "规格：" + o.spec, 11, 0xFF777777, false));
        c.addView(tv(this, MockData.cfg("TuTuGrabActivity_S4") + o.deposit, 11, 0xFFB8860B, false));
        // The studio line is added only for a non-null, non-empty studio name.
        if (o.studio != null && o.studio.length() > 0) {
            c.addView(tv(this, "招募工作室：" + o.studio + MockData.cfg("TuTuGrabActivity_S5"), 11, 0xFF0E9F8E, false));
        }

        TextView grab = tv(this, "立即抢单", 14, 0xFFFFFFFF, true);
        grab.setBackground(round(this, 0xFF0E9F8E, 18));
        grab.setGravity(Gravity.CENTER);
        grab.setPadding(0, dp(this, 9), 0, dp(this, 9));
        grab.setOnClickListener(v -> {
            // Identity is checked before deposit, so a non-worker is sent to the identity screen
            // even if a deposit exists.
            if (Session.cur != Session.WORKER) { toast(this, MockData.cfg("TuTuGrabActivity_S6")); TuTuIdentityActivity.start(this); return; }
            if (Session.deposit <= 0) { toast(this, "请先缴纳打手保证金"); return; }
            // Freezes accumulate per grab: with frozen at 0, grabbing orders with deposits 50 and
            // 30 leaves it at 80.
            Session.frozen += o.deposit;                // 冻结押金
            // If no real name is set, the order's existing worker value is left unchanged.
            if (Session.realName != null && Session.realName.length() > 0) o.worker = Session.realName;
            o.status = 2;
            // Changes are committed before render() so the rebuilt list and totals read the
            // updated data.
            MockData.commitChanges();
            toast(this, MockData.cfg("TuTuGrabActivity_S7") + o.deposit);
            render();
        });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = dp(this, 8);
        c.addView(grab, gp);

        // 卡片点击进详情
        c.setOnClickListener(v -> TuTuOrderDetailActivity.start(this, o.id));
        return c;
    }

    // 构造保证金状态里的统计项。
    private LinearLayout stat(String label, String val) {
        LinearLayout c = col(this);
        c.setGravity(Gravity.CENTER);
        // Each stat gets equal weight, so the three items split the row width evenly.
        c.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = tv(this, val, 15, 0xFFFFD166, true); v.setGravity(Gravity.CENTER); c.addView(v);
        TextView l = tv(this, label, 10, 0xB0FFFFFF, false); l.setGravity(Gravity.CENTER); c.addView(l);
        return c;
    }

    // 格式化金额展示。
    private String money(double v) { return "¥" + String.format(Locale.CHINA, "%.2f", v); }
}
