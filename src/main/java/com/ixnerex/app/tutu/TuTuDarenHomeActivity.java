/*
 * Shows one daren's profile screen, built entirely in code with no layout resource. start() puts a
 * name into the launching Intent, and onCreate reads it back and picks the matching entry from
 * MockData.darens(). onCreate then builds a scroll view from top to bottom: a 280dp header image
 * with back and share glyphs, an info block (name, price, follow toggle, tags, voice row, club),
 * three white cards for skill, ability and screenshots, and a booking button. The helpers dp,
 * round, tv, row and card only create and style views, and each call returns a new object. The
 * follow state lives in MockData, so this screen reads it back instead of storing it.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.tutu.model.Daren;
import com.ixnerex.app.tutu.model.MockData;

/**
 * Detail screen for one daren, built entirely in code. Which daren it shows is decided by sName,
 * which onCreate reads from the name start() puts in the Intent.
 */
public class TuTuDarenHomeActivity extends Activity {
    /**
     * Set in onCreate and never null after that, because a name with no match falls back to the
     * first entry; every view and click handler below reads from it.
     */
    private Daren daren;
    /**
     * Raw extra as received; getStringExtra gives null when the activity was started without the
     * "name" extra.
     */
    private String sName;

    /**
     * The "name" key must match the one onCreate reads. The name is later compared with equals, so
     * it must be spelled exactly as in MockData.
     */
    public static void start(Context c, String name) {
        c.startActivity(new Intent(c, TuTuDarenHomeActivity.class).putExtra("name", name));
    }

    /**
     * Scales dp by screen density and adds 0.5 before the int cast, which rounds to nearest for
     * positive values: at density 2.75, dp(12) is 33.0 + 0.5 = 33.5, cast to 33; at density 1.5,
     * dp(7) is 10.5 + 0.5 = 11.
     */
    int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Solid rounded background. The radius is given in dp and converted here, so round(c, 14) at
     * density 2 gives a 28px corner.
     */
    GradientDrawable round(int c, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(c);
        d.setCornerRadius(dp(r));
        return d;
    }

