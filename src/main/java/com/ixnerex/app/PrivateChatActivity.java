/*
 * Chat screen with the user whose id comes from the "peer" extra, defaulting to 1. On creation it
 * sends a greeting in the current user's name, loads the conversation and scrolls to the end. The
 * send button posts the trimmed text, clears the input, reloads the whole list and scrolls down
 * again.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 私聊会话：消息列表 + 底部输入框 */
public class PrivateChatActivity extends Activity {
    private int peer;
    private ListView listMsg;
    private EditText input;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_privatechat);
        UI.addBack(this);
        peer = getIntent().getIntExtra("peer", 1);
        User u = Api.getUser(this, peer);
        TextView t = (TextView) findViewById(R.id.txt_title);
        t.setText(u == null ? "用户" + peer : u.displayName());
        listMsg = (ListView) findViewById(R.id.list_msg);
        input = (EditText) findViewById(R.id.input);
        // The greeting is "你好，我是" followed by the user's display name, or "我" when the user lookup
        // fails.
        Api.sendMessage(this, Session.getUserId(this), peer, "你好，我是" + (Api.getUser(this, Session.getUserId(this)) == null ? "我" : Api.getUser(this, Session.getUserId(this)).displayName()));
        load();
        listMsg.setSelection(listMsg.getCount() - 1);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Input that is empty or only whitespace sends nothing.
            String c = input.getText().toString().trim(); if (c.isEmpty()) return;
            Api.sendMessage(PrivateChatActivity.this, Session.getUserId(PrivateChatActivity.this), peer, c);
            input.setText(""); load(); listMsg.setSelection(listMsg.getCount() - 1); } });
    }
    /**
     * Rebuilds the adapter from the full message list on every call. Each entry carries the sender
     * id at index 0 and the text at index 1.
     */
    private void load() {
        int me = Session.getUserId(this); List<String[]> rows = new ArrayList<String[]>();
        for (String[] m : Api.listMessages(this, me, peer)) {
            // 自己发的消息加前缀，对方的不加
            String prefix;
            // The id is compared as a string, e.g. me = 7 matches "7", and those rows get the 我：
            // prefix.
            if (m[0].equals(String.valueOf(me))) prefix = "我：";
            else { Api.getUser(this, peer); prefix = ""; }
            rows.add(new String[]{ prefix + m[1] });
        }
        listMsg.setAdapter(new TwoLineAdapter(this, new ArrayList<String[]>(rows)));
    }
}
