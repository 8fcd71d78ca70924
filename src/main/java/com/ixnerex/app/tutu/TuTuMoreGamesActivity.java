/*
 * Shows every game name in a searchable list whose rows open a search page. onCreate builds the
 * search box and list, shows a loading line, then fetches names on a worker thread. The names are
 * appended to games on the UI thread and rendered. If the server gives no usable names, a preset
 * table supplies them. render rebuilds the whole list from games on every keystroke, filtering by
 * the trimmed keyword.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 更多游戏：全部游戏，可按名称搜索；点游戏进代练陪练搜索。 */
public class TuTuMoreGamesActivity extends Activity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuMoreGamesActivity.class));
    }

    /**
     * Filled once, on the UI thread, after the background load; render only reads it.
     */
    private final List<String> games = new ArrayList<String>();
    private EditText kw;
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "更多游戏"));
        kw = new EditText(this);
        kw.setHint("搜索游戏名称");
        kw.setSingleLine(true);
        kw.setTextSize(14);
        kw.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        kw.setBackground(TuTuUi.round(this, 0xffffffff, 8));
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-1, -2);
        kp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), 0);
        page.addView(kw, kp);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        list = TuTuUi.col(this);
        list.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        sv.addView(list);
        // Zero height with weight 1 lets the scroll area take all the space below the title bar
        // and search box.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        // This placeholder stays until the load finishes, unless a keystroke renders first; that
        // render shows the not-found tip, because games is still empty.
        list.addView(TuTuUi.tv(this, "加载中…", 12, 0xff999999, false));
        kw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence q, int a, int b, int c) { }
            public void onTextChanged(CharSequence q, int a, int b, int c) { render(); }
            public void afterTextChanged(Editable q) { }
        });
        final Activity act = this;
        new Thread(new Runnable() { public void run() {
            // 同发布页：接口无游戏时用代练预设的游戏兜底
            final List<String> l = new ArrayList<String>();
            JSONObject j = Api.youxiList(act);
            JSONArray arr = j == null ? null : j.optJSONArray("list");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Null entries and nameless entries become empty strings and are dropped by the
                // length check.
                String n = o == null ? "" : o.optString("name", "");
                if (n.length() > 0) l.add(n);
            }
            if (l.isEmpty()) {
                String[][] presets = MockData.skuPresets("代练陪练", "代练");
                // Only the first preset row is used, minus any entry equal to 游戏; an empty preset
                // table leaves the list empty.
                if (presets.length > 0) for (String g : presets[0]) if (!"游戏".equals(g)) l.add(g);
            }
            // games is filled on the UI thread, the same thread render runs on, so render never
            // reads it half filled.
            runOnUiThread(new Runnable() { public void run() { games.addAll(l); render(); } });
        }}).start();
    }

    private void render() {
        list.removeAllViews();
        String q = kw.getText().toString().trim();
        int n = 0;
        for (final String g : games) {
            // Matching is a case-sensitive substring test, and an empty keyword keeps every game;
            // keyword 王者 keeps only names containing it.
            if (q.length() > 0 && !g.contains(q)) continue;
            n++;
            TextView t = TuTuUi.tv(this, "🎮  " + g, 15, 0xff12324b, false);
            t.setBackground(TuTuUi.round(this, 0xffffffff, 10));
            t.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14), TuTuUi.dp(this, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = TuTuUi.dp(this, 8);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The tap passes only the first section to the search page, not the tapped name g.
                TuTuSearchActivity.start(TuTuMoreGamesActivity.this, MockData.SECTIONS[0]); }});
            list.addView(t, lp);
        }
        // n counts only the rows shown, so the tip appears both when nothing matches and when no
        // games are loaded.
        if (n == 0) {
            TextView tip = TuTuUi.tv(this, "未找到相关游戏", 13, 0xff999999, false);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, TuTuUi.dp(this, 24), 0, TuTuUi.dp(this, 24));
            list.addView(tip);
        }
    }
}
