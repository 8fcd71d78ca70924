/*
 * Shows system messages as a two-line list under the title "消息中心".
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageCenterActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_list);
        UI.addBack(this);
        ((TextView) findViewById(R.id.txt_title)).setText("消息中心");
        ListView list = (ListView) findViewById(R.id.list);
        ArrayList<String[]> data = new ArrayList<String[]>();
        // Keeps only the first two columns of each message row.
        for (String[] r : Api.listSysMsg(this)) data.add(new String[]{r[0], r[1]});
        // A placeholder row keeps the list from showing blank.
        if (data.isEmpty()) data.add(new String[]{"暂无消息", ""});
        list.setAdapter(new TwoLineAdapter(this, data));
    }
}
