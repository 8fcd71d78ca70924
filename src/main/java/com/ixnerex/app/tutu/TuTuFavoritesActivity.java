/*
 * Shows the user's favourite goods as cards, each with a remove button and an order button that
 * opens the goods detail screen. render first draws whatever MockData.favGoods returns. When
 * Session reports a positive user id, it then fetches the list through HttpApi.favorites on a
 * worker thread and redraws listBox on the UI thread, preferring the server list and falling back
 * to the local one. The list is rebuilt from scratch on every pass, and render runs from onCreate,
 * from each onResume and after each removal completes.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏下单：列出收藏商品，可移除收藏或去下单；锁定与下架的商品会额外标注。
 */
public class TuTuFavoritesActivity extends Activity {

    /**
     * Uses a plain explicit intent with no extras, so the screen always loads its list by itself.
     */
    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuFavoritesActivity.class));
    }

    /**
     * Container that every render pass clears and refills; it stays null until onCreate builds it,
     * which onResume checks before rendering.
     */
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "收藏下单"));

        TextView note = TuTuUi.tv(this, MockData.cfg("TuTuFavoritesActivity_S1"), 12, 0xff999999, false);
        LinearLayout.LayoutParams npa = new LinearLayout.LayoutParams(-1, -2);
        npa.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), 0);
        page.addView(note, npa);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        listBox = TuTuUi.col(this);
        listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        sv.addView(listBox);
        // Zero height with weight 1 lets the scroll area take all the space left below the title
        // bar and the note.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        // onResume follows onCreate in the Activity lifecycle, so a fresh launch renders twice;
        // each pass starts by clearing listBox.
        render();
    }

    @Override protected void onResume() { super.onResume(); if (listBox != null) render(); }

    private void render() {
        listBox.removeAllViews();
        // Captured for the worker thread, which needs the Activity both as the context for HttpApi
        // and to post results back to the UI thread.
        TuTuFavoritesActivity act = this;
        // 用后台 favorites 接口拉收藏（Goods 主数据）
        java.util.List<Goods> local = MockData.favGoods();
        // An empty local list shows a loading placeholder instead, which the server callback later
        // clears.
        if (local.isEmpty()) {
            TextView loading = TuTuUi.tv(this, "正在加载收藏…", 13, 0xff999999, false);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(0, TuTuUi.dp(this, 50), 0, TuTuUi.dp(this, 50));
            listBox.addView(loading);
        } else {
            renderList(local);
        }
        int uid = com.ixnerex.app.Session.getUserId(this);
        // With no positive user id, no request is made: an empty local list turns into the
        // empty-state message, and a non-empty one stays as already drawn.
        if (uid <= 0) { if (local.isEmpty()) showEmpty(); return; }
        new Thread(new Runnable() { public void run() {
            JSONArray arr = HttpApi.favorites(act, uid);
            final java.util.List<Goods> cloud = new java.util.ArrayList<Goods>();
            // A null array is handled like an empty one, and null entries or entries that
            // goodsFromJson rejects are skipped, so cloud can end up shorter than arr.
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) { Goods g = Api.goodsFromJson(o); if (g != null) cloud.add(g); }
            }
            act.runOnUiThread(new Runnable() { public void run() {
                // Clears the placeholder or the locally drawn list first, so rows from the two
                // sources never show together.
                listBox.removeAllViews();
                // A non-empty server list wins; otherwise the local favourites are read again at
                // this point, and only if they are also empty does the empty message appear.
                if (!cloud.isEmpty()) { renderList(cloud); return; }
                java.util.List<Goods> l = MockData.favGoods();
                if (l.isEmpty()) showEmpty(); else renderList(l);
            }});
        }}).start();
    }

    private void renderList(List<Goods> list) {
            // The header count is list.size(), so three goods give "共 3 件收藏商品".
            TextView meta = TuTuUi.tv(this, "共 " + list.size() + " 件收藏商品", 11, 0xff7b93ad, false);
            meta.setPadding(0, 0, 0, TuTuUi.dp(this, 6));
            listBox.addView(meta);
            for (Goods g : list) listBox.addView(row(g));
    }

    private void showEmpty() {
        TextView e = TuTuUi.tv(this, MockData.cfg("TuTuFavoritesActivity_S2"), 13, 0xff999999, false);
        e.setGravity(Gravity.CENTER); e.setPadding(0, TuTuUi.dp(this, 50), 0, TuTuUi.dp(this, 50));
        listBox.addView(e);
    }

    /**
     * Builds one card: a 64dp image, a weighted info column and a column with two buttons; a tap
     * anywhere else on the card opens the same detail screen as 去下单.
     */
    private LinearLayout row(final Goods g) {
        final TuTuFavoritesActivity a = this;
        LinearLayout row = TuTuUi.row(this);
        row.setBackground(TuTuUi.round(this, 0xffffffff, 10));
        row.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = TuTuUi.dp(this, 8);
        row.setLayoutParams(rp);

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(TuTuUi.dp(this, 64), TuTuUi.dp(this, 64));
        ip.rightMargin = TuTuUi.dp(this, 10); img.setLayoutParams(ip);
        TuTuImgs.setGoods(img, g); row.addView(img);

        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the info column take the space the image and buttons
        // leave, so a long single-line title ellipsizes instead of pushing the buttons off screen.
        LinearLayout.LayoutParams ipa = new LinearLayout.LayoutParams(0, -2, 1);
        ipa.rightMargin = TuTuUi.dp(this, 8); info.setLayoutParams(ipa);
        TextView t = TuTuUi.tv(this, g.title == null ? "" : g.title, 14, 0xff1a2233, true);
        t.setMaxLines(1); t.setEllipsize(android.text.TextUtils.TruncateAt.END); info.addView(t);
        info.addView(TuTuUi.tv(this, g.game + " · " + g.relTime(), 11, 0xff7b93ad, false));
        // A null price or unit adds nothing, so a missing unit shows just the price, and if both
        // are missing the line is empty.
        String price = (g.price == null ? "" : g.price) + (g.unit == null ? "" : g.unit);
        info.addView(TuTuUi.tv(this, price, 13, 0xffff4d4f, true));
        // Lock status 1 takes precedence, so a locked item shows only the lock note even when its
        // status is also 下架.
        if (g.lockStatus == 1) {
            info.addView(TuTuUi.tv(this, MockData.cfg("TuTuFavoritesActivity_S3"), 10, 0xffe11d48, false));
        } else if (g.status != null && "下架".equals(g.status)) {
            info.addView(TuTuUi.tv(this, "该商品已下架", 10, 0xff999999, false));
        }
        row.addView(info);

        LinearLayout act = new LinearLayout(this); act.setOrientation(LinearLayout.VERTICAL); act.setGravity(Gravity.CENTER);
        act.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        TextView del = TuTuUi.tv(this, "移除", 12, 0xff999999, false);
        del.setBackground(TuTuUi.roundStroke(this, 0xfff3f5f7, 14, 0xffd5dbe0));
        del.setGravity(Gravity.CENTER); del.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 5), TuTuUi.dp(this, 14), TuTuUi.dp(this, 5));
        del.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Removes the item locally and, for a logged-in user, on the server before the whole
            // render reruns, so the refetched server list no longer holds it.
            TuTuUi.toast(a, "已移除收藏");
            MockData.removeFav(g, new Runnable() { public void run() {
                a.runOnUiThread(new Runnable() { public void run() { render(); } });
            }}); }});
        act.addView(del);
        TextView order = TuTuUi.tv(this, "去下单", 12, 0xff0e9f8e, true);
        order.setBackground(TuTuUi.roundStroke(this, 0xffeff6f4, 14, 0xff0e9f8e));
        order.setGravity(Gravity.CENTER); order.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 5), TuTuUi.dp(this, 14), TuTuUi.dp(this, 5));
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-2, -2);
        dp2.topMargin = TuTuUi.dp(this, 8); order.setLayoutParams(dp2);
        order.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TuTuPlatDetailActivity.start(a, g.id); }});
        act.addView(order);
        row.addView(act);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            TuTuPlatDetailActivity.start(a, g.id); }});
        return row;
    }
}
