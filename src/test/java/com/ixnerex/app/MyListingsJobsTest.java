/*
 * Robolectric tests for the order list, the trade lists and the seller's own listings. Every test
 * seeds users, listings and orders through TestSupport and HttpApi against the server that setUp
 * starts. It then drives the screens with clicks and dialog confirmations, and checks the shown
 * text and toasts against what Api reads back from the same server. Some cases need a row locked,
 * and the tests set that by writing lockStatus straight into the server store while holding the
 * store's monitor.
 */
package com.ixnerex.app;

import static com.ixnerex.app.OrderJobsTest.buyer;
import static com.ixnerex.app.TestSupport.await;
import static com.ixnerex.app.TestSupport.awaitText;
import static com.ixnerex.app.TestSupport.awaitToast;
import static com.ixnerex.app.TestSupport.confirmLatestAlertDialog;
import static com.ixnerex.app.TestSupport.openThrough;
import static com.ixnerex.app.TestSupport.publishListing;
import static com.ixnerex.app.TestSupport.showingDialogView;
import static com.ixnerex.app.TestSupport.click;
import static com.ixnerex.app.TestSupport.ctx;
import static com.ixnerex.app.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnerex.app.tutu.TuTuMineView;
import com.ixnerex.app.tutu.TuTuMyGoodsActivity;
import com.ixnerex.app.tutu.TuTuOrderDetailActivity;
import com.ixnerex.app.tutu.TuTuOrderListActivity;
import com.ixnerex.app.tutu.TuTuPlatDetailActivity;
import com.ixnerex.app.tutu.TuTuTradeListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J61-J63 my orders, J64 my trades, J65-J68 my listings, J40 polish all. */
@RunWith(RobolectricTestRunner.class)
public class MyListingsJobsTest {
    @Before public void setUp() { TestSupport.server(); }

    /**
     * Counts how often part occurs in s. The limit of -1 keeps trailing empty pieces: "a删除b删除"
     * splits into ["a", "b", ""], giving 3 - 1 = 2, where the default limit would drop the last
     * piece and give 1. Part is read as a regex, so it must hold no regex metacharacters.
     */
    static int count(String s, String part) { return s.split(part, -1).length - 1; }

    @Test public void orderListTabsCancelAndLock() throws Exception {
        // Fixture: two orders on one goods listing, one paid from balance and one by Alipay, plus
        // one grabbed need.
        int seller = TestSupport.newUser("J61卖家"), boss = TestSupport.newUser("J61老板"), me = buyer("J61买家", 100);
        int gid = publishListing(seller, "J61好号", "账号交易", "卖号", 60, "商品单", 5);
        int nid = publishListing(boss, "J61求代练", "找代陪练", "找代练", 30, "需求单", 1);
        HttpApi.createOrder(ctx(), gid, me, "", "余额");
        int unpaid = HttpApi.createOrder(ctx(), gid, me, "", "支付宝");
        assertTrue(HttpApi.grabOrder(ctx(), nid, me, "", "余额"));
        TestSupport.login(me);
        Activity a = openThrough(TuTuOrderListActivity::start);
        assertTrue(awaitText(a, "J61求代练"));
        String all = text(a);
        // Both orders on the same goods listing show as separate rows on the opening tab.
        assertEquals(2, count(all, "J61好号"));
        assertTrue(all.contains("承接：J61老板") && all.contains("承接：J61卖家"));
        click(a, "进行中");
        assertTrue(awaitText(a, "确认完成"));
        // Rows on the 进行中 tab offer 确认完成 but no cancel button.
        assertFalse(text(a).contains("取消订单"));
        click(a, "已下单");
        click(a, "取消订单");
        // Cancelling asks for confirmation first, so the order changes only after the alert is
        // confirmed.
        confirmLatestAlertDialog();
        assertTrue(awaitToast("订单已取消"));
        assertEquals("已取消", Api.getOrder(ctx(), unpaid).tradeStatus);
        click(a, "已取消");
        assertTrue(awaitText(a, "J61好号"));
        click(a, "已下单");
        // The Alipay order was the only one on the 已下单 tab, so that tab is empty once it is
        // cancelled.
        assertTrue(awaitText(a, "暂无相关订单"));
        // a locked order keeps no cancel button
        int needOrder = Api.myFound(ctx(), me).get(0).id;
        // Holds the store's monitor while editing the row, so the write cannot interleave with
        // other code that locks the same store.
        synchronized (TestSupport.server().store) { TestSupport.server().store.get("orders", needOrder).put("lockStatus", 1); }
        Activity b = openThrough(h -> TuTuOrderListActivity.start(h, 1));
        assertTrue(awaitText(b, "J61求代练"));
        assertFalse(text(b).contains("取消订单"));
        // The server also refuses to cancel a locked order, not just the list screen.
        assertFalse(Api.cancelOrder(ctx(), me, needOrder));
    }

