/*
 * Settings screen with three fixed rows shown through TwoLineAdapter. Taps are handled by
 * position: row 0 toasts the nickname and balance from Api.getUser, row 1 opens the message
 * center, and any other row logs out and returns to login.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 设置页：个人信息 / 消息中心 / 退出登录。 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_list);
        UI.addBack(this);
        TextView title = (TextView) findViewById(R.id.txt_title);
        ListView list = (ListView) findViewById(R.id.list);
        title.setText("设置");

        List<String[]> items = new ArrayList<>();
        items.add(new String[]{"个人资料", "查看/修改账户信息"});
        items.add(new String[]{"消息中心", "系统通知"});
        items.add(new String[]{"退出登录", "切换到其他账号"});
        list.setAdapter(new TwoLineAdapter(this, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Positions follow the order of the items added above, so reordering the items
                // means changing these branches too.
                if (pos == 0) {
                    User u = Api.getUser(SettingsActivity.this, Session.getUserId(SettingsActivity.this));
                    Toast.makeText(SettingsActivity.this,
                            u == null ? "" : "昵称：" + u.displayName() + "  余额：¥" + String.format("%.2f", u.balance),
                            Toast.LENGTH_LONG).show();
                } else if (pos == 1) {
                    startActivity(new Intent(SettingsActivity.this, MessageCenterActivity.class));
                } else {
                    // The session is cleared before LoginActivity starts, and finish drops
                    // settings from the back stack.
                    Session.logout(SettingsActivity.this);
                    startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });
    }
}
