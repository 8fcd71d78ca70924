package com.ixnerex.app.tutu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

import stubserver.Store;

/** Shop page, order detail, SKU choice, rich edit, browse history, recommendations, games, tools. */
@RunWith(RobolectricTestRunner.class)
public class ScreensCTest {
    @Before public void setUp() { TestSupport.server(); }

    private static Store store() { return TestSupport.server().store; }

    private static String uniq(String s) { return s + (System.nanoTime() % 100000); }

    /** Starts a screen through its own start method and builds the activity it asked for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Consumer<Activity> starter) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        starter.accept(host);
        return next(host);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    private static boolean shows(Activity a, String s) { return TestSupport.await(() -> TestSupport.text(a).contains(s)); }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** A 账号交易 goods of seller, on shelf, through the publish call. */
    private static int goods(int seller, String title) {
        return (int) HttpApi.publishOrderFull(TestSupport.ctx(), seller, title, "王者荣耀", "卖号", 88, "", "d",
                "账号交易", "卖号", "", "", "", "商品单", "[]", "[]", 3);
    }

    @Test public void shopPageListsSellerGoods() throws Exception {
        String nick = uniq("店主");
        int seller = TestSupport.newUser(nick);
        goods(seller, "店内好号一");
        TestSupport.login(TestSupport.newUser("访客"));
        TuTuClubHomeActivity a = start(h -> TuTuClubHomeActivity.start(h, nick));
        assertTrue(shows(a, "店内好号一"));
        assertTrue(TestSupport.text(a).contains("在售商品（1）"));
        TestSupport.click(a, "私信");
        assertEquals(TuTuChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject order(int id) { return store().get("orders", id); }

    private static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void orderDetailShowsStateAndActs() throws Exception {
        int seller = TestSupport.newUser("卖家"), buyer = TestSupport.newUser("买家");
        int gid = goods(seller, "详情测试号");
        store().ledger(buyer, 200, "recharge", "test top-up");
        int paid = HttpApi.createOrder(TestSupport.ctx(), gid, buyer, "", "余额");
        int unpaid = HttpApi.createOrder(TestSupport.ctx(), gid, buyer, "", "支付宝");
        TestSupport.login(buyer);
        TuTuOrderDetailActivity a = start(h -> TuTuOrderDetailActivity.start(h, String.valueOf(paid)));
        assertTrue(shows(a, "进行中"));
        assertTrue(TestSupport.text(a).contains("¥88.00"));
        TestSupport.click(a, "确认完成");
        confirmDialog();
        assertTrue(TestSupport.await(() -> "结算中".equals(order(paid).optString("tradeStatus"))));
        assertTrue(shows(a, "结算中"));
        TuTuOrderDetailActivity b = start(h -> TuTuOrderDetailActivity.start(h, String.valueOf(unpaid)));
        assertTrue(shows(b, "已下单"));
        TestSupport.click(b, "取消订单");
        confirmDialog();
        assertTrue(TestSupport.await(() -> "cancel".equals(order(unpaid).optString("status"))));
        assertTrue(shows(b, "已取消"));
    }

    @Test public void skuChoiceOrdersChosenSkuAndQuantity() throws Exception {
        int seller = TestSupport.newUser("皮肤商"), buyer = TestSupport.newUser("皮肤买家");
        String skus = "[{\"name\":\"金色\",\"price\":10,\"stock\":5,\"image\":\"\"},{\"name\":\"紫色\",\"price\":20,\"stock\":3,\"image\":\"\"}]";
        int gid = (int) HttpApi.publishOrderSku(TestSupport.ctx(), seller, "王者荣耀 · 皮肤", "王者荣耀", "皮肤专区", 10, "", "",
                "皮肤充值", "皮肤专区", "", "商品单", "[]", "[]", 8, skus, "", "", "", "", "", "");
        JSONArray withIds = HttpApi.goodsDetail(TestSupport.ctx(), String.valueOf(gid)).getJSONArray("skus");
        HttpApi.setPayPassword(buyer, "246810", null);
        TestSupport.login(buyer);
        TuTuSkuSelectActivity a = start(h -> TuTuSkuSelectActivity.start(h, gid, buyer, "王者荣耀 · 皮肤", "", withIds.toString(), false));
        TestSupport.click(a, "紫色");
        TestSupport.click(a, "＋");
        TestSupport.click(a, "实付 40.00 元");
        TestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认支付");
        assertTrue(TestSupport.await(() -> edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null));
        View pwd = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        edit(pwd).setText("246810");
        TestSupport.click(pwd, "确认支付");
        assertTrue(TestSupport.await(a::isFinishing));
        JSONObject o = store().where("orders", "grabberId", buyer).get(0);
        assertEquals(withIds.getJSONObject(1).getInt("id"), o.getInt("skuId"));
        assertEquals(2, o.getInt("qty"));
        assertEquals(40.0, o.getDouble("amount"), 0.001);
    }

    @Test public void richEditReturnsHtml() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TuTuRichEditActivity.startForResult(host, "", 2003);
        Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
        TuTuRichEditActivity a = Robolectric.buildActivity(TuTuRichEditActivity.class, i).setup().get();
        edit(a.getWindow().getDecorView()).setText("限时特惠");
        TestSupport.click(a, "加粗");
        TestSupport.click(a, "完成");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String html = shadowOf(a).getResultIntent().getStringExtra("html");
        assertTrue(html, html.contains("<b>") && Html.fromHtml(html).toString().trim().equals("限时特惠"));
    }

    @Test public void browseHistoryListsOpenedGoods() throws Exception {
        int seller = TestSupport.newUser("浏览卖家"), me = TestSupport.newUser("浏览者");
        int gid = goods(seller, "看过的好号");
        TestSupport.login(me);
        start(h -> TuTuPlatDetailActivity.start(h, String.valueOf(gid)));
        assertTrue(TestSupport.await(() -> !store().where("browses", "uid", me).isEmpty()));
        TuTuBrowseActivity a = start(TuTuBrowseActivity::start);
        assertTrue(shows(a, "看过的好号"));
    }

    @Test public void recommendListsGoodsOnSale() throws Exception {
        goods(TestSupport.newUser("推荐卖家"), "猜你喜欢的号");
        TestSupport.login(TestSupport.newUser("推荐访客"));
        assertTrue(shows(start(TuTuRecommendActivity::start), "猜你喜欢的号"));
    }

    @Test public void moreGamesListsGames() throws Exception {
        Activity a = start(TuTuMoreGamesActivity::start);
        JSONArray games = store().seed.getJSONArray("games");
        assertTrue(shows(a, games.getJSONObject(0).getString("name")));
        assertTrue(TestSupport.text(a).contains(games.getJSONObject(games.length() - 1).getString("name")));
    }

    @Test public void toolsShowTheirData() throws Exception {
        TestSupport.login(TestSupport.newUser("工具"));
        Activity a = start(TuTuToolsActivity::start);
        JSONObject cfg = store().seed.getJSONObject("config");
        for (String k : new String[]{"toolsDailyCodes", "toolsCraftProfit", "toolsWeekTop"})
            assertTrue(k, shows(a, cfg.getJSONArray(k).getJSONArray(0).getString(0)));
    }
}
