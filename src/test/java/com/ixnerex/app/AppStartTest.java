/*
 * Robolectric tests of app startup against the test server that TestSupport.server prepares before
 * each test. everyDeclaredScreenOpens logs in the seed account, publishes an order and picks goods
 * to feed the screens that need extras. It then reads every activity from AndroidManifest.xml and
 * starts each one from a fresh host, collecting failures instead of stopping at the first.
 * splashToLoginThenFiveTabs walks Splash, Main and Login, logs in by password and switches through
 * the tab bar. open and next are the shared steps that launch a started intent and fetch it.
 */
package com.ixnerex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixnerex.app.tutu.*;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: every declared screen opens; Splash → Main → Login → the five tabs (the auto-login hook: LoginJobsTest.j08). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Seed account credentials used by both tests; the login asserts fail if the test server has
     * no such account.
     */
    private static final String PHONE = "13800000001", PWD = "123456";
    private final Context ctx = TestSupport.ctx();

    @Before public void setUp() { TestSupport.server(); }

    /**
     * Builds the activity named by the intent, makes it visible and waits until it shows some
     * text. The sleep and idle then let results posted by background loads land before the caller
     * asserts.
     */
    private static Activity open(Intent i) throws Exception {
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, i).setup().visible().get();
        TestSupport.await(() -> TestSupport.text(a).length() > 0);
        Thread.sleep(200); // lets background loads post their results
        TestSupport.idle();
        return a;
    }

    /**
     * Returns the intent the activity last started and fails with the activity's name when it
     * started nothing.
     */
    private static Intent next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        return i;
    }

    /** Each activity of the manifest, started as its callers start it, shows a first screen on the seed account. */
    @Test public void everyDeclaredScreenOpens() throws Exception {
        int uid = Api.login(ctx, PHONE, PWD);
        assertTrue(uid > 0);
        TestSupport.login(uid);
        Goods g = null, skin = null;
        // The first goods in section 皮肤道具 becomes skin and the first goods of any other section
        // becomes g; both must exist.
        for (Goods x : MockData.goods()) {
            if ("皮肤道具".equals(x.section)) { if (skin == null) skin = x; } else if (g == null) g = x;
        }
        assertNotNull(g);
        assertNotNull(skin);
        final Goods plat = g, sk = skin;
        String club = MockData.clubs().get(0).name;
        // This published order's id feeds the order detail screens.
        int oid = (int) Api.publishOrder(ctx, uid, "开屏测试单", "王者荣耀", "代练", 10, "", "");
        assertTrue(oid > 0);
        // The peer user for the chat screens comes from the server.
        int peer = Api.platformUserId();
        // Keys are simple class names and must match the names cut from the manifest; a screen
        // without an entry is launched by its static start(Context) or by a plain intent.
        Map<String, Consumer<Activity>> starters = new HashMap<>();
        starters.put("TuTuGoodsDetailActivity", h -> TuTuGoodsDetailActivity.start(h, plat.id));
        starters.put("TuTuPlatDetailActivity", h -> TuTuPlatDetailActivity.start(h, plat.id));
        starters.put("TuTuSkinDetailActivity", h -> TuTuSkinDetailActivity.start(h, sk.id));
        // A single SKU with stock 5 is enough for the spec picker to show a selectable spec.
        starters.put("TuTuSkuSelectActivity", h -> TuTuSkuSelectActivity.start(h, sk.cloudId, uid, sk.title, "",
                "[{\"id\":1,\"name\":\"标准\",\"price\":10,\"stock\":5,\"image\":\"\"}]", false));
        starters.put("TuTuOrderDetailActivity", h -> TuTuOrderDetailActivity.start(h, String.valueOf(oid)));
        starters.put("TuTuChatActivity", h -> TuTuChatActivity.start(h, "平台客服", peer));
        starters.put("TuTuClubHomeActivity", h -> TuTuClubHomeActivity.start(h, club));
        starters.put("TuTuClubGoodsActivity", h -> TuTuClubGoodsActivity.start(h, club));
        starters.put("TuTuDarenHomeActivity", h -> TuTuDarenHomeActivity.start(h, MockData.darens().get(0).name));
        starters.put("TuTuPayActivity", h -> TuTuPayActivity.start(h, "deposit", 2000, "110101199001011234|张三|代练陪练"));
        starters.put("TuTuFundRecordsActivity", h -> TuTuFundRecordsActivity.start(h, "recharge"));
        starters.put("TuTuFinanceDetailActivity", h -> TuTuFinanceDetailActivity.start(h, ""));
        starters.put("TuTuRankSearchActivity", h -> TuTuRankSearchActivity.start(h, "商家"));
        starters.put("TuTuSearchActivity", h -> TuTuSearchActivity.start(h, "代练陪练"));
        starters.put("TuTuArticleActivity", h -> TuTuArticleActivity.start(h, "十倍保底", "掌易游平台保障计划", ""));
        starters.put("TuTuAdDetailActivity", h -> TuTuAdDetailActivity.start(h, "活动", "说明", 0, "正文", ""));
        starters.put("TuTuSettleAgreementActivity", h -> TuTuSettleAgreementActivity.start(h, "张三",
                "110101199001011234", "北京市", PHONE, 2000, "代练陪练"));
        starters.put("TuTuRichEditActivity", h -> TuTuRichEditActivity.startForResult(h, "<p>介绍</p>", 2003));
        starters.put("TuTuDocActivity", h -> TuTuDocActivity.start(h, "user_agreement", "用户协议"));
        starters.put("OrderDetailActivity", h -> h.startActivity(new Intent(h, OrderDetailActivity.class).putExtra("orderId", oid)));
        starters.put("PrivateChatActivity", h -> h.startActivity(new Intent(h, PrivateChatActivity.class).putExtra("peer", peer)));
        starters.put("RecordListActivity", h -> h.startActivity(new Intent(h, RecordListActivity.class).putExtra("kind", "commission")));
        starters.put("MyReceivedActivity", h -> h.startActivity(new Intent(h, MyReceivedActivity.class).putExtra("status", "grabbed")));

        // The default handler collects exceptions from background threads so that a crash in a
        // screen's load counts against that screen; the old handler is restored in finally.
        List<Throwable> background = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> background.add(e));
        List<String> failed = new ArrayList<>();
        // The pattern matches only activity names starting with a dot, and the captured part is
        // appended to com.ixnerex.app to form the class name.
        Matcher m = Pattern.compile("<activity\\s+android:name=\"\\.([\\w.]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        int count = 0;
        try {
            while (m.find()) {
                String cls = "com.ixnerex.app." + m.group(1), name = cls.substring(cls.lastIndexOf('.') + 1);
                count++;
                try {
                    // A fresh host for each screen means getNextStartedActivity returns only this
                    // screen's launch.
                    Activity host = TestSupport.openActivity(Activity.class);
                    Consumer<Activity> s = starters.get(name);
                    if (s != null) s.accept(host);
                    else try { // the screen's own start(Context) helper, else a plain intent
                        // Reflection calls a static start(Context). Only NoSuchMethodException
                        // falls back to a plain intent; an exception from inside start reaches the
                        // outer catch and is recorded.
                        Class.forName(cls).getMethod("start", Context.class).invoke(null, host);
                    } catch (NoSuchMethodException e) {
                        host.startActivity(new Intent().setClassName(ctx, cls));
                    }
                    Activity a = open(next(host));
                    // The opened activity must be exactly the declared class and must show text;
                    // only the splash screen is allowed to be blank.
                    if (!a.getClass().getName().equals(cls)) failed.add(name + ": opened " + a.getClass().getName());
                    else if (TestSupport.text(a).isEmpty() && !(a instanceof SplashActivity)) failed.add(name + ": no text");
                } catch (Throwable e) {
                    failed.add(name + ": " + e);
                }
                // Only one background exception is charged per screen, and any further ones are
                // reported against later screens.
                if (!background.isEmpty()) failed.add(name + ": background " + background.remove(0));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // The count guard makes the test fail if the pattern stops matching the manifest, instead
        // of passing with nothing checked.
        assertTrue("manifest lists " + count, count > 70);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /** J01, J02, J05: Splash → Main → Login; password login; the five tabs each build their view. */
    @Test public void splashToLoginThenFiveTabs() throws Exception {
        // The splash screen starts nothing at first; idling the main looper for 2200 ms runs its
        // delayed step, which finishes it and starts Main.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertTrue(splash.isFinishing());
        Intent toMain = next(splash);
        // right before the check: an earlier test's unread poller (MsgCenter) may have set the static uid
        TestSupport.logout();
        // With no logged-in user, Main finishes at once and starts Login.
        Activity main = TestSupport.openActivity(TuTuMainActivity.class, toMain);
        assertTrue(main.isFinishing());
        Activity login = open(next(main));
        assertTrue(login instanceof LoginActivity);

        // first launch: the agreement dialog; 同意 ticks ◉
        TestSupport.tapExactText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        // Accepting the agreement shows ◉ in the checkbox view.
        assertEquals("◉", ((TextView) login.findViewById(R.id.cb_agree)).getText().toString());
        TestSupport.click(login, "密码登录");
        // The password login form opens in a dialog, so its fields are found in the dialog's decor
        // view.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.editWithHint(d, "请输入手机号").setText(PHONE);
        TestSupport.editWithHint(d, "请输入登录密码").setText(PWD);
        TestSupport.tapExactText(d, "登录");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Logging in again must return the same user id as the one stored in the Session.
        assertEquals(Api.login(ctx, PHONE, PWD), Session.getUserId(ctx));
        assertTrue(login.isFinishing());

        Activity home = open(next(login));
        assertTrue(home instanceof TuTuMainActivity);
        assertFalse(home.isFinishing());
        View bar = home.findViewById(R.id.tutu_tabbar), content = home.findViewById(R.id.tutu_tab_content);
        // Each pair is a tab label and a text that only that tab's view contains, so a hit proves
        // the switch built that tab.
        String[][] tabs = {{"看商品", "抢单大厅"}, {"看需求", "发布需求单"}, {"排行榜", "商家排行榜"}, {"我的", "常用功能"}};
        for (String[] t : tabs) { // each switch builds that tab's own view
            TestSupport.click(bar, t[0]);
            assertNotNull(t[0], TestSupport.find(content, t[1]));
        }
        // The fifth tab opens a separate publish activity instead of switching the content area.
        TestSupport.click(bar, "发布商单");
        Activity publish = open(next(home));
        assertTrue(publish instanceof TuTuPublishActivity);
        assertFalse(TestSupport.text(publish).isEmpty());
    }
}
