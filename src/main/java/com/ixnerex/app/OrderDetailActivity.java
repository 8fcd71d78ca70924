/*
 * Shows one order from Api and offers actions that depend on whether the signed-in user is its
 * grabber, its publisher or neither. onCreate reads the order id from the intent and the user id
 * from Session, binds the views, then hands all rendering to applyState. onResume and every
 * successful action call applyState again, so the order is fetched afresh after each status
 * change, and currentOrder holds the latest copy between refreshes.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/** 订单详情：根据角色展示不同操作（发货 / 关闭 / 结算） */
public class OrderDetailActivity extends Activity {
    private int orderId, uid;
    private TextView txtTitle, txtStatus, txtGame, txtRegion, txtPublisher, txtPrice, txtDescr, txtTip;
    private Button btnAction1, btnAction2;
    private Order currentOrder;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_orderdetail);
        UI.setTitle(this, "订单详情");
        UI.addBack(this);
        // A missing extra yields 0, which is still passed to Api.getOrder.
        orderId = getIntent().getIntExtra("orderId", 0);
        uid = Session.getUserId(this);
        txtTitle = (TextView) findViewById(R.id.txt_order_title);
        txtStatus = (TextView) findViewById(R.id.txt_status);
        txtGame = (TextView) findViewById(R.id.txt_game);
        txtRegion = (TextView) findViewById(R.id.txt_region);
        txtPublisher = (TextView) findViewById(R.id.txt_publisher);
        txtPrice = (TextView) findViewById(R.id.txt_price);
        txtDescr = (TextView) findViewById(R.id.txt_descr);
        txtTip = (TextView) findViewById(R.id.txt_tip);
        btnAction1 = (Button) findViewById(R.id.btn_action1);
        btnAction2 = (Button) findViewById(R.id.btn_action2);
        applyState();
    }

    /**
     * Re-fetches the order on every call instead of reusing currentOrder, and rebinds the click
     * listeners, so the buttons always match the current status.
     */
    private void applyState() {
        currentOrder = Api.getOrder(this, orderId);
        if (currentOrder == null) {
            // With no order, both buttons are hidden and the method returns before any field of
            // currentOrder is read.
            txtTitle.setText("订单不存在"); btnAction1.setVisibility(View.GONE); btnAction2.setVisibility(View.GONE); return;
        }
        User pub = Api.getUser(this, currentOrder.publisherId);
        txtTitle.setText(currentOrder.title);
        txtStatus.setText(MyReceivedActivity.statusLabel(currentOrder.status));
        txtGame.setText(currentOrder.game + " · " + (currentOrder.type == null ? "" : currentOrder.type));
        txtRegion.setText(currentOrder.region == null ? "全服" : currentOrder.region);
        // Falls back to "用户" plus the id when the user lookup fails, e.g. publisherId 42 gives
        // 用户42.
        txtPublisher.setText(pub == null ? "用户" + currentOrder.publisherId : pub.displayName());
        // Two decimals, e.g. a price of 12.5 shows as "¥ 12.50".
        txtPrice.setText("¥ " + String.format("%.2f", currentOrder.price));
        txtDescr.setText(currentOrder.descr == null ? "" : currentOrder.descr);

        // Resets the buttons and tip first, so a refresh after a status change leaves no button or
        // text from the previous state.
        btnAction1.setVisibility(View.GONE); btnAction2.setVisibility(View.GONE); txtTip.setText("");

        // The grabber check comes first, so a user who is both grabber and publisher gets the
        // grabber's actions.
        if (uid == currentOrder.grabberId) { // 接单方（打手）操作
            if ("grabbed".equals(currentOrder.status)) {
                btnAction1.setVisibility(View.VISIBLE); btnAction1.setText("发货");
                btnAction2.setVisibility(View.VISIBLE); btnAction2.setText("关闭订单");
                txtTip.setText("已接单，请尽快开始服务并点击「发货」");
                btnAction1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Only a successful call re-renders; on failure the screen keeps its current
                    // state and just shows a toast.
                    if (Api.shipOrder(OrderDetailActivity.this, orderId)) { Toast.makeText(OrderDetailActivity.this, "已发货，等待结算", Toast.LENGTH_SHORT).show(); applyState(); }
                    else Toast.makeText(OrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show(); } });
                btnAction2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (Api.closeOrder(OrderDetailActivity.this, orderId)) { Toast.makeText(OrderDetailActivity.this, "订单已关闭", Toast.LENGTH_SHORT).show(); applyState(); }
                    else Toast.makeText(OrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show(); } });
            } else if ("settling".equals(currentOrder.status)) {
                // In settling only one action is offered, and completeOrder also receives the
                // current user id.
                btnAction1.setVisibility(View.VISIBLE); btnAction1.setText("确认完成并结算");
                txtTip.setText("服务完成后点击结算，佣金将发放到钱包");
                btnAction1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (Api.completeOrder(OrderDetailActivity.this, orderId, uid)) { Toast.makeText(OrderDetailActivity.this, "结算成功，佣金已发放", Toast.LENGTH_SHORT).show(); applyState(); }
                    else Toast.makeText(OrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show(); } });
            } else txtTip.setText("该订单" + MyReceivedActivity.statusLabel(currentOrder.status) + "，无需操作");
        } else if (uid == currentOrder.publisherId) { // 发布方视角
            // The publisher gets tips only; both buttons stay hidden from the reset above.
            if ("open".equals(currentOrder.status)) txtTip.setText("等待打手抢单");
            else if ("grabbed".equals(currentOrder.status)) txtTip.setText("打手已接单，待发货");
            else if ("settling".equals(currentOrder.status)) txtTip.setText("打手已发货，待结算");
            else txtTip.setText("该订单" + MyReceivedActivity.statusLabel(currentOrder.status));
        } else txtTip.setText("您不是该订单的接单方");
    }

    /**
     * onResume also runs right after onCreate, so the order is fetched twice when the screen
     * opens.
     */
    @Override protected void onResume() { super.onResume(); applyState(); }
}
