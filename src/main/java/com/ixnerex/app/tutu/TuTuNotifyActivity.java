/*
 * Lets the user switch two stored notification flags and opens the system notification settings
 * for this app. Each switch reads its boolean from a private preferences file when built and
 * writes it back on every change.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

/** 消息通知：新消息通知、桌面角标两个开关（BadgeHelper 读取），以及系统通知设置入口。 */
public class TuTuNotifyActivity extends Activity {

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuNotifyActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "消息通知"));
        LinearLayout col = TuTuUi.col(this);
        col.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 2), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        LinearLayout card = TuTuFundUi.card(this, null);
        // The key strings are the stored names; with a renamed key, the switch falls back to its
        // true default.
        card.addView(toggle("新消息通知", "notify_msg"));
        card.addView(toggle("桌面角标", "notify_badge"));
        col.addView(card);
        col.addView(TuTuFundUi.entry(this, "系统通知设置", "在系统设置中管理本应用的通知权限", new View.OnClickListener() { public void onClick(View v) {
            // Opens the app's own notification settings screen, chosen by this package name.
            startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())); } }));
        page.addView(col);
        setContentView(page);
    }

    private View toggle(String label, final String key) {
        final SharedPreferences sp = getSharedPreferences("zyt", MODE_PRIVATE);
        Switch s = new Switch(this);
        s.setText(label); s.setTextSize(14); s.setTextColor(TuTuFundUi.TEXT);
        s.setPadding(0, TuTuUi.dp(this, 10), 0, TuTuUi.dp(this, 10));
        // A key never written reads as true, so both flags start enabled.
        s.setChecked(sp.getBoolean(key, true));
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton v, boolean on) {
            // apply saves asynchronously, so a toggle does not block the UI thread.
            sp.edit().putBoolean(key, on).apply(); } });
        return s;
    }
}
