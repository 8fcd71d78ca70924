/*
 * Lists the accounts the user follows across three tabs (商家, 工作室, 打手), showing each as a card with
 * avatar, name, type and an unfollow button. refresh() first fills the three lists from local
 * MockData favourites and renders them. For a logged-in user it then fetches the server follow
 * list on a new thread and rebuilds the lists on the UI thread. render() draws only the list for
 * curTab, so a tab click restyles and re-renders without fetching. Unfollowing calls the server
 * for entries with a uid and toggles the local favourite otherwise, then refreshes.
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

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.Club;
import com.ixnerex.app.tutu.model.Daren;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的关注：商家 / 工作室 / 打手 三种 tab 切换。
 * 数据：优先取服务端关注列表，无结果时用 MockData 中的本地关注收藏。
 */
public class TuTuFollowActivity extends Activity {

    /**
     * Must equal one of the labels in names; render() shows the 打手 list for any value other than
     * 商家 or 工作室.
     */
    private String curTab = "商家";
    private LinearLayout listBox;

    /**
     * Card model. A uid of 0 marks a local entry with no server id, and that decides both how
     * unfollow works and how the placeholder avatar is picked.
     */
    static class FollowUser {
        String name; String avatar; String auth; boolean gold; int uid;
    }
    /**
     * Each fillLists call replaces these with new lists rather than clearing them.
     */
    private List<FollowUser> merchantCards = new ArrayList<>();
    private List<FollowUser> studioCards = new ArrayList<>();
    private List<FollowUser> dashouCards = new ArrayList<>();

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuFollowActivity.class)); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);

        page.addView(TuTuUi.titleBar(this, "我的关注"));

        // tab 切换
        LinearLayout tabs = TuTuUi.row(this);
        tabs.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        tabs.setPadding(TuTuUi.dp(this,4),TuTuUi.dp(this,4),TuTuUi.dp(this,4),TuTuUi.dp(this,4));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1,-2);
        tp.setMargins(TuTuUi.dp(this,12),TuTuUi.dp(this,10),TuTuUi.dp(this,12),0);
        page.addView(tabs, tp);
        final String[] names = {"商家", "工作室", "打手"};
        final TextView[] tvs = new TextView[3];
        // Tabs and curTab share the labels in names; tvs keeps the three views so any click can
        // restyle all of them.
        for (int i = 0; i < 3; i++) {
            final String tab = names[i];
            TextView t = TuTuUi.tv(this, tab, 14, tab.equals(curTab) ? 0xFFFFFFFF : 0xFF1A2233, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, TuTuUi.dp(this,9), 0, TuTuUi.dp(this,9));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1f);
            t.setLayoutParams(mp);
            t.setBackground(TuTuUi.round(this, tab.equals(curTab) ? 0xFFFF4D4F : 0xFFF3F5F7, 8));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                curTab = tab;
                // Restyles by comparing labels, then re-renders from the lists already loaded,
                // with no new request.
                for (int j=0;j<3;j++){ boolean sel = names[j].equals(curTab);
                    tvs[j].setBackground(TuTuUi.round(TuTuFollowActivity.this, sel?0xFFFF4D4F:0xFFF3F5F7, 8));
                    tvs[j].setTextColor(sel?0xFFFFFFFF:0xFF1A2233); }
                render();
            }});
            tvs[i] = t; tabs.addView(t);
        }

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        listBox = TuTuUi.col(this);
        listBox.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,10), TuTuUi.dp(this,12), TuTuUi.dp(this,16));
        sv.addView(listBox);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        setContentView(page);
        refresh();
    }
    /**
     * Reloads on every resume, so the lists pick up changes made while the screen was hidden.
     */
    @Override protected void onResume() { super.onResume(); if (listBox!=null) { refresh(); } }

    /** 先以本地数据显示，再加载服务端关注列表（我的关注） */
    private void refresh() {
        fillLists(null);
        render();
        final int uid = Session.getUserId(this);
        // A user who is not logged in (uid <= 0) keeps only the local lists.
        if (uid <= 0) return;
        final Context c = this;
        new Thread(new Runnable() { public void run() {
            // Runs on the worker thread. If arr is null, fillLists falls back to the local data
            // again.
            final org.json.JSONArray arr = HttpApi.follows(c, uid);
            ((Activity) c).runOnUiThread(new Runnable() { public void run() {
                fillLists(arr);
                render();
            }});
        }}).start();
    }

    /** 服务端 arr 有数据用之（authType=3 或 isGoldStore=1 为商家，authType=2 为工作室，其余为打手）；无数据再兜底本地 MockData */
    private void fillLists(org.json.JSONArray arr) {
        merchantCards = new ArrayList<FollowUser>();
        studioCards = new ArrayList<FollowUser>();
        dashouCards = new ArrayList<FollowUser>();
        // Any non-null array is used as is, even an empty one, and then no local entries are
        // added; only a null array falls back to MockData.
        boolean fromServer = arr != null;
        if (fromServer) {
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                FollowUser fu = new FollowUser();
                fu.uid = o.optInt("id", 0);
                fu.name = o.optString("nickname", "");
                fu.avatar = o.optString("avatar", "");
                int authType = o.optInt("authType", 0);
                int isGoldStore = o.optInt("isGoldStore", 0);
                int isGoldDs = o.optInt("isGoldDashou", 0);
                // Marked gold if either the store flag or the player flag is 1.
                fu.gold = isGoldStore == 1 || isGoldDs == 1;
                // Example: authType 2 with isGoldStore 1 becomes 商家, authType 2 with isGoldStore 0
                // becomes 工作室, and any other authType, such as 0 or 1, becomes 打手.
                fu.auth = (authType == 3 || isGoldStore == 1) ? "商家"
                        : (authType == 2 ? "工作室" : "打手");
                if ("商家".equals(fu.auth)) merchantCards.add(fu);
                else if ("工作室".equals(fu.auth)) studioCards.add(fu);
                else dashouCards.add(fu);
            }
        }
        if (!fromServer) {
            // 服务端无结果 → 兜底本地
            for (Club c : MockData.clubs())    if (MockData.isFavClub(c.name)) merchantCards.add(fromClub(c, "商家"));
            // All three local sources are checked by name against the same isFavClub favourites.
            for (Club s : MockData.studios()) if (MockData.isFavClub(s.name)) studioCards.add(fromClub(s, "工作室"));
            for (Daren d : MockData.darens()) if (MockData.isFavClub(d.name)) dashouCards.add(fromDaren(d));
        }
    }

    /**
     * Local entries get uid 0 and no avatar; they count as gold when the club has a non-empty
     * badge.
     */
    private FollowUser fromClub(Club c, String auth) {
        FollowUser f = new FollowUser(); f.uid=0;
        f.name = c.name; f.auth = auth; f.gold = (c.badge != null && !c.badge.isEmpty());
        return f;
    }
    /**
     * A local player counts as gold if any tag is 金牌 or 平台保障.
     */
    private FollowUser fromDaren(Daren d) {
        FollowUser f = new FollowUser(); f.uid=0; f.name = d.name; f.auth = "打手";
        boolean g=false; if (d.tags!=null) for (String t : d.tags) if ("金牌".equals(t)||"平台保障".equals(t)) g=true;
        f.gold = g; return f;
    }

    private void render() {
        listBox.removeAllViews();
        List<FollowUser> list = curTab.equals("商家") ? merchantCards
                : curTab.equals("工作室") ? studioCards : dashouCards;
        if (list.isEmpty()) {
            // An empty tab shows only this message and returns before the count header.
            TextView e = TuTuUi.tv(this, "还没有关注的" + curTab + MockData.cfg("TuTuFollowActivity_S1"), 13, 0xFF999999, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, TuTuUi.dp(this,50), 0, TuTuUi.dp(this,50));
            listBox.addView(e);
            return;
        }
        // Example: three followed merchants show "共 3 个关注的商家".
        TextView head = TuTuUi.tv(this, "共 " + list.size() + " 个关注的" + curTab, 11, 0xFF7B93AD, false);
        head.setPadding(0,0,0,TuTuUi.dp(this,6));
        listBox.addView(head);
        for (FollowUser u : list) listBox.addView(renderCard(u));
    }

    private LinearLayout renderCard(final FollowUser fu) {
        LinearLayout card = TuTuUi.row(this);
        card.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        card.setPadding(TuTuUi.dp(this,12), TuTuUi.dp(this,10), TuTuUi.dp(this,12), TuTuUi.dp(this,10));
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1,-2);
        cp.bottomMargin = TuTuUi.dp(this,8);
        card.setLayoutParams(cp);

        ImageView av = new ImageView(this);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(TuTuUi.dp(this,52),TuTuUi.dp(this,52));
        ap.rightMargin = TuTuUi.dp(this,10);
        av.setLayoutParams(ap);
        av.setBackground(TuTuUi.round(this, 0xFFE6ECF2, 26));
        // Avatars starting with "http" load directly; any other path goes through absUrl first.
        if (fu.avatar != null && fu.avatar.trim().length() > 0) {
            String u = fu.avatar.trim();
            com.ixnerex.app.tutu.TuTuImgs.loadUrl(av, u.startsWith("http") ? u : com.ixnerex.app.tutu.TuTuImgs.absUrl(u));
        } else {
            // Without an avatar, the placeholder is chosen from a positive uid, or else from the
            // name's hash, so the same name gets the same placeholder on every render.
            av.setImageResource(TuTuImgs.av(Math.abs(fu.uid>0?fu.uid:fu.name.hashCode())));
        }
        card.addView(av);

        LinearLayout txt = TuTuUi.col(this);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,-2,1f);
        tp.rightMargin = TuTuUi.dp(this,8);
        txt.setLayoutParams(tp);
        txt.addView(TuTuUi.tv(this, fu.name, 15, 0xFF1A2233, true));
        StringBuilder meta = new StringBuilder(fu.auth);
        if (fu.gold) meta.append(" · 金牌认证");
        txt.addView(TuTuUi.tv(this, meta.toString(), 11, 0xFF7B93AD, false));
        card.addView(txt);

        TextView btn = TuTuUi.tv(this, "已关注", 12, 0xFF999999, false);
        btn.setBackground(TuTuUi.roundStroke(this, 0xFFF3F5F7, 14, 0xFFD5DBE0));
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(TuTuUi.dp(this,14), TuTuUi.dp(this,5), TuTuUi.dp(this,14), TuTuUi.dp(this,5));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2,-2);
        btn.setLayoutParams(bp);
        final Context c = this;
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            int uid = Session.getUserId(c);
            // Server entries are removed through HttpApi, and local ones have their favourite
            // toggled by name. refresh() then rebuilds every list from scratch.
            if (fu.uid > 0) HttpApi.removeFollow(c, uid, fu.uid);
            else MockData.toggleFavClub(fu.name);
            TuTuUi.toast(c, "已取消关注");
            refresh();
        }});
        card.addView(btn);
        return card;
    }

}