    /**
     * Picks a colour pair by index modulo the table size, so any non-negative index is accepted;
     * with a four-entry table, i = 5 selects entry 1.
     */
    GradientDrawable grad(int i, int r) {
        int[] ch = MockData.GRADS[i % MockData.GRADS.length];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, ch);
        d.setCornerRadius(dp(r));
        return d;
    }

    /**
     * setTextSize(float) reads sp as scaled pixels. Bold is applied only when b is true; otherwise
     * the platform default face is kept.
     */
    TextView tv(String t, int sp, int c, boolean b) {
        TextView x = new TextView(this);
        x.setText(t);
        x.setTextSize(sp);
        x.setTextColor(c);
        if (b) x.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return x;
    }

    /**
     * Fills the parent width (-1 is MATCH_PARENT) and wraps its height (-2 is WRAP_CONTENT);
     * callers may replace these params, as the voice row does.
     */
    LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return l;
    }

    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        sName = getIntent().getStringExtra("name");
        // Linear scan with no break, so if several entries share the name the last one wins. With
        // no match, or a null extra, daren stays null and the first entry is used, so the screen
        // always has data.
        for (Daren d : MockData.darens()) {
            if (d.name.equals(sName)) daren = d;
        }
        if (daren == null) daren = MockData.darens().get(0);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(0xFFF5F7FA);
        LinearLayout all = new LinearLayout(this);
        all.setOrientation(LinearLayout.VERTICAL);
        sv.addView(all, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout head = new FrameLayout(this);
        // Header height is fixed at 280dp. The image fills it, and the back and share glyphs are
        // added after it, so FrameLayout draws them on top.
        head.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(280)));
        ImageView bg = new ImageView(this);
        bg.setImageResource(TuTuImgs.av(daren.imgIdx));
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        head.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        TextView back = tv("‹", 26, 0xFFFFFFFF, true);
        back.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Back only finishes this activity, which returns to whatever launched it.
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
        bp.leftMargin = dp(6);
        bp.topMargin = dp(6);
        head.addView(back, bp);
        TextView sh = tv("↗", 20, 0xFFFFFFFF, true);
        FrameLayout.LayoutParams sp2 = new FrameLayout.LayoutParams(-2, -2);
        // TOP | END puts the share glyph in the top-right corner for left-to-right layouts and
        // mirrors it for right-to-left.
        sp2.gravity = Gravity.TOP | Gravity.END;
        sp2.rightMargin = dp(14);
        sp2.topMargin = dp(12);
        head.addView(sh, sp2);
        all.addView(head);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackgroundColor(0xFFFFFFFF);
        info.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout nr = row();
        nr.setGravity(Gravity.CENTER_VERTICAL);
        nr.addView(tv(daren.name, 18, 0xFF12324B, true));
        // The price gets width 0 with weight 1, so it takes the spare width and pushes the follow
        // button to the end of the row.
        nr.addView(tv("  " + daren.price, 14, 0xFFFF4D4F, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView abtn = tv("+ 关注", 12, 0xFFFFFFFF, true);
        abtn.setBackground(round(0xFFFF4D4F, 14));
        abtn.setPadding(dp(14), dp(5), dp(14), dp(5));
        // Toggles the follow flag in MockData, then reads it back for both the label and the
        // toast, so the UI shows the stored state rather than a local guess.
        abtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MockData.toggleFavClub(daren.name);
                abtn.setText(MockData.isFavClub(daren.name) ? "已关注" : "+ 关注");
                TuTuUi.toast(TuTuDarenHomeActivity.this, MockData.isFavClub(daren.name) ? "已关注" : "已取消关注");
            }
        });
        // Sets the label from stored state when the screen opens, so an already-followed daren
        // shows the followed text instead of the default passed to tv above.
        abtn.setText(MockData.isFavClub(daren.name) ? "已关注" : "+ 关注");
        nr.addView(abtn);
        info.addView(nr);
        info.addView(tv("ID h34232813 ⧉", 10, 0xFF999999, false));
        LinearLayout tr = row();
        tr.setPadding(0, dp(8), 0, 0);
        // Tags may be null. The row is then still added but stays empty, keeping only its top
        // padding.
        if (daren.tags != null) {
            for (String x : daren.tags) {
                TextView k = tv(x, 9, 0xFF0E7A63, false);
                k.setBackground(round(0x140E9F8E, 6));
                k.setPadding(dp(7), dp(3), dp(7), dp(3));
                LinearLayout.LayoutParams kk = new LinearLayout.LayoutParams(-2, -2);
                kk.rightMargin = dp(6);
                tr.addView(k, kk);
            }
        }
        info.addView(tr);
        LinearLayout vr = row();
        vr.setGravity(Gravity.CENTER_VERTICAL);
        vr.setBackground(round(0x00E6F9F4, 10));
        vr.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams vrp = new LinearLayout.LayoutParams(-1, -2);
        vrp.topMargin = dp(10);
        vr.setLayoutParams(vrp);
        ImageView va = new ImageView(this);
        va.setImageResource(TuTuImgs.av(daren.imgIdx));
        va.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 36dp avatar that uses the same image index as the header.
        LinearLayout.LayoutParams vap = new LinearLayout.LayoutParams(dp(36), dp(36));
        vap.rightMargin = dp(10);
        vr.addView(va, vap);
        LinearLayout vt = new LinearLayout(this);
        vt.setOrientation(LinearLayout.VERTICAL);
        vt.addView(tv("打手语音：", 10, 0xFF0E7A63, true));
        vt.addView(tv("|||‾|||‾|||‾|||  " + daren.voice, 10, 0xFF0E7A63, false));
        // The text column takes the remaining width, so the play pill sits at the right.
        vr.addView(vt, new LinearLayout.LayoutParams(0, -2, 1));
        TextView pb = tv("▶ 播放", 12, 0xFF0E7A63, true);
        pb.setBackground(round(0x140E9F8E, 12));
        pb.setPadding(dp(12), dp(5), dp(12), dp(5));
        vr.addView(pb);
        info.addView(vr);
        LinearLayout gr = row();
        gr.setGravity(Gravity.CENTER_VERTICAL);
        gr.setPadding(0, dp(12), 0, 0);
        TextView gi = tv("🎮", 16, 0xFF12324B, false);
        LinearLayout.LayoutParams gip = new LinearLayout.LayoutParams(-2, -2);
        gip.rightMargin = dp(8);
        gr.addView(gi, gip);
        gr.addView(tv(daren.club, 13, 0xFF12324B, true));
        info.addView(gr);
        all.addView(info);
        // Each card() call creates a new container with its own params, so the three sections
        // never share one instance.
        LinearLayout sk = card();
        sk.addView(tv("游戏技能", 14, 0xFF12324B, true));
        sk.addView(tv(daren.skill, 12, 0xFF555555, false));
        all.addView(sk);
        LinearLayout ab = card();
        ab.addView(tv("擅长能力", 14, 0xFF12324B, true));
        ab.addView(tv(daren.ability, 12, 0xFF555555, false));
        all.addView(ab);
        LinearLayout shots = card();
        shots.addView(tv("游戏截图", 14, 0xFF12324B, true));
        LinearLayout imgs = row();
        imgs.setPadding(0, dp(8), 0, 0);
        // Two screenshots side by side, each with width 0 and weight 1, so they split the row
        // equally. The image index is offset by i, so imgIdx 3 shows goods(3) and goods(4); only
        // the second image gets a left margin, which forms the gap.
        for (int i = 0; i < 2; i++) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(TuTuImgs.goods(daren.imgIdx + i));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, dp(110), 1);
            if (i == 1) ip.leftMargin = dp(8);
            imgs.addView(iv, ip);
        }
        shots.addView(imgs);
        all.addView(shots);
        TextView pay = tv("预约下单", 15, 0xFFFFFFFF, true);
        pay.setBackground(round(0xFF0E9F8E, 24));
        pay.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.leftMargin = dp(14);
        pp.rightMargin = dp(14);
        pp.topMargin = dp(14);
        pp.bottomMargin = dp(20);
        pay.setLayoutParams(pp);
        pay.setPadding(0, dp(12), 0, dp(12));
        // Booking only shows a toast; no order is created.
        pay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(TuTuDarenHomeActivity.this, "预约下单（演示）", Toast.LENGTH_SHORT).show();
            }
        });
        all.addView(pay);
        // The content view is set once, after the whole tree is built.
        setContentView(sv);
    }

    /**
     * Inset white section. The 12dp side margins and 10dp top margin separate consecutive cards,
     * and the inner padding is 14dp horizontal and 12dp vertical.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(0xFFFFFFFF);
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = dp(12);
        lp.rightMargin = dp(12);
        lp.topMargin = dp(10);
        c.setLayoutParams(lp);
        return c;
    }
}
