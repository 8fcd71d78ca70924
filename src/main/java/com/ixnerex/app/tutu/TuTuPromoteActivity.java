/*
 * Shows the user's promotion code, the number of people promoted, the reward rules, and links to
 * the team, coupon and invite pages. onCreate shows a loading tip, then asks the model Session to
 * sync from the cloud. Its callback counts the user's fans and posts render to the UI thread.
 * render reads the code from Session.ownCode after that sync.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

/** 推广福利：我的推广码（复制）、已推广人数、奖励规则与团队 / 优惠券 / 邀请码入口。 */
public class TuTuPromoteActivity extends Activity {
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuPromoteActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        box = TuTuFundUi.scrollPage(this, "推广福利");
        box.addView(TuTuFundUi.empty(this, "正在读取推广数据…"));
        final Activity a = this;
        // The user id comes from the app-level Session, written out in full because the imported
        // Session is the model one.
        final int uid = com.ixnerex.app.Session.getUserId(this);
        Session.syncFromCloud(this, new Runnable() { public void run() {
            // A user id of 0 or below skips the server call and shows zero fans; otherwise the
            // count is the size of the list Api.myFans returns.
            final int fans = uid > 0 ? Api.myFans(a, uid).size() : 0;
            runOnUiThread(new Runnable() { public void run() { render(fans); } });
        }});
    }

    private void render(int fans) {
        box.removeAllViews();
        final Activity a = this;
        // A null code is treated as empty, which shows the login prompt on the card and blocks
        // copying.
        final String code = Session.ownCode == null ? "" : Session.ownCode;
        LinearLayout card = TuTuFundUi.darkCard(this);
        card.addView(TuTuUi.tv(this, "我的推广码", 12, 0xB0FFFFFF, false));
        card.addView(TuTuUi.tv(this, code.length() > 0 ? code : "登录后生成", 26, 0xFFFFD166, true));
        card.addView(TuTuUi.tv(this, MockData.cfg("TuTuInviteActivity_S1"), 11, 0xB0FFFFFF, false));
        card.addView(TuTuUi.tv(this, "已推广 " + fans + " 人", 13, 0xFFFFFFFF, true));
        TextView copy = TuTuFundUi.button(this, "复制推广码", TuTuFundUi.GREEN, new View.OnClickListener() { public void onClick(View v) {
            // With no code there is nothing to copy, so the tap only asks the user to log in.
            if (code.length() == 0) { TuTuUi.toast(a, "请先登录"); return; }
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("code", code));
            TuTuUi.toast(a, "推广码已复制，发给好友注册时填写");
        } });
        card.addView(TuTuFundUi.buttonRow(this, copy));
        box.addView(card);

        LinearLayout rule = TuTuFundUi.card(this, "奖励规则");
        rule.addView(TuTuFundUi.tip(this, "· 好友注册后填写你的推广码，即成为你的团队成员"));
        rule.addView(TuTuFundUi.tip(this, "· 工作室成员承接的订单，工作室按成交金额获得 2% 分销佣金"));
        box.addView(rule);

        box.addView(TuTuFundUi.entry(this, "我的团队", "查看通过推广码加入的成员", new View.OnClickListener() { public void onClick(View v) { TuTuTeamActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "优惠券", "", new View.OnClickListener() { public void onClick(View v) { TuTuCouponActivity.start(a); } }));
        box.addView(TuTuFundUi.entry(this, "邀请码管理", "", new View.OnClickListener() { public void onClick(View v) { TuTuInviteActivity.start(a); } }));
    }
}
