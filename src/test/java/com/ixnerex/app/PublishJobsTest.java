/*
 * Drives the publish screen end to end for goods listings, demand orders, skin listings with specs
 * and images, and edits to existing listings. Each test creates a user in a role, opens the screen
 * and taps submit repeatedly, checking the validation toast at each step before filling the next
 * field. A successful submit is confirmed by a toast and then by reading the saved order back
 * through the API by its title. The helpers share the running test server and the global toast
 * shadow.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.editWithHintStarting;
import static com.ixnerex.app.TestSupport.exactTextView;
import static com.ixnerex.app.TestSupport.labelledInput;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.newUserInRole;
import static com.ixnerex.app.TestSupport.tapExactText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixnerex.app.tutu.TuTuMyGoodsActivity;
import com.ixnerex.app.tutu.TuTuPlatDetailActivity;
import com.ixnerex.app.tutu.TuTuPublishActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Publishing jobs J28–J31 through TuTuPublishActivity. */
@RunWith(RobolectricTestRunner.class)
public class PublishJobsTest {
    /**
     * Every test needs the server, since publishing, listing and detail calls all go through it.
     */
    @Before public void setUp() { TestSupport.server(); }

    /**
     * Opens the publish screen through the given starter and waits until the game chip appears,
     * which signals that the game list has loaded and taps on it will register.
     */
    static TuTuPublishActivity open(java.util.function.Consumer<Activity> start) {
        TuTuPublishActivity a = TestSupport.openThrough(start);
        TestSupport.await(() -> TestSupport.find(a.getWindow().getDecorView(), "王者荣耀") != null);
        return a;
    }

    /**
     * Clears recorded toasts first so the returned text comes only from this tap, not an earlier
     * message.
     */
    static String submit(Activity a, String button) {
        org.robolectric.shadows.ShadowToast.reset();
        tapExactText(a.getWindow().getDecorView(), button);
        return latestToast();
    }

    /**
     * Scans either the user's demand list or goods list and returns the first order whose title
     * matches exactly, or null if none does.
     */
    static Order mine(int uid, String title, boolean need) {
        for (Order o : need ? Api.myNeedsList(TestSupport.ctx(), uid) : Api.myGoodsList(TestSupport.ctx(), uid))
            if (o.title.equals(title)) return o;
        return null;
    }

