/*
 * Builds the message-center conversation list. A pinned platform-support row comes first, then one
 * row per server conversation with the peer's name and last message. build creates the list that
 * load and render fill, so it must run first. It registers onUnread with MsgCenter, and onDestroy
 * removes it. load fetches rows on a worker thread and hands them to render on the UI thread.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.Session;
import com.ixnerex.app.User;

import java.util.ArrayList;
import java.util.List;

/** 消息中心的会话列表：置顶平台客服，其余会话来自服务端；未读数取自 MsgCenter，点击进入聊天。 */
public class TuTuMessageView {
    private final Activity a;
    private LinearLayout list;
    /**
     * Any unread notification re-fetches and redraws every row, which also rebuilds the badges.
     */
    private final Runnable onUnread = new Runnable() { public void run() { load(); } };

    public TuTuMessageView(Activity a) { this.a = a; }

    public View build() {
        ScrollView sv = new ScrollView(a);
        list = TuTuUi.col(a);
        list.setPadding(TuTuUi.dp(a, 12), TuTuUi.dp(a, 2), TuTuUi.dp(a, 12), TuTuUi.dp(a, 16));
        sv.addView(list);
        // An empty render shows the pinned row and the empty tip at once, before the network
        // answers.
        render(new ArrayList<String[]>());
        MsgCenter.addListener(onUnread);
        MsgCenter.refreshNow(a);
        load();
        return sv;
    }

    public void onDestroy() { MsgCenter.removeListener(onUnread); }

    /** 每行 [对方uid, 名称, 最后一条消息]；平台(uid 1)只在置顶行出现。 */
    private void load() {
        final int uid = Session.getUserId(a);
        new Thread(new Runnable() { public void run() {
            final List<String[]> rows = new ArrayList<String[]>();
            for (String[] c : Api.listConversations(a, uid)) {
                int peer = Integer.parseInt(c[0]);
                // Skipped because render always pins the platform row; otherwise it would show
                // twice.
                if (peer == Api.platformUserId()) continue;
                User u = Api.getUser(a, peer);
                // A null user falls back to the prefix plus the id, e.g. peer 57 shows as 用户57;
                // c[1] becomes the last-message text.
                rows.add(new String[]{c[0], u == null ? "用户" + peer : u.displayName(), c[1]});
            }
            a.runOnUiThread(new Runnable() { public void run() { render(rows); } });
        } }).start();
    }

    private void render(List<String[]> rows) {
        list.removeAllViews();
        list.addView(row(Api.platformUserId(), "平台客服", "点击与平台客服沟通"));
        for (String[] r : rows) list.addView(row(Integer.parseInt(r[0]), r[1], r[2]));
        if (rows.isEmpty()) list.addView(TuTuFundUi.empty(a, "暂无会话"));
    }

    private View row(final int peer, final String name, String last) {
        LinearLayout r = TuTuFundUi.entry(a, name, last, new View.OnClickListener() { public void onClick(View v) {
            TuTuChatActivity.start(a, name, peer); } });
        int n = MsgCenter.unreadFrom(peer);
        if (n > 0) {
            TextView badge = TuTuUi.tv(a, String.valueOf(n), 11, 0xFFFFFFFF, true);
            badge.setGravity(Gravity.CENTER); badge.setMinWidth(TuTuUi.dp(a, 18));
            badge.setPadding(TuTuUi.dp(a, 5), TuTuUi.dp(a, 1), TuTuUi.dp(a, 5), TuTuUi.dp(a, 1));
            badge.setBackground(TuTuUi.round(a, TuTuFundUi.RED, 9));
            // The badge goes in at index 1, right after the entry's first child, and only when the
            // count is positive.
            r.addView(badge, 1);
        }
        return r;
    }
}
