/*
 * Shows a spec-and-quantity picker for one goods item, built from a JSON array of SKUs passed in
 * the intent, and turns the choice into an order. onCreate parses the extras into skus, picks a
 * default SKU and builds the views once. refresh then redraws the price, stock, thumbnail,
 * quantity, confirm label and the whole spec list from selSkuIdx and selQty. The confirm button
 * runs submit: a need order goes straight to order with the "余额" pay way, while any other order
 * passes PayWayDialog and then PayPwd.gate first. order calls Api.createOrderSku on a background
 * thread and posts the result to the UI thread, opening the order list and finishing when the
 * returned id is positive.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.tutu.model.Goods;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 选规格页：规格、数量，确认后下单（需求单则直接接单）。 */
public class TuTuSkuSelectActivity extends Activity {

    /** skusJson：[{id,name,price,stock,image}]；needOrder：需求单（接单，不走支付）。 */
    public static void start(Context c, int goodsServerId, int buyerUid, String title,
                             String imgUrl, String skusJson, boolean needOrder) {
        // Each argument goes into an extra under a short key (sid, uid, title, img, skus, need),
        // and onCreate reads them back under the same keys; skusJson must be JSON array text, or
        // the page shows no specs.
        c.startActivity(new Intent(c, TuTuSkuSelectActivity.class).putExtra("sid", goodsServerId)
                .putExtra("uid", buyerUid).putExtra("title", title).putExtra("img", imgUrl)
                .putExtra("skus", skusJson).putExtra("need", needOrder));
    }

