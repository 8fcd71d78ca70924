/*
 * Binds a list of string arrays to the platform two-line list item, reusing recycled rows and
 * using each position as its id.
 */
package com.ixnerex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** 通用两行列表适配器：第一行 text1，第二行 text2（可为 null 隐藏）。 */
public class TwoLineAdapter extends BaseAdapter {
    private final LayoutInflater inf;
    private final Context ctx;
    private final List<String[]> data; // [line1, line2]

    public TwoLineAdapter(Context ctx, List<String[]> data) {
        this.ctx = ctx;
        this.data = data;
        this.inf = LayoutInflater.from(ctx);
    }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int p) { return data.get(p); }
    @Override public long getItemId(int p) { return p; }

    @Override
    public View getView(int p, View convert, ViewGroup parent) {
        if (convert == null) {
            // A view is inflated only when none is offered for reuse, and every field is set again
            // below, visibility included, so old row state can't leak through.
            convert = inf.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String[] item = data.get(p);
        TextView t1 = (TextView) convert.findViewById(android.R.id.text1);
        TextView t2 = (TextView) convert.findViewById(android.R.id.text2);
        t1.setText(item[0]);
        t1.setTextColor(0xFF1A1A1A);
        t1.setTextSize(15);
        // A one-element array or a null second entry hides text2, while an empty string still
        // shows a blank second line.
        if (item.length > 1 && item[1] != null) {
            t2.setText(item[1]);
            t2.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the row shrinks to a single line.
            t2.setVisibility(View.GONE);
        }
        return convert;
    }
}