    @Test public void confirmDoneOnlyByPayer() throws Exception {
        int seller = TestSupport.newUser("J63卖家"), me = buyer("J63买家", 100);
        int gid = publishListing(seller, "J63陪玩", "代练陪练", "陪练", 50, "商品单", 2);
        int oid = HttpApi.createOrder(ctx(), gid, me, "", "余额");
        TestSupport.login(seller);
        Activity s = openThrough(h -> TuTuOrderListActivity.start(h, 3));
        assertTrue(awaitText(s, "J63陪玩"));
        // The seller is refused on confirm, and the toast says only the payer may confirm.
        click(s, "确认完成");
        confirmLatestAlertDialog();
        assertTrue(awaitToast("只有付款方可以确认完成"));
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuOrderListActivity.start(h, 3));
        assertTrue(awaitText(a, "J63陪玩"));
        click(a, "确认完成");
        confirmLatestAlertDialog();
        assertTrue(awaitToast("已确认完成，订单进入结算中"));
        assertEquals("结算中", Api.getOrder(ctx(), oid).tradeStatus);
        // After the payer confirms, the order leaves the list opened with argument 3 and shows
        // only on the 结算中 tab.
        assertTrue(awaitText(a, "暂无相关订单"));
        click(a, "结算中");
        assertTrue(awaitText(a, "J63陪玩"));
    }

    @Test public void tradeListsSoldBoughtFound() throws Exception {
        int seller = TestSupport.newUser("J64卖家"), boss = TestSupport.newUser("J64老板"), me = buyer("J64买家", 100);
        int gid = publishListing(seller, "J64好号", "账号交易", "卖号", 66, "商品单", 2);
        int nid = publishListing(boss, "J64求陪练", "找代陪练", "找陪练", 20, "需求单", 1);
        int oid = HttpApi.createOrder(ctx(), gid, me, "", "余额");
        HttpApi.grabOrder(ctx(), nid, me, "", "余额");
        TestSupport.login(seller);
        Activity sold = openThrough(TuTuTradeListActivity::startSold);
        assertTrue(awaitText(sold, "J64好号"));
        // The order number shown is "ZY" followed by the goods id, not the order id.
        assertTrue(text(sold).contains("买家：J64买家") && text(sold).contains("单号：ZY" + gid) && text(sold).contains("进行中"));
        TestSupport.login(me);
        Activity bought = openThrough(TuTuTradeListActivity::startBought);
        assertTrue(awaitText(bought, "卖家：J64卖家"));
        // The bought list leaves out the grabbed need; that need appears in the found list checked
        // below.
        assertFalse(text(bought).contains("J64求陪练"));
        click(bought, "查看关联商品 ›");
        // getNextStartedActivity takes the intent off the queue, so the next call sees only the
        // start made by the following click.
        Intent i = shadowOf(bought).getNextStartedActivity();
        assertEquals(TuTuPlatDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(String.valueOf(gid), i.getStringExtra("id"));
        click(bought, "J64好号");
        i = shadowOf(bought).getNextStartedActivity();
        assertEquals(String.valueOf(oid), i.getStringExtra("id"));
        Activity detail = TestSupport.openActivity(TuTuOrderDetailActivity.class, i);
        assertTrue(awaitText(detail, "J64好号"));
        assertTrue(text(detail).contains("¥66.00") && text(detail).contains("进行中"));
        Activity found = openThrough(TuTuTradeListActivity::startFound);
        assertTrue(awaitText(found, "J64求陪练"));
        assertTrue(text(found).contains("已预约") && text(found).contains("卖家：J64老板"));
        TestSupport.login(boss);
        // A need the buyer took does not show in its publisher's sold list.
        assertTrue(awaitText(openThrough(TuTuTradeListActivity::startSold), "暂无相关订单"));
    }

    @Test public void myListingsTabsAndLockedRow() throws Exception {
        int me = TestSupport.newUser("J65店主");
        publishListing(me, "J65在售号", "账号交易", "卖号", 10, "商品单", 1);
        int locked = publishListing(me, "J65乙号", "账号交易", "卖号", 10, "商品单", 1);
        publishListing(me, "J65我的需求", "找代陪练", "找陪练", 10, "需求单", 1);
        // Locks only the second goods listing; the first stays normal, so both status labels
        // appear.
        synchronized (TestSupport.server().store) { TestSupport.server().store.get("goods", locked).put("lockStatus", 1); }
        TestSupport.login(me);
        Activity a = openThrough(TuTuMyGoodsActivity::start);
        assertTrue(awaitText(a, "J65在售号"));
        String t = text(a);
        assertTrue(t.contains("J65乙号") && t.contains("锁定") && t.contains("正常") && t.contains("上架中"));
        assertFalse(t.contains("J65我的需求"));
        // Two goods rows are shown but only one 删除 button, because the locked row has no action
        // buttons.
        assertEquals("locked row has no buttons", 1, count(t, "删除"));
        click(a, "需求单");
        assertTrue(awaitText(a, "J65我的需求"));
        assertFalse(text(a).contains("J65在售号"));
    }

    @Test public void polishShelfAndDelete() throws Exception {
        int me = TestSupport.newUser("J66店主"), b = buyer("J68买家", 0);
        int busy = publishListing(me, "J68有单的号", "账号交易", "卖号", 10, "商品单", 2);
        HttpApi.createOrder(ctx(), busy, b, "", "支付宝");
        // Keeps the two publishes apart in time. The clicks below hit the first matching button,
        // and the asserts expect that to be the row for J66好号.
        Thread.sleep(5);
        int gid = publishListing(me, "J66好号", "账号交易", "卖号", 10, "商品单", 2);
        TestSupport.login(me);
        Activity a = openThrough(TuTuMyGoodsActivity::start);
        assertTrue(awaitText(a, "J66好号"));
        click(a, "擦亮");
        assertTrue(awaitToast("擦亮成功，曝光 +10，排序已靠前"));
        assertEquals(10, HttpApi.shopStats(ctx(), me).getInt("exposure"));
        click(a, "下架");
        assertTrue(awaitToast("已下架"));
        assertTrue(awaitText(a, "已下架"));
        // The delisted row loses its 擦亮 button, leaving only the one on the listing with an open
        // order.
        assertEquals(1, count(text(a), "擦亮"));
        // goodsDetail returns null while the listing is delisted, and returns a result again after
        // it is relisted.
        assertNull(Api.goodsDetail(ctx(), String.valueOf(gid)));
        click(a, "上架");
        assertTrue(awaitToast("已上架"));
        assertTrue(await(() -> !text(a).contains("已下架")));
        assertNotNull(Api.goodsDetail(ctx(), String.valueOf(gid)));
        click(a, "删除");
        assertTrue(awaitToast("已删除"));
        assertTrue(await(() -> !text(a).contains("J66好号")));
        // The next 删除 now belongs to the listing with the unpaid Alipay order, which the server
        // will not delete.
        click(a, "删除");
        assertTrue(awaitToast("该商品有进行中的订单，暂不能删除"));
        assertEquals(1, Api.myGoodsList(ctx(), me).size());
    }

    @Test public void polishAllOncePerDay() throws Exception {
        int me = TestSupport.newUser("J40店主");
        publishListing(me, "J40号一", "账号交易", "卖号", 10, "商品单", 1);
        publishListing(me, "J40号二", "账号交易", "卖号", 10, "商品单", 1);
        TestSupport.login(me);
        // Mounts the mine view on a bare Activity, so the test needs no activity of its own for
        // that view.
        Activity a = TestSupport.openActivity(Activity.class);
        a.setContentView(new TuTuMineView(a).build());
        click(a, "一键擦亮");
        assertTrue(text(showingDialogView()).contains("每天只能操作一次"));
        click(showingDialogView(), "立即擦亮");
        assertTrue(awaitToast("擦亮成功：2 件商品各 +10 次曝光，排序已靠前"));
        // Polishing all adds 10 to each of the two listings: 2 × 10 = 20.
        assertEquals(20, HttpApi.shopStats(ctx(), me).getInt("exposure"));
        click(a, "一键擦亮");
        click(showingDialogView(), "立即擦亮");
        assertTrue(awaitToast("今天已经擦亮过了，明天再来吧"));
        // The second attempt on the same day is refused and exposure stays at 20.
        assertEquals(20, HttpApi.shopStats(ctx(), me).getInt("exposure"));
    }
}
