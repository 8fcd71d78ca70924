/*
 * Shows one user's fund records for a section as a paged, horizontally scrollable table, with a
 * summary card and an all/income/expense filter. onCreate builds the fixed layout once and calls
 * load(). load() takes a snapshot of the filter and page, bumps loadSeq and fetches 20 records
 * through TuTuFundUi.load. The reply reaches fill() only if no newer load() has started. fill()
 * appends the page to rows, recomputes the summary from every loaded row and redraws the whole
 * table. A filter change clears rows and goes back to page 1, while "加载更多" moves to the next page
 * and appends.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资金明细：按 section 与收支方向分页读取服务端流水，
 * 并以横向可滚动表格展示“时间/摘要/收支/金额/订单编号/状态/余额”。
 */
public class TuTuFinanceDetailActivity extends Activity {

    /**
     * Header labels, in the same order as the strings cells() returns and as WIDTHS. tableRow
     * loops over COLS.length, so all three must keep seven entries.
     */
    private static final String[] COLS = {
            "时间", "摘要", "收支", "金额", "订单编号", "状态", "余额"
    };
    /**
     * Fixed cell widths in dp. They add up to 656dp, so each row scrolls sideways inside the
     * HorizontalScrollView built in onCreate.
     */
    private static final int[] WIDTHS = {96, 170, 52, 88, 88, 74, 88};

    private String section = "";
    private String direction = ""; // ""=全部 income=收入 expense=支出
    /**
     * 1-based page number sent to the server. It is reset to 1 on a filter change, and fill()
     * steps it back if a next-page request fails.
     */
    private int page = 1;
    /**
     * Total record count the server reports for the current filter; fill() compares it with
     * rows.size() to decide whether the more button shows.
     */
    private int count = 0;
    /**
     * Records of every page loaded so far under the current filter; fill() appends to it and a
     * chip click clears it.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /** Bumped by each load(); a reply of an older request (e.g. the previous filter) is dropped. */
    private int loadSeq = 0;
    private LinearLayout box;

    private LinearLayout tableBox;
    private TextView moreBtn;
    private LinearLayout sumBox;

