/*
 * Checks the 排行榜 tab: the three rankings, the filter and sort dialog, rank search, and the worker
 * profile with follow and booking. Tests reach the rankings through the main screen's tab and read
 * screen text, using the index of names in that text to assert display order. A paid bid and
 * server follow state are set up through the API, then verified both on screen and through the
 * API.
 */
package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.firstViewOf;
import static com.ixnerex.app.TestSupport.latestDialogView;
import static com.ixnerex.app.TestSupport.latestToast;
import static com.ixnerex.app.TestSupport.openMainOnTab;
import static com.ixnerex.app.TestSupport.openStarted;
import static com.ixnerex.app.TestSupport.uniqueName;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.ixnerex.app.tutu.TuTuDarenHomeActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.TuTuRankSearchActivity;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 排行榜 tab: rankings, filter/sort, rank search, the 打手 page with follow and booking (J32–J37). */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {
    /**
     * Toasts are reset so each test's latestToast reads only its own messages.
     */
    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    /** The main screen on its 排行榜 tab, with the given ranking (商家排行榜/工作室排行榜/打手排行榜). */
    private static TuTuMainActivity ranking(String tab) {
        TuTuMainActivity m = openMainOnTab(3);
        TestSupport.click(m, tab);
        return m;
    }

    /**
     * Returns where s first appears in the screen text, failing with the full text if it is
     * missing; comparing two results asserts display order.
     */
    private static int at(String text, String s) {
        int i = text.indexOf(s);
        assertTrue(s + " not in:\n" + text, i >= 0);
        return i;
    }

    @Test public void rankingsListShopsStudiosAndWorkersByBid() {
        int bidder = TestSupport.newUser("竞价打手");
        // The bidder gets the real name 糖糖 and enough funds, so its worker bid succeeds and ranks
        // it.
        HttpApi.realnameResult(TestSupport.ctx(), bidder, "糖糖", TestSupport.ID_CARD);
        TestSupport.fundUser(bidder, 100);
        assertTrue(HttpApi.createBid(TestSupport.ctx(), bidder, "打手", 10, 3));
        TestSupport.newLoggedInUser(uniqueName("看榜"), 0);
        TuTuMainActivity m = ranking("商家排行榜");
        String t = TestSupport.text(m);
        // A bid entry shows up marked 竞价- alongside the listed merchants.
        assertTrue(t, t.contains("星耀电竞") && t.contains("龙腾游戏商城") && t.contains("皓月皮肤馆") && t.contains("竞价-"));
        TestSupport.click(m, "工作室排行榜");
        t = TestSupport.text(m);
        // 星耀电竞 must not appear as a line of its own here, so the studio list holds no merchant
        // card.
        assertTrue(t, t.contains("极速代练工作室") && t.contains("巅峰竞技工作室") && !t.contains("星耀电竞\n"));
        TestSupport.click(m, "打手排行榜");
        t = TestSupport.text(m);
        assertTrue(t, t.contains("所属俱乐部：巅峰竞技工作室") && t.contains("¥25/小时"));
        // The bidding worker 糖糖 is listed ahead of 小鹿.
        assertTrue(at(t, "糖糖  女") < at(t, "小鹿  女"));
    }

    @Test public void filterAndSortRankings() {
        TestSupport.newLoggedInUser(uniqueName("筛选"), 0);
        TuTuMainActivity m = ranking("商家排行榜");
        TestSupport.click(m, "筛选");
        View d = latestDialogView();
        assertTrue(TestSupport.text(d).contains("筛选商家") && TestSupport.text(d).contains("商家类型"));
        // Choosing the 新店 type leaves only 皓月皮肤馆 of the three merchants.
        TestSupport.click(d, "新店");
        TestSupport.click(d, "确定");
        String t = TestSupport.text(m);
        assertTrue(t, t.contains("皓月皮肤馆") && !t.contains("星耀电竞") && !t.contains("龙腾游戏商城"));
        TestSupport.click(m, "筛选");
        d = latestDialogView();
        TestSupport.click(d, "全部");
        TestSupport.click(d, "粉丝最多");
        TestSupport.click(d, "确定");
        t = TestSupport.text(m);
        assertTrue(at(t, "星耀电竞") < at(t, "龙腾游戏商城") && at(t, "龙腾游戏商城") < at(t, "皓月皮肤馆")); // 1.2万 > 8600 > 2300
        TestSupport.click(m, "筛选");
        // Reset restores the default order with 星耀电竞 first.
        TestSupport.click(latestDialogView(), "重置");
        t = TestSupport.text(m);
        assertTrue(at(t, "星耀电竞") < at(t, "龙腾游戏商城"));
        // the 打手 ranking has no type filter
        TestSupport.click(m, "打手排行榜");
        TestSupport.click(m, "筛选");
        t = TestSupport.text(latestDialogView());
        assertTrue(t, t.contains("筛选打手") && !t.contains("类型"));
    }

    @Test public void rankSearchFindsByNameAndOpensWorker() {
        TestSupport.newLoggedInUser(uniqueName("搜榜"), 0);
        TuTuMainActivity m = ranking("商家排行榜");
        TestSupport.click(m, "搜索商家");
        Activity s = openStarted(m, TuTuRankSearchActivity.class);
        // The unfiltered merchant search reports all three merchants before any text is typed.
        assertTrue(TestSupport.text(s).contains("商家 · 共 3 个结果"));
        EditText et = firstViewOf(s.getWindow().getDecorView(), EditText.class);
        et.setText("星耀");
        // Typing filters at once, with no submit step.
        assertTrue(TestSupport.text(s).contains("商家 · 共 1 个结果") && TestSupport.text(s).contains("星耀电竞"));
        et.setText("不存在的店");
        assertTrue(TestSupport.text(s).contains("未找到匹配的商家"));
        TestSupport.click(m, "打手排行榜");
        TestSupport.click(m, "搜索打手");
        Activity w = openStarted(m, TuTuRankSearchActivity.class);
        // Worker search also matches on game, here giving one worker.
        firstViewOf(w.getWindow().getDecorView(), EditText.class).setText("王者荣耀");
        assertTrue(TestSupport.text(w).contains("打手 · 共 1 个结果"));
        TestSupport.click(w, "小鹿");
        assertTrue(TestSupport.text(openStarted(w, TuTuDarenHomeActivity.class)).contains("王者荣耀 辅助 / 打野"));
    }

    @Test public void rankSearchKeepsItsOwnTypeOnRestore() {
        // Two searches of different types are opened; recreating the first from its own intent
        // must still show 工作室, so the type comes from that intent, not from the later search.
        Activity s = TestSupport.openThrough(h -> TuTuRankSearchActivity.start(h, "工作室"));
        TestSupport.openThrough(h -> TuTuRankSearchActivity.start(h, "打手"));
        assertTrue(TestSupport.text(TestSupport.openActivity(TuTuRankSearchActivity.class, s.getIntent())).contains("搜索工作室"));
    }

    /**
     * True if the user's server-side follow list holds an entry with this nickname.
     */
    private static boolean follows(int uid, String name) {
        JSONArray a = HttpApi.follows(TestSupport.ctx(), uid);
        for (int i = 0; i < a.length(); i++) if (name.equals(a.optJSONObject(i).optString("nickname"))) return true;
        return false;
    }

    @Test public void workerPageFollowAndBook() {
        int me = TestSupport.newLoggedInUser(uniqueName("关注打手"), 0);
        TuTuMainActivity m = ranking("打手排行榜");
        TestSupport.click(m, "阿杰");
        Activity p = openStarted(m, TuTuDarenHomeActivity.class);
        String t = TestSupport.text(p);
        assertTrue(t, t.contains("¥20/小时") && t.contains("和平精英 刚枪") && t.contains("身法教学") && t.contains("巅峰竞技工作室"));
        TestSupport.click(p, "+ 关注");
        // The toast appears at once, while the server follow lands later and is awaited below.
        assertEquals("已关注", latestToast());
        // the follow's own bootstrap refresh must land before the next tap reads the followed state
        assertTrue(TestSupport.await(() -> follows(me, "阿杰") && MockData.isFavClub("阿杰")));
        TestSupport.click(p, "已关注");
        assertEquals("已取消关注", latestToast());
        // Unfollowing is checked against the server, not only the button text.
        assertTrue(TestSupport.await(() -> !follows(me, "阿杰")));
        TestSupport.click(p, "预约下单");
        assertEquals("预约下单（演示）", latestToast());
    }
}
