/*
 * Shared colours, two-decimal money formatting, view builders for the fund pages and a background
 * loader. The builders wrap TuTuUi helpers and return views that already carry
 * LinearLayout.LayoutParams, so they are meant to be added to LinearLayout parents. load runs a
 * Task on a new thread, turns any exception into a null result, and delivers the result on the UI
 * thread unless the activity is finishing.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 资金内页的统一 UI 与工具：卡片/入口/按钮、两位小数金额、后台工作线程回调。
 */
public final class TuTuFundUi {

    public static final int TEXT = 0xFF12324B;
    public static final int DARK = 0xFF10243A;
    public static final int GRAY = 0xFF999999;
    public static final int GREEN = 0xFF0E9F8E;
    public static final int ORANGE = 0xFFFF8A3D;
    public static final int RED = 0xFFFF4D4F;

    private TuTuFundUi() {
    }

    /** 统一两位小数 */
    public static String money(double v) {
        // Formatter rounds half-up on the exact double: 12.3 gives "12.30", 0.125 gives "0.13", -5
        // gives "-5.00".
        return String.format(Locale.CHINA, "%.2f", v);
    }

    /** 带 ¥ 前缀的两位小数金额 */
    public static String yuan(double v) {
        // The sign stays after the symbol, so -5 shows as "¥-5.00".
        return "¥" + money(v);
    }

