/*
 * Draws a scan icon of four rounded corner brackets with a horizontal line across the middle,
 * using two round-capped stroke paints whose widths scale with screen density.
 */
package com.ixnerex.app.tutu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** 扫一扫图标：四角框 + 中间横线 */
public class ScanIcon extends View {
    private final Paint frame = new Paint();
    private final Paint line = new Paint();
    public ScanIcon(Context c) {
        super(c);
        frame.setColor(0xFF1A1A1A); frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(dp(2.6f)); frame.setStrokeCap(Paint.Cap.ROUND); frame.setAntiAlias(true);
        line.setColor(0xFF1A1A1A); line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(2.6f)); line.setStrokeCap(Paint.Cap.ROUND); line.setAntiAlias(true);
    }
    /**
     * Converts dp to pixels with the display density and leaves the value unrounded, because
     * drawing takes floats.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Skips drawing until layout has given the view a size.
        if (w <= 0 || h <= 0) return;
        // The inset keeps the stroke inside the view. Each arm is 30% of the width, so a 24 px
        // view at density 1 gives an inset of 1.5, an r of 22.5 and a cut of 7.2.
        float inset = dp(1.5f), r = w - inset, b = h - inset, cut = w * 0.30f;
        // 四个圆角"L"拐角
        Path tl = new Path(); tl.moveTo(inset, inset + cut); tl.quadTo(inset, inset, inset + cut, inset); c.drawPath(tl, frame);
        Path tr = new Path(); tr.moveTo(r - cut, inset); tr.quadTo(r, inset, r, inset + cut); c.drawPath(tr, frame);
        Path br = new Path(); br.moveTo(r, b - cut); br.quadTo(r, b, r - cut, b); c.drawPath(br, frame);
        Path bl = new Path(); bl.moveTo(inset + cut, b); bl.quadTo(inset, b, inset, b - cut); c.drawPath(bl, frame);
        // 中间扫描线
        c.drawLine(w * 0.08f, h * 0.5f, w * 0.92f, h * 0.5f, line);
    }
}
