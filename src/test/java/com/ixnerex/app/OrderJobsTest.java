/*
 * Robolectric tests for placing orders from the detail pages: buying goods with the pay-way and
 * pay-password dialogs, taking need listings, buying skin goods with or without a SKU choice, and
 * ordering a club service item after a real-name check. Each test seeds users and listings on the
 * server that setUp starts, then drives the dialogs and activities. Results are checked through
 * toasts, the activity that gets started, balances and order rows read back with Api and HttpApi.
 * The shared helpers pay, started and money assume the pay dialogs appear in the order pay way
 * first, then password.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.await;
import static com.ixnerex.app.TestSupport.click;
import static com.ixnerex.app.TestSupport.ctx;
import static com.ixnerex.app.TestSupport.awaitToast;
import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.fundUser;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.openThrough;
import static com.ixnerex.app.TestSupport.publishListing;
import static com.ixnerex.app.TestSupport.showingDialogView;
import static com.ixnerex.app.TestSupport.showsText;
import static com.ixnerex.app.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixnerex.app.tutu.TuTuGoodsDetailActivity;
import com.ixnerex.app.tutu.TuTuOrderDetailActivity;
import com.ixnerex.app.tutu.TuTuOrderListActivity;
import com.ixnerex.app.tutu.TuTuPayActivity;
import com.ixnerex.app.tutu.TuTuPayPwdActivity;
import com.ixnerex.app.tutu.TuTuPlatDetailActivity;
import com.ixnerex.app.tutu.TuTuSkinDetailActivity;
import com.ixnerex.app.tutu.TuTuSkuSelectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J16 buy goods, J17 take a need, J23 buy skin goods (SKU and quantity choice), J25 order a club service item. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    @Before public void setUp() { TestSupport.server(); }

    /** A buyer with money and the pay password 135790. */
    static int buyer(String nick, double money) { return TestSupport.newPayer(nick, money, "135790"); }

    /** PayWayDialog: picks the way; then the pay password dialog: types the password. */
    static void pay(String way, String pwd) {
        // Captured before the clicks, so enterPayPassword receives the dialog that was showing
        // before the password prompt opened.
        Dialog payWay = ShadowDialog.getLatestDialog();
        click(showingDialogView(), way);
        click(showingDialogView(), "确认支付");
        TestSupport.enterPayPassword(payWay, pwd);
    }

    static String started(Activity a) {
        // The peek leaves the intent queued while waiting; the get then takes it off, so each call
        // returns one start in turn.
        assertTrue(await(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static double money(int uid) { return Api.getUser(ctx(), uid).balance; }

    @Test public void buyGoodsPaysFromBalance() throws Exception {
        int seller = TestSupport.newUser("号商"), me = buyer("买号人", 100);
        int gid = publishListing(seller, "J16好号", "账号交易", "卖号", 88, "商品单", 3);
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(gid)));
        click(a, "立即购买");
        assertTrue(text(showingDialogView()).contains("¥88"));
        pay("账户余额", "135790");
        assertEquals(TuTuOrderListActivity.class.getName(), started(a));
        // A balance purchase debits the price at once: 100 - 88 = 12.
        assertEquals(12, money(me), 0.001);
        List<Order> bought = Api.myBought(ctx(), me);
        assertEquals(1, bought.size());
        assertEquals("进行中", bought.get(0).tradeStatus);
        assertEquals(gid, bought.get(0).goodsId);
        assertEquals(seller, bought.get(0).publisherId);
    }

    @Test public void payGateAndBalanceChecks() throws Exception {
        // A fresh user with no pay password and a balance of 0, used for the pay-password check
        // and the balance checks below.
        int seller = TestSupport.newUser("号商二"), me = TestSupport.newUser("没密码");
        int gid = publishListing(seller, "J16检查号", "账号交易", "卖号", 88, "商品单", 5);
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(gid)));
        // no pay password yet: the gate sends to the setting page
        click(a, "立即购买");
        click(showingDialogView(), "确认支付");
        // Confirming payment without a pay password opens a prompt instead of the password dialog;
        // the await covers that prompt opening late.
        assertTrue(await(() -> showingDialogView() != null && text(showingDialogView()).contains("未设置支付密码")));
        click(showingDialogView(), "去设置");
        assertEquals(TuTuPayPwdActivity.class.getName(), started(a));
        // Sets the password directly on the server, so the purchase attempts that follow can reach
        // the password step.
        HttpApi.setPayPassword(me, "135790", null);
        // wrong password: nothing ordered
        click(a, "立即购买");
        pay("账户余额", "000000");
        assertTrue(awaitToast("支付密码错误"));
        // not enough balance
        click(a, "立即购买");
        pay("账户余额", "135790");
        assertTrue(awaitToast("余额不足，请先充值或选择其他支付方式"));
        // Neither the wrong password nor the short balance leaves an order behind.
        assertTrue(Api.myBought(ctx(), me).isEmpty());
        // Alipay: ordered, unpaid, nothing debited
        click(a, "立即购买");
        pay("支付宝", "135790");
        assertEquals(TuTuOrderListActivity.class.getName(), started(a));
        Order o = Api.myBought(ctx(), me).get(0);
        assertEquals("已下单", o.tradeStatus);
        assertEquals(0, o.payStatus);
        // Choosing Alipay creates the order as 已下单 with payStatus 0 and takes nothing from the
        // balance.
        assertEquals(0, money(me), 0.001);
        // 我的订单 → 去支付 → 去支付 → 收银台: Alipay leaves it unpaid; the balance (as it is now) pays it, held
        fundUser(me, 100);
        Activity list = openThrough(TuTuOrderListActivity::start);
        assertTrue(await(() -> showsText(list, "去支付")));
        click(list, "去支付");
        Activity detail = openStarted(list, TuTuOrderDetailActivity.class);
        assertTrue(await(() -> showsText(detail, "去支付")));
        click(detail, "去支付");
        Activity alipay = openStarted(detail, TuTuPayActivity.class);
        // The cashier shows the balance as it stands after the funding of 100, not the balance
        // when the order was placed.
        assertTrue(await(() -> showsText(alipay, "可用余额 ¥100.00")));
        click(alipay, "支付宝");
        click(alipay, "确认支付");
        // Picking Alipay on the cashier does not pay, and the order stays unpaid.
        assertTrue(awaitToast("未完成支付"));
        assertEquals(0, Api.myBought(ctx(), me).get(0).payStatus);
        click(detail, "去支付");
        Activity cashier = openStarted(detail, TuTuPayActivity.class);
        click(cashier, "账户余额");
        // Taken before 确认支付 for the same reason as in pay: enterPayPassword gets the dialog shown
        // before the password prompt.
        Dialog prev = ShadowDialog.getLatestDialog();
        click(cashier, "确认支付");
        TestSupport.enterPayPassword(prev, "135790");
        assertTrue(await(cashier::isFinishing));
        o = Api.myBought(ctx(), me).get(0);
        assertEquals("进行中", o.tradeStatus);
        assertEquals(1, o.payStatus);
        assertEquals(12, money(me), 0.001);
        // The balance drops by 88 to 12, and the wallet shows the 88 as frozen rather than passed
        // to the seller.
        assertEquals(88, HttpApi.walletSummary(me).optJSONObject("wallet").optDouble("frozen"), 0.001);
    }

    @Test public void roleOwnAndLockChecks() throws Exception {
        int seller = TestSupport.newUser("陪练店"), me = buyer("打手买家", 500);
        // Certifies the buyer as a worker, which is why the 代练陪练 goods below refuse the order.
        TestSupport.certifyAsWorker(me, "李四");
        int plGoods = publishListing(seller, "J16陪练单", "代练陪练", "陪练", 30, "商品单", 2);
        int acct = publishListing(seller, "J16锁定号", "账号交易", "卖号", 40, "商品单", 2);
        int mine = publishListing(me, "J16自己的号", "账号交易", "卖号", 40, "商品单", 2);
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(plGoods)));
        click(a, "立即下单");
        assertTrue(text(showingDialogView()).contains("代练陪练商品仅限买家身份下单"));
        // the platform locks the goods after the page loaded: the server refuses the order
        Activity b = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(acct)));
        // The lock is written after the detail page has loaded, so only the server-side check can
        // catch it.
        synchronized (TestSupport.server().store) { TestSupport.server().store.get("goods", acct).put("lockStatus", 1); }
        click(b, "立即购买");
        pay("账户余额", "135790");
        assertTrue(awaitToast("该单已被平台锁定，暂不可下单"));
        Activity c = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(mine)));
        click(c, "立即购买");
        pay("账户余额", "135790");
        assertTrue(awaitToast("不能购买自己发布的商品"));
        assertTrue(Api.myBought(ctx(), me).isEmpty());
        // None of the three attempts creates an order or moves money: the balance stays at 500.
        assertEquals(500, money(me), 0.001);
    }

    @Test public void takeNeedOrder() throws Exception {
        int boss = TestSupport.newUser("发单老板"), me = TestSupport.newUser("接单打手");
        TestSupport.certifyAsWorker(me, "李四");
        int nid = publishListing(boss, "J17找代练上王者", "找代陪练", "找代练", 60, "需求单", 1);
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(nid)));
        click(a, "立即下单");
        // Taking a need skips the pay dialog entirely.
        assertNull("no pay dialog", showingDialogView());
        assertTrue(awaitToast("接单成功，等待发单者付款"));
        assertEquals(TuTuOrderListActivity.class.getName(), started(a));
        List<Order> found = Api.myFound(ctx(), me);
        assertEquals(1, found.size());
        assertEquals("已预约", found.get(0).tradeStatus);
        assertEquals(boss, found.get(0).publisherId);
        // Once taken, the need's detail lookup returns null.
        assertNull("taken need leaves the catalog", Api.goodsDetail(ctx(), String.valueOf(nid)));
        // the cashier's balance payment: the publisher pays, not the acceptor
        String id = String.valueOf(found.get(0).id);
        // The acceptor cannot pay through orderPay; only the need's publisher can. Paying the 60
        // leaves the publisher at 0 and moves the order to 进行中.
        assertFalse(HttpApi.appActionObj(ctx(), me, "orderPay", "orderId", id).optBoolean("ok"));
        fundUser(boss, 60);
        assertTrue(HttpApi.appActionObj(ctx(), boss, "orderPay", "orderId", id).optBoolean("ok"));
        assertEquals("进行中", Api.myFound(ctx(), me).get(0).tradeStatus);
        assertEquals(0, money(boss), 0.001);
    }

    @Test public void takeNeedRoleChecks() throws Exception {
        int boss = TestSupport.newUser("求购老板"), player = TestSupport.newUser("普通玩家"), w = TestSupport.newUser("打手甲");
        TestSupport.certifyAsWorker(w, "李四");
        int dl = publishListing(boss, "J17找陪练", "找代陪练", "找陪练", 20, "需求单", 1);
        int eq = publishListing(boss, "J17求购装备", "求购装备", "求购道具", 20, "需求单", 1);
        int own = publishListing(w, "J17打手自己的需求", "找代陪练", "找陪练", 20, "需求单", 1);
        TestSupport.login(player);
        Activity a = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(dl)));
        click(a, "立即下单");
        // A plain player is refused on the detail page with a dialog, and on the hall page below
        // with a toast.
        assertTrue(text(showingDialogView()).contains("接取代练陪练需求需先认证为打手/工作室/商家身份"));
        Activity hall = openThrough(h -> TuTuPlatDetailActivity.startHall(h, String.valueOf(dl)));
        click(hall, "立即抢购");
        assertTrue(awaitToast("普通玩家不能抢单，可点击底部「快速发单」发布需求"));
        TestSupport.login(w);
        Activity b = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(eq)));
        click(b, "立即下单");
        assertTrue(text(showingDialogView()).contains("装备求购需求仅限商家身份接单"));
        // The worker's own need is refused on both pages, each with its own toast text.
        Activity ownHall = openThrough(h -> TuTuPlatDetailActivity.startHall(h, String.valueOf(own)));
        click(ownHall, "立即抢购");
        assertTrue(awaitToast("这是您自己发布的需求单，不能抢自己发布的单"));
        Activity ownPage = openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(own)));
        click(ownPage, "立即下单");
        assertTrue(awaitToast("不能接自己发布的需求单"));
        assertTrue(Api.myFound(ctx(), w).isEmpty() && Api.myFound(ctx(), player).isEmpty());
    }

    @Test public void buySkinGoodsWithAndWithoutSkus() throws Exception {
        int seller = TestSupport.newUser("皮肤店"), me = buyer("皮肤买家", 100);
        int plain = publishListing(seller, "J23点券", "皮肤充值", "点券充值", 30, "商品单", 2);
        String skus = "[{\"name\":\"金色\",\"price\":10,\"stock\":5,\"image\":\"\"},{\"name\":\"紫色\",\"price\":20,\"stock\":3,\"image\":\"\"}]";
        // Publishes a skin listing with two SKUs. The JSON gives 紫色 price 20 and stock 3, and the
        // long id is cast to int.
        int withSkus = (int) HttpApi.publishOrderSku(ctx(), seller, "J23皮肤", "王者荣耀", "皮肤专区", 10, "", "",
                "皮肤充值", "皮肤专区", "", "商品单", "[]", "[]", 8, skus, "", "", "", "", "", "");
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuSkinDetailActivity.start(h, String.valueOf(plain)));
        click(a, "立即购买");
        pay("账户余额", "135790");
        assertEquals(TuTuOrderListActivity.class.getName(), started(a));
        assertEquals(70, money(me), 0.001);
        Activity b = openThrough(h -> TuTuSkinDetailActivity.start(h, String.valueOf(withSkus)));
        click(b, "立即购买");
        TuTuSkuSelectActivity sku = TestSupport.openStarted(b, TuTuSkuSelectActivity.class);
        click(sku, "紫色");
        // One tap on ＋ raises the quantity to 2, so the pay button reads 2 × 20 = 40.00.
        click(sku, "＋");
        click(sku, "实付 40.00 元");
        pay("账户余额", "135790");
        assertTrue(await(sku::isFinishing));
        // 70 - 40 = 30 after the plain purchase of 30 and this one.
        assertEquals(30, money(me), 0.001);
        JSONArray left = HttpApi.goodsDetail(ctx(), String.valueOf(withSkus)).getJSONArray("skus");
        // The SKU stock falls from 3 to 1. Index 1 assumes the SKUs come back in the order they
        // were published.
        assertEquals(1, left.getJSONObject(1).getInt("stock"));
        assertEquals(2, Api.myBought(ctx(), me).size());
        JSONObject o = TestSupport.server().store.first("orders", "goodsId", withSkus);
        assertEquals(left.getJSONObject(1).getInt("id"), o.getInt("skuId"));
        assertEquals(2, o.getInt("qty"));
        // The order row keeps the chosen SKU's id, the quantity and the total amount.
        assertEquals(40.0, o.getDouble("amount"), 0.001);
    }

    @Test public void takeSkinNeed() throws Exception {
        int boss = TestSupport.newUser("求购皮肤"), me = TestSupport.newUser("皮肤商家");
        int nid = publishListing(boss, "J23求购皮肤", "皮肤充值", "求购皮肤", 15, "需求单", 1);
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuSkinDetailActivity.start(h, String.valueOf(nid)));
        // On a need, the skin page's 立即购买 takes the order with no payment, even for an uncertified
        // user.
        click(a, "立即购买");
        assertTrue(awaitToast("接单成功，等待发单者付款"));
        assertEquals(TuTuOrderListActivity.class.getName(), started(a));
        assertEquals("已预约", Api.myFound(ctx(), me).get(0).tradeStatus);
    }

    @Test public void orderClubServiceItemAfterRealName() throws Exception {
        int seller = TestSupport.newUser("俱乐部"), me = buyer("俱乐部顾客", 100);
        int gid = publishListing(seller, "J25陪玩一小时", "代练陪练", "陪练", 48, "商品单", 5);
        TestSupport.login(me);
        Activity a = openThrough(h -> TuTuGoodsDetailActivity.start(h, String.valueOf(gid)));
        click(a, "立即下单");
        // Ordering first shows a guarantee dialog, then a real-name dialog, and only after that
        // the pay-way dialog.
        assertTrue(text(showingDialogView()).contains("平台保障计划监管中"));
        click(showingDialogView(), "立即支付");
        View v = showingDialogView();
        assertTrue(text(v).contains("核验并下单"));
        EditText name = firstViewOf(v, EditText.class);
        name.setText("王五");
        ((EditText) ((ViewGroup) name.getParent()).getChildAt(((ViewGroup) name.getParent()).indexOfChild(name) + 1)).setText(TestSupport.ID_CARD);
        click(v, "核验并下单");
        assertTrue(await(() -> showingDialogView() != null && text(showingDialogView()).contains("支付宝")));
        pay("账户余额", "135790");
        assertEquals(TuTuOrderListActivity.class.getName(), started(a));
        // 100 - 48 = 52 once the club item is paid from the balance.
        assertEquals(52, money(me), 0.001);
        Order o = Api.myBought(ctx(), me).get(0);
        assertEquals(gid, o.goodsId);
        assertEquals("进行中", o.tradeStatus);
    }
}
