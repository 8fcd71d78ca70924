/*
 * Binds each String[] row of the caller's list to an item_chat view, reusing recycled views. The
 * adapter keeps the list passed in rather than a copy, so later changes to it show once the
 * adapter is notified.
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

/** 私信会话列表：显示「对方名称 + 最新内容 + 时间」。 */
public class ChatAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String[]> rows;
    private final LayoutInflater inflater;

    public ChatAdapter(Context context, ArrayList<String[]> rows) {
        this.context = context;
        this.rows = rows;
        this.inflater = LayoutInflater.from(context);
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int position) { return rows.get(position); }
    /**
     * The row position doubles as the item id, so ids change whenever rows are reordered.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a new item only when the list offers no recycled view to refill.
        if (view == null) view = inflater.inflate(R.layout.item_chat, parent, false);
        // Row fields are [0] the other party's name, [1] the latest content and [2] the time. A
        // row with fewer than three entries throws ArrayIndexOutOfBoundsException.
        String[] r = rows.get(position);
        ImageView img = view.findViewById(R.id.img_avatar);
        TextView name = view.findViewById(R.id.txt_name);
        TextView last = view.findViewById(R.id.txt_last);
        TextView time = view.findViewById(R.id.txt_time);
        // The avatar follows the row position rather than the person, so the same contact moved to
        // another row gets a different picture.
        img.setImageResource(OrderAdapter.avatarFor(position));
        name.setText(r[0]);
        last.setText(r[1]);
        time.setText(r[2]);
        return view;
    }
}
