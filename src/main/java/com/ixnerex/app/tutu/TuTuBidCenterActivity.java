/*
 * Lets the user bid for a leaderboard place as one of three identities and shows the ranking for
 * the selected one. The identity starts from the tutu model Session role. Tapping a tab changes
 * it, redraws the tabs and reloads the ranking. bid validates the input and hands TuTuPayActivity
 * the kind "bid", the total daily × days and a pipe-separated payload. onResume reloads the
 * ranking, so a finished payment shows up when the user comes back.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 竞价中心：按身份出价（每日金额 × 天数）竞争排行榜位置，经收银台「bid」支付。 */
public class TuTuBidCenterActivity extends Activity {
    /**
     * Tab labels; they are also the identity values compared in bid, ranking and each Bid's
     * identity field.
     */
    private static final String[] IDS = {"商家", "工作室", "打手"};
    private String identity;
    private LinearLayout tabs, rankBox;
    private EditText dailyEt, daysEt;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuBidCenterActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Studio and worker roles select their own tab; any other role defaults to the merchant
        // tab.
        identity = Session.cur == Session.STUDIO ? "工作室" : Session.cur == Session.WORKER ? "打手" : "商家";
        LinearLayout box = TuTuFundUi.scrollPage(this, "竞价中心");
        LinearLayout form = TuTuFundUi.card(this, "我要出价");
        tabs = TuTuUi.row(this);
        tabs.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        form.addView(tabs);
        dailyEt = TuTuFundUi.amountInput(this, "每日出价（元）");
        daysEt = TuTuFundUi.amountInput(this, "竞价天数");
        // Days must be a whole number, so the field is switched to plain number input after
        // amountInput creates it.
        daysEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(dailyEt);
        form.addView(daysEt);
        form.addView(TuTuFundUi.tip(this, "排行榜按每日出价从高到低排列；总额 = 每日出价 × 天数，支付后立即生效。"));
        form.addView(TuTuFundUi.buttonRow(this, TuTuFundUi.button(this, "立即出价", TuTuFundUi.GREEN, new View.OnClickListener() { public void onClick(View v) { bid(); } })));
        box.addView(form);

        box.addView(TuTuFundUi.section(this, "当前排行"));
        rankBox = TuTuUi.col(this);
        box.addView(rankBox);
        renderTabs();
    }

    /** 回到页面（如支付完成）时重新拉取竞价数据 */
    @Override protected void onResume() { super.onResume(); loadRanking(); }

    /**
     * All tabs are rebuilt each time, so only the tab equal to identity gets the highlight. Width
     * 0 with weight 1 gives every tab an equal share.
     */
    private void renderTabs() {
        tabs.removeAllViews();
        for (final String id : IDS) {
            boolean on = id.equals(identity);
            TextView t = TuTuUi.tv(this, id, 13, on ? 0xFFFFFFFF : TuTuFundUi.TEXT, true);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, on ? TuTuFundUi.GREEN : 0xFFEFF3F8, 16));
            t.setPadding(0, TuTuUi.dp(this, 7), 0, TuTuUi.dp(this, 7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.rightMargin = TuTuUi.dp(this, 6);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { identity = id; renderTabs(); loadRanking(); } });
            tabs.addView(t, lp);
        }
    }

    private void bid() {
        double daily;
        int days;
        try {
            // Empty or non-numeric text makes the parse throw, and the catch reports it as a
            // missing field.
            daily = Double.parseDouble(dailyEt.getText().toString().trim());
            days = Integer.parseInt(daysEt.getText().toString().trim());
        } catch (Exception e) { TuTuUi.toast(this, "请填写每日出价和天数"); return; }
        if (daily <= 0 || days <= 0) { TuTuUi.toast(this, "每日出价和天数需大于 0"); return; }
        // Login is checked with the app-wide Session user id, not the tutu model Session used for
        // the role.
        if (com.ixnerex.app.Session.getUserId(this) <= 0) { TuTuUi.toast(this, "请先登录"); return; }
        // Merchant and studio bids carry a fixed display name. A worker bid uses the real name, or
        // an empty string when none is set.
        String name = "商家".equals(identity) ? "我的店铺" : "工作室".equals(identity) ? "我的工作室" : (Session.realName == null ? "" : Session.realName);
        // Example: daily 5.5 for 3 days as a studio charges 16.5 with payload
        // "bid|我的工作室|工作室|5.5|3". daily is appended as a double, so 5 becomes "5.0".
        TuTuPayActivity.start(this, "bid", daily * days, "bid|" + name + "|" + identity + "|" + daily + "|" + days);
    }

    private void loadRanking() {
        rankBox.removeAllViews();
        rankBox.addView(TuTuFundUi.empty(this, "正在读取排行…"));
        // Captures the identity at request time. The UI callback drops the result if the tab has
        // changed since, so a slow reply cannot overwrite a newer tab's list.
        final String id = identity;
        final Activity a = this;
        new Thread(new Runnable() { public void run() {
            MockData.refresh(a);
            final List<Object[]> rows = ranking(id);
            runOnUiThread(new Runnable() { public void run() {
                if (!id.equals(identity)) return;
                rankBox.removeAllViews();
                if (rows.isEmpty()) { rankBox.addView(TuTuFundUi.empty(a, "暂无" + id + "参与竞价")); return; }
                LinearLayout card = TuTuFundUi.card(a, null);
                for (int i = 0; i < rows.size(); i++) {
                    LinearLayout r = TuTuUi.row(a);
                    r.setPadding(0, TuTuUi.dp(a, 6), 0, TuTuUi.dp(a, 6));
                    // Only the first row, the highest bid, is bold.
                    r.addView(TuTuUi.tv(a, "No." + (i + 1) + "  " + rows.get(i)[0], 14, TuTuFundUi.TEXT, i == 0), new LinearLayout.LayoutParams(0, -2, 1));
                    r.addView(TuTuUi.tv(a, TuTuFundUi.yuan((Double) rows.get(i)[1]) + "/天", 13, TuTuFundUi.RED, true));
                    card.addView(r);
                }
                rankBox.addView(card);
            }});
        }}).start();
    }

    /** 商家用 rankedMerchants；其它身份同样按未过期出价的每日金额降序 */
    private static List<Object[]> ranking(String id) {
        if ("商家".equals(id)) return MockData.rankedMerchants();
        long now = System.currentTimeMillis();
        List<Object[]> rows = new ArrayList<Object[]>();
        // Iterates a copy of BIDS. Keeps only unexpired bids whose identity matches, as [seller,
        // daily] pairs.
        for (MockData.Bid b : new ArrayList<MockData.Bid>(MockData.BIDS))
            if (b.expire > now && id.equals(b.identity)) rows.add(new Object[] { b.seller, b.daily });
        Collections.sort(rows, new Comparator<Object[]>() {
            // Comparing y before x sorts from high to low: dailies 3, 8, 5 come out 8, 5, 3.
            public int compare(Object[] x, Object[] y) { return Double.compare((Double) y[1], (Double) x[1]); }
        });
        return rows;
    }
}
