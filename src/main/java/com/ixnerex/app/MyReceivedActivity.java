/*
 * Lists orders the current user received, filtered by one of four status codes. The tab index
 * selects both the highlighted `TextView` and the status string passed to
 * `Api.myReceivedByStatus`. An optional "status" intent extra preselects the matching tab.
 * `statusLabel` converts status codes to display text and is also used by `MyOrdersActivity`.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/** 我接到的订单：待发货/待结算/已完成/已关闭。 */
public class MyReceivedActivity extends Activity {
    /**
     * Parallel to `tabIds`: the tab at index i shows orders whose status is `statuses[i]`.
     */
    private String[] statuses = {"grabbed", "settling", "done", "closed"};
    private int[] tabIds = {R.id.tab_pending, R.id.tab_settling, R.id.tab_done, R.id.tab_closed};
    private TextView[] tabs;
    private int tab = 0;
    private ListView listReceived;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_myreceived);
        UI.setTitle(this, "我接到的订单");
        UI.addBack(this);
        listReceived = (ListView) findViewById(R.id.list_received);
        tabs = new TextView[tabIds.length];
        for (int i = 0; i < tabIds.length; i++) {
            tabs[i] = (TextView) findViewById(tabIds[i]);
            final int idx = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { tab = idx; highlight(); load(); }
            });
        }
        String st = getIntent().getStringExtra("status");
        if (st != null) {
            // An unknown or missing status leaves `tab` at 0, the "grabbed" tab.
            for (int i = 0; i < statuses.length; i++) if (statuses[i].equals(st)) tab = i;
        }
        highlight();
        load();
    }

    private void highlight() {
        int on = Color.parseColor("#3D7EF7"), off = Color.parseColor("#9AA0A8");
        for (int i = 0; i < tabs.length; i++) tabs[i].setTextColor(i == tab ? on : off);
    }

    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        List<Order> list = Api.myReceivedByStatus(this, Session.getUserId(this), statuses[tab]);
        java.util.ArrayList<String[]> data = new java.util.ArrayList<String[]>();
        // Final copy captured by this load's click listener, so positions map to the orders
        // rendered in the same pass.
        final java.util.ArrayList<Order> orders = new java.util.ArrayList<Order>(list);
        for (Order o : list) {
            data.add(new String[]{o.title + "  ¥" + String.format("%.2f", o.price), o.game + " · " + statusLabel(o.status)});
        }
        if (data.isEmpty()) data.add(new String[]{"暂无订单", ""});
        listReceived.setAdapter(new TwoLineAdapter(this, data));
        // Rebound on every load, so clicks always use the latest snapshot.
        listReceived.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Ignores taps on the placeholder row shown when there are no orders.
                if (orders.isEmpty()) return;
                Intent it = new Intent(MyReceivedActivity.this, OrderDetailActivity.class);
                it.putExtra("orderId", orders.get(pos).id);
                startActivity(it);
            }
        });
    }

    /**
     * Maps the five status codes to Chinese labels; any other value, including null, is returned
     * unchanged.
     */
    static String statusLabel(String s) {
        if ("open".equals(s)) return "进行中";
        if ("grabbed".equals(s)) return "待发货";
        if ("settling".equals(s)) return "待结算";
        if ("done".equals(s)) return "已完成";
        if ("closed".equals(s)) return "已关闭";
        return s;
    }
}
