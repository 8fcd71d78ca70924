/*
 * Drives app screens under Robolectric against the test server: documents, the agreement step
 * before a code is sent, account safety, articles, ads, notification switches and the main
 * screen's start-up. Each test makes its own users and session through TestSupport. It opens
 * activities directly or replays the intent a screen started, and clicks by visible text. Because
 * loads finish later, it polls with await. Checks read toasts, started intents, result codes,
 * shadow notifications, and what Api or MockData hold afterwards.
 */
package com.ixnerex.app.tutu;

import static com.ixnerex.app.TestSupport.editWithHint;
import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.latestDialogView;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.openStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ixnerex.app.Api;
import com.ixnerex.app.LoginActivity;
import com.ixnerex.app.R;
import com.ixnerex.app.TestSupport;
import com.ixnerex.app.tutu.model.MockData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Documents, messages, account safety, notices/ads, notification switches and the start-up joins. */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {
    /**
     * Runs before each test so the shared test server is in place before any user or screen is
     * made.
     */
    @Before public void setUp() { TestSupport.server(); }

    /** 设置登录密码 → 获取验证码 → agreement → 不同意: no code is sent (agreeing: LoginJobsTest.j07). */
    @Test public void agreementRefuseSendsNoCode() throws Exception {
        // Clears any session left by an earlier test so the login screen starts logged out.
        TestSupport.logout();
        LoginActivity login = openActivity(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_set_password).performClick();
        View d = latestDialogView();
        editWithHint(d, "请输入手机号").setText("13912345678");
        TestSupport.click(d, "获取验证码");
        // Getting a code first starts the agreement document for a result. That intent is replayed
        // into a real TuTuDocActivity so the refusal can be sent back as a result.
        Intent i = shadowOf(login).getNextStartedActivityForResult().intent;
        TuTuDocActivity doc = openActivity(TuTuDocActivity.class, i);
        TestSupport.click(doc, "不同意");
        // Refusing closes the document page.
        assertTrue(doc.isFinishing());
        // Toasts are cleared before the result goes back, so the empty-toast check covers only
        // what follows the refusal.
        ShadowToast.reset();
        shadowOf(login).receiveResult(i, shadowOf(doc).getResultCode(), null);
        // Sleeping and then idling leaves time for any send and its toast to happen; an empty
        // latestToast means none appeared.
        Thread.sleep(500);
        TestSupport.idle();
        assertEquals("", latestToast());
    }

    @Test public void settingsDocumentsShowTheirText() {
        TestSupport.login(TestSupport.newUser("docs"));
        // Each pair maps a settings row label to the suffix of its MockData key, e.g. 隐私政策 →
        // doc_privacy_policy.
        for (String[] e : new String[][]{{"用户协议", "user_agreement"}, {"消费者权益", "consumer_rights"}, {"隐私政策", "privacy_policy"}}) {
            TuTuSettingsActivity s = openActivity(TuTuSettingsActivity.class);
            TestSupport.click(s, e[0]);
            Activity doc = openStarted(s);
            String body = MockData.cfg("doc_" + e[1]);
            // An empty body would split to an empty first line, which any screen text contains, so
            // emptiness is ruled out first.
            assertTrue(e[1], body.length() > 0);
            // The first line of the configured body must show once the page has loaded it.
            assertTrue(TestSupport.await(() -> TestSupport.text(doc).contains(body.split("\n")[0])));
        }
    }

    @Test public void accountSafeSetsLoginPasswordAndOpensEntries() {
        int me = TestSupport.newUser("safe");
        TestSupport.login(me);
        String phone = TestSupport.phoneOf(me);
        TuTuAccountSafeActivity a = openActivity(TuTuAccountSafeActivity.class);
        // The screen shows only the phone's last four digits, e.g. 13912345678 → 5678.
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains(phone.substring(phone.length() - 4))));
        TestSupport.click(a, "支付密码");
        // Pay password and withdrawal account rows only start other screens; the class of each
        // started intent is checked.
        assertEquals(TuTuPayPwdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(a, "提现账户");
        assertEquals(TuTuFundBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(a, "登录密码");
        // Login password opens a dialog instead of a screen, so its decor view is searched for
        // fields and buttons.
        Dialog d = ShadowDialog.getLatestDialog();
        TestSupport.click(d.getWindow().getDecorView(), "获取验证码");
        assertTrue(TestSupport.await(() -> latestToast().contains("验证码：")));
        // The code is read from the toast by stripping everything up to 验证码：, e.g. a toast ending
        // 验证码：1234 gives 1234.
        editWithHint(d.getWindow().getDecorView(), "短信验证码").setText(latestToast().replaceAll(".*验证码：", "").trim());
        editWithHint(d.getWindow().getDecorView(), "设置新密码（至少4位）").setText("newpw9");
        TestSupport.click(d.getWindow().getDecorView(), "确认设置");
        assertTrue(TestSupport.await(() -> latestToast().contains("登录密码设置成功")));
        // Logging in with the new password must return this same user id, so the password was
        // stored on the server.
        assertEquals(me, Api.login(TestSupport.ctx(), phone, "newpw9"));
    }

    @Test public void articleShowsBodyOrLoadsUrl() {
        Activity host = openActivity(Activity.class);
        // A plain body is shown as text, with title, subtitle and body each on its own line in
        // that order.
        TuTuArticleActivity.start(host, "十倍保底", "保障计划", "第一章 总则\n\n赔付说明");
        Activity a = openStarted(host);
        assertTrue(TestSupport.text(a).contains("十倍保底\n保障计划\n第一章 总则\n"));
        assertTrue(TestSupport.text(a).contains("赔付说明"));
        // With a URL as the third argument, the page loads it in a WebView instead of showing it
        // as text.
        TuTuArticleActivity.start(host, "公告", "2024-01-01", "http://127.0.0.1:1/n/1");
        Activity w = openStarted(host);
        WebView web = firstViewOf(w.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1:1/n/1", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void adDetailShowsFieldsAndOpensLink() {
        Activity host = openActivity(Activity.class);
        TuTuAdDetailActivity.start(host, "周末特惠", "全场九折", 2, "活动期间下单立减", "http://127.0.0.1:1/ad");
        Activity a = openStarted(host);
        String t = TestSupport.text(a);
        assertTrue(t, t.contains("周末特惠") && t.contains("全场九折") && t.contains("活动期间下单立减"));
        TestSupport.click(a, "立即前往");
        // 立即前往 starts an intent whose data is the link given to start.
        assertEquals("http://127.0.0.1:1/ad", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void notifySwitchesGateTheNotification() {
        TuTuNotifyActivity a = openActivity(TuTuNotifyActivity.class);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first click switches new-message notices off, so badge 7 posts nothing. The second
        // click switches them on, and badge 8 posts exactly one notification.
        TestSupport.click(a, "新消息通知");
        BadgeHelper.set(a, 7);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        TestSupport.click(a, "新消息通知");
        BadgeHelper.set(a, 8);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void mainStartLoadsBootstrapAndPollsUnread() {
        int me = TestSupport.newUser("starter"), peer = TestSupport.newUser("pinger");
        // The session is set before TuTuMainActivity opens, so its start-up load runs for this
        // user.
        com.ixnerex.app.Session.login(TestSupport.ctx(), me);
        openActivity(TuTuMainActivity.class);
        // The start-up load fills the MockData profile; the nickname 'starter' shows it arrived.
        assertTrue(TestSupport.await(() -> "starter".equals(MockData.profile().optString("nickname"))));
        // This message is sent after start-up, so unreadFrom reaching 1 shows the unread count is
        // polled again.
        Api.sendMessage(TestSupport.ctx(), peer, me, "ping");
        assertTrue(TestSupport.await(() -> MsgCenter.unreadFrom(peer) == 1));
    }
}
