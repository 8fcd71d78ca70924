/*
 * Membership page where all three tier cards share one listener, which toasts and opens a chat
 * with the platform user id. refresh fetches the profile on a background thread and posts the tier
 * text back to the UI thread.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.tutu.TuTuChatActivity;

import org.json.JSONObject;

/** 会员中心：三个 VIP 按钮均提示联系客服。 */
public class VipActivity extends Activity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_vip);
        UI.setTitle(this, "会员中心");
        UI.addBack(this);

        // status has to be set before refresh, because the UI-thread callback writes to it.
        status = (TextView) findViewById(R.id.vip_status);
        refresh();

        // 三个 VIP 卡片点击均提示联系客服，并跳转客服会话
        View.OnClickListener contact = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(VipActivity.this, "会员开通请联系平台客服", Toast.LENGTH_SHORT).show();
                TuTuChatActivity.start(VipActivity.this, "平台客服", Api.platformUserId());
            }
        };
        findViewById(R.id.vip_heping).setOnClickListener(contact);
        findViewById(R.id.vip_delta).setOnClickListener(contact);
        findViewById(R.id.vip_anqu).setOnClickListener(contact);
    }

    /** 后台拉取用户资料，取 VIP 等级显示。 */
    private void refresh() {
        final int uid = Session.getUserId(this);
        final VipActivity act = this;
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject profile = HttpApi.profile(act, uid);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                // A null profile from a failed fetch is treated the same as level 0.
                int vipLevel = (profile != null) ? profile.optInt("vipLevel", 0) : 0;
                String apiLevel = (profile != null) ? profile.optString("userLevelName", "") : "";
                // A vipLevel above 0 wins as "VIP" plus the number, so 2 gives VIP2; otherwise the
                // server's level name is used, and if that is empty a default label.
                String name = (vipLevel > 0) ? ("VIP" + vipLevel) : (apiLevel.length() > 0 ? apiLevel : "普通用户");
                status.setText("当前会员等级：" + name);
            }});
        }}).start();
    }

    private TextView status;
}