    /**
     * A null section is stored as "", which onCreate turns into the generic title.
     */
    public static void start(Context c, String section) {
        Intent it = new Intent(c, TuTuFinanceDetailActivity.class);
        it.putExtra("section", section == null ? "" : section);
        c.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Also covers a launch without start(), where the extra is absent.
        section = getIntent().getStringExtra("section");
        if (section == null) section = "";

        LinearLayout root = TuTuUi.pageRoot(this);
        // An empty section gives "资金明细"; a section "X" gives "X财务明细".
        root.addView(TuTuUi.titleBar(this, section.length() == 0 ? "资金明细" : section + "财务明细"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));

        // 汇总卡
        sumBox = TuTuFundUi.card(this, "当前筛选 · 收支汇总");
        box.addView(sumBox);

        // 收支筛选
        LinearLayout fl = TuTuUi.row(this);
        fl.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 4));
        // Each chip's tag holds its direction value, and the click handler compares those tags
        // with direction to restyle all three chips.
        fl.addView(chip(this, "全部", "", fl));
        fl.addView(chip(this, "收入", "income", fl));
        fl.addView(chip(this, "支出", "expense", fl));
        box.addView(fl);

        // 横向可滚动表格
        tableBox = TuTuUi.col(this);
        LinearLayout tableWrap = TuTuUi.col(this);
        tableWrap.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        tableWrap.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 4), TuTuUi.dp(this, 8), TuTuUi.dp(this, 8));
        tableWrap.addView(tableBox);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(tableWrap);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.topMargin = TuTuUi.dp(this, 8);
        hs.setLayoutParams(hlp);
        box.addView(hs);

        TextView hint = TuTuUi.tv(this, "表格可左右滑动查看：订单编号 / 状态 / 变动后余额", 10, 0xFF999999, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.topMargin = TuTuUi.dp(this, 5);
        hint.setLayoutParams(hp);
        box.addView(hint);

        moreBtn = TuTuUi.tv(this, "加载更多", 13, 0xFF0E9F8E, true);
        moreBtn.setGravity(Gravity.CENTER);
        moreBtn.setPadding(0, TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 14));
        moreBtn.setOnClickListener(new View.OnClickListener() {
            // page is raised before load() so the request asks for the next page; fill() appends
            // its rows, or lowers page again if it fails.
            @Override public void onClick(View v) { page++; load(); }
        });
        box.addView(moreBtn);

        sv.addView(box);
        // Height 0 with weight 1 lets the scroll view take all the height left under the title
        // bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        load();
    }

    /**
     * Builds one filter chip, coloured by whether dir matches the current direction. Clicking the
     * active chip does nothing. Clicking another chip switches the filter, clears rows, resets to
     * page 1, recolours every child of parent by its tag, then reloads.
     */
    private TextView chip(final Context c, final String label, final String dir, final LinearLayout parent) {
        TextView t = TuTuUi.tv(c, label, 13, dir.equals(direction) ? 0xFFFFFFFF : 0xFF12324B, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(TuTuUi.round(c, dir.equals(direction) ? 0xFF0E9F8E : 0xFFE9EEF3, 18));
        t.setPadding(TuTuUi.dp(c, 16), TuTuUi.dp(c, 7), TuTuUi.dp(c, 16), TuTuUi.dp(c, 7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.rightMargin = TuTuUi.dp(c, 6);
        t.setLayoutParams(lp);
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (direction.equals(dir)) return;
                direction = dir; page = 1; rows.clear();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View ch = parent.getChildAt(i);
                    boolean on = ch.getTag() != null && ch.getTag().equals(direction);
                    ch.setBackground(TuTuUi.round(c, on ? 0xFF0E9F8E : 0xFFE9EEF3, 18));
                    if (ch instanceof TextView) ((TextView) ch).setTextColor(on ? 0xFFFFFFFF : 0xFF12324B);
                }
                load();
            }
        });
        // The tag is what the sibling loop in the click handler reads; a child without a tag is
        // drawn as unselected.
        t.setTag(dir);
        return t;
    }

    /**
     * Replaces the table with a loading message and hides the more button, so no further page
     * request can start while this one is pending.
     */
    private void load() {
        tableBox.removeAllViews();
        tableBox.addView(TuTuFundUi.empty(this, "正在读取云端财务明细…"));
        moreBtn.setVisibility(View.GONE);
        final int uid = Session.getUserId(this);
        // Final copies let the task send the filter and page as they were at this call, even if
        // the user changes them before it runs.
        final String sec = section, dir = direction; final int pg = page;
        // Example: switching quickly from 全部 to 收入 raises loadSeq to 2, so the reply stamped 1 is
        // ignored by the callback.
        final int seq = ++loadSeq;
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            @Override public JSONObject call() {
                return HttpApi.financeRecords(uid, sec, dir, pg, 20);
            }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject data) { if (seq == loadSeq) fill(data); }
        });
    }

    private void fill(JSONObject data) {
        tableBox.removeAllViews();
        // On failure the table shows an error. Loaded rows, count and the summary card keep their
        // previous values; a failed next page is taken back and its rows and "load more" show again.
        if (data == null || !data.optBoolean("ok", false)) {
            tableBox.addView(TuTuFundUi.empty(this, "云端财务明细读取失败，请检查网络"));
            if (page > 1) {
                page--;
                tableBox.addView(tableRow(COLS, true, null));
                for (JSONObject o : rows) tableBox.addView(tableRow(cells(o), false, o));
                moreBtn.setVisibility(View.VISIBLE);
            }
            return;
        }
        // A missing count reads as 0, which hides the more button.
        count = data.optInt("count", 0);
        JSONArray arr = data.optJSONArray("list");
        // Null entries are skipped, and rows are appended rather than replaced, so earlier pages
        // stay in the table.
        if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) rows.add(o); }
        // Totals cover all loaded rows, not the server's full count, and any direction other than
        // "income" counts as expense. Example: rows of 30 income and 12 expense show +30 and -12,
        // formatted by yuan.
        double inc = 0, exp = 0;
        for (JSONObject o : rows) {
            double a = o.optDouble("amount", 0);
            if ("income".equals(o.optString("direction"))) inc += a; else exp += a;
        }
        sumBox.removeAllViews();
        sumBox.addView(TuTuUi.tv(this, "当前筛选 · 收支汇总", 14, 0xFF12324B, true));
        LinearLayout sr = TuTuUi.row(this);
        sr.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
        sr.addView(sumItem("出售商品收入", "+" + TuTuFundUi.yuan(inc), 0xFF0E9F8E));
        sr.addView(sumItem("发布需求支出", "-" + TuTuFundUi.yuan(exp), 0xFFFF4D4F));
        sr.addView(sumItem("记录笔数", count + " 笔", 0xFF12324B));
        sumBox.addView(sr);

        tableBox.addView(tableRow(COLS, true, null));
        if (rows.isEmpty()) {
            LinearLayout emptyWrap = TuTuUi.col(this);
            emptyWrap.addView(TuTuFundUi.empty(this, "暂无数据"));
            tableBox.addView(emptyWrap);
        } else {
            for (JSONObject o : rows) tableBox.addView(tableRow(cells(o), false, o));
        }
        // Example: count 45 after two pages gives 40 < 45, so the button stays; the third page
        // brings rows to 45 and hides it.
        moreBtn.setVisibility(rows.size() >= count ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps one record to the seven strings in COLS order. A missing or non-positive orderId shows
     * "-", a missing status shows "已完成", and a missing amount or balance shows 0.
     */
    private static String[] cells(JSONObject o) {
        boolean inc = "income".equals(o.optString("direction"));
        String amount = (inc ? "+" : "-") + TuTuFundUi.yuan(o.optDouble("amount", 0));
        String order = o.optInt("orderId", 0) > 0 ? String.valueOf(o.optInt("orderId", 0)) : "-";
        return new String[]{o.optString("time", ""), o.optString("title", ""),
                inc ? "收入" : "支出", amount, order,
                o.optString("status", "已完成"),
                TuTuFundUi.money(o.optDouble("balanceAfter", 0))};
    }

    /**
     * Header rows get a grey fill and bold text. In data rows, columns 2 (收支) and 3 (金额) are green
     * for income and red otherwise, and column 3 is bold. Every cell takes its fixed WIDTHS width,
     * so columns line up across rows.
     */
    private LinearLayout tableRow(String[] cells, boolean head, JSONObject rec) {
        LinearLayout row = TuTuUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, TuTuUi.dp(this, 9), 0, TuTuUi.dp(this, 9));
        if (head) row.setBackgroundColor(0xFFF0F4F8);
        for (int i = 0; i < COLS.length; i++) {
            int color = 0xFF12324B;
            if (head) color = 0xFF66788A;
            else if (i == 3 && rec != null) color = "income".equals(rec.optString("direction")) ? 0xFF0E9F8E : 0xFFFF4D4F;
            else if (i == 2 && rec != null) color = "income".equals(rec.optString("direction")) ? 0xFF0E9F8E : 0xFFFF4D4F;
            else color = 0xFF12324B;
            TextView c = TuTuUi.tv(this, cells[i], head ? 11 : 10, color, head || i == 3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TuTuUi.dp(this, WIDTHS[i]), -2);
            c.setLayoutParams(lp);
            row.addView(c);
        }
        return row;
    }

    /**
     * Equal-weight column with the value above its label, so the three summary items share the row
     * evenly.
     */
    private LinearLayout sumItem(String label, String value, int color) {
        LinearLayout c = TuTuUi.col(this);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        c.addView(TuTuUi.tv(this, value, 14, color, true));
        c.addView(TuTuUi.tv(this, label, 10, 0xFF999999, false));
        return c;
    }
}
