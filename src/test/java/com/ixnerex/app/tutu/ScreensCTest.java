/*
 * Exercises shop, order detail, rich edit, browse history, recommendation, game and tool screens
 * against the server's Store. Data is written through the server: listings via publishListing,
 * balance via the store ledger, orders via HttpApi. Screens therefore load real records. Screens
 * open with openThrough on their start helpers, and awaitText polls until the loaded text shows.
 * Order and browse tests also read the Store back to check what a click or visit wrote.
 */
package com.ixnerex.app.tutu;

import static com.ixnerex.app.TestSupport.awaitText;
import static com.ixnerex.app.TestSupport.confirmLatestAlertDialog;
import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.openThrough;
import static com.ixnerex.app.TestSupport.uniqueName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.EditText;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

/** Shop page, order detail, rich edit, browse history, recommendations, games, tools. */
@RunWith(RobolectricTestRunner.class)
public class ScreensCTest {
    @Before public void setUp() { TestSupport.server(); }

    /**
     * The Store behind the running test server; tests read it to check what screens and calls
     * wrote.
     */
    private static Store store() { return TestSupport.server().store; }

    /** A 账号交易 goods of seller, on shelf, through the publish call. */
    private static int goods(int seller, String title) {
        // The price 88 here is what the order test later expects to see as ¥88.00.
        return TestSupport.publishListing(seller, title, "账号交易", "卖号", 88, "商品单", 3);
    }

    @Test public void shopPageListsSellerGoods() throws Exception {
        // A unique nickname lets the shop page be opened by name without picking up sellers from
        // other tests.
        String nick = uniqueName("店主");
        int seller = TestSupport.newUser(nick);
        goods(seller, "店内好号一");
        TestSupport.login(TestSupport.newUser("访客"));
        TuTuClubHomeActivity a = openThrough(h -> TuTuClubHomeActivity.start(h, nick));
        assertTrue(awaitText(a, "店内好号一"));
        // The on-sale count must be exactly 1, the one listing published above.
        assertTrue(TestSupport.text(a).contains("在售商品（1）"));
        TestSupport.click(a, "私信");
        assertEquals(TuTuChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads an order record straight from the Store, giving server state rather than screen state.
     */
    private static JSONObject order(int id) { return store().get("orders", id); }

    @Test public void orderDetailShowsStateAndActs() throws Exception {
        int seller = TestSupport.newUser("卖家"), buyer = TestSupport.newUser("买家");
        int gid = goods(seller, "详情测试号");
        // The 200 top-up lets the 余额 order for 88 be paid, while the 支付宝 order stays at 已下单.
        store().ledger(buyer, 200, "recharge", "test top-up");
        int paid = HttpApi.createOrder(TestSupport.ctx(), gid, buyer, "", "余额");
        int unpaid = HttpApi.createOrder(TestSupport.ctx(), gid, buyer, "", "支付宝");
        TestSupport.login(buyer);
        TuTuOrderDetailActivity a = openThrough(h -> TuTuOrderDetailActivity.start(h, String.valueOf(paid)));
        assertTrue(awaitText(a, "进行中"));
        assertTrue(TestSupport.text(a).contains("¥88.00"));
        // Confirming completion must set tradeStatus to 结算中 in the Store, and then the screen must
        // follow.
        TestSupport.click(a, "确认完成");
        confirmLatestAlertDialog();
        assertTrue(TestSupport.await(() -> "结算中".equals(order(paid).optString("tradeStatus"))));
        assertTrue(awaitText(a, "结算中"));
        TuTuOrderDetailActivity b = openThrough(h -> TuTuOrderDetailActivity.start(h, String.valueOf(unpaid)));
        assertTrue(awaitText(b, "已下单"));
        // Cancelling the unpaid order must set its status to cancel on the server and show 已取消.
        TestSupport.click(b, "取消订单");
        confirmLatestAlertDialog();
        assertTrue(TestSupport.await(() -> "cancel".equals(order(unpaid).optString("status"))));
        assertTrue(awaitText(b, "已取消"));
    }

    @Test public void richEditReturnsHtml() throws Exception {
        Activity host = openActivity(Activity.class);
        // Starts the editor for a result with code 2003 and empty content. The intent is then
        // replayed into a real activity so its result can be read.
        TuTuRichEditActivity.startForResult(host, "", 2003);
        Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
        TuTuRichEditActivity a = openActivity(TuTuRichEditActivity.class, i);
        firstViewOf(a.getWindow().getDecorView(), EditText.class).setText("限时特惠");
        TestSupport.click(a, "加粗");
        TestSupport.click(a, "完成");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String html = shadowOf(a).getResultIntent().getStringExtra("html");
        // The result needs a bold tag and must render back to exactly the typed text, e.g.
        // <b>限时特惠</b> → 限时特惠.
        assertTrue(html, html.contains("<b>") && Html.fromHtml(html).toString().trim().equals("限时特惠"));
    }

    @Test public void browseHistoryListsOpenedGoods() throws Exception {
        int seller = TestSupport.newUser("浏览卖家"), me = TestSupport.newUser("浏览者");
        int gid = goods(seller, "看过的好号");
        TestSupport.login(me);
        openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(gid)));
        // Opening the detail page writes a browses row for this user. Waiting for it keeps the
        // history screen from loading before the row exists.
        assertTrue(TestSupport.await(() -> !store().where("browses", "uid", me).isEmpty()));
        TuTuBrowseActivity a = openThrough(TuTuBrowseActivity::start);
        assertTrue(awaitText(a, "看过的好号"));
    }

    @Test public void recommendListsGoodsOnSale() throws Exception {
        goods(TestSupport.newUser("推荐卖家"), "猜你喜欢的号");
        TestSupport.login(TestSupport.newUser("推荐访客"));
        assertTrue(awaitText(openThrough(TuTuRecommendActivity::start), "猜你喜欢的号"));
    }

    @Test public void moreGamesListsGames() throws Exception {
        Activity a = openThrough(TuTuMoreGamesActivity::start);
        // The first and last seeded game names must both show, so the whole list was loaded.
        JSONArray games = store().seed.getJSONArray("games");
        assertTrue(awaitText(a, games.getJSONObject(0).getString("name")));
        assertTrue(TestSupport.text(a).contains(games.getJSONObject(games.length() - 1).getString("name")));
    }

    @Test public void toolsShowTheirData() throws Exception {
        TestSupport.login(TestSupport.newUser("工具"));
        Activity a = openThrough(TuTuToolsActivity::start);
        JSONObject cfg = store().seed.getJSONObject("config");
        // Each key names a table in the seed config, and the first cell of its first row must show
        // on screen.
        for (String k : new String[]{"toolsDailyCodes", "toolsCraftProfit", "toolsWeekTop"})
            assertTrue(k, awaitText(a, cfg.getJSONArray(k).getJSONArray(0).getString(0)));
    }
}
