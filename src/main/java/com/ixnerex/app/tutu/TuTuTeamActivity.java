/*
 * Shows the user's team: a header with member count, own invite code and upline, then one row per
 * member, then a card of team data. onCreate shows a loading placeholder and, on a background
 * thread, refreshes MockData, fetches members with Api.myFans (an empty list when no user is
 * logged in) and reads MockData.myTeam. Both lists are posted to render on the UI thread, which
 * clears the page and rebuilds it entirely from them.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnerex.app.Api;
import com.ixnerex.app.User;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import java.util.ArrayList;
import java.util.List;

/** 我的团队：我的邀请码、上级、成员数，及通过我的邀请码注册的成员列表。 */
public class TuTuTeamActivity extends Activity {
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuTeamActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        box = TuTuFundUi.scrollPage(this, "我的团队");
        box.addView(TuTuFundUi.empty(this, "正在读取团队成员…"));
        final Activity a = this;
        // The user id comes from the app-level Session class, while render reads the invite codes
        // from the imported model Session, which is a different class.
        final int uid = com.ixnerex.app.Session.getUserId(this);
        new Thread(new Runnable() { public void run() {
            MockData.refresh(a);
            // A user id of 0 or less skips the network call and shows an empty member list.
            final List<User> fans = uid > 0 ? Api.myFans(a, uid) : new ArrayList<User>();
            final List<String[]> team = MockData.myTeam();
            runOnUiThread(new Runnable() { public void run() { render(fans, team); } });
        }}).start();
    }

    private void render(List<User> fans, List<String[]> team) {
        // Clearing first removes the loading placeholder added in onCreate.
        box.removeAllViews();
        LinearLayout head = TuTuFundUi.darkCard(this);
        // The member count is the size of the fans list, not the number of team data rows.
        head.addView(TuTuUi.tv(this, "团队成员 " + fans.size() + " 人", 20, 0xFFFFD166, true));
        // A null own code shows as empty, and an empty or null upline shows "未绑定".
        head.addView(TuTuUi.tv(this, "我的邀请码 " + (Session.ownCode == null ? "" : Session.ownCode), 12, 0xB0FFFFFF, false));
        head.addView(TuTuUi.tv(this, "我的上级 " + (TextUtils.isEmpty(Session.upCode) ? "未绑定" : Session.upCode), 12, 0xB0FFFFFF, false));
        box.addView(head);

        box.addView(TuTuFundUi.section(this, "团队成员"));
        if (fans.isEmpty()) box.addView(TuTuFundUi.empty(this, "还没有成员，把邀请码分享给好友吧"));
        for (User u : fans) {
            LinearLayout r = TuTuUi.row(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
            r.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(this, 8);
            r.setLayoutParams(lp);
            ImageView av = new ImageView(this);
            // The avatar is one of six bundled images chosen by abs(id) % 6, so id 13 uses image 1
            // and id -13 does too.
            av.setImageResource(TuTuImgs.av(Math.abs(u.id) % 6));
            av.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(TuTuUi.dp(this, 40), TuTuUi.dp(this, 40));
            alp.rightMargin = TuTuUi.dp(this, 10);
            r.addView(av, alp);
            LinearLayout info = TuTuUi.col(this);
            // A member without a nickname is shown as "用户" followed by the id.
            info.addView(TuTuUi.tv(this, TextUtils.isEmpty(u.nickname) ? "用户" + u.id : u.nickname, 14, TuTuFundUi.TEXT, true));
            info.addView(TuTuUi.tv(this, "ID " + u.id + (u.vipLevel > 0 ? " · VIP" + u.vipLevel : ""), 11, 0xFF7B93AD, false));
            r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            box.addView(r);
        }
        // The team data card appears only when there are rows, and each String[] row becomes one
        // line joined with a full-width space.
        if (!team.isEmpty()) {
            LinearLayout data = TuTuFundUi.card(this, "团队数据");
            for (String[] t : team) data.addView(TuTuFundUi.tip(this, TextUtils.join("　", t)));
            box.addView(data);
        }
    }
}
