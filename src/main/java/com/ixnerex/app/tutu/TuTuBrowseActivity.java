/*
 * Lists the goods the user has viewed and refetches them from HttpApi.browseList each time the
 * page resumes. onCreate only builds the empty scrolling page. onResume clears it, checks login
 * and shows a loading note. A worker thread then parses the JSON array into Goods through
 * Api.goodsFromJson. The UI thread adds a count header and one tappable row per item, and each row
 * opens that goods' detail through TuTuRecommendActivity.open.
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
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.Goods;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 历史浏览：打开过详情页的商品，点击回到详情。 */
public class TuTuBrowseActivity extends Activity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuBrowseActivity.class));
    }

    private LinearLayout listBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        listBox = TuTuFundUi.scrollPage(this, "历史浏览");
        listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
    }

    /** 每次回到本页都重新拉取，看过的新商品随即出现。 */
    @Override protected void onResume() {
        super.onResume();
        // Clearing first stops a return visit from stacking a second copy of the list.
        listBox.removeAllViews();
        final int uid = Session.getUserId(this);
        // Without a user id no request is made.
        if (uid <= 0) { note("请先登录后查看浏览记录"); return; }
        note("正在加载…");
        final Activity a = this;
        new Thread(new Runnable() { public void run() {
            JSONArray arr = HttpApi.browseList(a, uid);
            final List<Goods> list = new ArrayList<Goods>();
            // A null array from a failed request and any non-object entries are skipped, so both
            // can end in the empty-record note.
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(Api.goodsFromJson(o));
            }
            runOnUiThread(new Runnable() { public void run() {
                // Removes the loading note before adding the header and rows.
                listBox.removeAllViews();
                if (list.isEmpty()) { note("暂无浏览记录"); return; }
                TextView meta = TuTuUi.tv(a, "共 " + list.size() + " 件浏览过的商品", 11, 0xff7b93ad, false);
                meta.setPadding(0, 0, 0, TuTuUi.dp(a, 6));
                listBox.addView(meta);
                for (Goods g : list) listBox.addView(row(g));
            }});
        }}).start();
    }

    /**
     * Appends rather than replaces; callers clear listBox beforehand.
     */
    private void note(String s) { listBox.addView(TuTuFundUi.empty(this, s)); }

    private LinearLayout row(final Goods g) {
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
        ip.rightMargin = TuTuUi.dp(this, 10);
        TuTuImgs.setGoods(img, g);
        row.addView(img, ip);
        LinearLayout info = TuTuUi.col(this);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView t = TuTuUi.tv(this, g.title, 14, 0xff1a2233, true);
        t.setMaxLines(1); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(t);
        info.addView(TuTuUi.tv(this, g.game + " · " + g.relTime(), 11, 0xff7b93ad, false));
        // Price and unit are joined with nulls shown as empty, so price "12" with a null unit
        // shows "12".
        info.addView(TuTuUi.tv(this, (g.price == null ? "" : g.price) + (g.unit == null ? "" : g.unit), 13, 0xffff4d4f, true));
        // Delisted goods still appear, with an extra grey notice.
        if ("下架".equals(g.status)) info.addView(TuTuUi.tv(this, "该商品已下架", 10, 0xff999999, false));
        row.addView(info);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { TuTuRecommendActivity.open(TuTuBrowseActivity.this, g); }});
        return row;
    }
}
