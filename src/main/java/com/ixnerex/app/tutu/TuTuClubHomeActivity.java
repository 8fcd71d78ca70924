/*
 * Shows a shop or personal home page for a name and an optional user id. onCreate builds an empty
 * scroll page, then a worker thread works out the uid from the name if needed and decides whether
 * the page is the viewer's own. The same thread gathers goods and seller stats, and render builds
 * the header, stats row and goods grid on the UI thread. Own pages list Api.myGoodsList and offer
 * publish and manage. Other pages filter platform goods and offer follow and private chat.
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
import com.ixnerex.app.Cloud;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.Club;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 店铺 / 个人主页：头部资料、店铺数据、关注、私信，以及其在售商品。 */
public class TuTuClubHomeActivity extends Activity {

    public static void start(Context c, String name) { start(c, name, 0); }

    /** uid ≤ 0 时按名称向服务端解析。 */
    public static void start(Context c, String name, int uid) {
        c.startActivity(new Intent(c, TuTuClubHomeActivity.class).putExtra("name", name).putExtra("uid", uid));
    }

    private String name;
    private int uid;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        name = getIntent().getStringExtra("name");
        // A missing name becomes empty, so the later length and equals checks need no null test.
        if (name == null) name = "";
        uid = getIntent().getIntExtra("uid", 0);
        LinearLayout page = TuTuUi.pageRoot(this);
        page.addView(TuTuUi.titleBar(this, "店铺主页"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        box = TuTuUi.col(this);
        sv.addView(box);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        final Activity a = this;
        final int me = Session.getUserId(this);
        new Thread(new Runnable() { public void run() {
            // Resolves only when no id was passed and a name exists. The worker thread writes uid
            // and name, and render reads them after runOnUiThread.
            if (uid <= 0 && name.length() > 0) uid = HttpApi.resolveUser(a, name);
            // 自己的主页：名称以资料为准（入口传来的可能是「加载中…」占位），商品含未上架的
            final boolean own = uid > 0 && uid == me;
            if (own) {
                JSONObject p = HttpApi.profile(a, uid);
                String nick = p == null ? "" : p.optString("nickname", "");
                // An empty or missing nickname keeps the incoming name.
                if (nick.length() > 0) name = nick;
            }
            final List<Goods> gs = new ArrayList<Goods>();
            // Own pages take the user's full list, including unlisted items. Other pages keep
            // platform goods that are not delisted and whose publisherId equals a known uid or
            // whose clubName equals the name. For example, uid 0 with name "A" matches by club
            // name only.
            if (own) gs.addAll(Cloud.convertGoods(Api.myGoodsList(a, uid)));
            else for (Goods g : MockData.platformGoods())
                if (!"下架".equals(g.status) && ((uid > 0 && g.publisherId == uid) || (name.length() > 0 && name.equals(g.clubName)))) gs.add(g);
            // Seller stats need a user id; with an empty list every stat cell shows "--".
            final List<String[]> info = uid > 0 ? HttpApi.sellerInfo(uid) : new ArrayList<String[]>();
            runOnUiThread(new Runnable() { public void run() { render(own, gs, info); } });
        }}).start();
    }

    private void render(boolean own, List<Goods> gs, List<String[]> info) {
        final Activity a = this;
        Club club = null;
        // Clubs are scanned before studios and a later match wins, so a studio with the same name
        // overrides a club.
        for (Club c : MockData.clubs()) if (c.name.equals(name)) club = c;
        for (Club c : MockData.studios()) if (c.name.equals(name)) club = c;

        LinearLayout head = TuTuUi.col(this);
        head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16), TuTuUi.dp(this, 14));
        LinearLayout top = TuTuUi.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(this);
        // The avatar index comes from the matched club's imgIdx, otherwise from uid.
        av.setImageResource(TuTuImgs.av(club != null ? club.imgIdx : uid));
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(TuTuUi.dp(this, 56), TuTuUi.dp(this, 56));
        ap.rightMargin = TuTuUi.dp(this, 12);
        top.addView(av, ap);
        LinearLayout nc = TuTuUi.col(this);
        nc.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        nc.addView(TuTuUi.tv(this, name, 18, 0xFF12324B, true));
        // The matched club's non-empty badge takes precedence; otherwise the "badgePlatform"
        // config is used, and an empty value adds no line.
        String badge = club != null && club.badge != null && club.badge.length() > 0 ? club.badge : MockData.cfg("badgePlatform");
        if (badge.length() > 0) nc.addView(TuTuUi.tv(this, badge, 11, 0xFF0E9F8E, false));
        if (club != null) nc.addView(TuTuUi.tv(this, "粉丝 " + club.fans + " · 已售 " + club.sold + " · 打手 " + club.masters, 11, 0xFF7B93AD, false));
        top.addView(nc);
        if (own) {
            top.addView(pill("发布", new View.OnClickListener() { public void onClick(View v) { TuTuPublishActivity.start(a); }}));
            top.addView(pill("管理", new View.OnClickListener() { public void onClick(View v) { TuTuMyGoodsActivity.start(a); }}));
        } else {
            // Follow state lives in MockData. Each tap toggles it and rereads it for the label.
            final TextView follow = pill(MockData.isFavClub(name) ? "已关注" : "+ 关注", null);
            follow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                MockData.toggleFavClub(name);
                follow.setText(MockData.isFavClub(name) ? "已关注" : "+ 关注");
            }});
            top.addView(follow);
            top.addView(pill("私信", new View.OnClickListener() { public void onClick(View v) { TuTuChatActivity.start(a, name, uid); }}));
        }
        head.addView(top);
        if (club != null && club.descs != null && club.descs.length > 0)
            head.addView(TuTuUi.tv(this, android.text.TextUtils.join(" · ", club.descs), 11, 0xFF999999, false));

        // 店铺数据：同详情页卖家卡，首行至少 5 项
        LinearLayout stats = TuTuUi.row(this);
        stats.setPadding(0, TuTuUi.dp(this, 12), 0, 0);
        String[] labels = {"在售商品", "累计销量", "近30日成交率", "平均发货时长", "咨询响应时长"};
        // Stats are used only when the first seller row has at least five fields, and its first
        // five fill the fixed labels in order. A shorter or missing row turns all five cells into
        // "--".
        String[] row = !info.isEmpty() && info.get(0).length >= 5 ? info.get(0) : null;
        for (int i = 0; i < 5; i++) {
            LinearLayout cell = TuTuUi.col(this);
            cell.setGravity(Gravity.CENTER);
            cell.addView(TuTuUi.tv(this, row == null ? "--" : row[i], 13, 0xFF12324B, true));
            cell.addView(TuTuUi.tv(this, labels[i], 9, 0xFF999999, false));
            stats.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        head.addView(stats);
        box.addView(head);

        // Example: three goods on another user's page give "在售商品（3）".
        TextView sec = TuTuUi.tv(this, (own ? "我的商品" : "在售商品") + "（" + gs.size() + "）", 14, 0xFF12324B, true);
        sec.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), 0, 0);
        box.addView(sec);
        box.addView(TuTuRecommendActivity.grid(this, gs, "暂无在售商品"));
    }

    /**
     * The listener is optional, so the follow pill can attach its own once the pill exists,
     * because that handler must update the pill's own text.
     */
    private TextView pill(String s, View.OnClickListener l) {
        TextView t = TuTuUi.tv(this, s, 12, 0xFF0E9F8E, true);
        t.setBackground(TuTuUi.roundStroke(this, 0xFFEFF6F4, 14, 0xFF0E9F8E));
        t.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 5), TuTuUi.dp(this, 12), TuTuUi.dp(this, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = TuTuUi.dp(this, 6);
        t.setLayoutParams(lp);
        if (l != null) t.setOnClickListener(l);
        return t;
    }
}
