/*
 * Robolectric tests that drive the browse, search, detail, favourite, comment and grab-hall
 * screens against the test server. Each test creates its own users and listings through Api or
 * HttpApi, and uniqueName titles and game names keep its listings distinct from those of other
 * tests. Screens are either the platform or need view hosted in a blank activity, or detail
 * activities opened with intents. waitFor polls until a text appears. Toasts are reset before each
 * test, so latestToast reads only the current test's toasts.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.editWithHintStarting;
import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.newUserInRole;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.tapExactText;
import static com.ixnerex.app.TestSupport.uniqueName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import com.ixnerex.app.tutu.TuTuAdDetailActivity;
import com.ixnerex.app.tutu.TuTuChatActivity;
import com.ixnerex.app.tutu.TuTuGoodsDetailActivity;
import com.ixnerex.app.tutu.TuTuGrabHallActivity;
import com.ixnerex.app.tutu.TuTuNeedView;
import com.ixnerex.app.tutu.TuTuPlatDetailActivity;
import com.ixnerex.app.tutu.TuTuPlatformView;
import com.ixnerex.app.tutu.TuTuSearchActivity;
import com.ixnerex.app.tutu.TuTuSkinDetailActivity;
import com.ixnerex.app.tutu.model.MockData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Browse, search, detail and grab-hall jobs J09–J27 (those of issue [F]). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {
    @Before public void setUp() {
        TestSupport.server();
        ShadowToast.reset();
    }

    /** Publishes through the app's Api; returns the server id. */
    static int pub(int uid, String title, String game, String section, String sub, String gender, String spec, String docType) {
        // sub is passed both as the fourth argument and as the sub-category. The price is 20 and
        // the description is "说明", and the long id is cast to int.
        return (int) Api.publishOrderFull(TestSupport.ctx(), uid, title, game, sub, 20, "", "说明", section, sub, gender,
                "", spec, docType, "[]", "[]", 1);
    }

    /**
     * Hosts the need view when need is true and the platform view otherwise, each built into a
     * blank visible activity.
     */
    static Activity host(boolean need) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
        a.setContentView(need ? new TuTuNeedView(a).build() : new TuTuPlatformView(a).build());
        return a;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Polls through TestSupport.await, and on timeout fails with the whole screen text in the
     * message.
     */
    static void waitFor(Activity a, String text) {
        assertTrue("no \"" + text + "\" in:\n" + TestSupport.text(a), TestSupport.await(() -> TestSupport.find(root(a), text) != null));
    }

    @Test public void j09BrowseCatalogueWithPaging() throws Exception {
        int seller = TestSupport.newUser("rent");
        String game = uniqueName("G9_");
        // 21 listings overflow one page. Since 租号21 shows at first and 租号1 only after paging, the
        // first page holds the newest 20.
        for (int i = 1; i <= 21; i++) pub(seller, "租号" + i + " " + game, game, "账号租赁", "出租号", "", "[]", "商品单");
        TestSupport.login(TestSupport.newUser("browser"));
        Activity a = host(false);
        waitFor(a, "昨日累计服务");
        // The yesterday-served stat must be followed on the next line by a number of people.
        assertTrue(TestSupport.await(() -> TestSupport.text(a).matches("(?s).*昨日累计服务\n\\d+人.*")));
        tapExactText(root(a), "代练陪练");
        waitFor(a, "专区");
        tapExactText(root(a), "专区"); // 专区 = female 陪练
        waitFor(a, "甜妹语音陪玩");
        // The female-only 专区 hides the 刚枪教学 listing.
        assertNull(TestSupport.find(root(a), "刚枪教学"));
        tapExactText(root(a), "账号交易");
        waitFor(a, "官方验号 · 支持二次实名 · 找回包赔");
        tapExactText(root(a), "账号租赁");
        waitFor(a, game);
        tapExactText(root(a), game);
        waitFor(a, "上滑加载更多");
        assertNotNull(TestSupport.find(root(a), "租号21 " + game));
        assertNull(TestSupport.find(root(a), "租号1 " + game));
        ScrollView sv = firstViewOf(root(a), ScrollView.class);
        sv.scrollTo(0, sv.getChildAt(0).getHeight());
        // After scrolling to the bottom, the observer's non-public dispatchOnScrollChanged is
        // invoked by reflection so the scroll listeners run.
        java.lang.reflect.Method m = sv.getViewTreeObserver().getClass().getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        m.invoke(sv.getViewTreeObserver()); // reaching the bottom loads page 2
        waitFor(a, "— 没有更多了 —");
        assertNotNull(TestSupport.find(root(a), "租号1 " + game));
        // The scroll position is saved to check that the auto refresh keeps it.
        int y = sv.getScrollY();
        pub(seller, "租号22 " + game, game, "账号租赁", "出租号", "", "[]", "商品单");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30)); // the auto refresh
        waitFor(a, "租号22 " + game); // shows the new listing, keeps both loaded pages and the scroll
        assertNotNull(TestSupport.find(root(a), "租号1 " + game));
        assertNotNull(TestSupport.find(root(a), "— 没有更多了 —"));
        assertEquals(y, sv.getScrollY());
    }

    @Test public void j10QuickFilters() {
        TestSupport.logout();
        Activity a = host(false);
        waitFor(a, "收藏商品");
        tapExactText(root(a), "收藏商品");
        // Logged out, the favourites filter only toasts.
        assertEquals("请先登录后查看收藏", latestToast());

        int uid = TestSupport.newUser("fav");
        TestSupport.login(uid);
        Activity b = host(false);
        waitFor(b, "收藏商品");
        tapExactText(root(b), "收藏商品");
        assertTrue(TestSupport.await(() -> "您还没有收藏任何商品".equals(latestToast())));
        // With no favourites, the filter shows the empty-category text.
        assertNotNull(TestSupport.find(root(b), "该分类下暂无商品"));
        // After a favourite is added on the server, toggling the filter off and on reloads it, and
        // the list then shows only the favourite.
        HttpApi.addFavorite(TestSupport.ctx(), uid, 7);
        tapExactText(root(b), "收藏商品"); // off
        tapExactText(root(b), "收藏商品"); // on again: reloads the favourites
        assertTrue(TestSupport.await(() -> TestSupport.find(root(b), "段位代练 钻石到王者") == null));
        assertNotNull(TestSupport.find(root(b), "V8 全英雄"));
        tapExactText(root(b), "陪练专区");
        waitFor(b, "技术陪玩 刚枪教学");
        assertTrue(TestSupport.await(() -> TestSupport.find(root(b), "段位代练 钻石到王者") == null));
        tapExactText(root(b), "账号选购");
        waitFor(b, "搜索账号交易商品");
    }

    @Test public void j11AdCarousel() {
        TestSupport.login(TestSupport.newUser("ads"));
        Activity a = host(false);
        // 代练陪练 (also under 全部) shows its two fixed image slides
        assertTrue(TestSupport.await(() -> firstViewOf(root(a), android.widget.ViewFlipper.class) != null));
        android.widget.ViewFlipper first = firstViewOf(root(a), android.widget.ViewFlipper.class);
        // 代练陪练 starts with two fixed slides.
        assertEquals(2, first.getChildCount());
        View hall = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        a.setContentView(new View(a)); // the hall leaves the window: its carousel stops
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // While the hall is out of the window, 4 seconds pass without a flip, so slide 0 stays.
        assertEquals(0, first.getDisplayedChild());
        a.setContentView(hall); // and flips again once it is back
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(1, first.getDisplayedChild());
        tapExactText(root(a), "账号交易");
        waitFor(a, "账号担保交易");
        android.widget.ViewFlipper vf = firstViewOf(root(a), android.widget.ViewFlipper.class);
        // A down and up at (5, 5) counts as a tap on the current slide and opens the ad detail.
        for (int act : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            vf.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, act, 5, 5, 0)); // a tap on the slide
        TuTuAdDetailActivity d = openStarted(a, TuTuAdDetailActivity.class);
        assertTrue(TestSupport.text(d).contains("账号担保交易"));
    }

    @Test public void fixedSlidesAllShowWithOneAd() throws Exception {
        org.json.JSONObject ads = TestSupport.server().store.seed.optJSONObject("ads");
        org.json.JSONArray two = ads.optJSONArray("代练陪练");
        // The seed's two 代练陪练 ads are replaced by one under the store's monitor, and the finally
        // block puts the original array back so later tests see both.
        synchronized (TestSupport.server().store) { ads.put("代练陪练", new org.json.JSONArray().put(two.get(0))); }
        try {
            TestSupport.login(TestSupport.newUser("oneAd"));
            Activity a = host(false);
            assertTrue(TestSupport.await(() -> firstViewOf(root(a), android.widget.ViewFlipper.class) != null));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
            // With a single ad the carousel still advances to slide 1, so the fixed slides still
            // show.
            assertEquals(1, firstViewOf(root(a), android.widget.ViewFlipper.class).getDisplayedChild());
        } finally {
            synchronized (TestSupport.server().store) { ads.put("代练陪练", two); }
        }
    }

    @Test public void j12BrowseNeeds() {
        TestSupport.login(TestSupport.newUser("needs"));
        Activity a = host(true);
        waitFor(a, "找代陪练");
        // The need view has no served-yesterday stat.
        assertNull(TestSupport.find(root(a), "昨日累计服务"));
        tapExactText(root(a), "找代陪练");
        waitFor(a, "找专陪");
        tapExactText(root(a), "找专陪");
        waitFor(a, "找个小姐姐陪玩");
        // The 找专陪 filter shows only needs that ask for a female player.
        assertNotNull(TestSupport.find(root(a), "指定打手性别：女"));
        assertNull(TestSupport.find(root(a), "求带上王者"));
        tapExactText(root(a), "找个小姐姐陪玩 2小时");
        openStarted(a, TuTuPlatDetailActivity.class);
        tapExactText(root(a), "求购装备");
        waitFor(a, "求购皮肤");
        waitFor(a, "王者荣耀 · 求购皮肤");
        tapExactText(root(a), "王者荣耀 · 求购皮肤 · 代充");
        openStarted(a, TuTuSkinDetailActivity.class);
    }

    @Test public void j13Search() {
        int seller = TestSupport.newUser("shop");
        String title = uniqueName("搜我");
        pub(seller, title, "原神", "账号交易", "卖号", "", "[]", "商品单");
        TestSupport.login(TestSupport.newUser("searcher"));
        Activity a = host(false);
        waitFor(a, "搜索商品");
        TestSupport.click(root(a), "搜索商品");                              // 全部 searches every section
        TuTuSearchActivity all = openStarted(a, TuTuSearchActivity.class);
        // Search from 全部 covers every section, so the count line is prefixed 全部.
        editWithHintStarting(root(all), "搜索全部商品").setText(title);
        waitFor(all, "全部 · 共 1 件商品");
        tapExactText(root(a), "账号交易");
        TestSupport.click(root(a), "搜索账号交易商品");
        TuTuSearchActivity s = openStarted(a, TuTuSearchActivity.class);
        android.widget.EditText et = editWithHintStarting(root(s), "搜索账号交易商品");
        et.setText(title);
        waitFor(s, "账号交易 · 共 1 件商品");
        // Appending a character makes the title match nothing.
        et.setText(title + "无");
        waitFor(s, "未找到匹配的商品");
        et.setText(title);
        tapExactText(root(s), "搜索");
        waitFor(s, "共 1 件商品");
        tapExactText(root(s), title);
        openStarted(s, TuTuPlatDetailActivity.class);
    }

    /**
     * Two launches with different sections are made before the first is opened, so reopening the
     * first intent must still show the search hint of its own section.
     */
    @Test public void j13SearchKeepsItsOwnSection() {
        Activity host = TestSupport.openActivity(Activity.class);
        TuTuSearchActivity.start(host, "账号交易");
        Intent first = TestSupport.startedIntent(host, TuTuSearchActivity.class);
        TuTuSearchActivity.start(host, "代练陪练", true);
        openStarted(host, TuTuSearchActivity.class);
        TuTuSearchActivity again = TestSupport.openActivity(TuTuSearchActivity.class, first);
        assertTrue(TestSupport.text(again), TestSupport.showsText(again, "搜索账号交易商品"));
    }

    /**
     * Opens a plain detail by id; hallOnly is the flag the grab hall sets when it opens a detail.
     */
    static TuTuPlatDetailActivity detail(String id, boolean hall) {
        Intent i = new Intent(TestSupport.ctx(), TuTuPlatDetailActivity.class).putExtra("id", id).putExtra("hallOnly", hall);
        return TestSupport.openActivity(TuTuPlatDetailActivity.class, i);
    }

    @Test public void j14GoodsDetailAndMissing() {
        int seller = TestSupport.newUser("detailShop");
        String title = uniqueName("详情号");
        int gid = pub(seller, title, "王者荣耀", "账号交易", "卖号", "", "[]", "商品单");
        int uid = TestSupport.newUser("viewer");
        TestSupport.login(uid);
        TuTuPlatDetailActivity d = detail(String.valueOf(gid), false);
        waitFor(d, title);
        for (String s : new String[]{"账号交易", "在售商品", "平台规则", "交易须知", "交易流程", "担保交易"}) waitFor(d, s);
        // Viewing a detail records it in the viewer's browse history on the server.
        assertTrue(TestSupport.await(() -> String.valueOf(HttpApi.browseList(TestSupport.ctx(), uid)).contains(title)));
        // An unknown id toasts and closes the detail.
        TuTuPlatDetailActivity gone = detail("999999", false);
        assertTrue(TestSupport.await(() -> "商品不存在或已下架".equals(latestToast())));
        assertTrue(gone.isFinishing());
    }

    @Test public void j15DailianSpecPicking() {
        int seller = TestSupport.newUser("dailian");
        String title = uniqueName("巅峰代练");
        // The spec JSON is built from field ids and option ids. The test only checks that tapping
        // 巅峰代练 shows the 当前巅峰分 input and that ordering without it is refused.
        String spec = "{\"v\":2,\"game\":\"和平精英\",\"fields\":[{\"id\":1,\"name\":\"服务类型\",\"opts\":[101,102]},"
                + "{\"id\":2,\"name\":\"大区\",\"opts\":[201]},{\"id\":3,\"name\":\"系统\",\"opts\":[301]},"
                + "{\"id\":11,\"name\":\"当前段位\",\"opts\":[114]},{\"id\":12,\"name\":\"目标段位\",\"opts\":[124]},"
                + "{\"id\":14,\"name\":\"目标分段\",\"opts\":[141,142]}]}";
        int gid = pub(seller, title, "和平精英", "代练陪练", "代练", "", spec, "商品单");
        TestSupport.login(TestSupport.newUser("buyer"));
        TuTuPlatDetailActivity d = detail(String.valueOf(gid), false);
        waitFor(d, "巅峰代练");
        waitFor(d, "当前段位");
        tapExactText(root(d), "巅峰代练");
        waitFor(d, "当前巅峰分（请填写）");
        assertNotNull(TestSupport.find(root(d), "1800分"));
        tapExactText(root(d), "立即下单");
        assertEquals("请填写「当前巅峰分」", latestToast());
    }

    @Test public void j18FavouriteAndJ19ContactSeller() {
        int seller = TestSupport.newUser("favShop");
        String title = uniqueName("收藏号");
        int gid = pub(seller, title, "王者荣耀", "账号交易", "卖号", "", "[]", "商品单");
        int uid = TestSupport.newUser("fan");
        TestSupport.login(uid);
        TuTuPlatDetailActivity d = detail(String.valueOf(gid), false);
        // The favourite button reads ♡ 收藏 or ♥ 已收藏; a second detail instance reads the saved state
        // back from the server.
        waitFor(d, "♡\n收藏");
        tapExactText(root(d), "♡\n收藏");
        assertTrue(TestSupport.await(() -> HttpApi.favorites(TestSupport.ctx(), uid).toString().contains(title)));
        TuTuPlatDetailActivity d2 = detail(String.valueOf(gid), false);
        waitFor(d2, "♥\n已收藏");
        tapExactText(root(d2), "♥\n已收藏");
        assertEquals("已取消收藏", latestToast());
        assertTrue(TestSupport.await(() -> !HttpApi.favorites(TestSupport.ctx(), uid).toString().contains(title)));

        TestSupport.click(root(d2), "聊一聊");
        Intent chat = shadowOf(d2).getNextStartedActivity();
        assertEquals(TuTuChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test public void j20Comments() {
        int seller = TestSupport.newUser("cmtShop");
        int gid = pub(seller, uniqueName("评论号"), "王者荣耀", "账号交易", "卖号", "", "[]", "商品单");
        TestSupport.logout();
        TuTuPlatDetailActivity d = detail(String.valueOf(gid), false);
        // The empty-text check comes before the login check, so a blank comment toasts "请输入评论内容"
        // even when logged out.
        waitFor(d, "暂无评价，快来抢沙发~");
        tapExactText(root(d), "发表");
        assertEquals("请输入评论内容", latestToast());
        editWithHintStarting(root(d), "说点什么").setText("不错的号");
        tapExactText(root(d), "发表");
        assertEquals("请先登录", latestToast());
        // Logging in while the screen is open takes effect on the next 发表 tap.
        TestSupport.login(TestSupport.newUser("commenter"));
        tapExactText(root(d), "发表");
        assertTrue(TestSupport.await(() -> "评论成功".equals(latestToast())));
        waitFor(d, "不错的号");
        assertTrue(HttpApi.listComments(TestSupport.ctx(), gid).toString().contains("不错的号"));
    }

    @Test public void j21SimilarGoods() {
        int seller = TestSupport.newUser("simShop");
        String game = uniqueName("G21_");
        int gid = pub(seller, "本品 " + game, game, "账号交易", "卖号", "", "[]", "商品单");
        TestSupport.login(TestSupport.newUser("sim"));
        TuTuPlatDetailActivity d = detail(String.valueOf(gid), false);
        // With no other listing in the unique game, no similar goods are shown; after a second one
        // is published, a new detail lists it.
        waitFor(d, "暂无相似商品");
        pub(seller, "相似 " + game, game, "账号交易", "卖号", "", "[]", "商品单");
        TuTuPlatDetailActivity d2 = detail(String.valueOf(gid), false);
        waitFor(d2, "相似 " + game);
        tapExactText(root(d2), "相似 " + game);
        openStarted(d2, TuTuPlatDetailActivity.class);
    }

    @Test public void j22SkinDetail() throws Exception {
        int seller = TestSupport.newUser("skinShop");
        String game = "暗区突围";
        // A skin listing with a single SKU priced 6 with stock 5, which the detail shows as ¥6.
        long gid = Api.publishOrderSku(TestSupport.ctx(), seller, game + " · 皮肤专区 · 皮肤", game, "皮肤专区", 6, "", "",
                "皮肤充值", "皮肤专区", "", "商品单", "[]", "[]", 5,
                "[{\"name\":\"限定皮肤\",\"price\":6,\"stock\":5,\"image\":\"\"}]", "角色ID", "皮肤", "", "1", "5", "<p>好皮肤</p>");
        TestSupport.login(TestSupport.newUser("skinFan"));
        Intent i = new Intent(TestSupport.ctx(), TuTuSkinDetailActivity.class).putExtra("id", String.valueOf(gid));
        TuTuSkinDetailActivity d = TestSupport.openActivity(TuTuSkinDetailActivity.class, i);
        waitFor(d, "商品详情");
        waitFor(d, "¥6");
        for (String s : new String[]{"交易须知", "交易流程", "相似商品"}) waitFor(d, s);
        tapExactText(root(d), "♡\n收藏");
        assertEquals("已加入收藏", latestToast());
        TestSupport.click(root(d), "聊一聊");
        assertEquals(TuTuChatActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        String late = uniqueName("晚到");
        Intent li = new Intent(TestSupport.ctx(), TuTuSkinDetailActivity.class)
                .putExtra("id", String.valueOf(pub(seller, late, game, "账号交易", "卖号", "", "[]", "商品单")));
        // The activity is created and destroyed at once. After the load has had time to finish,
        // the destroyed screen must still show its loading text and never the late title.
        TuTuSkinDetailActivity left = Robolectric.buildActivity(TuTuSkinDetailActivity.class, li).create().destroy().get();
        assertNotNull(TestSupport.find(root(left), "正在加载商品…")); // left before the cloud load lands
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertNull(TestSupport.find(root(left), late));
        Intent gone = new Intent(TestSupport.ctx(), TuTuSkinDetailActivity.class).putExtra("id", "999999");
        TuTuSkinDetailActivity g = TestSupport.openActivity(TuTuSkinDetailActivity.class, gone);
        assertTrue(TestSupport.await(() -> "商品不存在或已下架".equals(latestToast())));
        assertTrue(g.isFinishing());
    }

    @Test public void j24ClubServiceItem() {
        TestSupport.login(TestSupport.newUser("club"));
        Activity host = TestSupport.openActivity(Activity.class);
        // Uses the goods at index 1 of MockData rather than a published listing.
        String id = MockData.goods().get(1).id;
        TuTuGoodsDetailActivity.start(host, id);
        TuTuGoodsDetailActivity d = openStarted(host, TuTuGoodsDetailActivity.class);
        assertTrue(TestSupport.text(d).contains(MockData.goods().get(1).title));
        for (String s : new String[]{"分类", "选图方式", "六小时畅玩", "1288"}) assertNotNull(s, TestSupport.find(root(d), s));
        TestSupport.click(root(d), "评价");
        assertFalse(d.isFinishing());
    }

    @Test public void reboundImageViewKeepsItsOwnPicture() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(3, 5, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        com.ixnerex.app.tutu.model.Goods pictured = new com.ixnerex.app.tutu.model.Goods(), plain = new com.ixnerex.app.tutu.model.Goods();
        // The uploaded 3 by 5 PNG becomes the image of the pictured goods.
        pictured.imgUri = com.ixnerex.app.HttpApi.uploadMedia(TestSupport.ctx(), android.util.Base64.encodeToString(png.toByteArray(), 0), "image");
        android.widget.ImageView row = new android.widget.ImageView(TestSupport.ctx());
        com.ixnerex.app.tutu.TuTuImgs.setGoods(row, pictured);
        // The same view is set to goods without a picture before the download finishes. Once the
        // file is cached as gsimg/abs(hash).img, the view must not show the 3-pixel-wide picture.
        com.ixnerex.app.tutu.TuTuImgs.setGoods(row, plain); // the row is reused before the download lands
        java.io.File cached = new java.io.File(TestSupport.ctx().getCacheDir(), "gsimg/" + Math.abs(pictured.imgUri.hashCode()) + ".img");
        assertTrue(TestSupport.await(cached::exists));
        Thread.sleep(300);
        TestSupport.idle();
        assertNotEquals(3, ((android.graphics.drawable.BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Both detail launches are made before the first intent is opened, and the first one must
     * still show goods index 1.
     */
    @Test public void goodsDetailRebuiltShowsItsOwnGoods() {
        TestSupport.login(TestSupport.newUser("club"));
        Activity host = TestSupport.openActivity(Activity.class);
        TuTuGoodsDetailActivity.start(host, MockData.goods().get(1).id);
        Intent first = TestSupport.startedIntent(host, TuTuGoodsDetailActivity.class);
        TuTuGoodsDetailActivity.start(host, MockData.goods().get(2).id);
        TuTuGoodsDetailActivity d = TestSupport.openActivity(TuTuGoodsDetailActivity.class, first);
        assertTrue(TestSupport.text(d).contains(MockData.goods().get(1).title));
    }

    @Test public void j26BrowseGrabHallAndJ27Grab() {
        String game = uniqueName("G26_");
        // The owner and grabber are created with flags (true, true), while the player's (true,
        // false) is refused as a plain player.
        int owner = newUserInRole("hallOwner", true, true);
        String title = uniqueName("大厅需求");
        pub(owner, title, game, "找代陪练", "找代练", "", "[[\"服务类型\",\"段位代练\"]]", "需求单");
        newUserInRole("player", true, false);
        Activity host = TestSupport.openActivity(Activity.class);
        TuTuGrabHallActivity.start(host);
        TuTuGrabHallActivity h = openStarted(host, TuTuGrabHallActivity.class);
        waitFor(h, game);
        tapExactText(root(h), game);
        waitFor(h, "段位代练");
        waitFor(h, title);
        tapExactText(root(h), "立即抢购");
        assertEquals("普通玩家不能抢单，可点击底部「快速发单」发布需求", latestToast());

        // The owner tapping their own need is refused.
        TestSupport.login(owner);
        TuTuGrabHallActivity.start(host);
        TuTuGrabHallActivity h2 = openStarted(host, TuTuGrabHallActivity.class);
        waitFor(h2, title);
        TestSupport.click(root(h2), title);
        assertEquals("这是您自己发布的需求单，不能抢自己发布的单", latestToast());

        newUserInRole("grabber", true, true);
        TuTuGrabHallActivity.start(host);
        TuTuGrabHallActivity h3 = openStarted(host, TuTuGrabHallActivity.class);
        waitFor(h3, title);
        TestSupport.click(root(h3), title);
        Intent i = shadowOf(h3).getNextStartedActivity();
        // A third user's tap opens the detail with hallOnly set, which shows the grab button.
        assertTrue(i.getBooleanExtra("hallOnly", false));
        TuTuPlatDetailActivity d = TestSupport.openActivity(TuTuPlatDetailActivity.class, i);
        waitFor(d, "立即抢购");
    }
}
