/*
 * Covers favourites, follows by kind, the follower list and the message centre. Each test seeds
 * data straight through the API, logs in and opens the screen, then waits for the asynchronous
 * load before reading text. Taps on the screen are then checked against the server state the API
 * reports.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.openActivity;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.startedIntent;
import static org.junit.Assert.*;


import com.ixnerex.app.tutu.TuTuChatActivity;
import com.ixnerex.app.tutu.TuTuFavoritesActivity;
import com.ixnerex.app.tutu.TuTuFollowActivity;
import com.ixnerex.app.tutu.TuTuFollowersActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.TuTuMessageCenterActivity;
import com.ixnerex.app.tutu.TuTuPlatDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Favourites, follows, followers and the message centre (J74–J77). */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Toasts are reset so the first toast read in a test is the one that test raised.
     */
    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    /**
     * Counts the user's favourites as the server holds them.
     */
    private static int favs(int uid) { return HttpApi.favorites(TestSupport.ctx(), uid).length(); }

    @Test public void favouritesListRemoveAndReorder() {
        int me = TestSupport.newUser("收藏家");
        HttpApi.addFavorite(TestSupport.ctx(), me, 4);
        HttpApi.addFavorite(TestSupport.ctx(), me, 5);
        TestSupport.login(me);
        // Built through a controller so the test can pause and resume the same screen later.
        ActivityController<TuTuFavoritesActivity> ctl = Robolectric.buildActivity(TuTuFavoritesActivity.class).setup();
        TuTuFavoritesActivity a = ctl.get();
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("共 2 件收藏商品")));
        String t = TestSupport.text(a);
        assertTrue(t, t.contains("王者荣耀 甜妹语音陪玩") && t.contains("英雄联盟 技术陪玩"));
        TestSupport.click(a, "移除");
        assertEquals("已移除收藏", ShadowToast.getTextOfLatestToast());
        // The server drops one favourite before the screen is refreshed.
        assertTrue(TestSupport.await(() -> favs(me) == 1));
        // Pausing and resuming reloads the list, so the count text goes from 2 to 1.
        ctl.pause().resume();
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("共 1 件收藏商品")));
        String left = HttpApi.favorites(TestSupport.ctx(), me).optJSONObject(0).optString("id");
        TestSupport.click(a, "去下单");
        // The remaining favourite's id is passed as the detail screen's id extra.
        assertEquals(left, startedIntent(a, TuTuPlatDetailActivity.class).getStringExtra("id"));
    }

    @Test public void followsByKindAndUnfollow() {
        int me = TestSupport.newUser("关注者");
        int shop = TestSupport.newUser("关注商家"), worker = TestSupport.newUser("关注打手");
        TestSupport.fundUser(shop, 5000);
        // The shop is funded first so its merchant identity can be saved.
        assertTrue(HttpApi.identitySave(TestSupport.ctx(), shop, "auth_merchant", "关注商家", "", "", "LIC-1", 2000, 3).optBoolean("ok"));
        assertTrue(TestSupport.certifyAsWorker(worker, "钱七"));
        HttpApi.addFollow(TestSupport.ctx(), me, shop);
        HttpApi.addFollow(TestSupport.ctx(), me, worker);
        TestSupport.login(me);
        TuTuFollowActivity a = openActivity(TuTuFollowActivity.class);
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("共 1 个关注的商家")));
        assertTrue(TestSupport.text(a).contains("关注商家"));
        TestSupport.click(a, "工作室");
        assertTrue(TestSupport.text(a).contains("还没有关注的工作室"));
        TestSupport.click(a, "打手");
        // The worker card shows its name over the 打手 kind label.
        assertTrue(TestSupport.text(a).contains("关注打手\n打手"));
        TestSupport.click(a, "已关注");
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        // The server count drops to one straight after the tap, while the list text only updates
        // after a reload.
        assertEquals(1, HttpApi.follows(TestSupport.ctx(), me).length());
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("还没有关注的打手")));
    }

    @Test public void followersListAndMessageOne() {
        int me = TestSupport.newUser("被关注");
        int fan = TestSupport.newUser("粉丝玩家"), worker = TestSupport.newUser("粉丝打手");
        TestSupport.certifyAsWorker(worker, "孙八");
        HttpApi.addFollow(TestSupport.ctx(), fan, me);
        HttpApi.addFollow(TestSupport.ctx(), worker, me);
        TestSupport.login(me);
        TuTuFollowersActivity a = openActivity(TuTuFollowersActivity.class);
        assertTrue(TestSupport.await(() -> TestSupport.text(a).contains("共 2 位粉丝")));
        String t = TestSupport.text(a);
        // Each follower is shown with a role label under the name.
        assertTrue(t, t.contains("粉丝玩家\n玩家") && t.contains("粉丝打手\n打手"));
        TestSupport.click(a, "私信");
        TuTuChatActivity c = openStarted(a, TuTuChatActivity.class);
        // The chat opens with 粉丝玩家 and offers a report action.
        assertTrue(TestSupport.text(c).contains("粉丝玩家"));
        assertNotNull(TestSupport.find(c.getWindow().getDecorView(), "举报"));
        // nobody follows a new account; logged out the page asks for a login
        TestSupport.login(TestSupport.newUser("冷门"));
        TuTuFollowersActivity none = openActivity(TuTuFollowersActivity.class);
        assertTrue(TestSupport.await(() -> TestSupport.text(none).contains("还没有人关注你")));
        TestSupport.logout();
        // Logged out, the prompt shows without waiting for any load.
        assertTrue(TestSupport.text(openActivity(TuTuFollowersActivity.class)).contains("请先登录"));
    }

    @Test public void messageCentreFromMineListsConversations() {
        int me = TestSupport.newUser("消息主"), peer = TestSupport.newUser("来信商家");
        // A message from the peer seeds a conversation for the message centre to list.
        Api.sendMessage(TestSupport.ctx(), peer, me, "您的订单已发货");
        TestSupport.login(me);
        TuTuMainActivity m = TestSupport.openMainOnTab(4);
        TestSupport.click(m, "消息中心");
        TuTuMessageCenterActivity mc = openStarted(m, TuTuMessageCenterActivity.class);
        assertTrue(TestSupport.await(() -> TestSupport.text(mc).contains("来信商家\n您的订单已发货")));
        TestSupport.click(mc, "平台客服");
        TuTuChatActivity c = openStarted(mc, TuTuChatActivity.class);
        TestSupport.editWithHint(c, "请输入消息…").setText("人工客服");
        TestSupport.click(c, "发送");
        // Sending from the platform support chat stores exactly one message between the user and
        // the platform account.
        assertTrue(TestSupport.await(() -> Api.listMessages(TestSupport.ctx(), me, Api.platformUserId()).size() == 1));
    }
}
