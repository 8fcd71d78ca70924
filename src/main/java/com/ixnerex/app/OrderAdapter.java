/*
 * Binds a list of `Order` into `item_order` rows, reusing recycled views. Each row gets an avatar
 * chosen by position, the game icon, a channel tag, a price to two decimals and a grab button. The
 * button is active only for status "open" and hands the row's order to the `OnGrab` callback. The
 * list is stored as passed, not copied.
 */
package com.ixnerex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter {

    private final Context c;
    private final ArrayList<Order> data;
    private final LayoutInflater inf;
    private final OnGrab grab;

    /**
     * Callback for the grab button; it may be null, in which case taps do nothing.
     */
    public interface OnGrab { void onGrab(Order o); }

    public OrderAdapter(Context c, ArrayList<Order> data, OnGrab g) {
        this.c = c; this.data = data; this.inf = LayoutInflater.from(c); this.grab = g;
    }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int i) { return data.get(i); }
    /**
     * Row ids are just positions.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View convert, ViewGroup parent) {
        // Inflates only when there is no recycled view; every field below is overwritten so no
        // stale text remains.
        if (convert == null) convert = inf.inflate(R.layout.item_order, parent, false);
        final Order o = data.get(i);

        ImageView avatar = (ImageView) convert.findViewById(R.id.img_avatar);
        ImageView gameIcon = (ImageView) convert.findViewById(R.id.img_game);
        TextView user = (TextView) convert.findViewById(R.id.txt_user);
        TextView time = (TextView) convert.findViewById(R.id.txt_time);
        TextView tagChannel = (TextView) convert.findViewById(R.id.tag_channel);
        TextView title = (TextView) convert.findViewById(R.id.txt_title);
        TextView price = (TextView) convert.findViewById(R.id.txt_price);
        TextView desc = (TextView) convert.findViewById(R.id.txt_desc);
        TextView btnGrab = (TextView) convert.findViewById(R.id.btn_grab);

        // 头像按位置轮换取已有资源
        avatar.setImageResource(avatarFor(i));
        gameIcon.setImageResource(o.gameRes);
        user.setText(o.user);
        time.setText(o.time);
        tagChannel.setText(channelLabel(o.channel));
        title.setText(o.title);
        price.setText("¥" + format(o.price));
        desc.setText(o.descr == null ? "" : o.descr);

        // Disabling in the other branch stops a listener left from a recycled open row from
        // firing.
        if ("open".equals(o.status)) {
            btnGrab.setEnabled(true);
            btnGrab.setAlpha(1f);
            btnGrab.setText("抢单");
            btnGrab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { if (grab != null) grab.onGrab(o); }
            });
        } else {
            btnGrab.setEnabled(false);
            btnGrab.setAlpha(0.4f);
            btnGrab.setText("已抢/已完成");
        }
        return convert;
    }

    /** 渠道专属图标+文案：微信 / QQ / 护航 / 装备 */
    static String channelLabel(String ch) {
        // Both the short and the suffixed spelling map to the same tag, e.g. "QQ区" gives the QQ
        // icon plus "QQ". Anything else gets a pin-style icon with the raw value, or "其他" for
        // null.
        if ("微信".equals(ch) || "微信区".equals(ch)) return "\uD83D\uDCAC 微信";
        if ("QQ".equals(ch) || "QQ区".equals(ch)) return "\uD83D\uDD14 QQ";
        if ("护航".equals(ch) || "护航单".equals(ch)) return "\uD83D\uDEE1 护航";
        if ("装备".equals(ch) || "装备单".equals(ch)) return "\uD83C\uDF92 装备";
        return "\uD83D\uDCCC " + (ch == null ? "其他" : ch);
    }

    /**
     * Two decimal places, e.g. 220 gives "220.00".
     */
    static String format(double p) { return String.format("%.2f", p); }

    // 头像池
    static int avatarFor(int i) {
        // Cycles through five avatars by position, e.g. position 7 gives 7 % 5 = 2, which is av3.
        int[] pool = {R.mipmap.av1, R.mipmap.av2, R.mipmap.av3, R.mipmap.av4, R.mipmap.av5};
        return pool[i % pool.length];
    }
}