    /**
     * Writes a seven-byte file into the cache dir and returns its file URI; j30 later checks that
     * the server serves back exactly these seven bytes.
     */
    static Uri image(String name) throws Exception {
        File f = new File(TestSupport.ctx().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}); }
        return Uri.fromFile(f);
    }

    @Test public void j28PublishGoodsListing() {
        // An unverified user cannot publish at all: submit opens a dialog offering verification
        // instead of a toast.
        newUserInRole("unverified", false, false);
        TuTuPublishActivity a = open(TuTuPublishActivity::start);
        submit(a, "提交发布");
        assertNotNull(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "提交认证"));

        int uid = newUserInRole("seller", true, false);
        a = open(TuTuPublishActivity::start);
        View root = a.getWindow().getDecorView();
        // The seller role here is an ordinary player, so tapping the 代练陪练 category is refused with
        // a toast naming that identity.
        assertEquals("当前身份「普通玩家」不可发布【代练陪练】，请先切换或认证对应身份", submit(a, "代练陪练"));
        tapExactText(root, "王者荣耀");
        // Validation runs in a fixed order: title, then price present, then price above zero, so
        // each field is filled only after its own error shows.
        assertEquals("请输入商品标题", submit(a, "提交发布"));
        // nanoTime makes the title unique, so mine finds this listing and not one left by another
        // run.
        String title = "J28 号 " + System.nanoTime();
        labelledInput(a, "标题").setText(title);
        assertEquals("请输入单价", submit(a, "提交发布"));
        labelledInput(a, "单价").setText("0");
        assertEquals("单价需大于 0", submit(a, "提交发布"));
        labelledInput(a, "单价").setText("88");
        labelledInput(a, "库存").setText("3");
        TuTuPublishActivity p = a;
        submit(a, "提交发布");
        // The button is disabled at once after the tap so a second tap cannot publish twice while
        // the request runs.
        assertFalse(exactTextView(root, "提交发布").isEnabled()); // no second publish while it runs
        assertTrue(TestSupport.await(() -> latestToast().endsWith("账号交易 · 王者荣耀")));
        assertTrue(p.isFinishing());
        Order o = mine(uid, title, false);
        assertNotNull(o);
        assertEquals(88, o.price, 0.001);
        // For listings the order's orderSn field carries the stock text, here built from the stock
        // of 3.
        assertEquals("在售 3 件", o.orderSn);
        assertEquals("账号交易", o.category);
    }

    @Test public void j29PublishNeed() {
        newUserInRole("worker", true, true);
        // The need-only entry hides the goods tab, and the worker identity is refused for demand
        // orders.
        TuTuPublishActivity a = open(TuTuPublishActivity::startNeedOnly);
        assertNull(exactTextView(a.getWindow().getDecorView(), "发布商品")); // need only
        assertEquals("当前身份「个人打手」不可发布【找代陪练】需求单", submit(a, "提交需求"));

        int uid = newUserInRole("buyer", true, false);
        a = open(TuTuPublishActivity::start);
        tapExactText(a.getWindow().getDecorView(), "发布需求");
        // With the demand tab chosen, the game check comes before the title check.
        assertEquals("请先选择游戏", submit(a, "提交需求"));
        tapExactText(a.getWindow().getDecorView(), "找陪练");
        // Choosing 找陪练 adds the gender-preference field.
        assertNotNull(TestSupport.find(a.getWindow().getDecorView(), "指定打手性别"));
        tapExactText(a.getWindow().getDecorView(), "王者荣耀");
        assertEquals("请输入需求标题", submit(a, "提交需求"));
        String title = "J29 求陪 " + System.nanoTime();
        labelledInput(a, "标题").setText(title);
        labelledInput(a, "单价").setText("30");
        // a is reassigned above, so this final copy lets the lambda below capture the screen.
        TuTuPublishActivity p = a;
        // Waits for the spec section to finish loading so submit sees the loaded specs.
        TestSupport.await(() -> !TestSupport.text(p).contains("规格加载中"));
        submit(a, "提交需求");
        assertTrue(TestSupport.await(() -> latestToast().endsWith("· 王者荣耀")));
        Order o = mine(uid, title, true);
        assertNotNull(o);
        assertEquals("需求单", o.docType);
        assertEquals("找陪练", o.subCategory);
    }

    @Test public void j30PublishSkinGoodsWithSkusAndImages() throws Exception {
        int uid = newUserInRole("skins", true, false);
        TuTuPublishActivity a = open(TuTuPublishActivity::start);
        View root = a.getWindow().getDecorView();
        tapExactText(root, "皮肤充值");
        // This user is not a merchant, so tapping the 皮肤专区 category is refused; the later submits
        // still run against the skin form.
        assertEquals("【皮肤专区】仅商家身份可发布，请先切换或认证为商家", submit(a, "皮肤专区"));
        assertEquals("请选择游戏", submit(a, "提交发布"));
        tapExactText(root, "原神");
        assertEquals("请至少添加一个商品规格", submit(a, "提交发布"));
        tapExactText(root, "＋ 添加商品规格");
        // Spec checks run per spec: at least one spec, then its name, then a nonzero total stock.
        assertEquals("请填写第1个规格的名称", submit(a, "提交发布"));
        editWithHintStarting(root, "规格名称").setText("60颗装");
        editWithHintStarting(root, "单价(元)").setText("6");
        editWithHintStarting(root, "库存").setText("0");
        assertEquals("所有规格库存不能都为0", submit(a, "提交发布"));
        editWithHintStarting(root, "库存").setText("5");

        tapExactText(root, "＋ 规格图片(单张)");
        // The image tap starts a picker for a result; feeding the captured intent back with a file
        // URI stands in for the user's choice.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image("sku.png")));
        assertTrue(TestSupport.await(() -> "规格图片已上传".equals(latestToast())));
        assertNotNull(TestSupport.find(root, "已选规格图"));
        tapExactText(root, "＋ 添加顶部图片(可多选)");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image("top.png")));

        submit(a, "提交发布");
        assertTrue(TestSupport.await(() -> "发布成功：装备道具 · 原神".equals(latestToast())));
        // No title was typed, so the saved listing is found under the game-and-category title
        // shown in the success toast.
        Order o = mine(uid, "原神 · 装备道具", false);
        assertNotNull(o);
        JSONObject g = HttpApi.goodsDetail(TestSupport.ctx(), String.valueOf(o.id));
        JSONObject sku = g.getJSONArray("skus").getJSONObject(0);
        assertEquals("60颗装", sku.getString("name"));
        assertEquals(5, sku.getInt("stock"));
        assertEquals("即时交易", g.getJSONObject("goodsMeta").getString("tradeType"));
        // Both the spec image and the top image URLs must return the seven bytes that image()
        // wrote.
        for (String url : new String[]{sku.getString("image"), g.getString("image")})
            assertEquals(7, new URL(url).openStream().readAllBytes().length); // served back
    }

    @Test public void j31EditSkinListingSavesInPlace() {
        int uid = newUserInRole("skinEditor", true, false);
        // Seeds a skin listing with one spec straight through the API so the test can start from
        // the edit screen.
        HttpApi.publishOrderSku(TestSupport.ctx(), uid, "原神 · 装备道具", "原神", "装备道具", 6, "", "", "皮肤充值", "装备道具", "", "商品单",
                "[]", "[]", 5, "[{\"name\":\"60颗装\",\"price\":6,\"stock\":5}]", "角色ID", "", "即时交易", "", "", "");
        // Login comes after seeding so the goods list opens for this user.
        TestSupport.login(uid);
        TuTuMyGoodsActivity list = TestSupport.openActivity(TuTuMyGoodsActivity.class);
        assertTrue(TestSupport.await(() -> TestSupport.find(list.getWindow().getDecorView(), "原神 · 装备道具") != null));
        tapExactText(list.getWindow().getDecorView(), "修改");
        // Opens the publish screen from the exact intent the 修改 tap produced, so it carries the
        // listing to edit.
        TuTuPublishActivity a = TestSupport.openActivity(TuTuPublishActivity.class, shadowOf(list).getNextStartedActivity());
        View root = a.getWindow().getDecorView();
        tapExactText(root, "＋ 添加商品规格");
        editWithHintStarting(root, "规格名称").setText("120颗装");
        editWithHintStarting(root, "单价(元)").setText("12");
        editWithHintStarting(root, "库存").setText("3");
        submit(a, "保存修改");
        assertTrue(TestSupport.await(() -> "已保存修改".equals(latestToast())));
        // Saving must update the listing in place: still one listing, now reading a price of 12.
        assertEquals(1, Api.myGoodsList(TestSupport.ctx(), uid).size());
        assertEquals(12, mine(uid, "原神 · 装备道具", false).price, 0.001);
    }

    @Test public void j31EditMyListing() {
        int uid = newUserInRole("editor", true, false);
        String title = "J31 号 " + System.nanoTime();
        // The spec argument is a JSON array of label/value pairs; the returned id is cast to int
        // for later detail calls.
        int gid = (int) Api.publishOrderFull(TestSupport.ctx(), uid, title, "王者荣耀", "卖号", 50, "", "", "账号交易",
                "卖号", "", "", "[[\"大区\",\"微信区\"],[\"系统\",\"苹果\"],[\"段位\",\"王者\"],[\"皮肤数量\",\"88\"]]",
                "商品单", "[]", "[]", 2);
        TestSupport.login(uid);
        TuTuMyGoodsActivity list = TestSupport.openActivity(TuTuMyGoodsActivity.class);
        assertTrue(TestSupport.await(() -> TestSupport.find(list.getWindow().getDecorView(), title) != null));
        tapExactText(list.getWindow().getDecorView(), "修改");
        Intent i = shadowOf(list).getNextStartedActivity();
        TuTuPublishActivity a = TestSupport.openActivity(TuTuPublishActivity.class, i);
        assertTrue(TestSupport.text(a).contains("修改商品"));
        assertEquals(title, labelledInput(a, "标题").getText().toString());
        assertEquals(50, Double.parseDouble(labelledInput(a, "单价").getText().toString()), 0.001);
        assertEquals("2", labelledInput(a, "库存").getText().toString());
        TestSupport.await(() -> !TestSupport.text(a).contains("规格加载中"));
        // The 皮肤数量 value 88 is restored into the free-text field once specs have loaded.
        assertEquals("88", TestSupport.editWithHint(a, "请输入").getText().toString());
        // The restored choices show as selected, which here means opaque white text.
        for (String v : new String[]{"微信区", "苹果", "王者"}) assertEquals(0xffffffff, exactTextView(a.getWindow().getDecorView(), v).getCurrentTextColor());
        // In edit mode tapping 发布需求 does not switch the form; the save button stays.
        submit(a, "发布需求"); // a listing stays a listing
        assertNotNull(TestSupport.find(a.getWindow().getDecorView(), "保存修改"));
        labelledInput(a, "标题").setText("");
        // Clearing the title brings back the same title error as a new listing.
        assertEquals("请输入商品标题", submit(a, "保存修改"));
        labelledInput(a, "标题").setText(title + " 改");
        labelledInput(a, "单价").setText("66");
        TestSupport.await(() -> !TestSupport.text(a).contains("规格加载中"));
        submit(a, "保存修改");
        assertTrue(TestSupport.await(() -> "已保存修改".equals(latestToast())));
        assertTrue(a.isFinishing());
        Order o = mine(uid, title + " 改", false);
        assertNotNull(o);
        assertEquals(66, o.price, 0.001);
        assertEquals("在售 2 件", o.orderSn);
        // The saved spec keeps all four values in their original order.
        assertTrue(HttpApi.goodsDetail(TestSupport.ctx(), String.valueOf(gid)).optString("spec").matches(".*微信区.*苹果.*王者.*88.*"));
        Activity d = TestSupport.openThrough(h -> TuTuPlatDetailActivity.start(h, String.valueOf(gid)));
        // The public detail page reflects the edit: new title, new price and the seller's name.
        for (String s : new String[]{title + " 改", "¥66", "editor"}) assertNotNull(s, exactTextView(d.getWindow().getDecorView(), s));
    }
}
