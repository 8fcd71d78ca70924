/*
 * Binds a list of orders to item_goods rows. Each row gets a type badge, the price, a
 * struck-through higher price, a sales figure derived from the id and a shop name. Tapping a row
 * hands its order to the OnGrab callback. The list is kept by reference, so the caller's changes
 * show up after a data-set refresh.
 */
package com.ixnerex.app;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 商品列表适配器：点击条目回调抢单。
 */
public class GoodsAdapter extends BaseAdapter {
    public interface OnGrab { void onGrab(Order o); }

    private final Context ctx;
    private final ArrayList<Order> list;
    private final OnGrab cb;

    public GoodsAdapter(Context ctx, ArrayList<Order> list, OnGrab cb) {
        this.ctx = ctx; this.list = list; this.cb = cb;
    }

    @Override public int getCount() { return list.size(); }
    @Override public Object getItem(int i) { return list.get(i); }
    /**
     * Uses the order id as the stable row id.
     */
    @Override public long getItemId(int i) { return list.get(i).id; }

    @Override
    public View getView(int i, View v, ViewGroup p) {
        // Inflates only when there is no recycled view; every field is set below so a reused row
        // keeps no stale content.
        if (v == null) v = LayoutInflater.from(ctx).inflate(R.layout.item_goods, p, false);
        final Order o = list.get(i);

        // 封面：游戏图
        ((ImageView) v.findViewById(R.id.img_cover)).setImageResource(o.gameRes);

        // 标签：按类型显示并着色
        TextView badge = (TextView) v.findViewById(R.id.txt_badge);
        String t = o.type == null ? "" : o.type;
        // A null type counts as empty. "护航" is checked before "装备", so a type containing both gets
        // the escort badge.
        if (t.contains("护航")) {
            badge.setText("🛡 护航");
            // ARGB colour with 0xCC alpha.
            badge.getBackground().setTint(0xCC1FC6A5);
        } else if (t.contains("装备")) {
            badge.setText("装备");
            badge.getBackground().setTint(0xCC8E6BF1);
        } else {
            badge.setText("✔ 打手");
            badge.getBackground().setTint(0xCC17181A);
        }

        ((TextView) v.findViewById(R.id.txt_title)).setText(o.title);
        double price = o.price;
        ((TextView) v.findViewById(R.id.txt_price)).setText(String.format("¥%.0f", price));
        // 划线价：订单金额×1.25
        TextView orig = (TextView) v.findViewById(R.id.txt_orig);
        // For example, a price of 80 shows "¥100".
        orig.setText(String.format("¥%.0f", price * 1.25));
        // ORs in the strikethrough flag and keeps any other paint flags.
        orig.setPaintFlags(orig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // 销量：按 id 稳定生成（100~999）
        int sold = 100 + (o.id * 37) % 900;
        ((TextView) v.findViewById(R.id.txt_sales)).setText("销量" + sold + "+");
        // 店铺名：无用户名时用默认店铺名
        String shop = (o.user == null || o.user.length() == 0) ? "示例店铺" : o.user;
        ((TextView) v.findViewById(R.id.txt_shop)).setText("平台前十 · " + shop);

        // 整条可点，回调抢单
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { if (cb != null) cb.onGrab(o); }
        });
        return v;
    }
}
