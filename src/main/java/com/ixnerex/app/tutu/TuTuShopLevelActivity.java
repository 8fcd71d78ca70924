/*
 * Shows a static shop-level page: a title bar, then a scrolling column holding a fixed level label
 * and a description, both centred. Nothing is loaded and nothing on the page reacts to taps.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 店铺等级页：展示当前等级与等级说明 */
public class TuTuShopLevelActivity extends Activity {
    public static void start(Context c){ c.startActivity(new Intent(c, TuTuShopLevelActivity.class)); }
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        LinearLayout r = TuTuUi.pageRoot(this);
        r.addView(TuTuUi.titleBar(this, "店铺等级"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this,16), TuTuUi.dp(this,24), TuTuUi.dp(this,16), TuTuUi.dp(this,24));
        // The level text is a literal and is not read from any data.
        TextView t = TuTuUi.tv(this,"当前等级：D1", 20, 0xff12324b, true); t.setGravity(Gravity.CENTER); body.addView(t);
        TextView d = TuTuUi.tv(this,"店铺等级将用于根据等级提高您店铺商品每天的自然曝光次数、\n允许售卖的类目、每天允许发布的商品数量等。\n\n完整晋级规则与权益即将上线，敬请期待。", 12, 0xff999999, false);
        // The 20dp top margin separates the description from the level label.
        d.setGravity(Gravity.CENTER); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,-2); pp.topMargin=TuTuUi.dp(this,20); body.addView(d,pp);
        // Height 0 with weight 1 lets the scroll view fill the height left below the title bar.
        sv.addView(body); r.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); setContentView(r);
    }
}
