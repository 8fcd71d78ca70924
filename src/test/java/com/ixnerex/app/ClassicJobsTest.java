/*
 * Robolectric tests for the classic screens, run against the server that TestSupport.server()
 * provides. Each test seeds users and orders through Api, opens an activity, then clicks views or
 * list rows. It checks the text shown, toasts, dialogs, started intents and the server's state
 * afterwards. Every click helper calls TestSupport.idle() so queued UI work settles before any
 * assertion. The dialog helpers always act on the most recently shown AlertDialog, so a test must
 * open a dialog before calling dialog() or fill().
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.assertToastShown;
import static com.ixnerex.app.TestSupport.editWithHint;
import static com.ixnerex.app.TestSupport.newLoggedInUser;
import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.startedIntent;
import static com.ixnerex.app.TestSupport.uniqueName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnerex.app.tutu.TuTuChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs J97–J124: the classic screens (MainActivity and the screens under it) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClassicJobsTest {
    private static Context c() { return TestSupport.ctx(); }

    /**
     * Runs before every test so the server is in place before the first Api call that test makes.
     */
    @Before public void setUp() { TestSupport.server(); }

    /** A legacy open order published as MerchantActivity does: (uid, title, game, type, price, region, descr). */
    private static int order(int pub, String title, double price) {
        // The cast keeps the id that publishOrder returns. The fixed game, type, region and the
        // 描述-prefixed description are what later row and detail assertions match, such as "· 常规单"
        // and the QQ区 region on the detail screen.
        return (int) Api.publishOrder(c(), pub, title, "PUBG", "常规单", price, "QQ区", "描述" + title);
    }

    /** Grabbed as MainActivity calls it: (orderId, uid). */
    private static int grabbed(int pub, int grabber, String title, double price) {
        int id = order(pub, title, price);
        // Asserting the grab here means a refused grab fails the test during setup, not later at
        // some status check.
        assertTrue(Api.grabOrder(c(), id, grabber));
        return id;
    }

    /**
     * Builds one line per adapter item, and every item must be a String[] or the cast throws.
     * Fields are joined by " / " and each line ends in a newline. For example, the empty-wallet
     * placeholder row becomes "暂无明细 / \n", which is why that literal is compared whole.
     */
    private static String rows(ListView l) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = l.getAdapter();
        for (int i = 0; i < a.getCount(); i++) sb.append(String.join(" / ", (String[]) a.getItem(i))).append('\n');
        return sb.toString();
    }

    private static ListView list(Activity a, int id) { return a.findViewById(id); }

    private static void itemClick(ListView l, int pos) {
        // The row view is built through the adapter and passed with its position and id, so the
        // list's OnItemClickListener runs just as it would for a tap. idle() then lets any toast
        // or started activity settle.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        TestSupport.idle();
    }

    private static void click(Activity a, int id) {
        // Looks the view up by id on the activity, so the view must be in the current layout or
        // this throws a NullPointerException.
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static AlertDialog dialog() {
        // Returns the dialog shown most recently, so once a nested picker opens this returns the
        // picker rather than its parent. The assert fails the test when no dialog has been shown.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return d;
    }

    /** Fills the latest dialog's fields (hint, value, ...) and presses its positive button. */
    private static void fill(AlertDialog d, String... hv) {
        // Arguments come in (hint, value) pairs, and each field is found by its hint within the
        // dialog's view tree. An odd count throws on the last hint. Fields that are not named keep
        // their text, which is how a test leaves the title blank.
        for (int i = 0; i < hv.length; i += 2) editWithHint(d.getWindow().getDecorView(), hv[i]).setText(hv[i + 1]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Reads the balance from the server, not from the screen, so it checks what was actually
     * stored.
     */
    private static double balance(int uid) { return Api.getUser(c(), uid).balance; }

    // ---------------------------------------------------------------- MainActivity

    private static int gridCount(MainActivity m) { return ((GridView) m.findViewById(R.id.grid_goods)).getAdapter().getCount(); }

    @Test public void j97_j98_j99_homeGridCardTapAndShortcuts() {
        // This real open order is published before MainActivity opens, so it is among the open
        // orders counted below and later sorts first in the unfiltered grid.
        int id = order(TestSupport.newUser("首页发单"), uniqueName("首页真单"), 66);
        int me = newLoggedInUser("首页", 0);
        MainActivity m = openActivity(MainActivity.class);
        int open = Api.listOrders(c(), "全部", "全部").size();               // the server's open orders, then 120 samples
        // Worked counts for the filters that follow: the full grid holds 120 + open cards,
        // chip_huhang leaves 60, adding the PC segment leaves 30, going back to chip_all restores
        // 60, and the search text then narrows to 15.
        assertEquals(120 + open, gridCount(m));
        click(m, R.id.chip_huhang);
        assertEquals(60, gridCount(m));
        click(m, R.id.seg_pc);
        assertEquals(30, gridCount(m));
        click(m, R.id.chip_all);
        assertEquals(60, gridCount(m));
        ((EditText) m.findViewById(R.id.edit_search)).setText("PUBG");
        assertEquals(15, gridCount(m));
        GridView g = m.findViewById(R.id.grid_goods);
        View card = g.getAdapter().getView(0, null, g);
        assertTrue(TestSupport.text(card), TestSupport.text(card).contains("PUBG打手·"));
        // Tapping a sample card only shows a demo toast, and the next check confirms the server
        // recorded no grab for this user.
        card.performClick();
        assertToastShown("演示抢单成功！可在「我的-待发货」查看");
        assertTrue(Api.myGrabbed(c(), me).isEmpty());
        ((EditText) m.findViewById(R.id.edit_search)).setText("");
        assertEquals(60, gridCount(m));

        // Each shortcut answers with a toast. ent_girl also filters the grid to 30 cards of type
        // 打手 on the 端游 platform. Switching to the mobile segment keeps 30 cards, and the last of
        // them, at index 29, is 手游.
        click(m, R.id.ent_tool);
        assertToastShown("战备工具：段位估价 / 价格查询（建设中）");
        click(m, R.id.ent_girl);
        assertToastShown("已为你筛选：女陪专区（打手）");
        assertEquals(30, gridCount(m));
        Order o = (Order) g.getAdapter().getItem(0);
        assertEquals("打手|端游", o.type + "|" + o.platform);
        click(m, R.id.seg_mobile);
        o = (Order) g.getAdapter().getItem(29);
        assertEquals("30 打手|手游", gridCount(m) + " " + o.type + "|" + o.platform);
        click(m, R.id.ent_moregame);
        assertToastShown("更多游戏：敬请期待");
        click(m, R.id.chip_all);
        // Clearing both the chip and the segment brings the real order back to the front of the
        // grid.
        click(m, R.id.seg_all);                                              // a real open order comes first and is grabbed
        assertEquals(id, ((Order) g.getAdapter().getItem(0)).id);
        g.getAdapter().getView(0, null, g).performClick();
        // A real order opens a confirm dialog rather than the demo toast. Pressing its positive
        // button grabs the order for the logged-in user.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertToastShown("抢单成功，请在「我的-待发货」中发货结算");
        assertEquals(me, Api.getOrder(c(), id).grabberId);
        // The grabbed order leaves the open list, so the count falls by one from 120 + open to 119
        // + open.
        assertEquals(119 + open, gridCount(m));
    }

    @Test public void j97_homeGridSampleCardsShowTheirShop() {
        newLoggedInUser("首页店铺", 0);
        MainActivity m = openActivity(MainActivity.class);
        ((EditText) m.findViewById(R.id.edit_search)).setText("九度电竞");
        GridView g = m.findViewById(R.id.grid_goods);
        // At least 12 cards match, and the loop below requires every one of them to show that shop
        // on its card.
        assertTrue(gridCount(m) >= 12);
        for (int i = 0; i < gridCount(m); i++) {
            String card = TestSupport.text(g.getAdapter().getView(i, null, g));
            assertTrue(card, card.contains("九度电竞"));
        }
    }

    @Test public void orderCardReusedForAnOpenOrderReadsGrab() {
        Order done = new Order();
        done.status = "done";
        // Two orders: one marked done, and one new Order left with its default fields.
        OrderAdapter ad = new OrderAdapter(c(), new java.util.ArrayList<>(java.util.Arrays.asList(done, new Order())), null);
        ListView l = new ListView(c());
        View row = ad.getView(0, null, l);
        TextView grab = row.findViewById(R.id.btn_grab);
        assertEquals("已抢/已完成", grab.getText().toString());
        // The same row view is passed back in for position 1. This checks that getView resets both
        // the label and the enabled state instead of keeping what the done order left.
        ad.getView(1, row, l);
        assertEquals("抢单", grab.getText().toString());
        assertTrue(grab.isEnabled());
    }

    @Test public void j100_messageTabConversations() {
        int me = newLoggedInUser("收信人", 0), peer = TestSupport.newUser(uniqueName("来信"));
        String hi = uniqueName("你好");
        // User 1's message is sent too. User 1 appears only as the fixed 平台客服 row, so that
        // message's text must not appear among the conversations.
        Api.sendMessage(c(), 1, me, "平台通知");
        Api.sendMessage(c(), peer, me, hi);
        MainActivity m = openActivity(MainActivity.class);
        click(m, R.id.tab_msg);
        ListView l = list(m, R.id.list_chat);
        String r = rows(l);
        // The first row is the customer-service entry, so the peer's conversation sits at index 1.
        assertTrue(r, r.startsWith("平台客服 / 点击与平台客服沟通"));
        assertTrue(r, r.contains(Api.getUser(c(), peer).nickname + " / " + hi));
        assertFalse(r, r.contains("平台通知"));
        itemClick(l, 1);
        assertEquals(peer, startedIntent(m, PrivateChatActivity.class).getIntExtra("peer", 0));
        itemClick(l, 0);
        // Tapping the service row opens a private chat with user 1.
        assertEquals(1, startedIntent(m, PrivateChatActivity.class).getIntExtra("peer", 0));
    }

    @Test public void j101_j102_j103_mineTabCountsEntriesCopyIdPrices() {
        int pub = TestSupport.newUser("发单"), me = newLoggedInUser(uniqueName("我的"), 0);
        grabbed(pub, me, uniqueName("待发"), 10);
        int done = grabbed(pub, me, uniqueName("完成"), 100);
        // The && short-circuits, so completion is attempted only after shipping succeeds. The ¥10
        // order stays pending.
        assertTrue(Api.shipOrder(c(), done) && Api.completeOrder(c(), done, me));
        MainActivity m = openActivity(MainActivity.class);
        click(m, R.id.tab_mine);
        assertEquals(Api.getUser(c(), me).nickname, text(m, R.id.txt_nickname));
        assertEquals(String.valueOf(me), text(m, R.id.txt_member_id));
        // ¥80.00 is the payout for the completed ¥100 order: the grabber keeps 80%, the same ratio
        // as the ¥50 → ¥40 settlement tested further down.
        assertEquals("¥ 80.00", text(m, R.id.txt_balance));
        // Counts: one grabbed order waiting to ship, none settling, one done, none closed.
        assertEquals("1", text(m, R.id.count_pending));
        assertEquals("0", text(m, R.id.count_settling));
        assertEquals("1", text(m, R.id.count_done));
        assertEquals("0", text(m, R.id.count_closed));

        // Each statistics and record entry starts its screen with an extra that selects what to
        // show; startedIntent checks the target class and returns the intent.
        click(m, R.id.stat_pending);
        assertEquals("grabbed", startedIntent(m, MyReceivedActivity.class).getStringExtra("status"));
        click(m, R.id.stat_closed);
        assertEquals("closed", startedIntent(m, MyReceivedActivity.class).getStringExtra("status"));
        click(m, R.id.rec_settle);
        assertEquals("settle", startedIntent(m, RecordListActivity.class).getStringExtra("kind"));
        click(m, R.id.rec_deduct);
        assertEquals("deduct", startedIntent(m, RecordListActivity.class).getStringExtra("kind"));
        click(m, R.id.btn_settings);
        startedIntent(m, SettingsActivity.class);
        click(m, R.id.banner_upgrade);
        startedIntent(m, VipActivity.class);
        click(m, R.id.btn_withdraw);
        startedIntent(m, WalletActivity.class);
        click(m, R.id.btn_merchant_entry);
        startedIntent(m, MerchantActivity.class);
        // These rows have no id, so TestSupport.click finds them by their visible text.
        TestSupport.click(m, "打手排行榜");
        startedIntent(m, RankingActivity.class);
        TestSupport.click(m, "联系客服");
        // 联系客服 and 我的管事 both open the chat with user 1.
        assertEquals(1, startedIntent(m, PrivateChatActivity.class).getIntExtra("peer", 0));
        TestSupport.click(m, "我的管事");
        assertEquals(1, startedIntent(m, PrivateChatActivity.class).getIntExtra("peer", 0));
        TestSupport.click(m, "全部订单");
        startedIntent(m, MyOrdersActivity.class);
        // The publish tab starts MerchantActivity instead of switching tabs within MainActivity.
        click(m, R.id.tab_publish);
        startedIntent(m, MerchantActivity.class);

        click(m, R.id.btn_copy_id);
        assertToastShown("会员ID已复制");
        ClipboardManager cm = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        // The member id is copied as plain text into the primary clip.
        assertEquals(String.valueOf(me), cm.getPrimaryClip().getItemAt(0).getText().toString());

        TestSupport.click(m, "今日价格");
        // The price dialog's message is a fixed three-line string.
        assertEquals("和平精英护航：220万=¥3.5\nPUBG护航：按段位计价\n三角洲/暗区突围：私聊客服询价",
                shadowOf(dialog()).getMessage().toString());
    }

    // ---------------------------------------------------------------- MerchantActivity

    @Test public void j104_merchantPublishAndItsChecks() {
        int me = newLoggedInUser("商家", 0);
        String title = uniqueName("和平顶级护航");
        MerchantActivity a = openActivity(MerchantActivity.class);
        click(a, R.id.btn_normal_order);
        AlertDialog d = dialog();
        assertEquals("发布常规单", shadowOf(d).getTitle().toString());
        // Clicking the game field opens a picker dialog, so dialog() would now return the picker.
        // The local d still holds the publish dialog, and fill(d, …) is applied to that one.
        editWithHint(d.getWindow().getDecorView(), "点击选择游戏").performClick();
        TestSupport.idle();
        // Item 1 of the picker is the game that the saved order then carries.
        shadowOf(dialog()).clickOnItem(1);
        TestSupport.idle();
        fill(d, "订单标题，如：和平顶级护航220万", title, "价格(元)", "88.5", "区域，如：微信区/QQ区", "微信区", "详细描述", "三局");
        assertToastShown("发布成功，可在首页抢单列表看到");
        List<Order> mine = Api.myPublished(c(), me);
        assertEquals(1, mine.size());
        Order o = mine.get(0);
        // The price 88.5 is stored as entered, and a newly published order starts in status open.
        assertEquals(title + "|PUBG|常规单|88.5|微信区|三局|open",
                o.title + "|" + o.game + "|" + o.type + "|" + o.price + "|" + o.region + "|" + o.descr + "|" + o.status);

        click(a, R.id.btn_custom_order);
        assertEquals("发布自定义单", shadowOf(dialog()).getTitle().toString());
        // With the title left empty the publish is refused. The next attempt has a title but a
        // price of 0 and is refused with the same toast, so the price must be positive.
        fill(dialog(), "价格(元)", "10");
        assertToastShown("请填写标题与价格");
        // Clears the earlier toast so the next check can only pass on a new one.
        ShadowToast.reset();
        click(a, R.id.btn_custom_order);
        fill(dialog(), "订单标题，如：和平顶级护航220万", "零元单", "价格(元)", "0");
        assertToastShown("请填写标题与价格");
        // Neither refused attempt reached the server; only the first order exists.
        assertEquals(1, Api.myPublished(c(), me).size());

        click(a, R.id.btn_secret);
        startedIntent(a, CustomerServiceActivity.class);
        click(a, R.id.btn_my_service);
        assertEquals(1, startedIntent(a, PrivateChatActivity.class).getIntExtra("peer", 0));
    }

    @Test public void j104_merchantPublishNeedsAGamePickedInThisDialog() {
        int me = newLoggedInUser("商家选游戏", 0);
        MerchantActivity a = openActivity(MerchantActivity.class);
        click(a, R.id.btn_normal_order);
        // No game was picked at all, so the publish is refused.
        fill(dialog(), "订单标题，如：和平顶级护航220万", "未选游戏", "价格(元)", "20");
        assertToastShown("请选择游戏");
        click(a, R.id.btn_normal_order);                                     // a game picked in a cancelled dialog
        AlertDialog d = dialog();
        editWithHint(d.getWindow().getDecorView(), "点击选择游戏").performClick();
        TestSupport.idle();
        shadowOf(dialog()).clickOnItem(1);
        // The game is picked and then the dialog is cancelled. The next dialog must not inherit
        // that pick.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowToast.reset();
        click(a, R.id.btn_custom_order);
        fill(dialog(), "订单标题，如：和平顶级护航220万", "沿用旧游戏", "价格(元)", "20");
        assertToastShown("请选择游戏");
        // Neither attempt created an order.
        assertTrue(Api.myPublished(c(), me).isEmpty());
    }

    // ---------------------------------------------------------------- WalletActivity

    @Test public void j105_j106_walletRecordsAndRechargeCreditsNothing() {
        int me = newLoggedInUser("钱包", 0);
        WalletActivity w = openActivity(WalletActivity.class);
        assertEquals("¥ 0.00", text(w, R.id.txt_balance));
        // A user with no transactions sees one placeholder row with an empty second field.
        assertEquals("暂无明细 / \n", rows(list(w, R.id.list_txn)));
        click(w, R.id.btn_recharge);
        assertEquals("充值", shadowOf(dialog()).getTitle().toString());
        fill(dialog(), "输入金额", "50");                    // no payment confirms it: nothing is credited
        assertToastShown("充值失败（余额不足或金额错误）");
        // Both the server balance and the screen stay at zero, and no transaction row appears.
        assertEquals(0.0, balance(me), 0.001);
        assertEquals("¥ 0.00", text(w, R.id.txt_balance));
        assertEquals("暂无明细 / \n", rows(list(w, R.id.list_txn)));
    }

    @Test public void j107_walletWithdrawAndOverBalance() {
        int me = newLoggedInUser("提现", 100);
        WalletActivity w = openActivity(WalletActivity.class);
        click(w, R.id.btn_withdraw);
        // ¥30 is withdrawn from ¥100, leaving ¥70. The newest transaction row leads the list and
        // shows "提现  30.00 元".
        fill(dialog(), "输入金额", "30");
        assertToastShown("提现成功");
        assertEquals("¥ 70.00", text(w, R.id.txt_balance));
        assertTrue(rows(list(w, R.id.list_txn)).startsWith("提现  30.00 元 / "));
        click(w, R.id.btn_withdraw);
        // ¥500 is more than the ¥70 left, so it is refused and the balance does not change.
        fill(dialog(), "输入金额", "500");
        assertToastShown("提现失败（余额不足或金额错误）");
        assertEquals(70.0, balance(me), 0.001);
    }

    @Test public void j108_walletTransferAndUnknownPhone() {
        int me = newLoggedInUser("转出", 100), to = TestSupport.newUser("转入");
        WalletActivity w = openActivity(WalletActivity.class);
        click(w, R.id.btn_transfer);
        assertEquals("余额转账", shadowOf(dialog()).getTitle().toString());
        // The recipient is found by phone number. ¥25 moves across, so ¥100 becomes ¥75 for the
        // sender and ¥25 for the recipient.
        fill(dialog(), "对方手机号", TestSupport.phoneOf(to), "转账金额", "25");
        assertToastShown("转账成功");
        assertEquals(75.0, balance(me), 0.001);
        assertEquals(25.0, balance(to), 0.001);
        assertTrue(rows(list(w, R.id.list_txn)).startsWith("转出  25.00 元 / "));
        click(w, R.id.btn_transfer);
        // An unknown phone number is refused and the sender's balance stays at ¥75.
        fill(dialog(), "对方手机号", "10000000000", "转账金额", "5");
        assertToastShown("转账失败（对方不存在或余额不足）");
        assertEquals(75.0, balance(me), 0.001);
    }

    // ---------------------------------------------------------------- VipActivity

    @Test public void j109_j110_vipLevelAndOpen() {
        int me = newLoggedInUser("会员", 0);
        VipActivity v = openActivity(VipActivity.class);
        // The level text arrives after the screen opens, so the test polls with await instead of
        // reading it at once.
        assertTrue(TestSupport.await(() -> text(v, R.id.vip_status).equals("当前会员等级：普通用户")));
        // The level is changed on the server, and a new screen is opened because the first one has
        // already shown its level.
        Api.setVip(c(), me, 3);
        VipActivity v3 = openActivity(VipActivity.class);
        assertTrue(TestSupport.await(() -> text(v3, R.id.vip_status).equals("当前会员等级：VIP3")));
        // Tapping vip_delta shows the toast and also starts the chat screen.
        click(v3, R.id.vip_delta);
        assertToastShown("会员开通请联系平台客服");
        startedIntent(v3, TuTuChatActivity.class);
    }

    // ---------------------------------------------------------------- orders

    @Test public void j111_myOrdersTabs() {
        int me = newLoggedInUser("我的订单", 0), g = TestSupport.newUser("打手");
        String t1 = uniqueName("甲单"), t2 = uniqueName("乙单");
        // Both orders are published by me. o1 is grabbed by g and shipped, so it shows as 待结算,
        // while t2 is still open and shows as 进行中.
        int o1 = grabbed(me, g, t1, 20);
        order(me, t2, 30);
        assertTrue(Api.shipOrder(c(), o1));
        MyOrdersActivity a = openActivity(MyOrdersActivity.class);
        ListView l = list(a, R.id.list_orders);
        String r = rows(l);
        assertTrue(r, r.contains(t2 + "  ¥30.00 / PUBG · 进行中") && r.contains(t1 + "  ¥20.00 / PUBG · 待结算"));
        TestSupport.click(a, "结算中");
        assertEquals(t1 + "  ¥20.00 / PUBG · 待结算\n", rows(l));
        itemClick(l, 0);
        assertEquals(o1, startedIntent(a, OrderDetailActivity.class).getIntExtra("orderId", 0));
        TestSupport.click(a, "我抢到的");
        assertEquals("暂无订单 / \n", rows(l));
        // The tab is empty, so the tapped row is the placeholder and nothing starts.
        itemClick(l, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Completing o1 as its grabber moves it under 已完成 for the publisher.
        assertTrue(Api.completeOrder(c(), o1, g));
        TestSupport.click(a, "已完成");
        assertEquals(t1 + "  ¥20.00 / PUBG · 已完成\n", rows(l));
        // After logging in as the grabber, a new screen lists the same order under 我抢到的.
        TestSupport.login(g);
        MyOrdersActivity b = openActivity(MyOrdersActivity.class);
        TestSupport.click(b, "我抢到的");
        assertEquals(t1 + "  ¥20.00 / PUBG · 已完成\n", rows(list(b, R.id.list_orders)));
    }

    private static OrderDetailActivity detail(int id) {
        // The screen reads the order to show from the orderId extra.
        return openActivity(OrderDetailActivity.class, new Intent(c(), OrderDetailActivity.class).putExtra("orderId", id));
    }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    @Test public void j112_orderDetailViews() {
        int pub = newLoggedInUser(uniqueName("发单人"), 0);
        String t = uniqueName("详情单");
        int id = order(pub, t, 66);
        OrderDetailActivity a = detail(id);
        // The fields are joined with | and compared in one assertion, so a failure shows every
        // field at once. An open order carries the tip 等待打手抢单.
        assertEquals(t + "|进行中|PUBG · 常规单|QQ区|" + Api.getUser(c(), pub).nickname + "|¥ 66.00|描述" + t + "|等待打手抢单",
                text(a, R.id.txt_order_title) + "|" + text(a, R.id.txt_status) + "|" + text(a, R.id.txt_game) + "|"
                        + text(a, R.id.txt_region) + "|" + text(a, R.id.txt_publisher) + "|" + text(a, R.id.txt_price) + "|"
                        + text(a, R.id.txt_descr) + "|" + text(a, R.id.txt_tip));
        // The publisher, viewing their own open order, gets neither action button.
        assertFalse(shown(a, R.id.btn_action1) || shown(a, R.id.btn_action2));
        int g = TestSupport.newUser("接单");
        assertTrue(Api.grabOrder(c(), id, g));
        // Each step opens a new detail screen, because a screen already open shows the status it
        // read when it opened.
        assertEquals("打手已接单，待发货", text(detail(id), R.id.txt_tip));
        assertTrue(Api.shipOrder(c(), id));
        assertEquals("打手已发货，待结算", text(detail(id), R.id.txt_tip));

        // Another logged-in user who is not the grabber gets a refusal tip and no action button.
        TestSupport.login(TestSupport.newUser("路人"));
        OrderDetailActivity other = detail(id);
        assertEquals("您不是该订单的接单方", text(other, R.id.txt_tip));
        assertFalse(shown(other, R.id.btn_action1));
        // An id that does not exist shows 订单不存在 as the title and hides both buttons.
        OrderDetailActivity none = detail(999999);
        assertEquals("订单不存在", text(none, R.id.txt_order_title));
        assertFalse(shown(none, R.id.btn_action1) || shown(none, R.id.btn_action2));
    }

    @Test public void j113_j115_grabberShipsThenSettles() {
        int pub = TestSupport.newUser("发单"), g = newLoggedInUser("打手结算", 0);
        int id = grabbed(pub, g, uniqueName("结算单"), 50);
        OrderDetailActivity a = detail(id);
        assertEquals("待发货", text(a, R.id.txt_status));
        // A grabbed order offers two actions: ship, and close.
        assertEquals("发货", text(a, R.id.btn_action1));
        assertEquals("关闭订单", text(a, R.id.btn_action2));
        // Shipping sets the server status to settling and redraws the same screen, hiding the
        // close button.
        click(a, R.id.btn_action1);
        assertToastShown("已发货，等待结算");
        assertEquals("settling", Api.getOrder(c(), id).status);
        assertEquals("待结算", text(a, R.id.txt_status));
        assertEquals("确认完成并结算", text(a, R.id.btn_action1));
        assertFalse(shown(a, R.id.btn_action2));
        click(a, R.id.btn_action1);
        assertToastShown("结算成功，佣金已发放");
        assertEquals("done", Api.getOrder(c(), id).status);
        // Settling the ¥50 order pays the grabber ¥40 and removes the remaining action.
        assertEquals(40.0, balance(g), 0.001);
        assertEquals("已完成", text(a, R.id.txt_status));
        assertFalse(shown(a, R.id.btn_action1));
    }

    @Test public void j114_grabberClosesAndStaleActionFails() {
        int pub = TestSupport.newUser("发单"), g = newLoggedInUser("打手关闭", 0);
        int id = grabbed(pub, g, uniqueName("关闭单"), 15);
        OrderDetailActivity a = detail(id);
        // Closing from the second button sets the status to closed and hides the first button.
        click(a, R.id.btn_action2);
        assertToastShown("订单已关闭");
        assertEquals("closed", Api.getOrder(c(), id).status);
        assertEquals("已关闭", text(a, R.id.txt_status));
        assertFalse(shown(a, R.id.btn_action1));

        int id2 = grabbed(pub, g, uniqueName("过期单"), 15);
        OrderDetailActivity b = detail(id2);
        // The order is closed on the server after screen b has opened, so b still offers the ship
        // action. Pressing it fails with 操作失败 and the status stays closed.
        assertTrue(Api.closeOrder(c(), id2));
        click(b, R.id.btn_action1);
        assertToastShown("操作失败");
        assertEquals("closed", Api.getOrder(c(), id2).status);
    }

    // ---------------------------------------------------------------- chat, records, ranking

    @Test public void j116_privateChat() {
        int me = newLoggedInUser(uniqueName("私聊我"), 0), peer = TestSupport.newUser(uniqueName("私聊他"));
        PrivateChatActivity a = openActivity(PrivateChatActivity.class, new Intent(c(), PrivateChatActivity.class).putExtra("peer", peer));
        assertEquals(Api.getUser(c(), peer).nickname, text(a, R.id.txt_title));
        ListView l = list(a, R.id.list_msg);
        assertEquals("我：你好，我是" + Api.getUser(c(), me).nickname + "\n", rows(l));   // the greeting comes from me
        EditText in = a.findViewById(R.id.input);
        in.setText("在吗");
        click(a, R.id.btn_send);
        // The sent text is appended as a row from 我, and the input box is emptied.
        assertTrue(rows(l).endsWith("我：在吗\n"));
        assertEquals("", in.getText().toString());
        // Text that is only spaces is not sent, so the list still holds two rows: the greeting and
        // 在吗.
        in.setText("   ");
        click(a, R.id.btn_send);
        assertEquals(2, l.getAdapter().getCount());
        // Each message is an array whose [0] is the sender id as a string and whose [1] is the
        // text. Both are mine, including the greeting.
        List<String[]> msgs = Api.listMessages(c(), me, peer);
        assertEquals(2, msgs.size());
        assertEquals(String.valueOf(me), msgs.get(0)[0]);
        assertEquals(String.valueOf(me), msgs.get(1)[0]);
        assertEquals("在吗", msgs.get(1)[1]);
    }

    private static RecordListActivity records(String kind) {
        // The kind extra selects which record list and title the screen shows.
        return openActivity(RecordListActivity.class, new Intent(c(), RecordListActivity.class).putExtra("kind", kind));
    }

    @Test public void j117_recordLists() {
        int pub = TestSupport.newUser("发单"), g = newLoggedInUser("记录", 0);
        String t = uniqueName("佣金单");
        int id = grabbed(pub, g, t, 50);
        // Three records are created: completing the ¥50 order gives ¥40 commission, ¥10 is
        // withdrawn, and ¥5 is transferred to the publisher by phone.
        assertTrue(Api.shipOrder(c(), id) && Api.completeOrder(c(), id, g));
        assertTrue(Api.withdraw(c(), g, 10));
        assertTrue(Api.transfer(c(), g, TestSupport.phoneOf(pub), 5));
        // The local c is a variable. Calls to c() still reach the static helper, because Java
        // keeps variable and method names apart.
        RecordListActivity c = records("commission");
        assertEquals("佣金记录", text(c, R.id.txt_title));
        assertTrue(rows(list(c, R.id.list_records)).startsWith("佣金收入  ¥40.00 / "));
        RecordListActivity s = records("settle");
        // A settle row shows the title with the full ¥50 price, then the order number and the ¥40
        // paid out.
        assertEquals(t + "  ¥50.00 / 订单 #" + id + " · 已结算佣金 ¥40.00\n", rows(list(s, R.id.list_records)));
        assertTrue(rows(list(records("withdraw"), R.id.list_records)).startsWith("提现  ¥10.00 / "));
        RecordListActivity d = records("deduct");
        assertEquals("扣款记录", text(d, R.id.txt_title));
        assertTrue(rows(list(d, R.id.list_records)).startsWith("转账扣款  ¥5.00 / "));

        // A new logged-in user with no records gets a placeholder row, and its hint differs by
        // kind.
        newLoggedInUser("无记录", 0);
        assertEquals("暂无记录 / 订单结算完成后会显示在这里\n", rows(list(records("settle"), R.id.list_records)));
        assertEquals("暂无记录 / 在「我的钱包」中转账后会显示在这里\n", rows(list(records("deduct"), R.id.list_records)));
    }

    @Test public void j118_ranking() {
        int pub = TestSupport.newUser("发单"), g = newLoggedInUser(uniqueName("排行"), 0);
        grabbed(pub, g, uniqueName("排行单"), 10);
        // After funding, g's row must show 余额 ¥1234.50.
        TestSupport.fundUser(g, 1234.5);
        RankingActivity a = openActivity(RankingActivity.class);
        assertEquals("排行榜（按余额）", text(a, R.id.txt_title));
        String r = rows(list(a, R.id.list));
        assertTrue(r, r.startsWith("1. "));
        // (?s) lets .* cross newlines, so the row may be anywhere in the list. Its rank is any
        // number, and the dot in the amount is escaped.
        assertTrue(r, r.matches("(?s).*\\d+\\. " + Api.getUser(c(), g).nickname + " / 余额 ¥1234\\.50\n.*"));
        // The ranking must not list user 1 or the publisher.
        assertFalse(r, r.contains(Api.getUser(c(), 1).displayName() + " / "));
        assertFalse(r, r.contains(Api.getUser(c(), pub).nickname + " / "));
    }

    // ---------------------------------------------------------------- settings, service key, distribution

    @Test public void j119_j120_settingsProfileMessagesLogout() {
        newLoggedInUser("设置", 12.3);
        SettingsActivity a = openActivity(SettingsActivity.class);
        assertEquals("设置", text(a, R.id.txt_title));
        ListView l = list(a, R.id.list);
        itemClick(l, 0);
        // A balance of 12.3 is shown with two decimals, as ¥12.30.
        assertToastShown("昵称：设置  余额：¥12.30");
        itemClick(l, 1);
        startedIntent(a, MessageCenterActivity.class);
        // The third row logs out. It starts LoginActivity, finishes this screen and sets the
        // session's user id to 0.
        itemClick(l, 2);
        startedIntent(a, LoginActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(0, Session.getUserId(c()));
    }

    @Test public void j121_customerServiceSecretKey() {
        int me = newLoggedInUser("客服", 0);
        // The controller is kept so that the same activity instance can be read again after the
        // dialog saves.
        org.robolectric.android.controller.ActivityController<CustomerServiceActivity> ctl =
                Robolectric.buildActivity(CustomerServiceActivity.class).setup();
        CustomerServiceActivity a = ctl.get();
        ListView l = list(a, R.id.list);
        // With no key set, the first row shows 未设置; the second row opens the chat with user 1.
        assertEquals("我的客服秘钥：未设置 / 点击设置/修改秘钥\n联系平台客服 / 进入私聊\n", rows(l));
        itemClick(l, 1);
        assertEquals(1, startedIntent(a, PrivateChatActivity.class).getIntExtra("peer", 0));
        itemClick(l, 0);
        assertEquals("设置客服秘钥", shadowOf(dialog()).getTitle().toString());
        String key = uniqueName("KEY");
        // The key is padded with spaces, and the stored value must be trimmed.
        fill(dialog(), "输入客服秘钥", " " + key + " ");
        assertToastShown("已保存");
        assertEquals(key, Api.getUser(c(), me).secretKey);
        // Lets the list refresh on the same activity before its first row is read.
        TestSupport.idle();
        assertTrue(rows(list(ctl.get(), R.id.list)).startsWith("我的客服秘钥：" + key + " / "));
    }

    @Test public void j122_distribution() {
        int me = newLoggedInUser("分销", 0);
        String code = Api.getUser(c(), me).inviteCode;
        DistributionActivity a = openActivity(DistributionActivity.class);
        // Before any fan registers, three rows show the invite code, a fan count of 0 and a
        // placeholder.
        assertEquals("我的邀请码：" + code + " / 分享给好友注册可获得分销奖励\n我的粉丝数：0 / 通过你的邀请码注册的用户\n暂无粉丝 / 邀请好友注册后在此显示\n",
                rows(list(a, R.id.list)));
        int fan = TestSupport.newUser(uniqueName("粉丝"));
        // The fan binds the code through the app-action endpoint, and the response must report ok.
        assertTrue(HttpApi.appActionObj(c(), fan, "bindInvite", "code", code).optBoolean("ok"));
        // A new screen is opened to read the updated count, and the fan's name and phone must be
        // the last row.
        String r = rows(list(openActivity(DistributionActivity.class), R.id.list));
        assertTrue(r, r.contains("我的粉丝数：1 / ")
                && r.endsWith(Api.getUser(c(), fan).nickname + " / 手机号 " + TestSupport.phoneOf(fan) + "\n"));
    }

    // ---------------------------------------------------------------- received orders, system messages

    @Test public void j123_myReceived() {
        int pub = TestSupport.newUser("发单"), g = newLoggedInUser("接到", 0);
        String t1 = uniqueName("待发货单"), t2 = uniqueName("待结算单");
        int o1 = grabbed(pub, g, t1, 11);
        int o2 = grabbed(pub, g, t2, 22);
        assertTrue(Api.shipOrder(c(), o2));
        // The status extra picks the starting tab; settling shows only the shipped order o2.
        MyReceivedActivity a = openActivity(MyReceivedActivity.class,
                new Intent(c(), MyReceivedActivity.class).putExtra("status", "settling"));
        assertEquals("我接到的订单", text(a, R.id.txt_title));
        ListView l = list(a, R.id.list_received);
        assertEquals(t2 + "  ¥22.00 / PUBG · 待结算\n", rows(l));
        itemClick(l, 0);
        assertEquals(o2, startedIntent(a, OrderDetailActivity.class).getIntExtra("orderId", 0));
        // Each tab click reloads the same list with another status.
        click(a, R.id.tab_pending);
        assertEquals(t1 + "  ¥11.00 / PUBG · 待发货\n", rows(l));
        itemClick(l, 0);
        assertEquals(o1, startedIntent(a, OrderDetailActivity.class).getIntExtra("orderId", 0));
        click(a, R.id.tab_closed);
        assertEquals("暂无订单 / \n", rows(l));
        // On an empty tab the only row is the placeholder, and tapping it starts nothing.
        itemClick(l, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void j124_messageCenter() {
        newLoggedInUser("消息", 0);
        MessageCenterActivity a = openActivity(MessageCenterActivity.class);
        assertEquals("消息中心", text(a, R.id.txt_title));
        StringBuilder want = new StringBuilder();
        // The expected text is built from the server's system messages in order, as "[0] / [1]"
        // lines.
        for (String[] r : Api.listSysMsg(c())) want.append(r[0]).append(" / ").append(r[1]).append('\n');
        // Guards against both sides being empty, which would let the equality check pass with
        // nothing shown.
        assertTrue(want.length() > 0);
        assertEquals(want.toString(), rows(list(a, R.id.list)));
    }
}
