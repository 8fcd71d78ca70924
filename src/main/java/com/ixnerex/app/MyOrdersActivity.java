/*
 * Shows the current user's orders in four tabs, and each tab selects a different `Api` query.
 * `load` rebuilds the display rows and `curOrders` from the same list in the same order, so a
 * tapped position maps to an order id passed to `OrderDetailActivity`. Loading again in `onResume`
 * refreshes the list when returning from the detail screen.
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

/**
 * 我的订单中心：我发布的 / 我抢到的 / 结算中 / 已完成订单。
 * 点击订单卡片 → 进入详情(OrderDetailActivity)。
 */
public class MyOrdersActivity extends Activity {
    private TextView[] tabs;
    private ListView listOrders;
    /**
     * Selected tab index: 0 published, 1 grabbed, 2 settling, 3 settled, matching the `tabs` array
     * order.
     */
    private int tab = 0;
    private java.util.ArrayList<Order> curOrders = new java.util.ArrayList<Order>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_myorders);
        UI.setTitle(this, "我的订单");
        UI.addBack(this);
        listOrders = (ListView) findViewById(R.id.list_orders);
        tabs = new TextView[]{
                (TextView) findViewById(R.id.tab_pub),
                (TextView) findViewById(R.id.tab_grab),
                (TextView) findViewById(R.id.tab_settle),
                (TextView) findViewById(R.id.tab_done)
        };
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                // Updates the colors, then reloads for the newly chosen tab.
                public void onClick(View v) { tab = idx; highlight(); load(); }
            });
        }
        highlight();
        load();

        listOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The "暂无订单" placeholder occupies position 0 while `curOrders` is empty, so
                // tapping it does nothing.
                if (curOrders == null || pos >= curOrders.size()) return;
                Intent it = new Intent(MyOrdersActivity.this, OrderDetailActivity.class);
                it.putExtra("orderId", curOrders.get(pos).id);
                startActivity(it);
            }
        });
    }

    @Override protected void onResume() { super.onResume(); load(); }

    private void highlight() {
        // The selected tab gets the blue color and the others gray.
        int on = Color.parseColor("#3D7EF7"), off = Color.parseColor("#9AA0A8");
        for (int i = 0; i < tabs.length; i++) tabs[i].setTextColor(i == tab ? on : off);
    }

    private void load() {
        int me = Session.getUserId(this);
        List<Order> list;
        // Any tab value other than 0–2 falls to the settled query.
        if (tab == 0)      list = Api.myPublished(this, me);
        else if (tab == 1) list = Api.myGrabbed(this, me);
        else if (tab == 2) list = Api.mySettling(this, me);
        else               list = Api.mySettled(this, me);
        // Snapshot taken from the same list as the rows so positions line up.
        curOrders = new java.util.ArrayList<Order>(list);
        java.util.ArrayList<String[]> data = new java.util.ArrayList<String[]>();
        for (Order o : list) {
            // Line one is the title plus the price to two decimals, e.g. 220 gives "¥220.00"; line
            // two is the game and the status label.
            data.add(new String[]{
                    o.title + "  ¥" + String.format("%.2f", o.price),
                    o.game + " · " + MyReceivedActivity.statusLabel(o.status)
            });
        }
        if (data.isEmpty()) data.add(new String[]{"暂无订单", ""});
        listOrders.setAdapter(new TwoLineAdapter(this, data));
    }
}
