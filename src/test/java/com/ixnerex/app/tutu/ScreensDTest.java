package com.ixnerex.app.tutu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

    private static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    private static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    private static boolean shows(Activity a, String s) { return TestSupport.text(a).contains(s); }

    /** A user with money on the balance and pay password 123456, logged in. */
    private static int payer(String nick, double money) {
        int uid = TestSupport.newUser(nick);
        HttpApi.recharge(TestSupport.ctx(), uid, money);
        HttpApi.setPayPassword(uid, "123456", null);
        TestSupport.login(uid);
        return uid;
    }

    /** Answers the pay-password dialog that shows after `prev`. */
    private static void enterPayPwd(Dialog prev) {
        assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog() != prev && ShadowDialog.getLatestDialog().isShowing()));
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        edit(d, "请输入支付密码").setText("123456");
        TestSupport.click(d, "确认支付");
    }

    /** The cashier started by `from`, paid from the balance. */
    private static void payFromBalance(Activity from) {
        Activity pay = next(from);
        assertTrue(pay instanceof TuTuPayActivity);
        TestSupport.click(pay, "账户余额");
        TestSupport.click(pay, "确认支付");
        enterPayPwd(null);
        assertTrue(TestSupport.await(pay::isFinishing));
    }

    @Test public void bidFromBalanceRaisesSellerInRanking() {
        int rival = TestSupport.newUser("竞价甲");
        HttpApi.recharge(TestSupport.ctx(), rival, 100);
        assertTrue(HttpApi.createBid(TestSupport.ctx(), rival, "商家", 5, 1));
        payer("竞价乙", 100);
        ActivityController<TuTuBidCenterActivity> c = Robolectric.buildActivity(TuTuBidCenterActivity.class).setup();
        TuTuBidCenterActivity a = c.get();
        assertTrue(TestSupport.await(() -> shows(a, "No.1  竞价甲")));
        edit(a.getWindow().getDecorView(), "每日出价（元）").setText("8");
        edit(a.getWindow().getDecorView(), "竞价天数").setText("2");
        TestSupport.click(a, "立即出价");
        payFromBalance(a);
        c.pause().resume();
        assertTrue(TestSupport.await(() -> shows(a, "No.1  竞价乙") && shows(a, "No.2  竞价甲")));
        assertEquals(84, Api.getUser(TestSupport.ctx(), com.ixnerex.app.Session.getUserId(a)).balance, 0.001);
    }

    @Test public void depositPaidThenRefundShowInRecords() {
        payer("保证金户", 500);
        ActivityController<TuTuDepositActivity> c = Robolectric.buildActivity(TuTuDepositActivity.class).setup();
        TuTuDepositActivity a = c.get();
        assertTrue(TestSupport.await(() -> shows(a, "立即缴纳")));
        edit(a.getWindow().getDecorView(), "请输入缴纳金额").setText("200");
        TestSupport.click(a, "立即缴纳");
        payFromBalance(a);
        c.pause().resume();
        assertTrue(TestSupport.await(() -> shows(a, "200.00\n可用余额 ¥300.00")));
        edit(a.getWindow().getDecorView(), "请输入退还金额").setText("50");
        edit(a.getWindow().getDecorView(), "退还原因（选填）").setText("暂停接单");
        TestSupport.click(a, "提交退还申请");
        assertTrue(TestSupport.await(() -> shows(a, "150.00\n可用余额 ¥350.00")));
        TestSupport.click(a, "保证金明细");
        Activity rec = next(a);
        assertTrue(TestSupport.await(() -> shows(rec, "保证金退还") && shows(rec, "¥50.00") && shows(rec, "保证金缴纳") && shows(rec, "¥200.00")));
    }

    @Test public void boostRaisesExposureShownOnWorkbench() {
        int uid = payer("投流店主", 100);
        assertTrue(HttpApi.publishOrderFull(TestSupport.ctx(), uid, "投流好号", "王者荣耀", "卖号", 88, "", "d",
                "账号交易", "卖号", "", "", "", "商品单", "[]", "[]", 3) > 0);
        TuTuBoostActivity b = Robolectric.buildActivity(TuTuBoostActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> shows(b, "投流好号")));
        TestSupport.click(b, "去投流");
        Dialog confirm = ShadowDialog.getLatestDialog();
        TestSupport.click(confirm.getWindow().getDecorView(), "确认支付");
        enterPayPwd(confirm);
        assertTrue(TestSupport.await(() -> shows(b, "推荐中（已投流 1 次）")));
        TuTuShopWorkbenchActivity w = Robolectric.buildActivity(TuTuShopWorkbenchActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> shows(w, "我的店铺 · D1\n100\n宝贝曝光数\n0\n成交数")));
        TestSupport.click(w, "投流推广");
        assertEquals(TuTuBoostActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void teamAndPromoteListUserRegisteredWithMyCode() {
        int me = TestSupport.newUser("团长D");
        String code = Api.getUser(TestSupport.ctx(), me).inviteCode;
        int fan = TestSupport.newUser("队员小王");
        assertTrue(HttpApi.appActionObj(TestSupport.ctx(), fan, "bindInvite", "code", code).optBoolean("ok"));
        TestSupport.login(me);
        TuTuTeamActivity t = Robolectric.buildActivity(TuTuTeamActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> shows(t, "团队成员 1 人") && shows(t, "队员小王") && shows(t, code)));
        TuTuPromoteActivity p = Robolectric.buildActivity(TuTuPromoteActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> shows(p, code) && shows(p, "已推广 1 人")));
        TestSupport.click(p, "复制推广码");
        ClipboardManager cm = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void recruitLeadsToMerchantApply() {
        TestSupport.login(TestSupport.newUser("招募访客"));
        TuTuRecruitActivity r = Robolectric.buildActivity(TuTuRecruitActivity.class).setup().get();
        TestSupport.click(r, "立即入驻");
        assertEquals(TuTuMerchantApplyActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }
}
