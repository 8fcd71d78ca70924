/*
 * Shows three table cards from MockData: dailyCodes, craftProfit and weekTop. onCreate draws them
 * at once from whatever MockData already holds. It then calls MockData.refresh on a background
 * thread and redraws on the UI thread only when refresh returns true.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.MockData;

/** 战备工具：每日密码 / 制造利润 / 本周热门，三张表格卡（数据来自服务端配置）。 */
public class TuTuToolsActivity extends Activity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuToolsActivity.class));
    }

    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        box = TuTuFundUi.scrollPage(this, "战备工具");
        // The top padding is 0 while the sides and bottom get 12 and 16 dp.
        box.setPadding(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        render();
        // 配置可能尚未拉取：后台刷新一次后重画
        final Activity a = this;
        new Thread(new Runnable() { public void run() {
            if (MockData.refresh(a)) runOnUiThread(new Runnable() { public void run() { render(); } });
        }}).start();
    }

    /**
     * render clears and rebuilds all three cards, so it can run both before and after the refresh.
     */
    private void render() {
        box.removeAllViews();
        box.addView(table("每日密码", MockData.dailyCodes()));
        box.addView(table("制造利润", MockData.craftProfit()));
        box.addView(table("本周热门", MockData.weekTop()));
    }

    /**
     * Each inner array becomes one row whose cells share the width equally, with the first cell
     * bold and darker. Rows of different lengths therefore get different column widths, and an
     * empty table shows a placeholder line.
     */
    private LinearLayout table(String title, String[][] rows) {
        LinearLayout c = TuTuFundUi.card(this, title);
        if (rows.length == 0) c.addView(TuTuFundUi.tip(this, "暂无数据"));
        for (int i = 0; i < rows.length; i++) {
            LinearLayout r = TuTuUi.row(this);
            r.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
            for (int k = 0; k < rows[i].length; k++) {
                TextView t = TuTuUi.tv(this, rows[i][k], 12, k == 0 ? TuTuFundUi.TEXT : 0xFF5A6B7B, k == 0);
                r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            }
            c.addView(r);
        }
        return c;
    }
}
