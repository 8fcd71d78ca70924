package com.ixnerex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixnerex.app.tutu.TuTuDarenHomeActivity;
import com.ixnerex.app.tutu.TuTuMainActivity;
import com.ixnerex.app.tutu.TuTuRankSearchActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 排行榜 tab: rankings, filter/sort, rank search, the 打手 page with follow and booking (J32–J37). */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {
    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return open(expected, i);
    }

    private static String toast() { String t = ShadowToast.getTextOfLatestToast(); return t == null ? "" : t; }

    private static int login(String nick) {
        int uid = TestSupport.newUser(nick + System.nanoTime() % 100000);
        TestSupport.login(uid);
        return uid;
    }

    /** The main screen on its 排行榜 tab, with the given ranking (商家排行榜/工作室排行榜/打手排行榜). */
    private static TuTuMainActivity ranking(String tab) {
        TuTuMainActivity m = open(TuTuMainActivity.class, new Intent());
        ((ViewGroup) m.findViewById(R.id.tutu_tabbar)).getChildAt(3).performClick();
        TestSupport.idle();
        TestSupport.click(m, tab);
        return m;
    }

    private static String shown(Activity a) { return TestSupport.text(a); }

    private static int at(String text, String s) {
        int i = text.indexOf(s);
        assertTrue(s + " not in:\n" + text, i >= 0);
        return i;
    }

    @Test public void rankingsListShopsStudiosAndWorkersByBid() {
        int bidder = TestSupport.newUser("竞价打手");
        HttpApi.realnameResult(TestSupport.ctx(), bidder, "糖糖", "110101199001011234");
        synchronized (TestSupport.server().store) { TestSupport.server().store.ledger(bidder, 100, "adjust", "test"); }
        assertTrue(HttpApi.createBid(TestSupport.ctx(), bidder, "打手", 10, 3));
        login("看榜");
        TuTuMainActivity m = ranking("商家排行榜");
        String t = shown(m);
        assertTrue(t, t.contains("星耀电竞") && t.contains("龙腾游戏商城") && t.contains("皓月皮肤馆") && t.contains("竞价-"));
        TestSupport.click(m, "工作室排行榜");
        t = shown(m);
        assertTrue(t, t.contains("极速代练工作室") && t.contains("巅峰竞技工作室") && !t.contains("星耀电竞\n"));
        TestSupport.click(m, "打手排行榜");
        t = shown(m);
        assertTrue(t, t.contains("所属俱乐部：巅峰竞技工作室") && t.contains("¥25/小时"));
        assertTrue(at(t, "糖糖  女") < at(t, "小鹿  女"));
    }

    @Test public void filterAndSortRankings() {
        login("筛选");
        TuTuMainActivity m = ranking("商家排行榜");
        TestSupport.click(m, "筛选");
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestSupport.text(d).contains("筛选商家") && TestSupport.text(d).contains("商家类型"));
        TestSupport.click(d, "新店");
        TestSupport.click(d, "确定");
        String t = shown(m);
        assertTrue(t, t.contains("皓月皮肤馆") && !t.contains("星耀电竞") && !t.contains("龙腾游戏商城"));
        TestSupport.click(m, "筛选");
        d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.click(d, "全部");
        TestSupport.click(d, "粉丝最多");
        TestSupport.click(d, "确定");
        t = shown(m);
        assertTrue(at(t, "龙腾游戏商城") < at(t, "皓月皮肤馆"));
        TestSupport.click(m, "筛选");
        TestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重置");
        t = shown(m);
        assertTrue(at(t, "星耀电竞") < at(t, "龙腾游戏商城"));
        // the 打手 ranking has no type filter
        TestSupport.click(m, "打手排行榜");
        TestSupport.click(m, "筛选");
        t = TestSupport.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(t, t.contains("筛选打手") && !t.contains("类型"));
    }

    @Test public void rankSearchFindsByNameAndOpensWorker() {
        login("搜榜");
        TuTuMainActivity m = ranking("商家排行榜");
        TestSupport.click(m, "搜索商家");
        Activity s = next(m, TuTuRankSearchActivity.class);
        assertTrue(shown(s).contains("商家 · 共 3 个结果"));
        EditText et = firstEdit(s.getWindow().getDecorView());
        et.setText("星耀");
        assertTrue(shown(s).contains("商家 · 共 1 个结果") && shown(s).contains("星耀电竞"));
        et.setText("不存在的店");
        assertTrue(shown(s).contains("未找到匹配的商家"));
        TestSupport.click(m, "打手排行榜");
        TestSupport.click(m, "搜索打手");
        Activity w = next(m, TuTuRankSearchActivity.class);
        firstEdit(w.getWindow().getDecorView()).setText("王者荣耀");
        assertTrue(shown(w).contains("打手 · 共 1 个结果"));
        TestSupport.click(w, "小鹿");
        assertTrue(shown(next(w, TuTuDarenHomeActivity.class)).contains("王者荣耀 辅助 / 打野"));
    }

    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static boolean follows(int uid, String name) {
        JSONArray a = HttpApi.follows(TestSupport.ctx(), uid);
        for (int i = 0; i < a.length(); i++) if (name.equals(a.optJSONObject(i).optString("nickname"))) return true;
        return false;
    }

    @Test public void workerPageFollowAndBook() {
        int me = login("关注打手");
        TuTuMainActivity m = ranking("打手排行榜");
        TestSupport.click(m, "阿杰");
        Activity p = next(m, TuTuDarenHomeActivity.class);
        String t = shown(p);
        assertTrue(t, t.contains("¥20/小时") && t.contains("和平精英 刚枪") && t.contains("身法教学") && t.contains("巅峰竞技工作室"));
        TestSupport.click(p, "+ 关注");
        assertEquals("已关注", toast());
        assertTrue(TestSupport.await(() -> follows(me, "阿杰")));
        TestSupport.click(p, "已关注");
        assertEquals("已取消关注", toast());
        assertTrue(TestSupport.await(() -> !follows(me, "阿杰")));
        TestSupport.click(p, "预约下单");
        assertEquals("预约下单（演示）", toast());
    }
}
