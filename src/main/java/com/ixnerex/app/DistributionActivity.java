/*
 * Lists the user's invite code, a fan count and then one row per fan. A placeholder row is added
 * when no fans came back.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 分销推广：邀请码 + 我的粉丝（通过我邀请码注册的用户）。
 */
public class DistributionActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        UI.addBack(this);
        TextView title = (TextView) findViewById(R.id.txt_title);
        ListView list = (ListView) findViewById(R.id.list);
        int uid = Session.getUserId(this);
        User me = Api.getUser(this, uid);
        title.setText("分销推广");

        ArrayList<String[]> rows = new ArrayList<String[]>();
        // A missing user shows an empty code.
        rows.add(new String[]{"我的邀请码：" + (me == null ? "" : me.inviteCode), "分享给好友注册可获得分销奖励"});
        rows.add(new String[]{"我的粉丝数：" + Api.myFans(this, uid).size(), "通过你的邀请码注册的用户"});
        // The list is fetched again here, separately from the count call above.
        for (User f : Api.myFans(this, uid)) {
            rows.add(new String[]{f.displayName(), "手机号 " + (f.phone == null ? "" : f.phone)});
        }
        // 只有邀请码和粉丝数两行时显示空提示
        if (rows.size() <= 2) {
            rows.add(new String[]{"暂无粉丝", "邀请好友注册后在此显示"});
        }
        list.setAdapter(new TwoLineAdapter(this, rows));
    }
}
