/*
 * Robolectric tests drive the login screen through its privacy agreement dialog, the agreement and
 * policy documents, password login, SMS-code login that registers unknown numbers, setting a
 * password by SMS code, and automatic login from system properties. Before each test the test
 * server is up and no user is logged in. open then writes the agreement flag into the "zyt"
 * preferences before the activity is created, so it chooses whether the dialog appears on entry.
 * agreed and getCode string together the multi-screen steps the tests share, and assertMain checks
 * the hand-off to the main screen once login succeeds.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.editWithHintStarting;
import static com.ixnerex.app.TestSupport.latestDialogView;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.tapExactText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixnerex.app.tutu.TuTuDocActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.model.MockData;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login screen jobs J03–J08. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Runs before every test so each one starts with the test server running and an empty session;
     * j07 and j08 depend on the user id reading 0 unless a login actually happens.
     */
    @Before public void setUp() {
        TestSupport.server();
        TestSupport.logout();
    }

    private static LoginActivity open(boolean agreedBefore, Intent i) {
        // commit writes synchronously, so the flag is already stored when the activity's creation
        // reads it: false makes the agreement dialog appear on entry, true suppresses it (the end
        // of j03 checks this).
        TestSupport.ctx().getSharedPreferences("zyt", 0).edit().putBoolean("privacy_agreed", agreedBefore).commit();
        return TestSupport.openActivity(LoginActivity.class, i);
    }

    /** A login page with the agreement accepted through the tick. */
    private static LoginActivity agreed() {
        LoginActivity a = open(true, new Intent());
        // Even with the stored flag true, tapping the tick brings up the agreement dialog, and its
        // 同意 button is what sets the tick, matching the ◉ that j03 asserts.
        a.findViewById(R.id.cb_agree).performClick();
        tapExactText(latestDialogView(), "同意");
        return a;
    }

    private static void assertMain(Activity a) {
        // A successful login must start the main screen with FLAG_ACTIVITY_CLEAR_TASK and finish
        // the login activity, so the login page is gone from the back stack.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TuTuMainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    /** 获取验证码 → agreement page → 同意并继续 → the debug code the stand-in SMS service gives back. */
    private static String getCode(LoginActivity a, View d, String phone) {
        editWithHintStarting(d, "请输入手机号").setText(phone);
        tapExactText(d, "获取验证码");
        // Asking for a code does not send one straight away: the user agreement page is first
        // started for a result, and the code request goes out only after that result is delivered.
        Intent doc = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("user_agreement", doc.getStringExtra("key"));
        TuTuDocActivity page = TestSupport.openActivity(TuTuDocActivity.class, doc);
        TestSupport.click(page, "同意并继续");
        // Clearing toasts here makes the await below match only a toast raised after the agreement
        // result came back, not an older one.
        ShadowToast.reset();
        shadowOf(a).receiveResult(doc, shadowOf(page).getResultCode(), null);
        // The code arrives asynchronously, so the test polls until a toast with the debug-code
        // prefix appears.
        assertTrue(TestSupport.await(() -> latestToast().startsWith("（未配置短信服务）调试验证码：")));
        // Moving the main looper clock forward one second lets the resend countdown tick once,
        // which is why "59s 后重发" must be visible afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(TestSupport.find(d, "59s 后重发"));
        // The code is everything after the full-width colon: a toast ending in "：482913" yields
        // "482913".
        return latestToast().substring(latestToast().indexOf('：') + 1);
    }

    /**
     * Covers refusing the dialog, buttons blocked while unticked, the tick toggling both ways, and
     * the flag persisting across openings.
     */
    @Test public void j03AgreementDialogAndTick() {
        LoginActivity a = open(false, new Intent());
        assertNotNull(TestSupport.find(latestDialogView(), "服务协议和隐私政策"));
        // Refusing the agreement closes the login screen.
        TestSupport.click(latestDialogView(), "不同意");
        assertTrue(a.isFinishing());

        a = open(false, new Intent());
        a.findViewById(R.id.btn_phone_login).performClick();
        // With nothing agreed, a login button shows the warning toast and opens the agreement
        // dialog again, which is the dialog the next step accepts.
        assertEquals("请先阅读并同意《服务协议》和《隐私协议》", latestToast());
        tapExactText(latestDialogView(), "同意");
        TextView tick = a.findViewById(R.id.cb_agree);
        assertEquals("◉", tick.getText().toString());
        assertTrue(TestSupport.ctx().getSharedPreferences("zyt", 0).getBoolean("privacy_agreed", false));
        // Removing the tick blocks the other login button too, even though the preference was
        // stored as agreed.
        tick.performClick();
        assertEquals("○", tick.getText().toString());
        ShadowToast.reset();
        a.findViewById(R.id.btn_wechat_login).performClick();
        assertEquals("请先阅读并同意《服务协议》和《隐私协议》", latestToast());

        // Comparing dialog identity shows that opening with the stored flag true created no new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        a = open(true, new Intent()); // agreed before: no dialog on entry
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test public void j04Documents() {
        String[][] docs = {{"user_agreement", "用户协议"}, {"privacy_policy", "隐私政策"}};
        LoginActivity a = open(false, new Intent());
        TextView body = (TextView) TestSupport.find(latestDialogView(), "请您务必审慎阅读");
        // The clickable spans in the dialog body are the in-text document links; clicking each one
        // plus the two footer links queues four document activity starts.
        ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
        for (ClickableSpan l : links) l.onClick(body);
        a.findViewById(R.id.txt_service).performClick();
        a.findViewById(R.id.txt_privacy).performClick();
        Spanned sp = (Spanned) body.getText();
        // Span order in the text decides which key is started first: if the first span covers
        // 《用户协议》 then first is 0 and the expected keys are 0,1,0,1, otherwise 1,0,0,1.
        int first = sp.subSequence(sp.getSpanStart(links[0]), sp.getSpanEnd(links[0])).toString().equals("《用户协议》") ? 0 : 1;
        for (int n : new int[]{first, 1 - first, 0, 1}) {
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(docs[n][0], i.getStringExtra("key"));
            TuTuDocActivity doc = TestSupport.openActivity(TuTuDocActivity.class, i);
            // The expected heading is the first line of the configured text "doc_<key>"; the
            // document page loads it asynchronously, so the next check polls.
            String head = MockData.cfg("doc_" + docs[n][0]).split("\n")[0];
            assertTrue(TestSupport.await(() -> TestSupport.text(doc).contains(head)));
            assertTrue(TestSupport.text(doc).contains(docs[n][1]));
        }
    }

    @Test public void j05PasswordLogin() {
        int uid = TestSupport.newUser("pwdlogin");
        String phone = TestSupport.phoneOf(uid);
        LoginActivity a = agreed();
        // Each row holds a phone, a password and the expected toast, from a malformed number
        // through a too-short and a wrong password to the correct one; only the last row should
        // log in.
        String[][] tries = {{"1380", "123456", "请输入正确的手机号"}, {phone, "123", "请输入登录密码"},
                {phone, "654321", "手机号或密码错误"}, {phone, "123456", "登录成功"}};
        for (String[] t : tries) {
            // The password dialog is reopened for every try, so each row starts from a new dialog.
            a.findViewById(R.id.btn_phone_login).performClick();
            View d = latestDialogView();
            assertNotNull(TestSupport.find(d, "密码登录"));
            editWithHintStarting(d, "请输入手机号").setText(t[0]);
            editWithHintStarting(d, "请输入登录密码").setText(t[1]);
            tapExactText(d, "登录");
            assertEquals(t[2], latestToast());
        }
        assertEquals(uid, Session.getUserId(a));
        assertMain(a);
    }

    @Test public void j06SmsLoginRegistersUnknownPhone() {
        // Builds an eight-or-fewer-digit suffix from nanoTime; the second modulo keeps it
        // non-negative, e.g. -5 → -5 + 100000000 = 99999995.
        String phone = "136" + (System.nanoTime() % 100000000L + 100000000L) % 100000000L;
        assertNull(Api.findByPhone(TestSupport.ctx(), phone));
        LoginActivity a = agreed();
        a.findViewById(R.id.btn_wechat_login).performClick();
        View d = latestDialogView();
        assertNotNull(TestSupport.find(d, "未注册将自动注册"));
        // A too-short number is rejected before any agreement page or code request.
        editWithHintStarting(d, "请输入手机号").setText("123");
        tapExactText(d, "获取验证码");
        assertEquals("请输入正确的手机号", latestToast());
        String code = getCode(a, d, phone);
        // A two-digit code is treated the same as an empty one.
        editWithHintStarting(d, "请输入验证码").setText("12");
        tapExactText(d, "登录");
        assertEquals("请输入验证码", latestToast());
        // Picks a six-digit code that is certain to differ from the real one.
        editWithHintStarting(d, "请输入验证码").setText(code.equals("000000") ? "111111" : "000000");
        tapExactText(d, "登录");
        assertTrue(TestSupport.awaitToast("验证码错误或已过期"));

        // A new dialog is opened and both fields are retyped; the code from getCode still logs in
        // after the failed attempt, and the unknown number gets an account.
        a.findViewById(R.id.btn_wechat_login).performClick();
        d = latestDialogView();
        editWithHintStarting(d, "请输入手机号").setText(phone);
        editWithHintStarting(d, "请输入验证码").setText(code);
        tapExactText(d, "登录");
        assertTrue(TestSupport.awaitToast("登录成功"));
        User u = Api.findByPhone(TestSupport.ctx(), phone);
        assertNotNull(u);
        assertEquals(u.id, Session.getUserId(a));
        assertMain(a);
    }

    @Test public void j07SetLoginPasswordBySmsCode() {
        int uid = TestSupport.newUser("setpwd");
        String phone = TestSupport.phoneOf(uid);
        LoginActivity a = open(true, new Intent());
        a.findViewById(R.id.btn_set_password).performClick();
        View d = latestDialogView();
        assertNotNull(TestSupport.find(d, "设置登录密码"));
        String code = getCode(a, d, phone);
        editWithHintStarting(d, "请输入验证码").setText(code);
        // A three-character password is refused on the device with the four-character minimum.
        editWithHintStarting(d, "设置新密码").setText("987");
        TestSupport.click(d, "确认设置");
        assertEquals("新密码至少4位", latestToast());
        editWithHintStarting(d, "设置新密码").setText("9876");
        TestSupport.click(d, "确认设置");
        assertTrue(TestSupport.await(() -> latestToast().equals("登录密码设置成功，请用新密码登录")));
        // Api.login returns the user id on success; the old password must now be refused with a
        // negative value, which is folded to -1 so the exact failure code does not matter.
        assertEquals(uid, Api.login(TestSupport.ctx(), phone, "9876"));
        assertEquals(-1, Api.login(TestSupport.ctx(), phone, "123456") < 0 ? -1 : 0);
        // Setting a password does not log in or leave the login screen.
        assertEquals(0, Session.getUserId(a)); // not logged in afterwards
        assertFalse(a.isFinishing());
    }

    @Test public void j08AutoLoginOfSeedAccount() {
        // auto_login without the phone and password properties leaves the login page open with no
        // login and no screen started.
        LoginActivity a = open(true, new Intent().putExtra("auto_login", true)); // no account set: the login page stays
        assertEquals(0, Session.getUserId(a));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        System.setProperty("ixnerex.autoLoginPhone", "13800000001");
        System.setProperty("ixnerex.autoLoginPassword", "123456");
        try {
            // The properties are read while the activity is being created and cleared in finally
            // so later tests never see them; auto-login succeeds even though the agreement flag is
            // stored as false.
            a = open(false, new Intent().putExtra("auto_login", true));
        } finally {
            System.clearProperty("ixnerex.autoLoginPhone");
            System.clearProperty("ixnerex.autoLoginPassword");
        }
        assertEquals("登录成功", latestToast());
        assertEquals(Api.findByPhone(TestSupport.ctx(), "13800000001").id, Session.getUserId(a));
        assertMain(a);
    }
}
