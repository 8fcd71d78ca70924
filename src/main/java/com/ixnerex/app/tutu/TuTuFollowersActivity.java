/*
 * Shows the users who follow the logged-in user and opens a chat with any of them. onCreate builds
 * a title bar over a scrolling column held in listBox, then render shows a loading label and
 * fetches the followers on a background thread. Each JSON entry becomes an {id, nickname, role
 * label} triple, and the result is posted back to the UI thread, which replaces the placeholder
 * with a count line and one row per follower. showEmpty swaps the column's contents for one
 * centered message, both when no user is logged in and when the list comes back empty.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的粉丝：列出关注了我的用户，点击进入私信页。
 */
public class TuTuFollowersActivity extends Activity {

    /**
     * The column that render, showEmpty and the UI-thread callback all clear and refill; it is
     * assigned in onCreate before render first runs.
     */
    private LinearLayout listBox;

    /**
     * No extras are passed; the follower list is found from the Session user id when the page
     * renders.
     */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, TuTuFollowersActivity.class);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "关注我的"));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        listBox = TuTuUi.col(this);
        listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        scroll.addView(listBox);
        // Width -1 is match_parent, and height 0 with weight 1 makes the scroll view take whatever
        // height is left under the title bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        render();
    }

    private void render() {
        final TuTuFollowersActivity c = this;
        // Clearing first keeps a repeated render from stacking a second loading label under old
        // rows.
        listBox.removeAllViews();
        TextView loading = TuTuUi.tv(this, "正在加载粉丝…", 13, 0xFF999999, false);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, TuTuUi.dp(this, 50), 0, TuTuUi.dp(this, 50));
        listBox.addView(loading);
        final int uid = Session.getUserId(this);
        // Ids of zero or below count as logged out, so the loading label is replaced at once and
        // no request is sent.
        if (uid <= 0) {
            showEmpty("请先登录");
            return;
        }
        // The request runs off the main thread, and only the runOnUiThread block below touches
        // views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray list = HttpApi.followers(c, uid);
                // 每项：{id, 昵称, 角色}
                final List<String[]> fans = new ArrayList<String[]>();
                // A null result is treated like an empty array, so it ends in the no-followers
                // message rather than an error.
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.optJSONObject(i);
                        // Entries that are not JSON objects are skipped without taking a slot in
                        // the list.
                        if (o == null) continue;
                        int fid = o.optInt("id", 0);
                        String nick = o.optString("nickname", "");
                        // An empty or missing nickname falls back to a prefix plus the id, so id
                        // 42 shows as "用户42".
                        if (nick.length() == 0) nick = "用户" + fid;
                        int at = o.optInt("authType", 0);
                        // authType 3, 2 and 1 get their own labels; any other value, including a
                        // missing one read as 0, gets the last label.
                        String sub = (at == 3) ? "商家" : (at == 2) ? "工作室"
                                : (at == 1) ? "打手" : "玩家";
                        // The id is stored as a string of digits from String.valueOf, so row() can
                        // turn it back into an int with Integer.parseInt.
                        fans.add(new String[]{String.valueOf(fid), nick, sub});
                    }
                }
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the loading label before the results or the empty message are
                        // added.
                        listBox.removeAllViews();
                        if (fans.isEmpty()) {
                            showEmpty("还没有人关注你");
                            return;
                        }
                        TextView cnt = TuTuUi.tv(c, "共 " + fans.size() + " 位粉丝", 11, 0xFF7B93AD, false);
                        cnt.setPadding(0, 0, 0, TuTuUi.dp(c, 6));
                        listBox.addView(cnt);
                        for (String[] f : fans) listBox.addView(row(f));
                    }
                });
            }
        }).start();
    }

    private void showEmpty(String msg) {
        listBox.removeAllViews();
        TextView t = TuTuUi.tv(this, msg, 13, 0xFF999999, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, TuTuUi.dp(this, 50), 0, TuTuUi.dp(this, 50));
        listBox.addView(t);
    }

    private LinearLayout row(String[] f) {
        final int fid = Integer.parseInt(f[0]);
        final String name = f[1];
        LinearLayout r = TuTuUi.row(this);
        r.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        r.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = TuTuUi.dp(this, 8);
        r.setLayoutParams(lp);
        ImageView av = new ImageView(this);
        // The avatar is one of six images picked by id modulo 6, so id 13 and id -7 both give
        // index 1.
        av.setImageResource(TuTuImgs.av(Math.abs(fid) % 6));
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(TuTuUi.dp(this, 44), TuTuUi.dp(this, 44));
        alp.rightMargin = TuTuUi.dp(this, 10);
        r.addView(av, alp);
        LinearLayout info = TuTuUi.col(this);
        info.addView(TuTuUi.tv(this, name, 14, 0xFF1A2233, true));
        info.addView(TuTuUi.tv(this, f[2], 11, 0xFF7B93AD, false));
        // Zero width with weight 1 lets the name column take the space left between the 44dp
        // avatar and the chat button.
        r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chat = TuTuUi.tv(this, "私信", 12, 0xFF0E9F8E, true);
        chat.setBackground(TuTuUi.roundStroke(this, 0xFFEFF6F4, 14, 0xFF0E9F8E));
        chat.setGravity(Gravity.CENTER);
        chat.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 5), TuTuUi.dp(this, 14), TuTuUi.dp(this, 5));
        final TuTuFollowersActivity c = this;
        chat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TuTuChatActivity.start(c, name, fid); }
        });
        r.addView(chat);
        // The whole row opens the same chat as the button, with the same name and id.
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TuTuChatActivity.start(c, name, fid); }
        });
        return r;
    }
}
