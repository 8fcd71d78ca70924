/*
 * Shows a merchant's shop figures and links to the shop features. On every resume, a logged-in
 * user's stats are requested through TuTuFundUi.load with a task and a callback. render then
 * rebuilds the page from the returned JSON. A user id of 0 or below only gets a login prompt.
 * render accepts a null result, showing zeros and a failure note, and passes the user id to the
 * shop home link.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

/** 店铺工作台：店铺数据总览（曝光 / 成交 / 收入 / 等级）+ 各店铺功能入口。 */
public class TuTuShopWorkbenchActivity extends Activity {
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuShopWorkbenchActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Only the container is built here; the content is drawn in onResume.
        box = TuTuFundUi.scrollPage(this, "店铺工作台");
    }

    /** 每次回到页面重新读取店铺数据（擦亮 / 投流 / 成交后数字会变） */
    @Override protected void onResume() {
        super.onResume();
        final int uid = Session.getUserId(this);
        // The early return skips the stats call and all entries for logged-out users.
        if (uid <= 0) { box.removeAllViews(); box.addView(TuTuFundUi.empty(this, "请先登录后再使用店铺工作台")); return; }
        // The captured uid goes both to the stats call and to render for the shop home link.
        TuTuFundUi.load(this, new TuTuFundUi.Task() { public JSONObject call() { return HttpApi.shopStats(TuTuShopWorkbenchActivity.this, uid); } },
                new TuTuFundUi.Callback() { public void onResult(JSONObject s) { render(s, uid); } });
    }

    private void render(JSONObject s, final int uid) {
        box.removeAllViews();
        LinearLayout card = TuTuFundUi.darkCard(this);
        card.setBackground(TuTuUi.round(this, 0xFF23252B, 14));
        // D1 is the default level handed to str for a missing shopLevel.
        card.addView(TuTuUi.tv(this, "我的店铺 · " + TuTuFundUi.str(s, "shopLevel", "D1"), 15, 0xFFFFC94D, true));
        // The failure note is added only for a null result; the counts below then read 0.
        if (s == null) card.addView(TuTuUi.tv(this, "店铺数据读取失败，请稍后重试", 11, 0xB0FFFFFF, false));
        LinearLayout stats = TuTuUi.row(this);
        stats.setPadding(0, TuTuUi.dp(this, 14), 0, 0);
        // Missing exposure or soldCount fields read as 0 through optInt.
        stats.addView(stat("宝贝曝光数", String.valueOf(s == null ? 0 : s.optInt("exposure", 0))));
        stats.addView(stat("成交数", String.valueOf(s == null ? 0 : s.optInt("soldCount", 0))));
        stats.addView(stat("已收入(元)", TuTuFundUi.money(TuTuFundUi.num(s, "earned"))));
        card.addView(stats);
        box.addView(card);

        final Activity a = this;
        box.addView(TuTuFundUi.section(this, "商品与订单"));
        box.addView(TuTuFundUi.entry(this, "商品管理", "在售 / 下架 / 擦亮我的商品", new View.OnClickListener() { public void onClick(View v) { TuTuMyGoodsActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "发布商品", "", new View.OnClickListener() { public void onClick(View v) { TuTuPublishActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "卖出订单", "", new View.OnClickListener() { public void onClick(View v) { TuTuTradeListActivity.startSold(a); } }));
        box.addView(TuTuFundUi.entry(this, "订单管理", "", new View.OnClickListener() { public void onClick(View v) { TuTuOrderListActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "接单大厅", "", new View.OnClickListener() { public void onClick(View v) { TuTuGrabHallActivity.start(a); } }));
        box.addView(TuTuFundUi.section(this, "推广与经营"));
        box.addView(TuTuFundUi.entry(this, "投流推广", "付费提升商品曝光，进入推荐商品", new View.OnClickListener() { public void onClick(View v) { TuTuBoostActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "竞价中心", "出价竞争排行榜位置", new View.OnClickListener() { public void onClick(View v) { TuTuBidCenterActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "店铺等级", "", new View.OnClickListener() { public void onClick(View v) { TuTuShopLevelActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "资金管理", "", new View.OnClickListener() { public void onClick(View v) { TuTuWalletActivity.start(a); } }));
        // The shop home opens with an empty first argument and the user's own id.
        box.addView(TuTuFundUi.entry(this, "店铺主页", "", new View.OnClickListener() { public void onClick(View v) { TuTuClubHomeActivity.start(a, "", uid); } }));
    }

    private LinearLayout stat(String label, String value) {
        LinearLayout col = TuTuUi.col(this);
        // Each stat column gets an equal share of the row through width 0 and weight 1.
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(TuTuUi.tv(this, value, 17, 0xFFFFFFFF, true));
        col.addView(TuTuUi.tv(this, label, 10, 0xFF9AA4B2, false));
        return col;
    }
}
