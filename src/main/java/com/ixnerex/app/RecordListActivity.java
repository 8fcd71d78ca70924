/*
 * Shows one of four record lists for the logged-in user, chosen by the "kind" intent extra, which
 * also sets the title, row label and empty-list hint. The settle kind reads settled orders, while
 * every other kind reads transactions filtered by a mapped type string. load turns either source
 * into [line1, line2] rows for TwoLineAdapter. It runs in onCreate and again in every onResume, so
 * the list is rebuilt whenever the page comes back to the front.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通用记录页：
 *  kind=commission 佣金收入；kind=withdraw 提现记录；kind=settle 结算记录；kind=deduct 扣款记录
 */
public class RecordListActivity extends Activity {

    private ListView listRecords;
    /**
     * Stays "commission" when the extra is absent, and an unrecognised value falls through each
     * helper below to the commission branch.
     */
    private String kind = "commission";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_recordlist);
        String k = getIntent().getStringExtra("kind");
        if (k != null) kind = k;
        UI.setTitle(this, title(kind));
        UI.addBack(this);
        listRecords = (ListView) findViewById(R.id.list_records);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the first display loads the list twice.
        load();
    }

    private void load() {
        int uid = Session.getUserId(this);
        List<String[]> rows = new ArrayList<>();
        if ("settle".equals(kind)) {
            for (Order o : Api.listSettledOrders(this, uid)) {
                // Settled commission is shown as 80% of the order price: a price of 100 gives
                // ¥100.00 on line one and ¥80.00 on line two.
                rows.add(new String[]{o.title + "  ¥" + String.format("%.2f", o.price),
                        "订单 #" + o.id + " · 已结算佣金 ¥" + String.format("%.2f", o.price * 0.80)});
            }
        } else {
            String type = type(kind);
            for (String[] r : Api.listTxnsByType(this, uid, type)) {
                // Transaction rows are read by index: r[1] follows the label, r[3] is parsed as an
                // epoch-millisecond time and r[2] follows it.
                rows.add(new String[]{label(kind) + "  ¥" + r[1], fmt(r[3]) + " · " + r[2]});
            }
        }
        // A placeholder row keeps the list from being blank, and its second line is the
        // kind-specific hint.
        if (rows.isEmpty()) rows.add(new String[]{"暂无记录", hint(kind)});
        listRecords.setAdapter(new TwoLineAdapter(this, rows));
    }

    private static String type(String k) {
        if ("withdraw".equals(k)) return "withdraw";
        if ("deduct".equals(k)) return "transfer_out";   // 扣款/转出
        return "income";                                  // 佣金
    }

    private static String title(String k) {
        if ("settle".equals(k)) return "结算记录";
        if ("withdraw".equals(k)) return "提现记录";
        if ("deduct".equals(k)) return "扣款记录";
        return "佣金记录";
    }

    private static String label(String k) {
        if ("withdraw".equals(k)) return "提现";
        if ("deduct".equals(k)) return "转账扣款";
        return "佣金收入";
    }

    private static String hint(String k) {
        if ("settle".equals(k)) return "订单结算完成后会显示在这里";
        if ("withdraw".equals(k)) return "在「我的钱包」中提现后会显示在这里";
        if ("deduct".equals(k)) return "在「我的钱包」中转账后会显示在这里";
        return "抢单并结算成功后佣金会显示在这里";
    }

    /**
     * Returns an empty string for a null or non-numeric timestamp, so the row still renders.
     */
    private static String fmt(String ts) {
        try {
            long t = Long.parseLong(ts);
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(t));
        } catch (Exception e) { return ""; }
    }
}