    /** 白色圆角卡片，可选标题（14sp 加粗），padding 13 / 圆角 12 */
    public static LinearLayout card(Context ctx, String title) {
        LinearLayout l = TuTuUi.col(ctx);
        l.setBackground(TuTuUi.round(ctx, Color.WHITE, 12));
        l.setPadding(TuTuUi.dp(ctx, 13), TuTuUi.dp(ctx, 13), TuTuUi.dp(ctx, 13), TuTuUi.dp(ctx, 13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Every card gets a 10dp top gap, which spaces stacked cards without separators.
        lp.topMargin = TuTuUi.dp(ctx, 10);
        l.setLayoutParams(lp);
        // A null or empty title adds no header view, so the first child is the caller's first
        // view.
        if (title != null && title.length() > 0) {
            TextView t = TuTuUi.tv(ctx, title, 14, TEXT, true);
            l.addView(t);
        }
        return l;
    }

    /** 标题栏 + 可滚动内容的整页（内容区 padding 12/4/12/14），设为 a 的内容，返回内容区 */
    public static LinearLayout scrollPage(Activity a, String title) {
        LinearLayout root = TuTuUi.pageRoot(a);
        root.addView(TuTuUi.titleBar(a, title));
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        LinearLayout box = TuTuUi.col(a);
        box.setPadding(TuTuUi.dp(a, 12), TuTuUi.dp(a, 4), TuTuUi.dp(a, 12), TuTuUi.dp(a, 14));
        sv.addView(box);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        a.setContentView(root);
        return box;
    }

    /** 深色总览卡：card 的深底版，padding 16 / 圆角 14 */
    public static LinearLayout darkCard(Context ctx) {
        // Reuses card for width and top margin, then overrides background and padding; no title is
        // added.
        LinearLayout l = card(ctx, null);
        l.setBackground(TuTuUi.round(ctx, DARK, 14));
        l.setPadding(TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 16), TuTuUi.dp(ctx, 16));
        return l;
    }

    /** 金额输入框（单行、小数），上 10 */
    public static EditText amountInput(Context ctx, String hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setTextSize(15);
        e.setSingleLine(true);
        // Accepts digits and a decimal point but no sign, so negative amounts cannot be typed.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setBackground(TuTuUi.roundStroke(ctx, 0xFFF7F9FC, 10, 0xFFD7DCE4));
        e.setPadding(TuTuUi.dp(ctx, 12), TuTuUi.dp(ctx, 10), TuTuUi.dp(ctx, 12), TuTuUi.dp(ctx, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(ctx, 10);
        e.setLayoutParams(lp);
        return e;
    }

    /** 放一个 button 的行，上 12 */
    public static LinearLayout buttonRow(Context ctx, TextView btn) {
        // The button keeps its own layout params, so a weighted button fills the row.
        LinearLayout r = TuTuUi.row(ctx);
        r.setPadding(0, TuTuUi.dp(ctx, 12), 0, 0);
        r.addView(btn);
        return r;
    }

    /** 分组标题（15sp 加粗，上 16 下 2） */
    public static TextView section(Context ctx, String title) {
        TextView t = TuTuUi.tv(ctx, title, 15, TEXT, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(ctx, 16);
        lp.bottomMargin = TuTuUi.dp(ctx, 2);
        t.setLayoutParams(lp);
        return t;
    }

    /** 列表入口行：标题 + 可选副标题 + 右箭头，可选点击回调 */
    public static LinearLayout entry(Context ctx, String title, String subtitle, View.OnClickListener click) {
        // A null or empty subtitle is skipped; a null listener leaves the row without a click
        // handler.
        LinearLayout row = TuTuUi.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(TuTuUi.dp(ctx, 13), TuTuUi.dp(ctx, 13), TuTuUi.dp(ctx, 13), TuTuUi.dp(ctx, 13));
        row.setBackground(TuTuUi.round(ctx, Color.WHITE, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(ctx, 8);
        row.setLayoutParams(lp);
        LinearLayout left = TuTuUi.col(ctx);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        left.addView(TuTuUi.tv(ctx, title, 14, TEXT, true));
        if (subtitle != null && subtitle.length() > 0) {
            TextView s = TuTuUi.tv(ctx, subtitle, 11, GRAY, false);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
            slp.topMargin = TuTuUi.dp(ctx, 3);
            s.setLayoutParams(slp);
            left.addView(s);
        }
        row.addView(left);
        row.addView(TuTuUi.tv(ctx, "›", 22, 0xFFCCCCCC, false));
        if (click != null) row.setOnClickListener(click);
        return row;
    }

    /** 圆角实心按钮，weight 均分 */
    public static TextView button(Context ctx, String text, int color, View.OnClickListener click) {
        TextView b = TuTuUi.tv(ctx, text, 16, Color.WHITE, true);
        b.setBackground(TuTuUi.round(ctx, color, 24));
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, TuTuUi.dp(ctx, 13), 0, TuTuUi.dp(ctx, 13));
        // Width 0 with weight 1 makes several buttons in one row share its width equally.
        b.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        if (click != null) b.setOnClickListener(click);
        return b;
    }

    /** 灰色小字提示语 */
    public static TextView tip(Context ctx, String text) {
        TextView t = TuTuUi.tv(ctx, text, 11, GRAY, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(ctx, 10);
        t.setLayoutParams(lp);
        return t;
    }

    /** 空态 / 提示文本 */
    public static TextView empty(Context ctx, String text) {
        // The 46dp vertical padding keeps the message centred in a visible block even when the
        // list is otherwise empty.
        TextView t = TuTuUi.tv(ctx, text, 13, GRAY, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, TuTuUi.dp(ctx, 46), 0, TuTuUi.dp(ctx, 46));
        return t;
    }

    /**
     * call runs on a worker thread, so it may block on network I/O but must not touch views.
     */
    public interface Task {
        JSONObject call();
    }

    /**
     * onResult runs on the UI thread and receives null when the task threw.
     */
    public interface Callback {
        void onResult(JSONObject result);
    }

    /** 后台线程执行，主线程回调 */
    public static void load(final Activity activity, final Task task, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    result = task.call();
                } catch (Exception e) {
                    result = null;
                }
                final JSONObject finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the activity is finishing, so the callback does not
                        // build views for a closing page.
                        if (activity.isFinishing()) return;
                        callback.onResult(finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Null-safe optString: a null object or a missing key returns def.
     */
    public static String str(JSONObject o, String key, String def) {
        return o != null ? o.optString(key, def) : def;
    }

    /**
     * Null-safe optDouble: a null object, missing key or non-numeric value returns 0.
     */
    public static double num(JSONObject o, String key) {
        return o != null ? o.optDouble(key, 0) : 0;
    }
}
