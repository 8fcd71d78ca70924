/*
 * Shows a searchable list of clubs, studios or players, chosen by the type string passed to
 * start(). onCreate fills pool once from MockData for that type and builds the search bar, count
 * line and scrolling listBox. It then calls render with an empty keyword, so every entry shows at
 * first. Typing and the search button both call render again with the trimmed text; render filters
 * pool through haystack, updates the count line and rebuilds listBox from clubRow or darenRow
 * views. Tapping a row opens the matching home page by name.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.Club;
import com.ixnerex.app.tutu.model.Daren;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

/**
 * 排名搜索页：
 *  - 顶部搜索框实时过滤，下方列出命中的俱乐部 / 工作室 / 打手条目
 *  - 搜索类型由 start() 放入 Intent，onCreate 读入 sType
 */
public class TuTuRankSearchActivity extends Activity {
    /**
     * Read from the start intent in onCreate. It is read for the pool, title, hint, count line
     * and empty-state text, so this activity must be opened through start().
     */
    private String sType;

    /**
     * Holds Club objects for the studio and default types and Daren objects for the player type;
     * render relies on every non-Club entry being a Daren.
     */
    private List<Object> pool = new ArrayList<>();
    private LinearLayout listBox;
    private TextView titleTv;

    /**
     * Stores the type under the "type" extra, the key onCreate reads back into sType.
     */
    public static void start(Context ctx, String type) {
        Intent i = new Intent(ctx, TuTuRankSearchActivity.class);
        i.putExtra("type", type);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any type other than the two checked below, including a missing extra, falls through to
        // the club list.
        sType = getIntent().getStringExtra("type");
        // 准备候搜池
        if ("工作室".equals(sType)) {
            for (Club c : MockData.studios()) pool.add(c);
        } else if ("打手".equals(sType)) {
            for (Daren d : MockData.darens()) pool.add(d);
        } else {
            for (Club c : MockData.clubs()) pool.add(c);
        }

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "搜索" + sType));

        // 搜索框
        LinearLayout row = TuTuUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(TuTuUi.roundStroke(this, 0xFFFFFFFF, 20, 0xFFBFCBC5));
        row.setPadding(TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 8), 0);
        // -1 is MATCH_PARENT, so the bar spans the width minus the 12dp side margins, at a fixed
        // 40dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 40));
        lp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), 0);
        row.setLayoutParams(lp);
        final EditText et = new EditText(this);
        et.setHint("搜索" + sType + "名称");
        et.setHintTextColor(0xFF9AA5A0);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setTextSize(14);
        et.setSingleLine();
        // Zero width with weight 1 lets the field take all the width the search button leaves.
        et.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(et);
        TextView btnS = TuTuUi.tv(this, "搜索", 13, 0xFFFFFFFF, true);
        btnS.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 16));
        btnS.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 6), TuTuUi.dp(this, 16), TuTuUi.dp(this, 6));
        btnS.setOnClickListener(new View.OnClickListener() {
            // Makes the same call as the text watcher, so a tap re-runs the filter on the current
            // text.
            @Override public void onClick(View v) { render(et.getText().toString().trim()); }
        });
        row.addView(btnS);
        root.addView(row);

        // 总数 + 列表
        titleTv = TuTuUi.tv(this, "", 12, 0xFF999999, false);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), 0);
        titleTv.setLayoutParams(tlp);
        root.addView(titleTv);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        listBox = TuTuUi.col(this);
        listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        sc.addView(listBox);
        // Height 0 with weight 1 gives the scroll view whatever height remains below the search
        // bar and count line.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // Added only after listBox and titleTv are assigned, since render writes to both; every
        // keystroke rebuilds the whole list.
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                render(s.toString().trim());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // An empty keyword matches everything, so the page opens with the full pool listed.
        render("");
    }

    /**
     * Rebuilds listBox from scratch on each call. A keyword of length zero, which after the
     * callers' trim also covers whitespace-only input, keeps every entry. Otherwise both sides are
     * lowercased, so the keyword "ab" matches a haystack containing "AB".
     */
    private void render(String keyword) {
        listBox.removeAllViews();
        List<Object> hit = new ArrayList<>();
        for (Object o : pool) {
            if (keyword.length() == 0) hit.add(o);
            else if (haystack(o).toLowerCase().contains(keyword.toLowerCase())) hit.add(o);
        }
        titleTv.setText(sType + " · 共 " + hit.size() + " 个结果");
        // When nothing matches, only a centered empty-state message is added and row building is
        // skipped.
        if (hit.isEmpty()) {
            TextView e = TuTuUi.tv(this, "未找到匹配的" + sType, 13, 0xFF999999, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, TuTuUi.dp(this, 40), 0, TuTuUi.dp(this, 40));
            listBox.addView(e);
            return;
        }
        for (Object o : hit) {
            if (o instanceof Club) listBox.addView(clubRow((Club) o));
            else                   listBox.addView(darenRow((Daren) o));
        }
    }

    /**
     * Joins the searchable fields with single spaces and skips null ones: a Club named "X" with
     * badge "Y" and no descs yields "X Y". Because of the joining space, the keyword "x y" also
     * matches that club. Club entries add badge and descs; Daren entries add gender, club and
     * tags.
     */
    private String haystack(Object o) {
        if (o instanceof Club) {
            Club c = (Club) o;
            StringBuilder sb = new StringBuilder(c.name);
            if (c.badge != null) sb.append(" ").append(c.badge);
            if (c.descs != null) for (String d : c.descs) sb.append(" ").append(d);
            return sb.toString();
        }
        Daren d = (Daren) o;
        StringBuilder sb = new StringBuilder(d.name);
        if (d.gender != null) sb.append(" ").append(d.gender);
        if (d.club != null)   sb.append(" ").append(d.club);
        if (d.tags != null)   for (String t : d.tags) sb.append(" ").append(t);
        return sb.toString();
    }

    /**
     * Builds one tappable card with a header holding the name and an optional badge, a detail line
     * and an optional bidDailyOf line. A tap opens the club home page for c.name.
     */
    private LinearLayout clubRow(final Club c) {
        LinearLayout box = TuTuUi.col(this);
        box.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10),
                       TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = TuTuUi.dp(this, 8);
        box.setLayoutParams(lp);
        LinearLayout head = TuTuUi.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(TuTuUi.tv(this, c.name, 14, 0xFF1A2233, true));
        // The badge chip appears only when the badge is non-empty, while haystack appends any
        // non-null badge.
        if (c.badge != null && c.badge.length() > 0) {
            TextView b = TuTuUi.tv(this, c.badge, 10, 0xFF0E7A63, false);
            b.setBackground(TuTuUi.round(this, 0x1A0E9F8E, 8));
            b.setPadding(TuTuUi.dp(this, 6), TuTuUi.dp(this, 2), TuTuUi.dp(this, 6), TuTuUi.dp(this, 2));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
            blp.leftMargin = TuTuUi.dp(this, 8);
            head.addView(b, blp);
        }
        head.addView(TuTuUi.tv(this, "", 11, 0xFF999999, false));
        box.addView(head);
        StringBuilder mid = new StringBuilder();
        // With both masters and fans set, this reads the masters text, two spaces, then the fans
        // label and value. trim drops the trailing spaces when fans is null. If both are null, an
        // empty line is still added.
        if (c.masters != null) mid.append(c.masters).append("  ");
        if (c.fans != null)    mid.append("粉丝").append(c.fans);
        box.addView(TuTuUi.tv(this, mid.toString().trim(), 11, 0xFF7B93AD, false));
        // The extra line appears only when bidDailyOf returns a positive value for this name at
        // the current time. Its text comes from a format string fetched by key from MockData.cfg.
        double bd = MockData.bidDailyOf(c.name, System.currentTimeMillis());
        if (bd > 0) box.addView(TuTuUi.tv(this,
            String.format(MockData.cfg("TuTuRankSearchActivity_S1"), bd), 11, 0xFFFF7A45, true));

        // Captures the activity for the listener, because inside the anonymous class this would
        // refer to the listener.
        final TuTuRankSearchActivity ctx = this;
        box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            TuTuClubHomeActivity.start(ctx, c.name);
        }});
        return box;
    }

    /**
     * Uses the same card layout as clubRow, for a Daren: the name with gender, an optional club
     * label, an optional price and the same positive-value line with its own format key. A tap
     * opens the player home page for d.name.
     */
    private LinearLayout darenRow(final Daren d) {
        LinearLayout box = TuTuUi.col(this);
        box.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10),
                       TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = TuTuUi.dp(this, 8);
        box.setLayoutParams(lp);
        LinearLayout head = TuTuUi.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Gender follows the name whenever it is non-null, even when empty.
        head.addView(TuTuUi.tv(this, d.name + (d.gender != null ? " " + d.gender : ""), 14, 0xFF1A2233, true));
        if (d.club != null && d.club.length() > 0) {
            TextView c1 = TuTuUi.tv(this, d.club, 10, 0xFF7B93AD, false);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
            clp.leftMargin = TuTuUi.dp(this, 8);
            head.addView(c1, clp);
        }
        box.addView(head);
        if (d.price != null) box.addView(TuTuUi.tv(this, d.price, 12, 0xFFFF7A45, true));
        double bd = MockData.bidDailyOf(d.name, System.currentTimeMillis());
        if (bd > 0) box.addView(TuTuUi.tv(this,
            String.format(MockData.cfg("TuTuRankSearchActivity_S2"), bd), 11, 0xFFFF7A45, true));

        final TuTuRankSearchActivity ctx = this;
        box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            TuTuDarenHomeActivity.start(ctx, d.name);
        }});
        return box;
    }
}
