package com.ixnerex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerex.app.tutu.TuTuIdentityActivity;
import com.ixnerex.app.tutu.TuTuInviteActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.TuTuMemberActivity;
import com.ixnerex.app.tutu.TuTuMerchantApplyActivity;
import com.ixnerex.app.tutu.TuTuPayActivity;
import com.ixnerex.app.tutu.TuTuSettleAgreementActivity;
import com.ixnerex.app.tutu.TuTuShopLevelActivity;
import com.ixnerex.app.tutu.MsgCenter;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 我的 tab, identity centre, merchant onboarding, invite codes, membership and shop level (J38–J49, J80–J84). */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    private static final String ID = "110101199001011234";

    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return open(expected, i);
    }

    private static String toast() { String t = ShadowToast.getTextOfLatestToast(); return t == null ? "" : t; }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private static boolean dialogShows(String s) {
        return ShadowDialog.getLatestDialog() != null && TestSupport.text(dialog()).contains(s);
    }

    /** The n-th visible TextView whose text is exactly s. */
    private static TextView exact(View v, String s, int[] n) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText()) && n[0]-- == 0) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = exact(((ViewGroup) v).getChildAt(i), s, n);
            if (t != null) return t;
        }
        return null;
    }

    private static void clickExact(Activity a, String s, int nth) {
        TextView t = exact(a.getWindow().getDecorView(), s, new int[] {nth});
        assertNotNull(s, t);
        t.performClick();
        TestSupport.idle();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /** The input of a labelled form row (merchant application). */
    private static EditText field(Activity a, String label) {
        TextView l = exact(a.getWindow().getDecorView(), label, new int[] {0});
        return (EditText) ((View) l.getParent()).findViewWithTag("input");
    }

    private static int newLoggedIn(String nick) {
        int uid = TestSupport.newUser(nick + System.nanoTime() % 100000);
        TestSupport.login(uid);
        return uid;
    }

    private static void fund(int uid, double amount) {
        synchronized (TestSupport.server().store) { TestSupport.server().store.ledger(uid, amount, "adjust", "test"); }
    }

    private static JSONObject profile(int uid) { return HttpApi.profile(TestSupport.ctx(), uid); }

    /** The main screen switched to its 我的 tab. */
    private static TuTuMainActivity mine() {
        TuTuMainActivity m = open(TuTuMainActivity.class, new Intent());
        ((ViewGroup) m.findViewById(R.id.tutu_tabbar)).getChildAt(4).performClick();
        assertTrue(TestSupport.await(() -> !shown(m).contains("加载中…")));
        return m;
    }

    private static String shown(Activity a) { return TestSupport.text(a); }

    // ------------------------------------------------------------------ 我的 tab

    @Test public void dashboardShowsCountsFromServer() {
        int me = newLoggedIn("看板");
        int other = TestSupport.newUser("粉丝");
        HttpApi.addFollow(TestSupport.ctx(), other, me);
        HttpApi.addFollow(TestSupport.ctx(), me, other);
        HttpApi.addFavorite(TestSupport.ctx(), me, 1);
        HttpApi.setVip(TestSupport.ctx(), me, 2);
        HttpApi.sendMessage(TestSupport.ctx(), other, me, "你好");
        String nick = Api.getUser(TestSupport.ctx(), me).nickname;
        TuTuMainActivity m = mine();
        assertTrue(TestSupport.await(() -> shown(m).contains(nick)));
        String t = shown(m);
        assertTrue(t, t.contains("身份：普通玩家 ›") && t.contains("VIP2") && t.contains("在掌易游赚了 ¥0"));
        for (String label : new String[] {"我的收藏", "我的关注", "关注我的"}) {
            TextView l = exact(m.getWindow().getDecorView(), label, new int[] {0});
            assertEquals(label, "1", ((TextView) ((ViewGroup) l.getParent()).getChildAt(0)).getText().toString());
        }
        MsgCenter.refreshNow(TestSupport.ctx());
        TextView icon = exact(m.getWindow().getDecorView(), "✉️", new int[] {0});
        TextView badge = (TextView) ((ViewGroup) icon.getParent()).getChildAt(1);
        assertTrue(TestSupport.await(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText())));
    }

    @Test public void dailyCheckInOncePerDay() {
        int me = newLoggedIn("签到");
        TuTuMainActivity m = mine();
        TestSupport.click(m, "签到 +10");
        assertNotNull(exact(m.getWindow().getDecorView(), "今日已签到", new int[] {0}));
        assertNotNull(exact(m.getWindow().getDecorView(), "10", new int[] {0}));
        assertTrue(TestSupport.await(() -> HttpApi.coinBalance(TestSupport.ctx(), me).optInt("coin") == 10));
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        assertTrue(TestSupport.await(() -> today.equals(MockData.cfg("lastSign"))));
        // signed already: a fresh tab shows it, and a tap sends nothing more
        TuTuMainActivity again = mine();
        clickExact(again, "今日已签到", 0);
        assertTrue(TestSupport.await(() -> exact(again.getWindow().getDecorView(), "10", new int[] {0}) != null));
        assertEquals(10, HttpApi.coinBalance(TestSupport.ctx(), me).optInt("coin"));
    }

    @Test public void promoCodeNeedsInput() {
        newLoggedIn("推广");
        TuTuMainActivity m = mine();
        TestSupport.click(m, "填推广码");
        View d = dialog();
        TestSupport.click(d, "确定绑定");
        assertEquals("请输入推广码", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        edit(d, "请输入推广码").setText(" PX88 ");
        TestSupport.click(d, "确定绑定");
        assertEquals("已绑定推广码：PX88（演示）", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void membershipAndShopLevelPages() {
        newLoggedIn("会员");
        TuTuMainActivity m = mine();
        TestSupport.click(m, "查看权益");
        assertTrue(shown(next(m, TuTuMemberActivity.class)).contains("当前等级：A1"));
        TestSupport.click(m, " · D1");
        assertTrue(shown(next(m, TuTuShopLevelActivity.class)).contains("当前等级：D1"));
    }

    // ------------------------------------------------------------------ identity centre

    private static TuTuIdentityActivity identity() {
        return open(TuTuIdentityActivity.class, new Intent());
    }

    private static void verifyForm(String title, String name, String card, String ok) {
        View d = dialog();
        assertTrue(TestSupport.text(d).contains(title));
        edit(d, "真实姓名").setText(name);
        edit(d, "身份证号（18位）").setText(card);
        TestSupport.click(d, ok);
    }

    @Test public void identityCentreShowsAssetsFromProfile() {
        int me = newLoggedIn("资产");
        fund(me, 1500);
        TuTuMainActivity m = mine();
        TestSupport.click(m, "身份：普通玩家");
        Activity a = next(m, TuTuIdentityActivity.class);
        assertTrue(TestSupport.await(() -> shown(a).contains("¥1500.00")));
        String t = shown(a);
        for (String n : new String[] {"普通玩家", "个人打手", "打手工作室", "商家", "账户余额", "保证金", "冻结中", "待结算"})
            assertTrue(n, t.contains(n));
    }

    @Test public void realNameChecksNameAndIdLength() {
        int me = newLoggedIn("实名");
        TuTuIdentityActivity a = identity();
        clickExact(a, "认证", 0);
        View form = dialog();
        verifyForm("实名认证", "张三", "11010119900101123", "提交认证");
        assertTrue(dialogShows("身份证号需为18位"));
        edit(form, "真实姓名").setText(" ");
        edit(form, "身份证号（18位）").setText(ID);
        TestSupport.click(form, "提交认证");
        assertTrue(dialogShows("请填写真实姓名"));
        assertEquals("", profile(me).optString("realName"));
        edit(form, "真实姓名").setText("张三");
        TestSupport.click(form, "提交认证");
        assertTrue(TestSupport.await(() -> dialogShows("实名认证成功")));
        assertEquals("张三", profile(me).optString("realName"));
        assertEquals(1, profile(me).optInt("certPlayer"));
        assertNotNull(exact(a.getWindow().getDecorView(), "查看", new int[] {0}));
    }

    @Test public void workerCertificationThenViewMasked() {
        int me = newLoggedIn("打手");
        TuTuIdentityActivity a = identity();
        clickExact(a, "认证", 1);
        verifyForm("个人打手认证", "李四", ID, "提交认证");
        assertTrue(TestSupport.await(() -> profile(me).optInt("certWorker") == 1));
        assertEquals("李四", profile(me).optString("realName"));
        // 查看 on the worker row: real name and the masked ID number
        clickExact(a, "查看", 1);
        assertTrue(dialogShows("实名姓名：李四") && dialogShows("身份证号：1101**********1234"));
    }

    @Test public void studioCertificationTakesDepositFromBalance() {
        int me = newLoggedIn("工作室");
        TuTuIdentityActivity a = identity();
        clickExact(a, "认证", 2);
        verifyForm("打手工作室认证", "王五", ID, "核验并缴纳保证金");
        assertTrue(TestSupport.await(() -> dialogShows("余额不足")));
        assertEquals(0, profile(me).optInt("certStudio"));
        // now real-name verified: the next try goes straight to the deposit
        fund(me, 1200);
        TuTuIdentityActivity b = identity();
        assertTrue(TestSupport.await(() -> shown(b).contains("¥1200.00")));
        clickExact(b, "认证", 1);
        assertTrue(TestSupport.await(() -> dialogShows("打手工作室认证成功（已缴保证金¥1000）")));
        JSONObject p = profile(me);
        assertEquals(1, p.optInt("certStudio"));
        assertEquals(200, p.optDouble("money"), 0.001);
        assertEquals(1000, p.optDouble("deposit"), 0.001);
        assertTrue(TestSupport.await(() -> shown(b).contains("¥1000.00")));
    }

    @Test public void switchIdentityToCertifiedRole() {
        int me = newLoggedIn("切换");
        HttpApi.realnameResult(TestSupport.ctx(), me, "赵六", ID);
        HttpApi.identitySave(TestSupport.ctx(), me, "auth_dashou", "赵六", ID, "", "", 0, -1);
        TestSupport.login(me);
        TuTuIdentityActivity a = identity();
        assertTrue(TestSupport.await(() -> shown(a).contains("使用中")));
        clickExact(a, "切换", 0);
        assertEquals("正在切换…", toast());
        assertTrue(TestSupport.await(() -> toast().equals("已切换为「个人打手」")));
        assertEquals(1, profile(me).optInt("curIdentity"));
        assertTrue(TestSupport.await(() -> shown(a).contains("个人打手 · 已认证")));
    }

    // ------------------------------------------------------------------ merchant onboarding

    @Test public void merchantApplicationManualPathAfterOcrFails() throws Exception {
        newLoggedIn("商家");
        TuTuIdentityActivity idc = identity();
        clickExact(idc, "认证", 3);
        Activity a = next(idc, TuTuMerchantApplyActivity.class);
        clickExact(a, "2000", 0);
        assertEquals("请输入经营者姓名", toast());
        field(a, "经营者").setText("王老板");
        field(a, "营业执照").setText("9144");
        clickExact(a, "2000", 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        // licence photo from the gallery: the OCR stand-in reads nothing
        ImageView preview = first(a.getWindow().getDecorView(), ImageView.class);
        ViewGroup sec = (ViewGroup) preview.getParent();
        sec.getChildAt(sec.indexOfChild(preview) + 1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File img = new File(a.getCacheDir(), "lic.png");
        try (FileOutputStream o = new FileOutputStream(img)) { o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'}); }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals("已选择营业执照图片", toast());
        assertTrue(TestSupport.await(() -> toast().equals("自动识别失败，请手动填写")));
        field(a, "营业执照").setText("91440300MA5XXXX12Y");
        clickExact(a, "账号交易\n¥5000", 0);
        field(a, "名称／姓名").setText("王老板商行");
        field(a, "证件号码").setText("91440300MA5XXXX12Y");
        clickExact(a, "5000", 0);
        assertEquals("请填写完整的乙方资料（名称/证件号/地址/电话）", toast());
        field(a, "联系地址").setText("深圳市南山区1号");
        field(a, "联系电话").setText("13900000000");
        clickExact(a, "5000", 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TuTuSettleAgreementActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5000, i.getIntExtra("fee", 0));
        assertEquals("账号交易", i.getStringExtra("cat"));
        assertEquals("王老板商行", i.getStringExtra("name"));
        assertTrue(a.isFinishing());
    }

    @Test public void settleAgreementFromServerThenDeposit() {
        newLoggedIn("协议");
        Intent i = new Intent().putExtra("name", "王老板商行").putExtra("idno", "91440300MA5XXXX12Y")
                .putExtra("address", "深圳市南山区1号").putExtra("phone", "13900000000").putExtra("fee", 2000).putExtra("cat", "代练陪练");
        TuTuSettleAgreementActivity a = open(TuTuSettleAgreementActivity.class, i);
        assertTrue(TestSupport.await(() -> shown(a).contains("协议编号：RZ")));
        assertTrue(shown(a).contains("乙方：王老板商行（证件号码：91440300MA5XXXX12Y）"));
        TestSupport.click(a, "阅读完成后点此同意并继续");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("协议编号 RZ"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(TuTuPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("deposit", pay.getStringExtra("action"));
        assertEquals(2000, pay.getDoubleExtra("amount", 0), 0.001);
        assertEquals("91440300MA5XXXX12Y|王老板商行|代练陪练", pay.getStringExtra("refId"));
        assertTrue(a.isFinishing());
        // logged out: the server refuses, and the agree button stays off
        TestSupport.logout();
        TuTuSettleAgreementActivity b = open(TuTuSettleAgreementActivity.class, i);
        assertTrue(TestSupport.await(() -> shown(b).contains("协议生成失败：请先登录")));
        assertFalse(TestSupport.find(b.getWindow().getDecorView(), "阅读完成后点此同意并继续").isEnabled());
    }

    // ------------------------------------------------------------------ invite codes

    private static String code(int uid) { return profile(uid).optString("inviteCode"); }

    @Test public void inviteCodePageAndBindUpline() {
        int up = TestSupport.newUser("上级");
        int me = newLoggedIn("下级");
        TuTuMainActivity m = mine();
        TestSupport.click(m, "邀请码");
        Activity a = next(m, TuTuInviteActivity.class);
        assertTrue(shown(a).contains(code(me)) && shown(a).contains("未填写"));
        EditText et = first(a.getWindow().getDecorView(), EditText.class);
        et.setText("  ");
        TestSupport.click(a, "绑定上级邀请码");
        assertEquals("邀请码不能为空", toast());
        et.setText(code(up));
        TestSupport.click(a, "绑定上级邀请码");
        assertEquals("绑定成功", toast());
        assertNotNull(exact(a.getWindow().getDecorView(), code(up), new int[] {0}));
        assertEquals(code(up), profile(me).optString("upCode"));
        TestSupport.click(a, "绑定上级邀请码");
        assertEquals("已绑定上级邀请码，如需修改请申请平台审核", toast());
    }

    @Test public void applyToChangeUpline() {
        int up = TestSupport.newUser("旧上级"), up2 = TestSupport.newUser("新上级");
        int me = newLoggedIn("申请");
        HttpApi.appActionObj(TestSupport.ctx(), me, "bindInvite", "code", code(up));
        TestSupport.login(me);
        Activity a = open(TuTuInviteActivity.class, new Intent());
        TextView bind = TestSupport.find(a.getWindow().getDecorView(), "绑定上级邀请码");
        ViewGroup box = (ViewGroup) bind.getParent();
        View link = box.getChildAt(box.indexOfChild(bind) + 1);
        link.performClick();
        assertEquals("请先在上方输入新的上级邀请码", toast());
        first(a.getWindow().getDecorView(), EditText.class).setText(code(up2));
        link.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains(code(up2)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.await(() -> toast().equals("已提交平台审核")));
        assertTrue(shown(a).contains("修改申请审核中：新上级 " + code(up2)));
        JSONObject p = profile(me);
        assertEquals("待审核", p.optString("inviteApplyStatus"));
        assertEquals(code(up), p.optString("upCode"));
    }
}
