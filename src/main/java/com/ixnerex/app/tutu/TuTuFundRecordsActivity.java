/*
 * Shows one kind of fund record (recharge, withdraw, freeze or deposit, picked by the "kind"
 * extra) as a summary card above a list of record cards. onCreate builds the page once and keeps
 * the summary row and list container in fields. load then fetches records and the wallet summary
 * on a worker thread and hands the merged object to fill, which rebuilds both containers. A
 * pending withdrawal card offers a cancel button that calls the server and reloads the page
 * whatever the outcome.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资金记录明细页：充值记录 / 提现记录 / 冻结金额明细 / 保证金明细，统一样式。
 */
public class TuTuFundRecordsActivity extends Activity {

    /**
     * Chooses labels, amount field and extra text throughout; a missing extra keeps "recharge",
     * and strings other than the four known kinds reach the fallback branch of each method.
     */
    private String kind = "recharge";
    private LinearLayout box;
    private LinearLayout sumRow;
    private LinearLayout listBox;

    /**
     * Passes the kind as an Intent extra, so the page reads it back in onCreate rather than
     * through a constructor.
     */
    public static void start(Context ctx, String kind) {
        Intent it = new Intent(ctx, TuTuFundRecordsActivity.class);
        it.putExtra("kind", kind);
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null extra leaves the default kind in place.
        String k = getIntent().getStringExtra("kind");
        if (k != null) kind = k;

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, title()));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));

        // 统计卡（总金额 / 总次数）
        LinearLayout sumCard = TuTuFundUi.card(this, "统计");
        sumRow = TuTuUi.row(this);
        sumRow.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
        sumCard.addView(sumRow);
        box.addView(sumCard);

        listBox = TuTuUi.col(this);
        box.addView(listBox);

        sv.addView(box);
        // Height 0 with weight 1 lets the scroll view take all space under the title bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also refreshes when the user returns from another page; box is set in onCreate, so the
        // guard means views exist before load touches them.
        if (box != null) load();
    }

    private String title() {
        if ("withdraw".equals(kind)) return "提现记录";
        if ("freeze".equals(kind)) return "冻结金额明细";
        if ("deposit".equals(kind)) return "保证金明细";
        return "充值记录";
    }

    private String shortName() {
        if ("withdraw".equals(kind)) return "提现";
        if ("freeze".equals(kind)) return "冻结";
        if ("deposit".equals(kind)) return "保证金";
        return "充值";
    }

    /**
     * Clears the list and shows a loading placeholder at once; the summary row keeps its old
     * values until fill clears it.
     */
    private void load() {
        listBox.removeAllViews();
        listBox.addView(TuTuFundUi.empty(this, "正在读取云端记录…"));
        // uid and kind are copied into finals so the worker thread reads fixed values rather than
        // the fields.
        final int uid = Session.getUserId(this);
        final String k = kind;
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            @Override
            public JSONObject call() {
                // Asks for the first page of at most 50 records.
                JSONObject rec = HttpApi.fundRecords(k, uid, 1, 50);
                JSONObject sum = HttpApi.walletSummary(uid);
                JSONObject out = new JSONObject();
                try {
                    // Success depends only on the records call; a failed summary call becomes an
                    // empty object and the page still renders.
                    out.put("ok", rec != null && rec.optBoolean("ok", false));
                    out.put("records", rec == null ? new JSONObject() : rec);
                    out.put("summary", sum == null ? new JSONObject() : sum);
                } catch (Exception ignored) {}
                return out;
            }
        }, new TuTuFundUi.Callback() {
            @Override
            public void onResult(JSONObject result) {
                fill(result);
            }
        });
    }

    private void fill(JSONObject result) {
        // Both containers are cleared first so repeated loads (onResume, after cancelling) never
        // stack duplicate views.
        listBox.removeAllViews();
        sumRow.removeAllViews();
        // A null result (worker exception) and an ok=false response show the same failure text,
        // with the summary row left empty.
        if (result == null || !result.optBoolean("ok", false)) {
            listBox.addView(TuTuFundUi.empty(this, "云端记录读取失败，请检查网络"));
            return;
        }
        JSONObject records = result.optJSONObject("records");
        JSONObject summary = result.optJSONObject("summary");
        // The count shown is the server's "count", not the number of rows returned, so it can
        // exceed 50.
        int count = records == null ? 0 : records.optInt("count", 0);
        JSONArray list = records == null ? null : records.optJSONArray("list");

        // First sums the returned rows; for freeze records with amounts 10.5 and 4.5 this gives
        // 15.0, shown as ¥15.00.
        double total = 0;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject one = list.optJSONObject(i);
                if (one != null) total += amount(one);
            }
        }
        // For recharge and withdraw the server total replaces the page sum, because the page holds
        // at most 50 rows.
        if ("recharge".equals(kind) && summary != null) {
            total = summary.optDouble("rechargeTotal", 0);
        } else if ("withdraw".equals(kind) && summary != null) {
            total = summary.optDouble("withdrawTotal", 0);
        }

        sumRow.addView(sumItem("总" + shortName() + "金额", TuTuFundUi.yuan(total), TuTuFundUi.GREEN));
        sumRow.addView(sumItem("总" + shortName() + "次数", count + " 笔", TuTuFundUi.TEXT));

        // The summary row is already drawn, so an empty list still shows totals above the "no
        // data" text.
        if (list == null || list.length() == 0) {
            listBox.addView(TuTuFundUi.empty(this, "暂无数据"));
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject one = list.optJSONObject(i);
            if (one != null) listBox.addView(recordCard(one));
        }
    }

    /** 各类型实际金额（freeze/deposit 用 amount，其余 money） */
    private double amount(JSONObject one) {
        // Missing or non-numeric values read as 0.
        if ("freeze".equals(kind) || "deposit".equals(kind)) return one.optDouble("amount", 0);
        return one.optDouble("money", 0);
    }

    /**
     * Builds one record card: title and serial number left with the amount right, then time and
     * status, then an extra line, plus a cancel button for pending withdrawals.
     */
    private LinearLayout recordCard(final JSONObject r) {
        LinearLayout card = TuTuFundUi.card(this, null);

        // 第一行：主标题左、金额右
        LinearLayout r1 = TuTuUi.row(this);
        r1.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = TuTuUi.col(this);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        left.addView(TuTuUi.tv(this, mainText(r), 14, TuTuFundUi.TEXT, true));
        left.addView(TuTuUi.tv(this, r.optString("sn", "-"), 11, TuTuFundUi.GRAY, false));
        r1.addView(left);

        String dir = r.optString("direction");
        // Only direction "expense" turns the amount red; any other or missing direction is green.
        int amountColor = "expense".equals(dir) ? TuTuFundUi.RED : TuTuFundUi.GREEN;
        TextView amt = TuTuUi.tv(this, TuTuFundUi.yuan(amount(r)), 16, amountColor, true);
        amt.setGravity(Gravity.END);
        r1.addView(amt);
        card.addView(r1);

        // 第二行：时间 + 状态
        LinearLayout r2 = TuTuUi.row(this);
        r2.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        TextView time = TuTuUi.tv(this, r.optString("create_timeText", "-"), 11, TuTuFundUi.GRAY, false);
        time.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        r2.addView(time);
        String status = status(r);
        // Frozen and awaiting-review states are highlighted orange; every other status is gray.
        int stColor = ("冻结中".equals(status) || "待审核".equals(status)) ? TuTuFundUi.ORANGE : TuTuFundUi.GRAY;
        r2.addView(TuTuUi.tv(this, status, 11, stColor, false));
        card.addView(r2);

        // 次级信息
        String extra = extraText(r);
        if (extra.length() > 0) {
            TextView ex = TuTuUi.tv(this, extra, 11, TuTuFundUi.GRAY, false);
            LinearLayout.LayoutParams le = new LinearLayout.LayoutParams(-1, -2);
            le.topMargin = TuTuUi.dp(this, 5);
            ex.setLayoutParams(le);
            card.addView(ex);
        }

        // 提现待审核可撤销
        if ("withdraw".equals(kind) && "待审核".equals(status)) {
            TextView cancel = TuTuUi.tv(this, "撤销申请", 12, TuTuFundUi.RED, true);
            cancel.setBackground(TuTuUi.roundStroke(this, Color.WHITE, 14, 0xFFFFCCCC));
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 6),
                    TuTuUi.dp(this, 10), TuTuUi.dp(this, 6));
            LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(-2, -2);
            lc.topMargin = TuTuUi.dp(this, 8);
            cancel.setLayoutParams(lc);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing id reads as 0, which cancelApply ignores.
                    cancelApply(r.optInt("id", 0));
                }
            });
            card.addView(cancel);
        }
        return card;
    }

    private String mainText(JSONObject r) {
        if ("recharge".equals(kind)) return "账户充值 · " + r.optString("pay_way", "");
        if ("withdraw".equals(kind)) return "提现到 " + r.optString("alipay_account", "支付宝");
        if ("freeze".equals(kind)) {
            return r.optString("freeze_type", "资金冻结");
        }
        return "保证金" + r.optString("action", "");
    }

    private String status(JSONObject r) {
        // Deposit rows always show as completed, whatever status the server sends.
        if ("deposit".equals(kind)) return "已完成";
        return r.optString("status", "已完成");
    }

    private String extraText(JSONObject r) {
        if ("recharge".equals(kind)) {
            return "支付方式：" + r.optString("pay_way", "-")
                    + "　到账时间：" + r.optString("pay_timeText", "-");
        }
        if ("withdraw".equals(kind)) {
            return "手续费 ¥" + TuTuFundUi.money(r.optDouble("poundage", 0))
                    + "　实际到账 ¥" + TuTuFundUi.money(r.optDouble("actual_money", 0))
                    + "　备注：" + r.optString("remark", "-");
        }
        if ("freeze".equals(kind)) {
            int oid = r.optInt("order_id", 0);
            // An order id of 0 or less, including a missing one, displays as "-".
            return "订单ID：" + (oid > 0 ? oid : "-")
                    + "　备注：" + r.optString("remark", "-")
                    + "　释放时间：" + r.optString("release_timeText", "-");
        }
        // deposit
        String sec = r.optString("section", "");
        // An empty section name displays as "全部".
        return "版块：" + (sec.length() > 0 ? sec : "全部")
                + "　备注：" + r.optString("remark", "-");
    }

    private void cancelApply(final int id) {
        // Rejects ids of 0 or below before any network call.
        if (id <= 0) return;
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            @Override
            public JSONObject call() {
                return HttpApi.withdrawCancel(uid, id);
            }
        }, new TuTuFundUi.Callback() {
            @Override
            public void onResult(JSONObject result) {
                // A null result means the call threw; otherwise the server's msg is shown, or a
                // generic failure text if it has none.
                TuTuUi.toast(TuTuFundRecordsActivity.this,
                        result == null ? "网络异常" : result.optString("msg", "操作失败"));
                // Reloads after success and failure alike, so the card reflects the server's
                // current status.
                load();
            }
        });
    }

    /**
     * Width 0 with weight 1 splits the summary row evenly between its items; value sits above its
     * description.
     */
    private LinearLayout sumItem(String desc, String value, int color) {
        LinearLayout col = TuTuUi.col(this);
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(TuTuUi.tv(this, value, 16, color, true));
        col.addView(TuTuUi.tv(this, desc, 11, TuTuFundUi.GRAY, false));
        return col;
    }
}
