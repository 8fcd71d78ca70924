/*
 * Robolectric tests for the notice, feedback, about, update-check, logout and QR web-login
 * screens, and for screens reached only through their start() helpers. Many of these screens load
 * from the server off the main thread, so the tests poll with TestSupport.await rather than
 * relying on idle alone. For the QR tests, a real QR image is drawn into a camera preview frame
 * and delivered through the shadow camera's preview callback. Server-side results are read from
 * the test server's store while holding its lock.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.latestDialogText;
import static com.ixnerex.app.TestSupport.latestDialogView;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.openMainOnTab;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.startedIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnerex.app.tutu.ScanActivity;
import com.ixnerex.app.tutu.TuTuAboutActivity;
import com.ixnerex.app.tutu.TuTuArticleActivity;
import com.ixnerex.app.tutu.TuTuClubGoodsActivity;
import com.ixnerex.app.tutu.TuTuClubHomeActivity;
import com.ixnerex.app.tutu.TuTuCouponActivity;
import com.ixnerex.app.tutu.TuTuFeedbackActivity;
import com.ixnerex.app.tutu.TuTuGirlZoneActivity;
import com.ixnerex.app.tutu.TuTuGoodsDetailActivity;
import com.ixnerex.app.tutu.TuTuGrabActivity;
import com.ixnerex.app.tutu.TuTuIdentityActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.TuTuNoticeActivity;
import com.ixnerex.app.tutu.TuTuPayActivity;
import com.ixnerex.app.tutu.TuTuPlatDetailActivity;
import com.ixnerex.app.tutu.TuTuSettingsActivity;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Notices, feedback, about, update, log out, QR web login and the screens nothing opens (J78–J79, J85–J88, J92–J96). */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    /**
     * Toasts are cleared before each test, so latestToast and shownToastCount see only that test's
     * toasts.
     */
    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    @Test public void noticesFromMineAndBySection() {
        TestSupport.login(TestSupport.newUser("读公告"));
        // Tab 4 is the page that carries the 系统公告 and 反馈与投诉 entries used in these tests.
        TuTuMainActivity m = openMainOnTab(4);
        TestSupport.click(m, "系统公告");
        TuTuNoticeActivity n = openStarted(m, TuTuNoticeActivity.class);
        // An empty section asks for the global notices. Row [0] is the title clicked below, and
        // [3] must appear in the extras of the article screen that opens.
        List<String[]> rows = Api.listNotices(TestSupport.ctx(), "");
        assertTrue(TestSupport.await(() -> TestSupport.text(n).contains(rows.get(0)[0])));
        assertTrue(TestSupport.text(n).contains("系统公告"));
        TestSupport.click(n, rows.get(0)[0]);
        Intent art = startedIntent(n, TuTuArticleActivity.class);
        assertTrue(art.getExtras().toString().contains(rows.get(0)[3]));
        // A plain Activity serves as host, so start() can be called and the intent it fires can be
        // captured and replayed.
        Activity host = openActivity(Activity.class);
        TuTuNoticeActivity.start(host, "代练陪练");
        Intent section = startedIntent(host, TuTuNoticeActivity.class);
        TuTuNoticeActivity s = openActivity(TuTuNoticeActivity.class, section);
        // the section's own notices show at once; the global ones arrive with the server's list
        assertTrue(TestSupport.await(() -> TestSupport.text(s).contains("代练服务规范") && TestSupport.text(s).contains(rows.get(0)[0])));
        assertTrue(TestSupport.text(s).contains("代练陪练 · 平台公告"));
        // the section page recreated after the system notices were opened again keeps its section
        TuTuNoticeActivity.start(host, "");
        // The saved section intent is replayed after start() was called with an empty section. The
        // recreated page must still show the section heading taken from its own intent.
        assertTrue(TestSupport.text(openActivity(TuTuNoticeActivity.class, section)).contains("代练陪练 · 平台公告"));
    }

    @Test public void noticesKeepTheBuiltInOnesWhenTheFetchFails() throws Exception {
        // Config is loaded first, so the section's built-in notices exist before the server list
        // goes missing.
        assertTrue(MockData.refresh(TestSupport.ctx()));
        stubserver.Store store = TestSupport.server().store;
        Object notices;
        // the list comes back empty, as a failed fetch does
        synchronized (store) { notices = store.seed.remove("notices"); }
        // The finally block puts the removed entry back, so later tests get notices from the
        // server again.
        try {
            Activity host = openActivity(Activity.class);
            TuTuNoticeActivity.start(host, "代练陪练");
            TuTuNoticeActivity s = openStarted(host, TuTuNoticeActivity.class);
            // The failed fetch shows 加载失败, but the section's built-in notice stays on the page.
            assertTrue(TestSupport.await(() -> "加载失败".equals(latestToast())));
            assertTrue(TestSupport.text(s).contains("代练服务规范"));
        } finally {
            synchronized (store) { store.seed.put("notices", notices); }
        }
    }

    @Test public void feedbackNeedsFiveCharacters() {
        int me = TestSupport.newUser("反馈人");
        TestSupport.login(me);
        TuTuMainActivity m = openMainOnTab(4);
        TestSupport.click(m, "反馈与投诉");
        TuTuFeedbackActivity f = openStarted(m, TuTuFeedbackActivity.class);
        // Edit boxes are collected depth-first in layout order. Index 0 is the content and index 1
        // the contact, as the stored record below confirms.
        List<android.widget.EditText> boxes = edits(f.getWindow().getDecorView(), new java.util.ArrayList<>());
        // 太慢 has two characters, fewer than five. Submitting shows exactly one toast and leaves
        // the screen open.
        boxes.get(0).setText("太慢");
        TestSupport.click(f, "提交反馈");
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(f.isFinishing());
        // Picks the feedback type; it is stored as the record's type.
        TestSupport.click(f, "账号安全");
        boxes.get(0).setText("登录时总是提示网络异常");
        boxes.get(1).setText("qq 10086");
        TestSupport.click(f, "提交反馈");
        assertTrue(TestSupport.await(() -> "反馈已提交，我们会尽快处理".equals(latestToast())));
        assertTrue(f.isFinishing());
        // The store is locked while it is read, because the server writes to it from other
        // threads.
        synchronized (TestSupport.server().store) {
            JSONObject r = TestSupport.server().store.first("feedback", "uid", me);
            assertEquals("账号安全", r.optString("type"));
            assertEquals("登录时总是提示网络异常", r.optString("content"));
            assertEquals("qq 10086", r.optString("contact"));
        }
    }

    private static List<android.widget.EditText> edits(View v, List<android.widget.EditText> out) {
        // Depth-first: a view is added before its children are searched, so the list follows
        // layout order.
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test public void aboutFromSettings() {
        TuTuSettingsActivity s = openActivity(TuTuSettingsActivity.class);
        TestSupport.click(s, "关于我们");
        TuTuAboutActivity a = openStarted(s, TuTuAboutActivity.class);
        assertTrue(TestSupport.text(a).contains("关于我们\n"));
        assertTrue(TestSupport.text(a).contains("2025 TUTU. All right reserved"));
    }

    @Test public void checkUpdateDownloadsAndInstalls() throws Exception {
        TuTuSettingsActivity s = openActivity(TuTuSettingsActivity.class);
        JSONObject v = HttpApi.version();
        String ver = v.optString("version");
        // The settings page shows a fixed version label, whatever version the server reports.
        assertTrue(TestSupport.text(s).contains("V20261128e"));
        // unknown sources not allowed yet: the system setting opens
        shadowOf(s.getPackageManager()).setCanRequestPackageInstalls(false);
        TestSupport.click(s, "检查更新");
        assertEquals("正在检查更新…", latestToast());
        assertTrue(TestSupport.await(() -> latestToast().equals("发现新版本 " + ver + "，正在下载…")));
        // A one-element array lets the polling lambda hand the started intent back out.
        Intent[] started = new Intent[1];
        assertTrue(TestSupport.await(() -> (started[0] = shadowOf(s).getNextStartedActivity()) != null));
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started[0].getAction());
        shadowOf(s.getPackageManager()).setCanRequestPackageInstalls(true);
        TestSupport.click(s, "检查更新");
        assertTrue(TestSupport.await(() -> (started[0] = shadowOf(s).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        // The installer gets a content URI under the app's file provider, named after the server's
        // version.
        assertEquals("content://com.ixnerex.app.fileprovider/ixnerex_" + ver + ".apk", started[0].getDataString());
        // the installer reads the downloaded package through AppFileProvider
        try (InputStream in = s.getContentResolver().openInputStream(started[0].getData())) {
            // The bytes read through the provider must equal the package the server holds under
            // the same file name.
            assertArrayEquals(TestSupport.server().store.media.get("ixnerex_" + ver + ".apk"), in.readAllBytes());
        }
    }

    @Test public void logOutAsksThenClearsSession() {
        TestSupport.login(TestSupport.newUser("要退出"));
        TuTuSettingsActivity s = openActivity(TuTuSettingsActivity.class);
        TestSupport.click(s, "退出登录");
        // Cancelling leaves the session logged in.
        TestSupport.click(latestDialogView(), "取消");
        assertTrue(Session.getUserId(s) > 0);
        TestSupport.click(s, "退出登录");
        TestSupport.click(latestDialogView(), "确定");
        assertEquals(0, Session.getUserId(s));
        Intent i = startedIntent(s, LoginActivity.class);
        // Only the two task flags are masked and compared, so any other flags on the intent do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(s.isFinishing());
    }

    // ------------------------------------------------------------------ QR web login

    /** The web login page's side of the stand-in: a pending token. */
    private static String webToken() throws Exception {
        // POSTs an empty args list to /api/qrToken and returns the response's data field as the
        // pending token.
        HttpURLConnection h = (HttpURLConnection) new URL(Config.BASE_URL + "/api/qrToken").openConnection();
        h.setDoOutput(true);
        try (OutputStream o = h.getOutputStream()) { o.write("{\"args\":[]}".getBytes("UTF-8")); }
        try (InputStream in = h.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("data"); }
    }

    /** Opens 扫一扫 from 我的 with the camera granted and running; returns it and its camera. */
    private static ScanActivity scanner() throws Exception {
        // Camera permission is granted before the screen opens, so it opens the camera instead of
        // asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity host = openActivity(Activity.class);
        ScanActivity.start(host);
        ScanActivity a = openStarted(host, ScanActivity.class);
        SurfaceView sv = firstViewOf(a.getWindow().getDecorView(), SurfaceView.class);
        // Robolectric's fake surface does not announce itself, so every registered callback is
        // told the surface exists. After this the scan test finds the preview running.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        return a;
    }

    private static Camera camera(ScanActivity a) throws Exception {
        // Reads the activity's private camera field through reflection, so the test can feed it
        // preview frames.
        java.lang.reflect.Field f = ScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(a);
    }

    /** An NV21 preview frame of the camera's preview size showing a QR code of the text. */
    private static byte[] frame(Camera cam, String text) throws Exception {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The QR square is 3/4 of the shorter edge and centred. For a 640×480 preview, side is
        // 360, left is 140 and top is 60.
        int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane of w*h bytes followed by half-size interleaved chroma,
        // hence w*h*3/2. Filling with 128 makes the chroma neutral grey.
        byte[] f = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(f, (byte) 128);
        int left = (w - side) / 2, top = (h - side) / 2;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            boolean in = x >= left && x < left + side && y >= top && y < top + side;
            // Only the luma plane is written: dark modules become 0, and light modules and the
            // margin outside the square become 255.
            f[y * w + x] = (byte) (in && qr.get(x - left, y - top) ? 0 : 255);
        }
        return f;
    }

    @Test public void scanQrCodeLogsInOnTheWeb() throws Exception {
        int me = TestSupport.newUser("扫码人");
        TestSupport.login(me);
        TuTuMainActivity m = openMainOnTab(4);
        View icon = TestSupport.find(m.getWindow().getDecorView(), "⚙️");
        ViewGroup top = (ViewGroup) icon.getParent();
        // The scan button is the view right after the ⚙️ icon in the same parent, since it has no
        // text of its own to search for.
        top.getChildAt(top.indexOfChild(icon) + 1).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        ScanActivity a = scanner();
        Camera cam = camera(a);
        assertTrue(shadowOf(cam).isPreviewing());
        // torch
        Camera.Parameters p = cam.getParameters();
        // Torch mode has to be listed as supported before the light button can switch it on.
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(p);
        TestSupport.click(a, "🔦 开灯");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        TestSupport.click(a, "🔦 关灯");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        String token = webToken();
        // The token sits inside a URL with other query parameters, which the scanner must pick
        // out.
        shadowOf(cam).invokePreviewCallback(frame(cam, "https://web.example/login?token=" + token + "&from=web"));
        assertEquals("正在确认登录…", latestToast());
        assertTrue(TestSupport.await(() -> latestDialogText().contains("登录成功") && latestDialogText().contains("网页端已成功登录")));
        synchronized (TestSupport.server().store) {
            // The token record must show confirmed and carry the scanning user's id.
            JSONObject t = TestSupport.server().store.first("qrTokens", "token", token);
            assertEquals("confirmed", t.optString("status"));
            assertEquals(me, t.optInt("uid"));
        }
        TestSupport.click(latestDialogView(), "完成");
        assertTrue(a.isFinishing());
        // a used code is refused
        ScanActivity again = scanner();
        Camera c2 = camera(again);
        shadowOf(c2).invokePreviewCallback(frame(c2, "https://web.example/login?token=" + token));
        assertTrue(TestSupport.await(() -> latestDialogText().contains("登录失败") && latestDialogText().contains("二维码已失效")));
    }

    @Test public void scanWithoutLoginOrCamera() throws Exception {
        TestSupport.logout();
        Activity host = openActivity(Activity.class);
        ScanActivity.start(host);
        ScanActivity none = openStarted(host, ScanActivity.class);
        // With no camera open yet, the light button only shows a toast.
        TestSupport.click(none, "🔦 开灯");
        assertEquals("相机尚未就绪", latestToast());
        // A denied camera permission for request code 100 shows a toast and finishes the screen.
        none.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能扫码", latestToast());
        assertTrue(none.isFinishing());
        ScanActivity a = scanner();
        Camera cam = camera(a);
        shadowOf(cam).invokePreviewCallback(frame(cam, "https://web.example/login?token=" + webToken()));
        // No await is used: the logged-out dialog is already showing when the preview callback
        // returns.
        assertTrue(latestDialogText().contains("未登录") && latestDialogText().contains("请先在 APP 登录后再扫码登录网页端"));
    }

    // ------------------------------------------------------------------ screens nothing opens

    @Test public void girlZoneListsFemaleCompanionsAndSearches() {
        TestSupport.login(TestSupport.newUser("女陪访客"));
        TuTuGirlZoneActivity a = openActivity(TuTuGirlZoneActivity.class);
        String t = TestSupport.text(a);
        // Only female companions are listed, so a non-female listing must be absent.
        assertTrue(t, t.contains("女陪专区") && t.contains("王者荣耀 甜妹语音陪玩") && t.contains("英雄联盟 技术陪玩"));
        assertFalse(t.contains("和平精英 技术陪玩"));
        // Filtering happens as the search text changes; idle lets the list redraw.
        android.widget.EditText q = TestSupport.editWithHint(a, "搜索女陪专区商品");
        q.setText("英雄联盟");
        TestSupport.idle();
        assertFalse(TestSupport.text(a).contains("王者荣耀 甜妹语音陪玩"));
        TestSupport.click(a, "英雄联盟 技术陪玩");
        // The detail screen is started with the listing's id as a string extra.
        assertEquals("5", startedIntent(a, TuTuPlatDetailActivity.class).getStringExtra("id"));
        q.setText("没有这种商品");
        TestSupport.idle();
        // A query that matches nothing shows the empty placeholder.
        assertTrue(TestSupport.text(a).contains("暂无女陪商品"));
    }

    /** The deposit entry of the grab hall; the entry's text is server config (empty here). */
    private static View depositButton(Activity a) {
        // Climbs three parents from the 待结算 label to the statistics row, whose last child is the
        // deposit entry.
        ViewGroup stat = (ViewGroup) TestSupport.find(a.getWindow().getDecorView(), "待结算").getParent().getParent().getParent();
        View last = stat.getChildAt(stat.getChildCount() - 1);
        // The entry counts only when it is a clickable TextView; null means the screen offers no
        // deposit entry.
        return last instanceof TextView && last.isClickable() ? last : null;
    }

    @Test public void grabHallDepositAndGrab() {
        int me = TestSupport.newUser("抢单手");
        // Creates an order for me so the hall has the 王者荣耀 listing to show; its id must be
        // positive.
        int oid = HttpApi.createOrder(TestSupport.ctx(), 4, me, "10001", "支付宝");
        assertTrue(oid > 0);
        TestSupport.login(me);
        TuTuGrabActivity a = openActivity(TuTuGrabActivity.class);
        assertTrue(TestSupport.text(a).contains("王者荣耀 甜妹语音陪玩"));
        // J93: no deposit yet: the deposit entry opens the payment for ¥200
        depositButton(a).performClick();
        Intent pay = startedIntent(a, TuTuPayActivity.class);
        assertEquals("deposit", pay.getStringExtra("action"));
        assertEquals(200.0, pay.getDoubleExtra("amount", 0), 0.001);
        // J94: a player is sent to the identity centre
        TestSupport.click(a, "立即抢单");
        startedIntent(a, TuTuIdentityActivity.class);
        // a certified worker with a paid deposit takes the order
        TestSupport.certifyAsWorker(me, "周九");
        TestSupport.fundUser(me, 200);
        assertTrue(HttpApi.appActionObj(TestSupport.ctx(), me, "depositPay", "amount", "200").optBoolean("ok"));
        TestSupport.login(me);
        TuTuGrabActivity w = openActivity(TuTuGrabActivity.class);
        // With the deposit paid, the hall shows ¥200 and no longer offers the deposit entry.
        assertTrue(TestSupport.text(w).contains("¥200"));
        assertNull(depositButton(w));
        TestSupport.click(w, "立即抢单");
        assertFalse(TestSupport.text(w).contains("王者荣耀 甜妹语音陪玩"));
        // Taking the order removes it from the hall and starts no other screen.
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test public void couponsFromConfig() {
        TestSupport.login(TestSupport.newUser("领券"));
        TuTuCouponActivity a = openActivity(TuTuCouponActivity.class);
        String[] tabs = MockData.cfgArr("couponTabs");
        String t = TestSupport.text(a);
        // The first three configured tab names must appear on the screen.
        for (int i = 0; i < 3; i++) assertTrue(t.contains(tabs[i]));
        for (String[] c : MockData.cfgRows("coupons")) {
            // Each configured coupon shows its fields [0] and [2], and [3] as its validity.
            assertTrue(t, t.contains(c[0]) && t.contains(c[2]) && t.contains("有效期：" + c[3]));
        }
        TestSupport.click(a, tabs[1]);
        // The tapped tab takes the selected colour, and the first tab goes back to the unselected
        // grey.
        assertEquals(0xFF12324B, TestSupport.find(a.getWindow().getDecorView(), tabs[1]).getCurrentTextColor());
        assertEquals(0xFF666666, TestSupport.find(a.getWindow().getDecorView(), tabs[0]).getCurrentTextColor());
    }

    @Test public void clubGoodsRebuiltShowsItsOwnClub() {
        TestSupport.login(TestSupport.newUser("逛两店"));
        Activity host = openActivity(Activity.class);
        TuTuClubGoodsActivity.start(host, "龙腾游戏商城");
        Intent first = startedIntent(host, TuTuClubGoodsActivity.class);
        TuTuClubGoodsActivity.start(host, "皓月皮肤馆");
        // Each start() fires its own intent. Replaying the first intent after a second start()
        // must show only the first club.
        String t = TestSupport.text(openActivity(TuTuClubGoodsActivity.class, first));
        assertTrue(t, t.contains("龙腾游戏商城") && !t.contains("皓月皮肤馆"));
    }

    @Test public void clubGoodsShowsTheClubsGoods() {
        int shop = HttpApi.resolveUser(TestSupport.ctx(), "星耀电竞");       // the seed shop has an account of its own
        String fresh = TestSupport.uniqueName("新品");
        // A new listing is published under the shop's own account, so it should appear among the
        // shop's goods.
        assertTrue(TestSupport.publishListing(shop, fresh, "账号交易", "卖号", 66, "商品单", 1) > 0);
        TestSupport.login(TestSupport.newUser("逛店"));                     // one bootstrap gives the clubs their goods
        Activity host = openActivity(Activity.class);
        TuTuClubGoodsActivity.start(host, "星耀电竞");
        TuTuClubGoodsActivity a = openStarted(host, TuTuClubGoodsActivity.class);
        String t = TestSupport.text(a);
        // The club page shows its seed goods together with the new listing.
        assertTrue(t, t.contains("星耀电竞") && t.contains("超值体验单") && t.contains("王者荣耀 甜妹语音陪玩") && t.contains(fresh));
        TuTuClubHomeActivity.start(host, "星耀电竞");
        Activity home = openStarted(host, TuTuClubHomeActivity.class);
        assertTrue(TestSupport.awaitText(home, "在售商品（5）"));                 // its 4 seed listings and the new one
        // Clicks on the goods page a, which is still open, and expects the goods detail screen to
        // start.
        TestSupport.click(a, "王者荣耀 甜妹语音陪玩");
        startedIntent(a, TuTuGoodsDetailActivity.class);
    }
}