    private final List<Goods.Sku> skus = new ArrayList<Goods.Sku>();
    /**
     * selSkuIdx indexes skus. onCreate scans backwards and leaves it at the lowest index whose
     * stock is above 0, so stocks [0, 0, 3, 5] give 2; it stays 0 when no SKU has stock or the
     * list is empty. selQty starts at 1 and is kept between 1 and the current SKU's stock.
     */
    private int sid, uid, selSkuIdx, selQty = 1;
    private boolean needOrder;
    private String img;
    private ImageView thumb;
    private TextView tPrice, tStock, qty, confirm;
    private LinearLayout specList;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        sid = in.getIntExtra("sid", 0); uid = in.getIntExtra("uid", 0);
        needOrder = in.getBooleanExtra("need", false);
        img = in.getStringExtra("img");
        try {
            // Any exception while parsing, such as a missing or malformed skus extra, is swallowed
            // by the catch below, keeping only the SKUs already added; with none, cur() returns
            // null and the page shows the no-spec label.
            JSONArray arr = new JSONArray(in.getStringExtra("skus"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Goods.Sku s = new Goods.Sku();
                // Absent fields fall back: id, price and stock to 0, and name and image to an
                // empty string.
                s.id = o.optInt("id"); s.name = o.optString("name", ""); s.price = o.optDouble("price", 0);
                s.stock = o.optInt("stock", 0); s.image = o.optString("image", "");
                skus.add(s);
            }
        } catch (Exception ignored) { }
        // 默认选第一个有库存的规格
        for (int i = skus.size() - 1; i >= 0; i--) if (skus.get(i).stock > 0) selSkuIdx = i;

        // page stacks the title bar, the scroll area and the confirm button, so the button sits
        // outside the scroll and stays on screen.
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, needOrder ? "选择规格接单" : "选择规格"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout root = TuTuUi.col(this);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 16), TuTuUi.dp(this, 16), TuTuUi.dp(this, 16));
        sv.addView(root);
        // Height 0 with weight 1 lets the scroll area take all height left between the title bar
        // and the confirm button.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // 顶部：商品图 + 标题 + 当前规格价格/库存
        LinearLayout head = TuTuUi.row(this);
        // thumb, tPrice, tStock, qty and confirm are kept as fields so that refresh can rewrite
        // them after each change.
        thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(TuTuUi.round(this, 0xFFEEF2F5, 8));
        head.addView(thumb, new LinearLayout.LayoutParams(TuTuUi.dp(this, 78), TuTuUi.dp(this, 78)));
        LinearLayout hcol = TuTuUi.col(this);
        hcol.setPadding(TuTuUi.dp(this, 10), 0, 0, 0);
        TextView tTitle = TuTuUi.tv(this, in.getStringExtra("title"), 15, 0xFF333333, true);
        tTitle.setMaxLines(2);
        tPrice = TuTuUi.tv(this, "", 18, 0xFFFF4D4F, true);
        tStock = TuTuUi.tv(this, "", 12, 0xFF999999, false);
        hcol.addView(tTitle); hcol.addView(tPrice); hcol.addView(tStock);
        head.addView(hcol, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(head);

        // 规格列表
        TextView sl = TuTuUi.tv(this, "规格", 13, 0xFF333333, true);
        sl.setPadding(0, TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 6));
        root.addView(sl);
        // specList is emptied and rebuilt on every refresh, so it always reflects the current
        // selection.
        specList = TuTuUi.col(this);
        root.addView(specList);

        // 数量
        LinearLayout qr = TuTuUi.row(this);
        qr.setGravity(Gravity.CENTER_VERTICAL);
        qr.setPadding(0, TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 8));
        qr.addView(TuTuUi.tv(this, "购买数量", 13, 0xFF333333, true), new LinearLayout.LayoutParams(TuTuUi.dp(this, 76), -2));
        TextView minus = step("－"), plus = step("＋");
        qty = TuTuUi.tv(this, "1", 15, 0xFF333333, true);
        qty.setPadding(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12), 0);
        qr.addView(minus); qr.addView(qty); qr.addView(plus);
        root.addView(qr);
        minus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The quantity never drops below 1.
            if (selQty > 1) { selQty--; refresh(); } }});
        plus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Goods.Sku cur = cur();
            // With no SKUs the plus button does nothing.
            if (cur == null) return;
            // The quantity stops at the SKU's stock: with stock 5 and selQty 5, a tap shows the
            // limit toast instead of going to 6.
            if (selQty < cur.stock) { selQty++; refresh(); }
            else TuTuUi.toast(TuTuSkuSelectActivity.this, "不能超过该规格库存（" + cur.stock + "件）");
        }});

        confirm = TuTuUi.tv(this, "", 16, 0xFFFFFFFF, true);
        confirm.setBackground(TuTuUi.round(this, 0xFFFF4D4F, 22));
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(TuTuUi.dp(this, 16), TuTuUi.dp(this, 8), TuTuUi.dp(this, 16), TuTuUi.dp(this, 12));
        page.addView(confirm, clp);
        confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit(); }});
        setContentView(page);
        // refresh must run after every view above exists, because it writes to tPrice, tStock,
        // thumb, qty, confirm and specList.
        refresh();
    }

    /**
     * Returns null only when skus is empty; otherwise selSkuIdx is always a valid index.
     */
    private Goods.Sku cur() { return skus.isEmpty() ? null : skus.get(selSkuIdx); }

    /**
     * Builds one grey rounded step button; the click handlers are attached by the caller.
     */
    private TextView step(String s) {
        TextView t = TuTuUi.tv(this, s, 18, 0xFF666666, true);
        t.setBackground(TuTuUi.round(this, 0xFFF0F0F0, 6));
        t.setPadding(TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 14), 0);
        return t;
    }

    /** 刷新当前规格信息、数量、实付金额与规格列表。 */
    private void refresh() {
        final Goods.Sku cur = cur();
        // With no SKU, only the confirm label changes and the other views keep their initial empty
        // text.
        if (cur == null) { confirm.setText("暂无可选规格"); return; }
        tPrice.setText("¥" + String.format("%.2f", cur.price));
        tStock.setText(cur.name + " · 库存 " + cur.stock + " 件");
        // The SKU's own image wins, then the goods image from the intent, and with neither a
        // bundled placeholder is shown.
        String u = cur.image != null && cur.image.length() > 0 ? cur.image : img;
        if (u != null && u.length() > 0) TuTuImgs.loadUrl(thumb, u); else thumb.setImageResource(TuTuImgs.goods(0));
        // Clamps the quantity to the stock: stock 3 with selQty 5 gives 3, and stock 0 gives 1
        // through Math.max.
        if (selQty > cur.stock) selQty = Math.max(1, cur.stock);
        qty.setText(String.valueOf(selQty));
        // The total is price times quantity with two decimals; price 10 and quantity 3 give "实付
        // 30.00 元", or "确认接单 30.00 元" for a need order.
        confirm.setText((needOrder ? "确认接单 " : "实付 ") + String.format("%.2f", cur.price * selQty) + " 元");
        specList.removeAllViews();
        for (int i = 0; i < skus.size(); i++) {
            final int ii = i; final Goods.Sku s = skus.get(i);
            TextView sv = TuTuUi.tv(this, s.name + "  ¥" + String.format("%.2f", s.price) + (s.stock <= 0 ? " (售罄)" : ""),
                    13, ii == selSkuIdx ? Color.WHITE : 0xFF555555, ii == selSkuIdx);
            // Sold-out SKUs get a grey background and a suffix, and the selected one shows white
            // bold text on orange.
            sv.setBackground(TuTuUi.round(this, s.stock <= 0 ? 0xFFE0E0E0 : (ii == selSkuIdx ? 0xFFFF6A3D : 0xFFF0F0F0), 10));
            sv.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 9), TuTuUi.dp(this, 12), TuTuUi.dp(this, 9));
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
            slp.bottomMargin = TuTuUi.dp(this, 6);
            // Tapping a sold-out SKU only toasts; any other tap, including on the SKU already
            // selected, resets the quantity to 1.
            sv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (s.stock <= 0) { TuTuUi.toast(TuTuSkuSelectActivity.this, "该规格已售罄"); return; }
                // 换规格时数量回到 1（各规格库存不同）
                selSkuIdx = ii; selQty = 1; refresh();
            }});
            specList.addView(sv, slp);
        }
    }

    private void submit() {
        final Goods.Sku cur = cur();
        if (cur == null) return;
        // This check is needed because the default index stays 0 even when every SKU is sold out.
        if (cur.stock <= 0) { TuTuUi.toast(this, "该规格已售罄"); return; }
        // The SKU id and quantity are captured now, so the callbacks below use the values shown
        // when confirm was tapped.
        final int skuId = cur.id, q = selQty;
        // 需求单：直接接单，不经支付方式与支付密码
        if (needOrder) { TuTuUi.toast(this, "正在接单…"); order(skuId, q, "余额", "接单成功，等待发单者付款"); return; }
        // The dialog shows the total; the chosen pay way then goes through the pay-password gate
        // before the order is placed.
        PayWayDialog.show(this, "¥" + String.format("%.2f", cur.price * q), new PayWayDialog.OnPayWaySelected() {
            @Override public void onSelected(final String payWay) {
                PayPwd.gate(TuTuSkuSelectActivity.this, new Runnable() { public void run() {
                    TuTuUi.toast(TuTuSkuSelectActivity.this, "正在下单…");
                    order(skuId, q, payWay, "下单成功");
                }});
            }
        });
    }

    /**
     * The network call runs on a new thread, and the result is applied on the UI thread.
     * Api.lastMsg is read right after the call on the same thread, so the message belongs to this
     * call.
     */
    private void order(final int skuId, final int q, final String payWay, final String okText) {
        final Activity a = this;
        new Thread(new Runnable() { public void run() {
            final int oid = Api.createOrderSku(a, sid, uid, skuId, q, payWay);
            final String msg = Api.lastMsg();
            runOnUiThread(new Runnable() { public void run() {
                // A positive order id means success; the order list opens and this picker closes.
                if (oid > 0) {
                    TuTuUi.toast(a, okText);
                    TuTuOrderListActivity.start(a);
                    finish();
                } else {
                    // The server's message is preferred, and an empty one falls back to a failure
                    // text that depends on the order type.
                    TuTuUi.toast(a, msg.length() > 0 ? msg : (needOrder ? "接单失败，请重试" : "下单失败"));
                }
            }});
        }}).start();
    }
}
