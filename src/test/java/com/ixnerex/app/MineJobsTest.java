/*
 * Robolectric tests for the 我的 tab of the main screen and the screens reached from it: dashboard
 * counts, daily check-in, promo code, membership and shop level, the identity centre's
 * certifications, merchant application and settlement agreement, and invite codes. Each test
 * creates its own users on the test server, often with uniqueName, seeds state directly through
 * HttpApi, drives the UI, and then checks both the screen and the server profile. Many replies
 * reach the screen off the main thread, so screen checks go through TestSupport.await. Toasts are
 * cleared before each test so latestToast only sees ones the current test raised.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.confirmLatestAlertDialog;
import static com.ixnerex.app.TestSupport.editWithHint;
import static com.ixnerex.app.TestSupport.exactTextView;
import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.fundUser;
import static com.ixnerex.app.TestSupport.labelledInput;
import static com.ixnerex.app.TestSupport.latestDialogText;
import static com.ixnerex.app.TestSupport.latestDialogView;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.openMainOnTab;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.tapExactText;
import static com.ixnerex.app.TestSupport.uniqueName;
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
    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    /**
     * Fetches the profile from the server on every call, so assertions see current server state
     * rather than an earlier copy.
     */
    private static JSONObject profile(int uid) { return HttpApi.profile(TestSupport.ctx(), uid); }

    /** The main screen switched to its 我的 tab. */
    private static TuTuMainActivity mine() {
        // Tab index 4 is 我的; waiting for "加载中…" to disappear ensures the server data has reached
        // the screen before anything is read.
        TuTuMainActivity m = openMainOnTab(4);
        assertTrue(TestSupport.await(() -> !TestSupport.text(m).contains("加载中…")));
        return m;
    }

    // ------------------------------------------------------------------ 我的 tab

    @Test public void dashboardShowsCountsFromServer() {
        int me = TestSupport.newLoggedInUser(uniqueName("看板"), 0);
        int other = TestSupport.newUser("粉丝");
        // Following in both directions gives a count of 1 for 我的关注 and for 关注我的, and one favourite
        // gives 1 for 我的收藏.
        HttpApi.addFollow(TestSupport.ctx(), other, me);
        HttpApi.addFollow(TestSupport.ctx(), me, other);
        HttpApi.addFavorite(TestSupport.ctx(), me, 1);
        HttpApi.setVip(TestSupport.ctx(), me, 2);
        HttpApi.sendMessage(TestSupport.ctx(), other, me, "你好");
        String nick = Api.getUser(TestSupport.ctx(), me).nickname;
        TuTuMainActivity m = mine();
        assertTrue(TestSupport.await(() -> TestSupport.text(m).contains(nick)));
        String t = TestSupport.text(m);
        assertTrue(t, t.contains("身份：普通玩家 ›") && t.contains("VIP2") && t.contains("在掌易游赚了 ¥0"));
        for (String label : new String[] {"我的收藏", "我的关注", "关注我的"}) {
            TextView l = exactTextView(m.getWindow().getDecorView(), label);
            // Each count is the first child of the same parent as its label, so the number sits
            // above or before the label text.
            assertEquals(label, "1", ((TextView) ((ViewGroup) l.getParent()).getChildAt(0)).getText().toString());
        }
        // Forces an immediate message poll instead of waiting for the scheduled one; the unread
        // badge is the icon parent's second child and must show "1" for the single message sent.
        MsgCenter.refreshNow(TestSupport.ctx());
        TextView icon = exactTextView(m.getWindow().getDecorView(), "✉️");
        TextView badge = (TextView) ((ViewGroup) icon.getParent()).getChildAt(1);
        assertTrue(TestSupport.await(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText())));
    }

    @Test public void dailyCheckInOncePerDay() {
        int me = TestSupport.newLoggedInUser(uniqueName("签到"), 0);
        TuTuMainActivity m = mine();
        // A check-in shows 今日已签到 and a count of 10 on screen, and the server balance must reach 10
        // as well.
        TestSupport.click(m, "签到 +10");
        assertNotNull(exactTextView(m.getWindow().getDecorView(), "今日已签到"));
        assertNotNull(exactTextView(m.getWindow().getDecorView(), "10"));
        assertTrue(TestSupport.await(() -> HttpApi.coinBalance(TestSupport.ctx(), me).optInt("coin") == 10));
        // The local record lastSign is stored in yyyyMMdd form, so today's date is formatted the
        // same way for the comparison.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        assertTrue(TestSupport.await(() -> today.equals(MockData.cfg("lastSign"))));
        // signed already: a fresh tab shows it, and a tap sends nothing more
        TuTuMainActivity again = mine();
        tapExactText(again, "今日已签到");
        assertTrue(TestSupport.await(() -> exactTextView(again.getWindow().getDecorView(), "10") != null));
        assertEquals(10, HttpApi.coinBalance(TestSupport.ctx(), me).optInt("coin"));
    }

    @Test public void promoCodeNeedsInput() {
        TestSupport.newLoggedInUser(uniqueName("推广"), 0);
        TuTuMainActivity m = mine();
        TestSupport.click(m, "填推广码");
        View d = latestDialogView();
        // An empty code is refused with a toast while the dialog stays open.
        TestSupport.click(d, "确定绑定");
        assertEquals("请输入推广码", latestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Surrounding spaces are trimmed, as the echoed code in the toast shows, and success
        // closes the dialog.
        editWithHint(d, "请输入推广码").setText(" PX88 ");
        TestSupport.click(d, "确定绑定");
        assertEquals("已绑定推广码：PX88（演示）", latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void membershipAndShopLevelPages() {
        TestSupport.newLoggedInUser(uniqueName("会员"), 0);
        TuTuMainActivity m = mine();
        TestSupport.click(m, "查看权益");
        // Each tapped entry starts its page, which openStarted then opens to read the level shown.
        assertTrue(TestSupport.text(openStarted(m, TuTuMemberActivity.class)).contains("当前等级：A1"));
        TestSupport.click(m, " · D1");
        assertTrue(TestSupport.text(openStarted(m, TuTuShopLevelActivity.class)).contains("当前等级：D1"));
    }

    // ------------------------------------------------------------------ identity centre

    private static TuTuIdentityActivity identity() {
        return openActivity(TuTuIdentityActivity.class);
    }

    /**
     * Checks the open dialog's title, fills its name and 18-digit ID fields and taps the given
     * button; callers assert on the dialog or profile that follows.
     */
    private static void verifyForm(String title, String name, String card, String ok) {
        View d = latestDialogView();
        assertTrue(TestSupport.text(d).contains(title));
        editWithHint(d, "真实姓名").setText(name);
        editWithHint(d, "身份证号（18位）").setText(card);
        TestSupport.click(d, ok);
    }

    @Test public void identityCentreShowsAssetsFromProfile() {
        int me = TestSupport.newLoggedInUser(uniqueName("资产"), 0);
        fundUser(me, 1500);
        TuTuMainActivity m = mine();
        TestSupport.click(m, "身份：普通玩家");
        Activity a = openStarted(m, TuTuIdentityActivity.class);
        // fundUser(me, 1500) must appear as ¥1500.00, with two decimals, once the profile reply
        // arrives.
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("¥1500.00")));
        String t = TestSupport.text(a);
        for (String n : new String[] {"普通玩家", "个人打手", "打手工作室", "商家", "账户余额", "保证金", "冻结中", "待结算"})
            assertTrue(n, t.contains(n));
    }

    @Test public void realNameChecksNameAndIdLength() {
        int me = TestSupport.newLoggedInUser(uniqueName("实名"), 0);
        TuTuIdentityActivity a = identity();
        tapExactText(a, "认证");
        View form = latestDialogView();
        // Seventeen digits, one short of 18, is refused before any request.
        verifyForm("实名认证", "张三", "11010119900101123", "提交认证");
        assertTrue(latestDialogText().contains("身份证号需为18位"));
        // A name of only a space is refused even with a valid ID, and the empty server realName
        // shows nothing was submitted.
        editWithHint(form, "真实姓名").setText(" ");
        editWithHint(form, "身份证号（18位）").setText(TestSupport.ID_CARD);
        TestSupport.click(form, "提交认证");
        assertTrue(latestDialogText().contains("请填写真实姓名"));
        assertEquals("", profile(me).optString("realName"));
        editWithHint(form, "真实姓名").setText("张三");
        TestSupport.click(form, "提交认证");
        assertTrue(TestSupport.await(() -> latestDialogText().contains("实名认证成功")));
        assertEquals("张三", profile(me).optString("realName"));
        assertEquals(1, profile(me).optInt("certPlayer"));
        assertNotNull(exactTextView(a.getWindow().getDecorView(), "查看"));
    }

    @Test public void workerCertificationThenViewMasked() {
        int me = TestSupport.newLoggedInUser(uniqueName("打手"), 0);
        TuTuIdentityActivity a = identity();
        // Index 1 picks the second 认证 button, the worker row.
        tapExactText(a, "认证", 1);
        verifyForm("个人打手认证", "李四", TestSupport.ID_CARD, "提交认证");
        assertTrue(TestSupport.await(() -> profile(me).optInt("certWorker") == 1));
        assertEquals("李四", profile(me).optString("realName"));
        // 查看 on the worker row (once the reply reaches the screen): real name and the masked ID number
        assertTrue(TestSupport.await(() -> TestSupport.exactTextView(a.getWindow().getDecorView(), "查看", 1) != null));
        tapExactText(a, "查看", 1);
        // The masked ID keeps its first four and last four characters with ten asterisks between,
        // eighteen characters in all.
        assertTrue(latestDialogText().contains("实名姓名：李四") && latestDialogText().contains("身份证号：1101**********1234"));
    }

    @Test public void workerCertificationRefusedStaysUncertified() {
        TestSupport.newUserInRole(uniqueName("拒绝"), true, false);
        TuTuIdentityActivity a = identity();
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("查看")));
        // The session is switched to an unknown id after the page has loaded, so the server
        // refuses the request.
        Session.login(TestSupport.ctx(), 987654321);                    // an account the server does not know
        tapExactText(a, "认证");
        assertTrue(TestSupport.await(() -> latestDialogText().contains("用户不存在")));
        // The refusal leaves the checked entry of the tutu model Session state at 0.
        assertEquals(0, com.ixnerex.app.tutu.model.Session.state[1]);
    }

    @Test public void realNameReplyAfterLeavingShowsNothing() {
        int me = TestSupport.newLoggedInUser(uniqueName("离开"), 0);
        TuTuIdentityActivity a = identity();
        tapExactText(a, "认证");
        View form = latestDialogView();
        // Submitting and finishing both run while the test holds the monitor of the server's
        // store, so any server code that locks that store waits until the activity is already
        // finishing.
        synchronized (TestSupport.server().store) {                     // the reply comes after the screen closed
            verifyForm("实名认证", "张三", TestSupport.ID_CARD, "提交认证");
            a.finish();
        }
        // The progress text disappearing shows the reply was handled; the server and the local
        // model both keep the name, but no success dialog is shown for the closed screen.
        assertTrue(TestSupport.await(() -> TestSupport.find(form, "核验中…") == null));
        assertEquals("张三", profile(me).optString("realName"));
        assertEquals("张三", com.ixnerex.app.tutu.model.Session.realName);   // kept locally all the same
        assertFalse(latestDialogText().contains("实名认证成功"));
    }

    @Test public void studioCertificationTakesDepositFromBalance() {
        int me = TestSupport.newLoggedInUser(uniqueName("工作室"), 0);
        TuTuIdentityActivity a = identity();
        tapExactText(a, "认证", 2);
        // With no balance the studio deposit fails, and certStudio stays 0.
        verifyForm("打手工作室认证", "王五", TestSupport.ID_CARD, "核验并缴纳保证金");
        assertTrue(TestSupport.await(() -> latestDialogText().contains("余额不足")));
        assertEquals(0, profile(me).optInt("certStudio"));
        // now real-name verified: the next try goes straight to the deposit
        fundUser(me, 1200);
        TuTuIdentityActivity b = identity();
        assertTrue(TestSupport.await(() -> TestSupport.text(b).contains("¥1200.00")));
        // After the earlier real-name step the studio row's 认证 button is second rather than third,
        // so index 1 selects it now.
        tapExactText(b, "认证", 1);
        assertTrue(TestSupport.await(() -> latestDialogText().contains("打手工作室认证成功（已缴保证金¥1000）")));
        JSONObject p = profile(me);
        assertEquals(1, p.optInt("certStudio"));
        // 1200 − 1000 leaves 200 in money and puts 1000 into deposit, which the page then shows as
        // ¥1000.00.
        assertEquals(200, p.optDouble("money"), 0.001);
        assertEquals(1000, p.optDouble("deposit"), 0.001);
        assertTrue(TestSupport.await(() -> TestSupport.text(b).contains("¥1000.00")));
    }

    @Test public void switchIdentityToCertifiedRole() {
        int me = TestSupport.newLoggedInUser(uniqueName("切换"), 0);
        // Real-name and worker identity are seeded straight on the server, and logging in again
        // makes the identity page load them, so the worker row shows a 切换 button.
        HttpApi.realnameResult(TestSupport.ctx(), me, "赵六", TestSupport.ID_CARD);
        HttpApi.identitySave(TestSupport.ctx(), me, "auth_dashou", "赵六", TestSupport.ID_CARD, "", "", 0, -1);
        TestSupport.login(me);
        TuTuIdentityActivity a = identity();
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("使用中")));
        tapExactText(a, "切换");
        // An immediate toast confirms the request went out, and the result toast and curIdentity 1
        // come once the server replies.
        assertEquals("正在切换…", latestToast());
        assertTrue(TestSupport.await(() -> latestToast().equals("已切换为「个人打手」")));
        assertEquals(1, profile(me).optInt("curIdentity"));
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("个人打手 · 已认证")));
    }

    // ------------------------------------------------------------------ merchant onboarding

    @Test public void merchantApplicationManualPathAfterOcrFails() throws Exception {
        TestSupport.newLoggedInUser(uniqueName("商家"), 0);
        TuTuIdentityActivity idc = identity();
        tapExactText(idc, "认证", 3);
        Activity a = openStarted(idc, TuTuMerchantApplyActivity.class);
        // With the form empty, the fee button reports the first missing field; with a name and
        // only "9144" as licence number it still starts nothing.
        tapExactText(a, "2000");
        assertEquals("请输入经营者姓名", latestToast());
        labelledInput(a, "经营者").setText("王老板");
        labelledInput(a, "营业执照").setText("9144");
        tapExactText(a, "2000");
        assertNull(shadowOf(a).getNextStartedActivity());
        // licence photo from the gallery: the OCR stand-in reads nothing
        ImageView preview = firstViewOf(a.getWindow().getDecorView(), ImageView.class);
        ViewGroup sec = (ViewGroup) preview.getParent();
        sec.getChildAt(sec.indexOfChild(preview) + 1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File img = new File(a.getCacheDir(), "lic.png");
        // A four-byte file is enough for the picker result; the image recognition that follows
        // reports failure, leaving the licence number to be typed.
        try (FileOutputStream o = new FileOutputStream(img)) { o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'}); }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals("已选择营业执照图片", latestToast());
        assertTrue(TestSupport.await(() -> latestToast().equals("自动识别失败，请手动填写")));
        labelledInput(a, "营业执照").setText("91440300MA5XXXX12Y");
        // Choosing the 账号交易 category changes the fee button to 5000, and that button checks the
        // party fields, all four of which must be filled.
        tapExactText(a, "账号交易\n¥5000");
        labelledInput(a, "名称／姓名").setText("王老板商行");
        labelledInput(a, "证件号码").setText("91440300MA5XXXX12Y");
        tapExactText(a, "5000");
        assertEquals("请填写完整的乙方资料（名称/证件号/地址/电话）", latestToast());
        labelledInput(a, "联系地址").setText("深圳市南山区1号");
        labelledInput(a, "联系电话").setText("13900000000");
        tapExactText(a, "5000");
        // The settlement agreement is started with the chosen fee, category and party name, and
        // the application page finishes.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TuTuSettleAgreementActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5000, i.getIntExtra("fee", 0));
        assertEquals("账号交易", i.getStringExtra("cat"));
        assertEquals("王老板商行", i.getStringExtra("name"));
        assertTrue(a.isFinishing());
    }

    @Test public void settleAgreementFromServerThenDeposit() {
        TestSupport.newLoggedInUser(uniqueName("协议"), 0);
        Intent i = new Intent().putExtra("name", "王老板商行").putExtra("idno", "91440300MA5XXXX12Y")
                .putExtra("address", "深圳市南山区1号").putExtra("phone", "13900000000").putExtra("fee", 2000).putExtra("cat", "代练陪练");
        TuTuSettleAgreementActivity a = openActivity(TuTuSettleAgreementActivity.class, i);
        // The agreement text comes from the server, so the page is polled until its number with
        // the RZ prefix appears.
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("协议编号：RZ")));
        assertTrue(TestSupport.text(a).contains("乙方：王老板商行（证件号码：91440300MA5XXXX12Y）"));
        TestSupport.click(a, "阅读完成后点此同意并继续");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation repeats the agreement number, and confirming starts payment of a
        // deposit equal to the fee.
        assertTrue(shadowOf(d).getMessage().toString().contains("协议编号 RZ"));
        confirmLatestAlertDialog();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(TuTuPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("deposit", pay.getStringExtra("action"));
        assertEquals(2000, pay.getDoubleExtra("amount", 0), 0.001);
        // refId joins ID number, name and category with "|".
        assertEquals("91440300MA5XXXX12Y|王老板商行|代练陪练", pay.getStringExtra("refId"));
        assertTrue(a.isFinishing());
        // logged out: the server refuses, and the agree button stays off
        TestSupport.logout();
        TuTuSettleAgreementActivity b = openActivity(TuTuSettleAgreementActivity.class, i);
        assertTrue(TestSupport.await(() -> TestSupport.text(b).contains("协议生成失败：请先登录")));
        assertFalse(TestSupport.find(b.getWindow().getDecorView(), "阅读完成后点此同意并继续").isEnabled());
    }

    // ------------------------------------------------------------------ invite codes

    private static String code(int uid) { return profile(uid).optString("inviteCode"); }

    @Test public void inviteCodePageAndBindUpline() {
        int up = TestSupport.newUser("上级");
        int me = TestSupport.newLoggedInUser(uniqueName("下级"), 0);
        TuTuMainActivity m = mine();
        TestSupport.click(m, "邀请码");
        Activity a = openStarted(m, TuTuInviteActivity.class);
        // The page shows the user's own code and 未填写 while no upline is bound.
        assertTrue(TestSupport.text(a).contains(code(me)) && TestSupport.text(a).contains("未填写"));
        EditText et = firstViewOf(a.getWindow().getDecorView(), EditText.class);
        // Input of only spaces counts as empty.
        et.setText("  ");
        TestSupport.click(a, "绑定上级邀请码");
        assertEquals("邀请码不能为空", latestToast());
        et.setText(code(up));
        TestSupport.click(a, "绑定上级邀请码");
        assertEquals("绑定成功", latestToast());
        assertNotNull(exactTextView(a.getWindow().getDecorView(), code(up)));
        assertEquals(code(up), profile(me).optString("upCode"));
        // Once an upline is bound, binding again is refused and directs the user to apply for
        // review.
        TestSupport.click(a, "绑定上级邀请码");
        assertEquals("已绑定上级邀请码，如需修改请申请平台审核", latestToast());
    }

    @Test public void applyToChangeUpline() {
        int up = TestSupport.newUser("旧上级"), up2 = TestSupport.newUser("新上级");
        int me = TestSupport.newLoggedInUser(uniqueName("申请"), 0);
        // The old upline is bound directly on the server, and logging in again makes the invite
        // page load that binding.
        HttpApi.appActionObj(TestSupport.ctx(), me, "bindInvite", "code", code(up));
        TestSupport.login(me);
        Activity a = openActivity(TuTuInviteActivity.class);
        TextView bind = TestSupport.find(a.getWindow().getDecorView(), "绑定上级邀请码");
        ViewGroup box = (ViewGroup) bind.getParent();
        // The change-request link is the sibling right after the bind button, and it needs a new
        // code typed into the page's first EditText.
        View link = box.getChildAt(box.indexOfChild(bind) + 1);
        link.performClick();
        assertEquals("请先在上方输入新的上级邀请码", latestToast());
        firstViewOf(a.getWindow().getDecorView(), EditText.class).setText(code(up2));
        link.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the new code, and after confirming the profile shows 待审核 while
        // upCode still holds the old upline.
        assertTrue(shadowOf(d).getMessage().toString().contains(code(up2)));
        confirmLatestAlertDialog();
        assertTrue(TestSupport.await(() -> latestToast().equals("已提交平台审核")));
        assertTrue(TestSupport.text(a).contains("修改申请审核中：新上级 " + code(up2)));
        JSONObject p = profile(me);
        assertEquals("待审核", p.optString("inviteApplyStatus"));
        assertEquals(code(up), p.optString("upCode"));
    }
}
