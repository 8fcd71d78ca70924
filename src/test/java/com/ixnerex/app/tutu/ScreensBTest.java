package com.ixnerex.app.tutu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixnerex.app.Api;
import com.ixnerex.app.LoginActivity;
import com.ixnerex.app.R;
import com.ixnerex.app.TestSupport;
import com.ixnerex.app.tutu.model.MockData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Documents, messages, account safety, notices/ads, notification switches and the start-up joins. */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {
    @Before public void setUp() { TestSupport.server(); }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return open(c, i);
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

    private static String toast() { String t = ShadowToast.getTextOfLatestToast(); return t == null ? "" : t; }

    /** 设置登录密码 → 获取验证码 → agreement; agree sends the code, refuse sends none. */
    private void confirmThenCode(boolean agree) throws Exception {
        TestSupport.logout();
        LoginActivity login = open(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_set_password).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        edit(d, "请输入手机号").setText("13912345678");
        TestSupport.click(d, "获取验证码");
        Intent i = shadowOf(login).getNextStartedActivityForResult().intent;
        TuTuDocActivity doc = open(TuTuDocActivity.class, i);
        TestSupport.click(doc, agree ? "同意并继续" : "不同意");
        assertTrue(doc.isFinishing());
        ShadowToast.reset();
        shadowOf(login).receiveResult(i, shadowOf(doc).getResultCode(), null);
        if (agree) assertTrue(TestSupport.await(() -> toast().contains("验证码")));
        else { Thread.sleep(500); TestSupport.idle(); assertEquals("", toast()); }
    }

    @Test public void agreementAgreeSendsCode() throws Exception { confirmThenCode(true); }

    @Test public void agreementRefuseSendsNoCode() throws Exception { confirmThenCode(false); }

    @Test public void settingsDocumentsShowTheirText() {
        TestSupport.login(TestSupport.newUser("docs"));
        for (String[] e : new String[][]{{"用户协议", "user_agreement"}, {"消费者权益", "consumer_rights"}, {"隐私政策", "privacy_policy"}}) {
            TuTuSettingsActivity s = open(TuTuSettingsActivity.class, new Intent());
            TestSupport.click(s, e[0]);
            Activity doc = next(s);
            String body = MockData.cfg("doc_" + e[1]);
            assertTrue(e[1], body.length() > 0);
            assertTrue(TestSupport.await(() -> TestSupport.text(doc).contains(body.split("\n")[0])));
        }
    }

    @Test public void messageListShowsConversationAndOpensChat() {
        int me = TestSupport.newUser("me"), peer = TestSupport.newUser("peerB");
        TestSupport.login(me);
        Api.sendMessage(TestSupport.ctx(), peer, me, "hello from B");
        TuTuMessageCenterActivity mc = open(TuTuMessageCenterActivity.class, new Intent());
        assertTrue(TestSupport.await(() -> TestSupport.text(mc).contains("hello from B")));
        assertTrue(TestSupport.text(mc).contains("平台客服"));
        TestSupport.click(mc, "peerB");
        Intent chat = shadowOf(mc).getNextStartedActivity();
        assertEquals(TuTuChatActivity.class.getName(), chat.getComponent().getClassName());
        TuTuChatActivity c = open(TuTuChatActivity.class, chat);
        assertTrue(TestSupport.await(() -> TestSupport.text(c).contains("hello from B")));
    }

    @Test public void accountSafeSetsLoginPasswordAndOpensEntries() {
        int me = TestSupport.newUser("safe");
        TestSupport.login(me);
        String phone = TestSupport.phoneOf(me);
        TuTuAccountSafeActivity a = open(TuTuAccountSafeActivity.class, new Intent());
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains(phone.substring(phone.length() - 4))));
        TestSupport.click(a, "支付密码");
        assertEquals(TuTuPayPwdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(a, "提现账户");
        assertEquals(TuTuFundBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(a, "登录密码");
        Dialog d = ShadowDialog.getLatestDialog();
        TestSupport.click(d.getWindow().getDecorView(), "获取验证码");
        assertTrue(TestSupport.await(() -> toast().contains("验证码：")));
        edit(d.getWindow().getDecorView(), "短信验证码").setText(toast().replaceAll(".*验证码：", "").trim());
        edit(d.getWindow().getDecorView(), "设置新密码（至少4位）").setText("newpw9");
        TestSupport.click(d.getWindow().getDecorView(), "确认设置");
        assertTrue(TestSupport.await(() -> toast().contains("登录密码设置成功")));
        assertEquals(me, Api.login(TestSupport.ctx(), phone, "newpw9"));
    }

    @Test public void articleShowsBodyOrLoadsUrl() {
        Activity host = open(Activity.class, new Intent());
        TuTuArticleActivity.start(host, "十倍保底", "保障计划", "第一章 总则\n\n赔付说明");
        Activity a = next(host);
        assertTrue(TestSupport.text(a).contains("十倍保底\n保障计划\n第一章 总则\n"));
        assertTrue(TestSupport.text(a).contains("赔付说明"));
        TuTuArticleActivity.start(host, "公告", "2024-01-01", "http://127.0.0.1:1/n/1");
        Activity w = next(host);
        WebView web = findWeb(w.getWindow().getDecorView());
        assertEquals("http://127.0.0.1:1/n/1", shadowOf(web).getLastLoadedUrl());
    }

    private static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWeb(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test public void adDetailShowsFieldsAndOpensLink() {
        Activity host = open(Activity.class, new Intent());
        TuTuAdDetailActivity.start(host, "周末特惠", "全场九折", 2, "活动期间下单立减", "http://127.0.0.1:1/ad");
        Activity a = next(host);
        String t = TestSupport.text(a);
        assertTrue(t, t.contains("周末特惠") && t.contains("全场九折") && t.contains("活动期间下单立减"));
        TestSupport.click(a, "立即前往");
        assertEquals("http://127.0.0.1:1/ad", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void notifySwitchesGateTheNotification() {
        TuTuNotifyActivity a = open(TuTuNotifyActivity.class, new Intent());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.click(a, "新消息通知");
        BadgeHelper.set(a, 7);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        TestSupport.click(a, "新消息通知");
        BadgeHelper.set(a, 8);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void mainStartLoadsBootstrapAndPollsUnread() {
        int me = TestSupport.newUser("starter"), peer = TestSupport.newUser("pinger");
        com.ixnerex.app.Session.login(TestSupport.ctx(), me);
        open(TuTuMainActivity.class, new Intent());
        assertTrue(TestSupport.await(() -> "starter".equals(MockData.profile().optString("nickname"))));
        Api.sendMessage(TestSupport.ctx(), peer, me, "ping");
        assertTrue(TestSupport.await(() -> MsgCenter.unreadFrom(peer) == 1));
    }
}
