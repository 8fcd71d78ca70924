/*
 * Hosts the message centre: a title bar above a body built by TuTuMessageView, which fills the
 * remaining height. The view object is kept so that its onDestroy runs before the activity's own
 * teardown.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 消息中心。
 * 渲染逻辑委托给 {@link TuTuMessageView}。
 */
public class TuTuMessageCenterActivity extends Activity {

    public static void start(Context c) {
        Intent i = new Intent(c, TuTuMessageCenterActivity.class);
        c.startActivity(i);
    }

    private TuTuMessageView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "消息中心"));

        // Kept in a field so that onDestroy can reach the same instance that built the body.
        messageView = new TuTuMessageView(this);
        View body = messageView.build();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where the activity is destroyed before onCreate created
        // the view.
        if (messageView != null) messageView.onDestroy();
        super.onDestroy();
    }
}
