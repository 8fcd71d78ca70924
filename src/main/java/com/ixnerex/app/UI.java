/*
 * Static helpers that look up shared view ids in an activity's current content. Each does nothing
 * when the layout lacks the view, so they must be called after setContentView.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/** 通用 UI 小工具。 */
public final class UI {

    /** 统一返回键（存在 btn_back 视图才生效）。 */
    public static void addBack(final Activity activity) {
        View back = activity.findViewById(R.id.btn_back);
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.finish(); }
        });
    }

    /** 设置统一标题。 */
    public static void setTitle(Activity activity, String title) {
        TextView t = (TextView) activity.findViewById(R.id.txt_title);
        if (t != null) t.setText(title);
    }
}
