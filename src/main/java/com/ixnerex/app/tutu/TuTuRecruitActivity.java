/*
 * Shows the merchant recruitment page: a banner, cards for privileges and requirements, and one
 * button whose target depends on merchant certification. onCreate only builds the scrolling
 * container. render rebuilds the whole page on every resume, reading the certification state from
 * the model Session each time.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnerex.app.tutu.model.Session;

/** 商家招募令：入驻特权与条件，「立即入驻」进入商家入驻申请。 */
public class TuTuRecruitActivity extends Activity {
    private LinearLayout box;

    public static void start(Context c) { c.startActivity(new Intent(c, TuTuRecruitActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // box is created once here; onResume always follows onCreate and fills it.
        box = TuTuFundUi.scrollPage(this, "商家招募");
    }

    /** 入驻申请返回后按最新认证状态显示按钮 */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        // Clearing first keeps repeated resumes from stacking copies of the page.
        box.removeAllViews();
        final Activity a = this;
        LinearLayout banner = TuTuFundUi.darkCard(this);
        banner.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 18), TuTuUi.dp(this, 16), TuTuUi.dp(this, 18));
        banner.addView(TuTuUi.tv(this, "🏆 商家招募令", 20, 0xFFFFD166, true));
        banner.addView(TuTuUi.tv(this, "特权在握 期待您的加入", 12, 0xB0FFFFFF, false));
        box.addView(banner);

        LinearLayout rights = TuTuFundUi.card(this, "入驻特权");
        rights.addView(TuTuFundUi.tip(this, "· 开设店铺，发布代练陪练 / 账号交易 / 账号租赁 / 皮肤道具商品"));
        rights.addView(TuTuFundUi.tip(this, "· 店铺工作台：曝光、成交、收入数据一目了然"));
        rights.addView(TuTuFundUi.tip(this, "· 投流推广与竞价排名，进入商家排行榜获得更多曝光"));
        box.addView(rights);
        LinearLayout need = TuTuFundUi.card(this, "入驻条件");
        need.addView(TuTuFundUi.tip(this, "· 提交营业执照（或身份证）信息并签署入驻协议"));
        need.addView(TuTuFundUi.tip(this, "· 按经营类目从可用余额缴纳保证金"));
        box.addView(need);

        LinearLayout btnRow = TuTuUi.row(this);
        btnRow.setPadding(0, TuTuUi.dp(this, 18), 0, 0);
        // A certified merchant gets a green button to the shop workbench; anyone else gets the
        // orange apply button.
        if (Session.certified(Session.MERCHANT)) {
            btnRow.addView(TuTuFundUi.button(this, "已入驻 · 进入店铺工作台", TuTuFundUi.GREEN, new View.OnClickListener() {
                public void onClick(View v) { TuTuShopWorkbenchActivity.start(a); } }));
        } else {
            btnRow.addView(TuTuFundUi.button(this, "立即入驻", 0xFFFF8A3D, new View.OnClickListener() {
                public void onClick(View v) { TuTuMerchantApplyActivity.start(a); } }));
        }
        box.addView(btnRow);
    }
}
