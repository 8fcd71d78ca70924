/*
 * Lists the user's goods on sale with a button on each to pay for a promotion. load refreshes
 * MockData on a worker thread, copies userGoods, and render rebuilds the list on the UI thread. A
 * tap goes through confirm's alert, then PayPwd.gate, and only then boost sends the "boost" action
 * with the goods' cloud id. Every result toast is followed by a fresh load, so the boost count
 * updates.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 投流推广：选择在售商品，从余额付费提升曝光并进入「推荐商品」。 */
public class TuTuBoostActivity extends Activity {
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuBoostActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        box = TuTuFundUi.scrollPage(this, "投流推广");
        load();
    }

    /**
     * The price comes from config "boostPrice" and falls back to "10". It only appears in text;
     * boost sends just the goods id.
     */
    private String price() { return MockData.cfg("boostPrice", "10"); }

    private void load() {
        box.removeAllViews();
        box.addView(TuTuFundUi.empty(this, "正在读取我的商品…"));
        final Activity a = this;
        new Thread(new Runnable() { public void run() {
            MockData.refresh(a);
            // Copies userGoods so render iterates its own list rather than the shared one.
            final List<Goods> gs = new ArrayList<Goods>(MockData.userGoods);
            runOnUiThread(new Runnable() { public void run() { render(gs); } });
        }}).start();
    }

    private void render(List<Goods> gs) {
        box.removeAllViews();
        LinearLayout tip = TuTuFundUi.card(this, "投流说明");
        tip.addView(TuTuFundUi.tip(this, "每次投流 ¥" + price() + "，从可用余额扣除；商品曝光 +" + MockData.cfg("boostExposure", "100")
                + "，并进入首页「推荐商品」。"));
        box.addView(tip);
        box.addView(TuTuFundUi.section(this, "选择要推广的商品"));
        // The explanation card stays even when not logged in; only the goods list is replaced by a
        // login prompt.
        if (com.ixnerex.app.Session.getUserId(this) <= 0) { box.addView(TuTuFundUi.empty(this, "请先登录")); return; }
        if (gs.isEmpty()) { box.addView(TuTuFundUi.empty(this, "暂无在售商品，先去发布吧")); return; }
        for (final Goods g : gs) {
            LinearLayout r = TuTuUi.row(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
            r.setPadding(TuTuUi.dp(this, 13), TuTuUi.dp(this, 12), TuTuUi.dp(this, 13), TuTuUi.dp(this, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(this, 8);
            r.setLayoutParams(lp);
            LinearLayout info = TuTuUi.col(this);
            info.addView(TuTuUi.tv(this, g.title, 14, TuTuFundUi.TEXT, true));
            // Example: price "30", game "X" and boostCount 2 give "30 · X · 推荐中（已投流 2 次）". With a
            // count of 0 the suffix is dropped.
            info.addView(TuTuUi.tv(this, g.price + " · " + g.game + (g.boostCount > 0 ? " · 推荐中（已投流 " + g.boostCount + " 次）" : ""),
                    11, TuTuFundUi.GRAY, false));
            r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            TextView btn = TuTuUi.tv(this, "去投流", 13, 0xFFFFFFFF, true);
            btn.setBackground(TuTuUi.round(this, 0xFFFFB020, 14));
            btn.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 6), TuTuUi.dp(this, 14), TuTuUi.dp(this, 6));
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirm(g); } });
            r.addView(btn);
            box.addView(r);
        }
    }

    private void confirm(final Goods g) {
        final Activity a = this;
        // Confirming passes boost to PayPwd.gate as its follow-up; cancelling does nothing.
        TuTuUi.alert(this, "🚀", 0xFFFFB020, "投流推广", "「" + g.title + "」投流一次，从可用余额支付 ¥" + price(), "确认支付",
                new Runnable() { public void run() { PayPwd.gate(a, new Runnable() { public void run() { boost(g); } }); } }, "取消");
    }

    private void boost(final Goods g) {
        final int uid = com.ixnerex.app.Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() { public JSONObject call() {
            return HttpApi.appActionObj(TuTuBoostActivity.this, uid, "boost", "gid", String.valueOf(g.cloudId));
        } }, new TuTuFundUi.Callback() { public void onResult(JSONObject r) {
            // A null reply shows a network error. Otherwise the server's msg is shown, falling
            // back to success or failure text chosen by the ok flag.
            TuTuUi.toast(TuTuBoostActivity.this, r == null ? "网络异常" : r.optString("msg", r.optBoolean("ok") ? "投流成功" : "投流失败"));
            load();
        } });
    }
}
