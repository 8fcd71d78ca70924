/*
 * Shows a two-row list: the user's current support key and an entry into a private chat with the
 * platform account. Tapping row 0 opens an input dialog, saves the trimmed text through
 * Api.setSecretKey, and then recreates the activity so onCreate fetches the user again and shows
 * the new key. Tapping row 1 starts PrivateChatActivity with the platform user id as the "peer"
 * extra.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 客服秘钥：显示并可修改当前用户的客服秘钥，或进入与平台客服的私聊。
 */
public class CustomerServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        UI.addBack(this);
        TextView title = findViewById(R.id.txt_title);
        ListView list = findViewById(R.id.list);
        title.setText("客服密钥");

        // Final because both anonymous listeners below capture it.
        final int uid = Session.getUserId(this);
        User me = Api.getUser(this, uid);
        final ArrayList<String[]> rows = new ArrayList<String[]>();
        // Shows "未设置" when either the user or the key is missing.
        String sk = (me == null || me.secretKey == null) ? "未设置" : me.secretKey;
        rows.add(new String[]{"我的客服秘钥：" + sk, "点击设置/修改秘钥"});
        rows.add(new String[]{"联系平台客服", "进入私聊"});
        list.setAdapter(new TwoLineAdapter(this, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Positions follow the order of the rows added above: 0 is the key row and
                // anything else is the chat row.
                if (pos == 0) {
                    final EditText et = new EditText(CustomerServiceActivity.this);
                    et.setHint("输入客服秘钥");
                    new AlertDialog.Builder(CustomerServiceActivity.this)
                            .setTitle("设置客服秘钥").setView(et)
                            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int w) {
                                    // The input is trimmed and passed on even when empty.
                                    Api.setSecretKey(CustomerServiceActivity.this, uid, et.getText().toString().trim());
                                    Toast.makeText(CustomerServiceActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                                    // Rebuilds the screen so the first row shows the key that was
                                    // just saved.
                                    recreate();
                                }
                            }).setNegativeButton("取消", null).show();
                } else {
                    startActivity(new Intent(CustomerServiceActivity.this, PrivateChatActivity.class)
                            .putExtra("peer", Api.platformUserId()));
                }
            }
        });
    }
}
