/*
 * Lists the users returned by Api.ranking in that order, skips the platform account, and numbers
 * each line with its balance.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 排行榜页：按余额列出用户（不含平台账户） */
public class RankingActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        UI.addBack(this);
        TextView title = (TextView) findViewById(R.id.txt_title);
        ListView lv = (ListView) findViewById(R.id.list);
        title.setText("排行榜（按余额）");
        List<User> rank = Api.ranking(this, "dashou");
        ArrayList<String[]> rows = new ArrayList<String[]>();
        // i advances only for users that are kept, so skipping the platform account leaves no gap
        // in the numbering.
        int i = 1;
        for (User u : rank) {
            if (u.id == Api.platformUserId()) continue;
            rows.add(new String[]{ i++ + ". " + u.displayName(), "余额 ¥" + String.format("%.2f", u.balance) });
        }
        // If no users remain, a placeholder row is shown instead of an empty list.
        if (rows.isEmpty()) rows.add(new String[]{"暂无数据", ""});
        lv.setAdapter(new TwoLineAdapter(this, rows));
    }
}
