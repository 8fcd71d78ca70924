/*
 * Covers merchant screens on users and data made through the server: bidding, deposit, boost,
 * workbench, team, promotion and recruiting. Paying tests share payer, which makes a funded user
 * with pay password 123456 and logs in. They also share payFromBalance, which drives the cashier a
 * screen starts. After paying, screens built with ActivityController are paused and resumed before
 * their updated text is checked. Balances, rankings and records are read on screen and through
 * Api.
 */
package com.ixnerex.app.tutu;

import static com.ixnerex.app.TestSupport.editWithHint;
import static com.ixnerex.app.TestSupport.enterPayPassword;
import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.showsText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shop workbench, boost, bid center, deposit, recruit, promote and team, on data made through the server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensDTest {
    @Before public void setUp() { TestSupport.server(); }

    /** A user with money on the balance and pay password 123456, logged in. */
    private static int payer(String nick, double money) {
        int uid = TestSupport.newPayer(nick, money, "123456");
        TestSupport.login(uid);
        return uid;
    }

    /** The cashier started by `from`, paid from the balance. */
    private static void payFromBalance(Activity from) {
        // The next activity started by `from` must be the cashier.
        Activity pay = openStarted(from);
        assertTrue(pay instanceof TuTuPayActivity);
        TestSupport.click(pay, "账户余额");
        TestSupport.click(pay, "确认支付");
        enterPayPassword(null, "123456");
        // The cashier finishing is the sign that the payment went through.
        assertTrue(TestSupport.await(pay::isFinishing));
    }

    @Test public void bidFromBalanceRaisesSellerInRanking() {
        int rival = TestSupport.newUser("竞价甲");
        TestSupport.fundUser(rival, 100);
        // The rival bids 5 a day for 1 day and ranks first until the bid of 8 a day below.
        assertTrue(HttpApi.createBid(TestSupport.ctx(), rival, "商家", 5, 1));
        payer("竞价乙", 100);
        ActivityController<TuTuBidCenterActivity> c = Robolectric.buildActivity(TuTuBidCenterActivity.class).setup();
        TuTuBidCenterActivity a = c.get();
        assertTrue(TestSupport.await(() -> showsText(a, "No.1  竞价甲")));
        editWithHint(a, "每日出价（元）").setText("8");
        editWithHint(a, "竞价天数").setText("2");
        TestSupport.click(a, "立即出价");
        payFromBalance(a);
        // Pausing and resuming the bid center makes it show the ranking after payment.
        c.pause().resume();
        assertTrue(TestSupport.await(() -> showsText(a, "No.1  我的店铺") && showsText(a, "No.2  竞价甲")));
        // 8 a day for 2 days costs 16, so the balance of 100 drops to 84.
        assertEquals(84, Api.getUser(TestSupport.ctx(), com.ixnerex.app.Session.getUserId(a)).balance, 0.001);
        // My shop must appear before the seeded rival shop and show its bid of 8.
        String t = TestSupport.text(TestSupport.openMainOnTab(3));              // 排行榜 → 商家: my shop ranks first
        assertTrue(t, t.contains("我的店铺") && t.indexOf("我的店铺") < t.indexOf("星耀电竞") && t.contains("竞价¥8"));
    }

    @Test public void depositPaidThenRefundShowInRecords() {
        payer("保证金户", 500);
        ActivityController<TuTuDepositActivity> c = Robolectric.buildActivity(TuTuDepositActivity.class).setup();
        TuTuDepositActivity a = c.get();
        assertTrue(TestSupport.await(() -> showsText(a, "立即缴纳")));
        editWithHint(a, "请输入缴纳金额").setText("200");
        TestSupport.click(a, "立即缴纳");
        payFromBalance(a);
        c.pause().resume();
        // Paying 200 of 500 leaves 300 available. Refunding 50 then makes the deposit 150 and the
        // available amount 350.
        assertTrue(TestSupport.await(() -> showsText(a, "200.00\n可用余额 ¥300.00")));
        editWithHint(a, "请输入退还金额").setText("50");
        editWithHint(a, "退还原因（选填）").setText("暂停接单");
        TestSupport.click(a, "提交退还申请");
        assertTrue(TestSupport.await(() -> showsText(a, "150.00\n可用余额 ¥350.00")));
        TestSupport.click(a, "保证金明细");
        Activity rec = openStarted(a);
        // The record list must show both the refund and the payment, each with its amount.
        assertTrue(TestSupport.await(() -> showsText(rec, "保证金退还") && showsText(rec, "¥50.00") && showsText(rec, "保证金缴纳") && showsText(rec, "¥200.00")));
    }

    @Test public void boostRaisesExposureShownOnWorkbench() {
        int uid = payer("投流店主", 100);
        // publishListing returns the new listing id, positive on success.
        assertTrue(TestSupport.publishListing(uid, "投流好号", "账号交易", "卖号", 88, "商品单", 3) > 0);
        TuTuBoostActivity b = openActivity(TuTuBoostActivity.class);
        assertTrue(TestSupport.await(() -> showsText(b, "投流好号")));
        TestSupport.click(b, "去投流");
        Dialog confirm = ShadowDialog.getLatestDialog();
        TestSupport.click(confirm.getWindow().getDecorView(), "确认支付");
        // Boosting pays through a confirm dialog instead of the cashier, so the pay password is
        // entered in that dialog.
        enterPayPassword(confirm, "123456");
        assertTrue(TestSupport.await(() -> showsText(b, "推荐中（已投流 1 次）")));
        TuTuShopWorkbenchActivity w = openActivity(TuTuShopWorkbenchActivity.class);
        // After one boost, the workbench header 我的店铺 · D1 shows 100 exposures and 0 deals.
        assertTrue(TestSupport.await(() -> showsText(w, "我的店铺 · D1\n100\n宝贝曝光数\n0\n成交数")));
        TestSupport.click(w, "投流推广");
        assertEquals(TuTuBoostActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void teamAndPromoteListUserRegisteredWithMyCode() {
        int me = TestSupport.newUser("团长D");
        String code = Api.getUser(TestSupport.ctx(), me).inviteCode;
        int fan = TestSupport.newUser("队员小王");
        // bindInvite ties the new user to my invite code, and its ok flag confirms the binding.
        assertTrue(HttpApi.appActionObj(TestSupport.ctx(), fan, "bindInvite", "code", code).optBoolean("ok"));
        TestSupport.login(me);
        TuTuTeamActivity t = openActivity(TuTuTeamActivity.class);
        // The team page must show one member, their nickname and my code.
        assertTrue(TestSupport.await(() -> showsText(t, "团队成员 1 人") && showsText(t, "队员小王") && showsText(t, code)));
        TuTuPromoteActivity p = openActivity(TuTuPromoteActivity.class);
        assertTrue(TestSupport.await(() -> showsText(p, code) && showsText(p, "已推广 1 人")));
        TestSupport.click(p, "复制推广码");
        ClipboardManager cm = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying must put exactly the invite code on the clipboard as its first item.
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void recruitLeadsToMerchantApply() {
        TestSupport.login(TestSupport.newUser("招募访客"));
        TuTuRecruitActivity r = openActivity(TuTuRecruitActivity.class);
        TestSupport.click(r, "立即入驻");
        assertEquals(TuTuMerchantApplyActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }
}
