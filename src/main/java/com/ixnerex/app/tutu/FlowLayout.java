package com.ixnerex.app.tutu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width     = MeasureSpec.getSize(widthMeasureSpec);
        int maxLineW  = width - getPaddingLeft() - getPaddingRight();
        int lineW     = 0, lineH = 0, totalH = 0;
        int count     = getChildCount();
        for (int i = 0; i < count; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            measureChild(c, widthMeasureSpec, heightMeasureSpec);
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            if (lineW > 0 && lineW + lp.leftMargin + cw > maxLineW) {
                totalH += lineH; lineW = 0; lineH = 0;
            }
            lineW += lp.leftMargin + cw + lp.rightMargin;
            lineH  = Math.max(lineH, lp.topMargin + ch + lp.bottomMargin);
        }
        totalH += lineH + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, totalH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxW = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            if (x - getPaddingLeft() > 0 &&
                    x + lp.leftMargin + cw - getPaddingLeft() > maxW) {
                x = getPaddingLeft(); y += lineH; lineH = 0;
            }
            c.layout(x + lp.leftMargin, y + lp.topMargin,
                     x + lp.leftMargin + cw, y + lp.topMargin + ch);
            x += lp.leftMargin + cw + lp.rightMargin;
            lineH = Math.max(lineH, lp.topMargin + ch + lp.bottomMargin);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(-2, -2);
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }
}
