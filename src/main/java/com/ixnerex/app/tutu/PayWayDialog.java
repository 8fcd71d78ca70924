package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 选择支付方式弹窗（居中、可取消）。
 */
public final class PayWayDialog {
    private PayWayDialog() {}

    public interface OnPayWaySelected { void onSelected(String way); }

    /** 显示选择弹窗。costText 非空时作为费用文本显示在标题下方。 */
    public static void show(final Activity activity, String costText, final OnPayWaySelected callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = TuTuUi.col(activity);
        box.setBackground(TuTuUi.round(activity, 0xFFFFFFFF, 20));
        box.setPadding(TuTuUi.dp(activity, 22), TuTuUi.dp(activity, 20), TuTuUi.dp(activity, 22), TuTuUi.dp(activity, 18));

        TextView t = TuTuUi.tv(activity, "选择支付方式", 17, 0xFF12324B, true);
        t.setGravity(Gravity.CENTER);
        box.addView(t);

        if (costText != null && !costText.isEmpty()) {
            TextView c = TuTuUi.tv(activity, costText, 24, 0xFFE11D48, true);
            c.setGravity(Gravity.CENTER);
            c.setPadding(0, TuTuUi.dp(activity, 8), 0, TuTuUi.dp(activity, 4));
            box.addView(c);
        }

        final String[] MODES = {"支付宝", "微信", "账户余额"};
        final String[] ICONS = {"🅰", "💬", "💰"};
        final TextView[] rows = new TextView[3];
        final int[] selected = {0};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView r = new TextView(activity);
            r.setText(ICONS[i] + "   " + MODES[i]);
            r.setTextSize(16);
            r.setTextColor(0xFF23252B);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(TuTuUi.dp(activity, 14), TuTuUi.dp(activity, 14), TuTuUi.dp(activity, 14), TuTuUi.dp(activity, 14));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = TuTuUi.dp(activity, 10);
            r.setLayoutParams(rp);
            updateRowStyle(r, idx == selected[0]);
            r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                selected[0] = idx;
                for (int k = 0; k < rows.length; k++) updateRowStyle(rows[k], k == selected[0]);
            }});
            rows[idx] = r;
            box.addView(r);
        }

        LinearLayout btnRow = TuTuUi.row(activity);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = TuTuUi.dp(activity, 18);
        btnRow.setLayoutParams(rp);

        TextView cancel = TuTuUi.tv(activity, "取消", 15, 0xFF7A8A9A, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(TuTuUi.round(activity, 0xFFEFF3F8, 22));
        cancel.setPadding(TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11), TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); } });
        btnRow.addView(cancel, cp);

        TextView confirm = TuTuUi.tv(activity, "确认支付", 15, 0xFFFFFFFF, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(TuTuUi.round(activity, 0xFF0E9F8E, 22));
        confirm.setPadding(TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11), TuTuUi.dp(activity, 8), TuTuUi.dp(activity, 11));
        LinearLayout.LayoutParams cpp = new LinearLayout.LayoutParams(0, -2, 1f);
        cpp.leftMargin = TuTuUi.dp(activity, 8);
        confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dialog.dismiss();
            if (callback != null) callback.onSelected(MODES[selected[0]]);
        }});
        btnRow.addView(confirm, cpp);
        box.addView(btnRow);

        dialog.setContentView(box);
        Window win = dialog.getWindow();
        if (win != null) win.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.show();
        if (win != null) win.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f), -2);
    }

    private static void updateRowStyle(TextView r, boolean on) {
        r.setBackground(TuTuUi.roundStroke(r.getContext(), on ? 0xFFE6F7F0 : 0xFFFFFFFF, 10, on ? 0xFF0E9F8E : 0xFFE2E8F0));
        r.setTextColor(on ? 0xFF0E9F8E : 0xFF23252B);
    }
}
