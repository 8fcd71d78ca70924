/*
 * Makes a GridView measure itself at full content height so an outer scroll container can scroll
 * it.
 */
package com.ixnerex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/** 完全展开、自身不滚动的 GridView，由外层 ScrollView 承担滚动。 */
public class ExpandableGridView extends GridView {
    public ExpandableGridView(Context context) { super(context); }
    public ExpandableGridView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ExpandableGridView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onMeasure(int w, int h) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
        // fit. AT_MOST with this huge limit lets the grid take the full height of all its rows,
        // while the width spec passes through unchanged.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(w, expandSpec);
    }
}
