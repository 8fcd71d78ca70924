/*
 * Drives the wallet screens under Robolectric against the shared in-process server, which is
 * started before each test. Each test makes a fresh account through TestSupport, opens a screen
 * from an Intent and taps views by their visible text. It then checks both the shown text and what
 * the server holds: wallet, records and store rows. The app never confirms a payment itself;
 * payConfirmedByService and markPaid write the confirmation straight into the store, with writes
 * made under a lock on the store object. Waiting is done by idling the main looper in short rounds
 * (see, await), because the screens load on background threads that post back to it.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.assertToastShown;
import static com.ixnerex.app.TestSupport.confirmLatestAlertDialog;
import static com.ixnerex.app.TestSupport.dialogShownAfter;
import static com.ixnerex.app.TestSupport.editWithHint;
import static com.ixnerex.app.TestSupport.enterPayPassword;
import static com.ixnerex.app.TestSupport.exactButton;
import static com.ixnerex.app.TestSupport.fundUser;
import static com.ixnerex.app.TestSupport.newLoggedInUser;
import static com.ixnerex.app.TestSupport.showsText;
import static com.ixnerex.app.TestSupport.tapExactButton;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixnerex.app.tutu.TuTuFinanceDetailActivity;
import com.ixnerex.app.tutu.TuTuFundBindActivity;
import com.ixnerex.app.tutu.TuTuFundRechargeActivity;
import com.ixnerex.app.tutu.TuTuFundRecordsActivity;
import com.ixnerex.app.tutu.TuTuFundWithdrawActivity;
import com.ixnerex.app.tutu.TuTuPayActivity;
import com.ixnerex.app.tutu.TuTuPayPwdActivity;
import com.ixnerex.app.tutu.TuTuRechargeActivity;
import com.ixnerex.app.tutu.TuTuWalletActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Store;

/** Jobs J50–J60: cashier, funds overview, recharge (Alipay stays unpaid), coins, withdraw, payout binding, pay password, records, ledger. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    /**
     * Calls server() before each test, which starts or reuses the server and also registers this
     * test's application with TestSupport, so that logout later reaches it.
     */
    @Before public void setUp() { TestSupport.server(); }

    /**
     * Goes through server() on every call, so the store always belongs to the instance that
     * startShared returns.
     */
    private static Store store() { return TestSupport.server().store; }

    /** Binds an Alipay payout account through the server (SMS stand-in code); sets pay password 1234 when none. */
    private static void bindAlipay(int uid, String acct) {
        // The bind code comes back in the server's reply and is passed straight into bindAlipay,
        // so no SMS is involved; the assertion fails the test if the server refuses the binding.
        String phone = TestSupport.phoneOf(uid);
        String code = HttpApi.sendBindCode(uid, phone).optString("code");
        assertTrue(HttpApi.bindAlipay(uid, acct, "张三", phone, code, "1234").optBoolean("ok"));
    }

    private static <T extends Activity> ActivityController<T> ctl(Class<T> c, Intent i) {
        // With a null intent, an explicit one naming the class is built. setup() carries the
        // activity through its create-to-resume steps, and the returned controller lets a test
        // later call pause().resume() to make the screen reload.
        return Robolectric.buildActivity(c, i == null ? new Intent(TestSupport.ctx(), c) : i).setup();
    }

    private static <T extends Activity> T open(Class<T> c) { return ctl(c, null).get(); }

    private static Intent records(String kind) {
        // The kind extra picks the list the records screen shows; these tests use recharge,
        // withdraw, freeze and deposit.
        return new Intent(TestSupport.ctx(), TuTuFundRecordsActivity.class).putExtra("kind", kind);
    }

    private static void see(Activity a, String... parts) {
        // Repeats up to 200 rounds, idling the looper and sleeping 50 ms, until every part is in
        // the screen text. Since text() puts one TextView per line in tree order, a part such as
        // "可用余额(元)\n300.00" checks two adjacent views. On failure, the whole screen text becomes
        // the message.
        boolean ok = TestSupport.await(() -> { for (String p : parts) if (!showsText(a, p)) return false; return true; });
        assertTrue(TestSupport.text(a), ok);
    }

    private static Class<?> nextStarted(Activity a) {
        // Each call consumes one recorded intent, so two calls in a row check two different
        // starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        // An intent without a component yields null; a class name that can't be loaded fails
        // through classOf.
        return i.getComponent() == null ? null : classOf(i.getComponent().getClassName());
    }

    private static Class<?> classOf(String n) {
        try { return Class.forName(n); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /**
     * Reads the server's own wallet through HttpApi rather than the screen, so the assertions
     * check what was stored.
     */
    private static JSONObject wallet(int uid) { return HttpApi.walletSummary(uid).optJSONObject("wallet"); }

    /** Waits until the user has `n` recharge orders on the server; returns the newest sn (read under the store lock). */
    private static String rechargeSn(int uid, int n) {
        // Takes the n-th order of the user (1-based, in store order), so n counts earlier unpaid
        // orders too. For example, after one unpaid order, n = 2 waits for the second. The lock
        // covers only the read, so the app's thread can insert a row between tries; 200 tries of
        // 50 ms is about 10 s.
        for (int i = 0; i < 200; i++) {
            synchronized (store()) {
                List<JSONObject> l = store().where("recharges", "uid", uid);
                if (l.size() >= n && l.get(n - 1).has("sn")) return l.get(n - 1).optString("sn");
            }
            // An interrupt ends the waiting and falls through to the failure below.
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("no recharge order");
    }

    /** Clicks the submit without running the main looper, marks the new Alipay order paid as the payment service would, then lets the flow go on. */
    private static void payConfirmedByService(View submit, int uid, int n) {
        // No idle() follows the click, so the main looper stays still while the new order is
        // marked paid; the caller's next await runs the looper and lets the screen go on.
        submit.performClick();
        String sn = rechargeSn(uid, n);
        synchronized (store()) {
            // markPaid returns false for a missing or already-paid row, so this assertion also
            // catches a second confirmation of the same order.
            try { assertTrue(TestSupport.markPaid(store(), sn)); } catch (Exception e) { throw new AssertionError(e); }
        }
    }

    // ---------------------------------------------------------------- J50 cashier

    @Test public void cashierMerchantDepositChecksBalanceAndPayPassword() {
        // Starts with 100 against a 2000 deposit, so the first balance payment is refused.
        int uid = newLoggedInUser("收银商家", 100);
        Intent i = new Intent(TestSupport.ctx(), TuTuPayActivity.class).putExtra("action", "deposit")
                .putExtra("amount", 2000.0).putExtra("refId", "91330100MA27XL|星河小店|王者荣耀");
        TuTuPayActivity a = ctl(TuTuPayActivity.class, i).get();
        see(a, "缴纳类目保证金", "¥2000.00", "微信支付", "支付宝", "支持花呗与银行卡", "账户余额", "可用余额 ¥100.00", "确认支付 ¥2000.00");
        TestSupport.click(a, "账户余额");
        TestSupport.click(a, "确认支付");
        assertEquals(1, ShadowToast.shownToastCount());            // balance below the amount: refused (the text is a config key)
        assertFalse(a.isFinishing());
        // fundUser writes only the server ledger; login runs MockData.refresh again so the app
        // reloads its bootstrap with the new balance.
        fundUser(uid, 2000);
        TestSupport.login(uid);
        TestSupport.click(a, "确认支付");                            // no pay password yet → prompt to set one
        View alert = dialogShownAfter(null);
        assertTrue(TestSupport.text(alert).contains("未设置支付密码"));
        TestSupport.click(alert, "去设置");
        // 去设置 starts TuTuPayPwdActivity, but that screen is not built; the password is set through
        // HttpApi instead.
        assertEquals(TuTuPayPwdActivity.class, nextStarted(a));
        HttpApi.setPayPassword(uid, "1234", null);
        // A new dialog is recognised by being a different object from the latest one noted before
        // the click.
        Dialog prev = ShadowDialog.getLatestDialog();
        TestSupport.click(a, "确认支付");
        enterPayPassword(prev, "0000");
        assertToastShown("支付密码错误");
        assertFalse(a.isFinishing());
        prev = ShadowDialog.getLatestDialog();
        TestSupport.click(a, "确认支付");
        enterPayPassword(prev, "1234");
        assertToastShown("保证金缴纳成功，王者荣耀 类目已开通");
        assertTrue(a.isFinishing());
        JSONObject p = HttpApi.profile(TestSupport.ctx(), uid);
        assertEquals(1, p.optInt("certMerchant"));
        // 100 + 2000 funded − 2000 paid leaves 100 available, and the 2000 shows as deposit.
        assertEquals(100, wallet(uid).optDouble("available"), 0.001);
        assertEquals(2000, wallet(uid).optDouble("deposit"), 0.001);
    }

    @Test public void cashierBidOrderAndRechargeBranches() {
        int uid = newLoggedInUser("收银竞价", 50);
        // bid with the default way (微信支付: no SDK here): the server charges the balance for the ranking bid
        Intent bid = new Intent(TestSupport.ctx(), TuTuPayActivity.class).putExtra("action", "bid").putExtra("amount", 16.0)
                .putExtra("refId", "bid|我的店铺|商家|8.0|2");
        TuTuPayActivity a = ctl(TuTuPayActivity.class, bid).get();
        see(a, "竞价排名支付", "确认支付 ¥16.00");
        TestSupport.click(a, "确认支付");
        assertTrue(a.isFinishing());
        // For a bid, the toast text is just the amount, 16.00.
        assertEquals("16.00", ShadowToast.getTextOfLatestToast());
        // 50 − 16 = 34 left on the balance.
        assertEquals(34, wallet(uid).optDouble("available"), 0.001);
        // The first field of the first transaction row returned must be the bid type.
        assertEquals("bid", HttpApi.listTxns(TestSupport.ctx(), uid).get(0)[0]);
        // a bid without its details: nothing is sent
        TuTuPayActivity b = ctl(TuTuPayActivity.class, new Intent(bid).putExtra("refId", "x")).get();
        TestSupport.click(b, "确认支付");
        assertToastShown("竞价成功");
        assertEquals(34, wallet(uid).optDouble("available"), 0.001);
        // order with 微信支付: no payment service here, it stays unpaid
        TuTuPayActivity o = ctl(TuTuPayActivity.class, new Intent(TestSupport.ctx(), TuTuPayActivity.class)
                .putExtra("action", "order").putExtra("amount", 30.0).putExtra("refId", "no-such-order")).get();
        see(o, "确认支付 ¥30.00");
        TestSupport.click(o, "确认支付");
        assertToastShown("未完成支付");
        assertTrue(o.isFinishing());
        // recharge (no screen starts this action): no payment confirms it, so nothing is credited
        TuTuPayActivity r = ctl(TuTuPayActivity.class, new Intent(TestSupport.ctx(), TuTuPayActivity.class)
                .putExtra("action", "recharge").putExtra("amount", 20.0)).get();
        see(r, "账户充值", "确认支付 ¥20.00");
        TestSupport.click(r, "确认支付");
        // Nothing marks this recharge paid, so the balance stays at 34.
        assertToastShown("充值失败：未收到支付确认");
        assertEquals(34, wallet(uid).optDouble("available"), 0.001);
    }

    // ---------------------------------------------------------------- J51 overview

    @Test public void fundsOverviewShowsServerWallet() {
        // Logged out, the screen must show the login prompt instead of figures.
        TestSupport.logout();
        see(open(TuTuWalletActivity.class), "请先登录后再查看资金管理");
        // After switching the session to this uid, the screen must show the load-failure text and
        // a reload link.
        com.ixnerex.app.Session.login(TestSupport.ctx(), 987654321);
        TuTuWalletActivity bad = open(TuTuWalletActivity.class);
        see(bad, "云端资金数据读取失败，请检查网络后重试", "点击重新加载");

        int uid = newLoggedInUser("总览户", 300);
        bindAlipay(uid, "ov@example.com");
        ActivityController<TuTuWalletActivity> c = ctl(TuTuWalletActivity.class, null);
        TuTuWalletActivity a = c.get();
        see(a, "可用余额(元)\n300.00", "冻结金额(元)", "已缴保证金(元)", "待结算(元)", "资金明细",
                "代练陪练财务明细\n本月收入 ¥0.00 · 0笔", "总充值金额 ¥0.00 · 总充值次数 0 笔",
                "已设置 · 点击修改", "支付宝\n已绑定 ov@example.com", "微信\n未绑定 · 点击绑定", "冻结金额含人工冻结");
        // Withdrawing 100 of 300 moves it to frozen; pause().resume() makes the open screen fetch
        // again. The expected text then shows 200.00 available followed by 100.00 frozen.
        assertTrue(HttpApi.withdrawApply(uid, 100, "alipay").optBoolean("ok"));
        c.pause().resume();
        see(a, "可用余额(元)\n200.00\n100.00\n冻结金额(元)", "总提现金额 ¥100.00 · 总提现次数 1 笔");
        TestSupport.click(a, "提现记录");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TuTuFundRecordsActivity.class.getName(), next.getComponent().getClassName());
        // The 提现记录 entry opens the records screen with kind withdraw.
        assertEquals("withdraw", next.getStringExtra("kind"));
    }

    // ---------------------------------------------------------------- J52 recharge the balance

    @Test public void rechargeViaAlipayEndsUnpaidUntilPaymentServiceConfirms() {
        int uid = newLoggedInUser("充值户", 0);
        TuTuFundRechargeActivity a = open(TuTuFundRechargeActivity.class);
        see(a, "¥50", "¥2000", "其他金额", "支付宝支付", "推荐", "微信支付", "暂未开通", "充值通过支付宝完成");
        // An amount of 0 is refused like no amount at all.
        editWithHint(a, "请输入充值金额").setText("0");
        tapExactButton(a, "充值");
        assertToastShown("请输入或选择充值金额");
        editWithHint(a, "请输入充值金额").setText("");
        TestSupport.click(a, "微信支付");
        tapExactButton(a, "充值");
        // showedToast searches every toast shown so far and compares whole texts, so these two
        // lines need two separate toasts.
        assertToastShown("微信收款暂未开通，请先选择支付宝");
        assertToastShown("微信收款暂未开通");
        TestSupport.click(a, "支付宝支付");
        TestSupport.click(a, "¥100");
        // Order 1 is the ¥100 tier, left 待支付 with nothing credited.
        tapExactButton(a, "充值");                                           // Alipay stand-in answers unpaid
        assertToastShown("未完成支付");
        assertFalse(a.isFinishing());
        assertEquals(0, wallet(uid).optDouble("available"), 0.001);
        JSONObject rec = HttpApi.fundRecords("recharge", uid, 1, 50);
        assertEquals("待支付", rec.optJSONArray("list").optJSONObject(0).optString("status"));
        assertEquals(100, rec.optJSONArray("list").optJSONObject(0).optDouble("money"), 0.001);
        // the payment service confirms the next order (test code only): credited once, page closes
        payConfirmedByService(exactButton(a.getWindow().getDecorView(), "充值"), uid, 2);
        assertToastShown("充值成功");
        assertTrue(TestSupport.await(a::isFinishing));
        assertEquals(100, wallet(uid).optDouble("available"), 0.001);
        assertEquals(100, HttpApi.walletSummary(uid).optDouble("rechargeTotal"), 0.001);
    }

    @Test public void rechargeTierThatIsNotAnArrayIsSkipped() throws Exception {
        newLoggedInUser("档位户", 0);
        JSONObject cfg = store().seed.getJSONObject("walletConfig");
        JSONArray tiers = cfg.getJSONArray("fundRechargeTiers");
        // Appends a plain string to a copy of the tier array inside the shared seed config. The
        // screen must still show the valid tiers; the finally puts the original array back for
        // later tests on the same server.
        synchronized (store()) { cfg.put("fundRechargeTiers", new JSONArray(tiers.toString()).put("¥300")); }
        try {
            see(open(TuTuFundRechargeActivity.class), "¥50", "¥2000", "支付宝支付");
        } finally {
            synchronized (store()) { cfg.put("fundRechargeTiers", tiers); }
        }
    }

    // ---------------------------------------------------------------- J53 coins

    @Test public void buyCoinsChecksAmountAndPaysOnlyWhenConfirmed() {
        int uid = newLoggedInUser("买币户", 0);
        TuTuRechargeActivity a = open(TuTuRechargeActivity.class);
        see(a, "💰 掌易币余额\n0\n", "500币", "立即充值 ¥50", "微信支付", "推荐", "支付宝");
        // 0.5 is below the 1 元 minimum; "." cannot be read as a number at all.
        editWithHint(a, "自定义金额（元）").setText("0.5");
        TestSupport.click(a, "立即充值");
        assertToastShown("充值金额不能低于1元");
        editWithHint(a, "自定义金额（元）").setText(".");
        TestSupport.click(a, "立即充值");
        assertToastShown("请输入正确的充值金额");
        // The 500币 tier costs 50 元, and the default way is 微信支付, which is refused.
        TestSupport.click(a, "500币");                            // tier 50 元; WeChat is the default way
        see(a, "立即充值 ¥50");
        TestSupport.click(a, "立即充值");
        assertToastShown("微信收款暂未开通，请先选择支付宝");
        assertTrue(TestSupport.text(dialogShownAfter(null)).contains("微信收款暂未开通"));
        Dialog prev = ShadowDialog.getLatestDialog();
        // Each failure dialog is dismissed before the next click, so dialogShownAfter waits for a
        // new one.
        prev.dismiss();
        TestSupport.click(a, "支付宝");
        TestSupport.click(a, "立即充值");
        View fail = dialogShownAfter(prev);
        assertTrue(TestSupport.text(fail).contains("未完成支付"));
        assertEquals(0, HttpApi.coinBalance(TestSupport.ctx(), uid).optInt("coin"));
        prev = ShadowDialog.getLatestDialog();
        prev.dismiss();
        // markPaid credits coins, not money: 50 × coinRate (10 when the seed has none) = 500
        // coins, and the balance stays 0.
        payConfirmedByService(TestSupport.find(a.getWindow().getDecorView(), "立即充值"), uid, 2);
        assertTrue(TestSupport.text(dialogShownAfter(prev)).contains("充值成功 ¥50.0"));
        see(a, "💰 掌易币余额\n500\n");
        assertEquals(500, HttpApi.coinBalance(TestSupport.ctx(), uid).optInt("coin"));
        assertEquals(0, wallet(uid).optDouble("available"), 0.001);
        TestSupport.logout();
        // After logout the same button must refuse with 请先登录.
        TestSupport.click(a, "立即充值");
        assertToastShown("请先登录");
    }

    // ---------------------------------------------------------------- J54 withdraw

    @Test public void withdrawPromptsBindingThenFreezesAmountWithFee() {
        int uid = newLoggedInUser("提现户", 200);
        ActivityController<TuTuFundWithdrawActivity> c = ctl(TuTuFundWithdrawActivity.class, null);
        TuTuFundWithdrawActivity a = c.get();
        // With no payout account bound, opening the screen raises the binding prompt by itself.
        assertTrue(TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("完善资料", shadowOf(d).getTitle().toString());
        assertEquals("为了您的资金安全，请先绑定支付宝后提现。", shadowOf(d).getMessage().toString());
        confirmLatestAlertDialog();
        assertEquals(TuTuFundBindActivity.class, nextStarted(a));
        // bindAlipay also sets pay password 1234, which enterPayPassword uses later.
        bindAlipay(uid, "payee@example.com");
        c.pause().resume();
        see(a, "可提现余额(元)\n200.00", "提现账户：payee@example.com", "提现收取 0.6% 手续费");
        tapExactButton(a, "确认提现");
        assertToastShown("请输入提现金额");
        editWithHint(a, "请输入提现金额").setText("500");
        tapExactButton(a, "确认提现");
        assertToastShown("可提现余额不足");
        TestSupport.click(a, "全部提现");
        // 全部提现 fills the whole available balance, shown as the double text 200.0.
        assertEquals("200.0", editWithHint(a, "请输入提现金额").getText().toString());
        // Fee 200 × 0.6% = 1.20, so 200 − 1.20 = 198.80 arrives.
        see(a, "手续费 ¥1.20（费率 0.6", "实际到账 ¥198.80");
        TestSupport.click(a, "微信");                               // unbound way → prompt again
        see(a, "提现账户：未绑定微信");
        AlertDialog first = d;
        tapExactButton(a, "确认提现");
        AlertDialog wx = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the unbound 微信 way must raise a second, different alert.
        assertNotSame(first, wx);
        assertEquals("为了您的资金安全，请先绑定微信后提现。", shadowOf(wx).getMessage().toString());
        wx.dismiss();
        TestSupport.click(a, "支付宝");
        editWithHint(a, "请输入提现金额").setText("100");
        // 100 × 0.6% = 0.60 fee, so 99.40 arrives.
        see(a, "手续费 ¥0.60", "实际到账 ¥99.40");
        tapExactButton(a, "确认提现");
        enterPayPassword(null, "1234");
        assertToastShown("提现申请已提交，资金已冻结");
        assertTrue(a.isFinishing());
        JSONObject w = wallet(uid);
        // 200 − 100 stays available and 100 is frozen until review; the record keeps the net 99.4.
        assertEquals(100, w.optDouble("available"), 0.001);
        assertEquals(100, w.optDouble("frozen"), 0.001);
        JSONObject row = HttpApi.fundRecords("withdraw", uid, 1, 50).optJSONArray("list").optJSONObject(0);
        assertEquals("待审核", row.optString("status"));
        assertEquals(99.4, row.optDouble("actual_money"), 0.001);
    }

    // ---------------------------------------------------------------- J55 bind payout account

    @Test public void bindPayoutAccountsWithSmsCode() {
        int uid = newLoggedInUser("绑定户", 0);
        String phone = TestSupport.phoneOf(uid);
        TuTuFundBindActivity a = open(TuTuFundBindActivity.class);
        see(a, "支付宝账号信息", "重要提示：提现账户须与实名信息一致。");
        // The phone field is filled from the account once its load posts back.
        assertTrue(TestSupport.await(() -> phone.equals(editWithHint(a, "请输入手机号").getText().toString())));
        editWithHint(a, "请输入手机号").setText("");
        TestSupport.click(a, "获取验证码");
        assertToastShown("请先填写绑定手机");
        editWithHint(a, "请输入手机号").setText(phone);
        TestSupport.click(a, "获取验证码");
        assertToastShown("验证码已发送");
        // Asking for a code fills the 6-character code into the field by itself.
        assertEquals(6, editWithHint(a, "请输入验证码").getText().length());
        editWithHint(a, "请输入支付宝账号").setText("bind@example.com");
        TestSupport.click(a, "立即绑定");
        // Account alone is not enough; the name and pay password are still missing.
        assertToastShown("请填写完整信息");
        editWithHint(a, "请输入支付宝实名").setText("李四");
        // No pay password exists yet, so the one typed here becomes the account's password.
        editWithHint(a, "请设置支付密码").setText("1234");
        TestSupport.click(a, "立即绑定");
        assertToastShown("绑定成功");
        assertTrue(a.isFinishing());
        JSONObject w = wallet(uid);
        assertEquals("bind@example.com", w.optString("alipayAccount"));
        assertTrue(w.optBoolean("hasPayPwd"));

        TuTuFundBindActivity b = open(TuTuFundBindActivity.class);
        TestSupport.click(b, "微信");
        see(b, "微信账号信息", "微信账户", "微信实名");
        editWithHint(b, "请输入微信账号").setText("wx_lisi");
        editWithHint(b, "请输入微信实名").setText("李四");
        TestSupport.click(b, "获取验证码");
        assertTrue(TestSupport.await(() -> editWithHint(b, "请输入验证码").getText().length() == 6));
        editWithHint(b, "请设置支付密码").setText("9999");
        TestSupport.click(b, "立即绑定");
        // The first binding set 1234, so 9999 is refused as a wrong password.
        assertToastShown("支付密码错误");
        editWithHint(b, "请设置支付密码").setText("1234");
        TestSupport.click(b, "立即绑定");
        assertTrue(TestSupport.await(b::isFinishing));
        assertEquals("wx_lisi", wallet(uid).optString("wechatAccount"));
    }

    // ---------------------------------------------------------------- J56 / J57 pay password

    private static void pwdForm(Activity a, String old, String np, String cp) {
        // A null old password leaves that field alone, for the set form where it is not filled.
        if (old != null) editWithHint(a, "请输入原支付密码").setText(old);
        editWithHint(a, "请输入 4-20 位支付密码").setText(np);
        editWithHint(a, "请再次输入新密码").setText(cp);
    }

    @Test public void setThenChangePayPassword() {
        int uid = newLoggedInUser("密码户", 0);
        TuTuPayPwdActivity a = open(TuTuPayPwdActivity.class);
        see(a, "尚未设置支付密码", "设置支付密码", "立即设置");
        pwdForm(a, null, "12", "12");
        tapExactButton(a, "立即设置");
        assertToastShown("支付密码至少 4 位");
        pwdForm(a, null, "1234", "1235");
        tapExactButton(a, "立即设置");
        assertToastShown("两次输入的新密码不一致");
        pwdForm(a, null, "1234", "1234");
        tapExactButton(a, "立即设置");
        assertToastShown("设置成功");
        assertTrue(a.isFinishing());
        assertTrue(HttpApi.verifyPayPassword(uid, "1234").optBoolean("ok"));

        TuTuPayPwdActivity b = open(TuTuPayPwdActivity.class);
        see(b, "支付密码已设置", "原支付密码", "新支付密码", "确认修改");
        pwdForm(b, "", "5678", "5678");
        tapExactButton(b, "确认修改");
        assertToastShown("请输入原支付密码");
        pwdForm(b, "0000", "5678", "5678");
        tapExactButton(b, "确认修改");
        assertToastShown("原支付密码错误");
        assertFalse(b.isFinishing());
        pwdForm(b, "1234", "5678", "5678");
        tapExactButton(b, "确认修改");
        assertToastShown("修改成功");
        assertTrue(b.isFinishing());
        assertTrue(HttpApi.verifyPayPassword(uid, "5678").optBoolean("ok"));
        assertFalse(HttpApi.verifyPayPassword(uid, "1234").optBoolean("ok"));
    }

    /** Opens the 找回支付密码 dialog and fills it; sends for a code first when asked; returns the code toast. */
    private static String resetDialog(Activity a, boolean send, String code, String np, String cp) {
        TestSupport.click(a, "忘记支付密码？短信验证码找回");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View v = d.getWindow().getDecorView();
        String phone = TestSupport.phoneOf(com.ixnerex.app.Session.getUserId(a));
        // The bound phone is shown masked: the first 3 and last 4 of an 11-digit number, e.g.
        // 13712345678 → 137****5678.
        assertTrue(TestSupport.text(v).contains("绑定手机：" + phone.substring(0, 3) + "****" + phone.substring(7)));
        String sent = null;
        if (send) {
            TestSupport.click(v, "获取验证码");
            assertTrue(TestSupport.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("，验证码：")));
            sent = ShadowToast.getTextOfLatestToast();
            // The code is the part of the toast after its last full-width colon.
            sent = sent.substring(sent.lastIndexOf('：') + 1);
        }
        // With code null, the code just received is entered.
        editWithHint(v, "短信验证码").setText(code == null ? sent : code);
        editWithHint(v, "请输入 4-20 位新支付密码").setText(np);
        editWithHint(v, "请再次输入新密码").setText(cp);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return sent;
    }

    @Test public void resetPayPasswordBySmsCode() {
        int uid = newLoggedInUser("找回户", 0);
        HttpApi.setPayPassword(uid, "1234", null);
        TuTuPayPwdActivity a = open(TuTuPayPwdActivity.class);
        see(a, "支付密码已设置", "忘记支付密码？短信验证码找回 ›");
        // An empty send with a code typed but never requested must fail with 请输入短信验证码.
        resetDialog(a, false, "12", "5678", "5678");
        assertToastShown("请输入短信验证码");
        String code = resetDialog(a, true, null, "56", "56");
        assertToastShown("支付密码至少 4 位");
        resetDialog(a, false, code, "5678", "5679");
        assertToastShown("两次输入的新密码不一致");
        // Picks a 6-digit code that surely differs from the real one.
        resetDialog(a, false, "000000".equals(code) ? "111111" : "000000", "5678", "5678");
        assertToastShown("验证码错误或已失效");
        resetDialog(a, false, code, "5678", "5678");
        assertToastShown("支付密码已重置");
        assertTrue(HttpApi.verifyPayPassword(uid, "5678").optBoolean("ok"));
    }

    // ---------------------------------------------------------------- J58 / J59 records

    @Test public void fundRecordsShowRechargeWithdrawFreezeAndDeposit() {
        int uid = newLoggedInUser("记录户", 500);
        // Of the two orders, only the 70 one is marked paid. The records screen must show 70 as
        // the total, 2 as the count, and both rows.
        HttpApi.rechargeCreate(uid, 30, "支付宝支付");                         // stays unpaid
        String sn = HttpApi.rechargeCreate(uid, 70, "支付宝支付").optString("sn");
        synchronized (store()) {
            try { TestSupport.markPaid(store(), sn); } catch (Exception e) { throw new AssertionError(e); }
        }
        bindAlipay(uid, "rec@example.com");
        assertTrue(HttpApi.withdrawApply(uid, 100, "alipay").optBoolean("ok"));
        // Pays a 50 deposit from the balance through the server, for the deposit list.
        assertTrue(HttpApi.appActionObj(TestSupport.ctx(), uid, "depositPay", "amount", "50").optBoolean("ok"));

        Activity r = ctl(TuTuFundRecordsActivity.class, records("recharge")).get();
        see(r, "充值记录", "¥70.00\n总充值金额", "2 笔\n总充值次数", "账户充值 · 支付宝支付", sn, "已到账", "待支付", "¥30.00");
        Activity w = ctl(TuTuFundRecordsActivity.class, records("withdraw")).get();
        see(w, "提现记录", "¥100.00\n总提现金额", "1 笔", "提现到 rec@example.com", "待审核",
                "手续费 ¥0.60　实际到账 ¥99.40　备注：", "撤销申请");
        Activity f = ctl(TuTuFundRecordsActivity.class, records("freeze")).get();
        see(f, "冻结金额明细", "提现冻结", "¥100.00", "冻结中", "订单ID：-　备注：提现申请 W");
        Activity dp = ctl(TuTuFundRecordsActivity.class, records("deposit")).get();
        see(dp, "保证金明细", "¥50.00\n总保证金金额", "保证金缴纳", "版块：全部　备注：缴纳保证金", "已完成");

        // A second fresh account with no rows must show zero totals and 暂无数据; newLoggedInUser
        // switches the session to it.
        newLoggedInUser("空记录户", 0);
        see(ctl(TuTuFundRecordsActivity.class, records("withdraw")).get(), "¥0.00\n总提现金额", "0 笔", "暂无数据");
        com.ixnerex.app.Session.login(TestSupport.ctx(), 987654321);
        see(ctl(TuTuFundRecordsActivity.class, records("freeze")).get(), "云端记录读取失败，请检查网络");
    }

    @Test public void cancelPendingWithdrawalReleasesFrozenMoney() {
        int uid = newLoggedInUser("撤销户", 300);
        bindAlipay(uid, "cancel@example.com");
        assertTrue(HttpApi.withdrawApply(uid, 120, "alipay").optBoolean("ok"));
        Activity a = ctl(TuTuFundRecordsActivity.class, records("withdraw")).get();
        // A second screen opened on the same pending row keeps an outdated 撤销申请 button.
        Activity stale = ctl(TuTuFundRecordsActivity.class, records("withdraw")).get();
        see(a, "待审核", "撤销申请");
        see(stale, "撤销申请");
        TestSupport.click(a, "撤销申请");
        assertToastShown("已撤销，资金已解冻");
        assertTrue(TestSupport.await(() -> showsText(a, "已撤销") && !showsText(a, "撤销申请")));
        see(a, "备注：用户撤销");
        // The outdated screen's tap must be refused, since the server has already cancelled the
        // row.
        TestSupport.click(stale, "撤销申请");
        assertToastShown("该申请已处理，无法撤销");
        JSONObject w = wallet(uid);
        // Cancelling returns all 300 to available, and the withdraw total stays 0.
        assertEquals(300, w.optDouble("available"), 0.001);
        assertEquals(0, w.optDouble("frozen"), 0.001);
        assertEquals("已释放", HttpApi.fundRecords("freeze", uid, 1, 50).optJSONArray("list").optJSONObject(0).optString("status"));
        assertEquals(0, HttpApi.walletSummary(uid).optDouble("withdrawTotal"), 0.001);
    }

    // ---------------------------------------------------------------- J60 ledger

    @Test public void financeLedgerFiltersPagesAndSections() {
        int uid = newLoggedInUser("明细户", 0);
        // 21 income rows of 1 plus one 5 deposit make 22 records.
        synchronized (store()) { for (int i = 0; i < 21; i++) store().ledger(uid, 1, "adjust", "test"); }
        assertTrue(HttpApi.appActionObj(TestSupport.ctx(), uid, "depositPay", "amount", "5").optBoolean("ok"));
        TuTuFinanceDetailActivity a = ctl(TuTuFinanceDetailActivity.class,
                new Intent(TestSupport.ctx(), TuTuFinanceDetailActivity.class).putExtra("section", "")).get();
        // The first page holds 20 rows, 19 income and the deposit, so income reads +19. The
        // deposit row's balance is 21 − 5 = 16.00.
        see(a, "资金明细", "+¥19.00\n出售商品收入", "-¥5.00\n发布需求支出", "22 笔\n记录笔数",
                "时间\n摘要\n收支\n金额\n订单编号\n状态\n余额", "缴纳保证金\n支出\n-¥5.00\n-\n已完成\n16.00", "加载更多");
        TestSupport.click(a, "加载更多");
        // After 加载更多 all 22 rows are loaded: +21 income and no more pages.
        see(a, "+¥21.00\n出售商品收入", "22 笔");
        assertFalse(showsText(a, "加载更多"));
        tapExactButton(a, "支出");
        // The 支出 filter keeps only the deposit: 1 row, no income.
        see(a, "+¥0.00\n出售商品收入", "-¥5.00\n发布需求支出", "1 笔\n记录笔数");
        tapExactButton(a, "收入");
        // The 收入 filter has 21 rows, so its first page shows +20 and offers 加载更多 again.
        see(a, "+¥20.00", "-¥0.00", "21 笔", "加载更多");

        TuTuFinanceDetailActivity s = ctl(TuTuFinanceDetailActivity.class,
                new Intent(TestSupport.ctx(), TuTuFinanceDetailActivity.class).putExtra("section", "代练陪练")).get();
        // No rows fall in the 代练陪练 section.
        see(s, "代练陪练财务明细", "0 笔", "暂无数据");
        com.ixnerex.app.Session.login(TestSupport.ctx(), 987654321);
        // A null intent gives no section extra; the screen must show the load-failure text for
        // this session.
        see(ctl(TuTuFinanceDetailActivity.class, null).get(), "云端财务明细读取失败，请检查网络");
    }

    @Test public void financeLedgerDropsTheOldFiltersLateReply() throws Exception {
        int uid = newLoggedInUser("筛选户", 0);
        // 2 × 5 income plus the 5 deposit make 3 rows.
        synchronized (store()) { for (int i = 0; i < 2; i++) store().ledger(uid, 5, "adjust", "test"); }
        assertTrue(HttpApi.appActionObj(TestSupport.ctx(), uid, "depositPay", "amount", "5").optBoolean("ok"));
        TuTuFinanceDetailActivity a = open(TuTuFinanceDetailActivity.class);
        see(a, "3 笔\n记录笔数");
        exactButton(a.getWindow().getDecorView(), "支出").performClick();
        // the 支出 reply waits on the main looper while 收入 is tapped
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        exactButton(a.getWindow().getDecorView(), "收入").performClick();
        // The final screen must match 收入 (2 rows, +10, −0), so the late 支出 reply must not
        // overwrite it.
        see(a, "2 笔\n记录笔数", "+¥10.00\n出售商品收入", "-¥0.00\n发布需求支出");
    }
}
