/*
 * Builds the profile ("mine") tab as one scrolling column of cards, entirely in code, and opens
 * the matching activity or dialog when an entry is tapped. build() creates every section in order,
 * keeps the TextViews that show counts in fields, and fills them first with zeros or values cached
 * in MockData config. Midway through, it calls refreshFromCloud, which fetches profile, list
 * sizes, shop stats and coin balance on a worker thread and then writes them into those fields on
 * the UI thread. The coins field is shared by three methods: build seeds it from the cache, doSign
 * adds the sign-in reward, and refreshFromCloud overwrites it with the server balance. The
 * message-center badge is driven by MsgCenter listeners that register and unregister as the badge
 * view attaches to and detaches from the window.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Order;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one Activity, which serves as the Context for every view and dialog
 * and as the target of runOnUiThread. After build() runs, the view fields below point at that
 * build's widgets, so a second build on the same instance makes later refreshes update only the
 * newest tree.
 */
public class TuTuMineView {
    private final Activity ctx;
    /**
     * Coin balance shown on the coin card. It is seeded from the coinBalance config entry in
     * build, raised locally by doSign, and replaced by the server value in refreshFromCloud, so
     * whichever of the last two finishes last wins.
     */
    private int coins;
    public TuTuMineView(Activity ctx) { this.ctx = ctx; }

    /**
     * Converts dp to pixels and rounds half up by adding 0.5 before the int cast. For example, at
     * density 2.75, dp(14) gives 38.5 + 0.5 = 39.0, which becomes 39 px, and dp(12) gives 33 +
     * 0.5, which truncates to 33 px.
     */
    int dp(int v){ return (int)(v * ctx.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * The corner radius r is in dp and is converted through dp(). Each call returns a new
     * drawable, so callers can add a stroke (as the order grid does) without affecting other
     * views.
     */
    GradientDrawable round(int color, int r){
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(r)); return g;
    }
    /**
     * The size is passed to setTextSize(int), which treats it as sp. A bold flag switches to the
     * default bold typeface, while false leaves the platform default.
     */
    TextView tv(String s, int sp, int color, boolean bold){
        TextView t = new TextView(ctx); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t;
    }
    /**
     * Returns a horizontal LinearLayout whose width already matches its parent. Several callers
     * replace these layout params afterwards to add margins.
     */
    LinearLayout row(){
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return l;
    }
    void toast(String s){ Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Must run on the UI thread because it creates views and reads Session and MockData
     * synchronously. Sections are appended in a fixed top-to-bottom order: header, member bar,
     * coin/sign cards, tools, shop workbench, trades, orders, social counts, recruit banner,
     * more-functions grid. The returned ScrollView is what the caller attaches. It calls
     * refreshFromCloud partway through, and every field that method writes is assigned before that
     * call.
     */
    public View build(){
        ScrollView scroll = new ScrollView(ctx);
        // Fill-viewport stretches the inner column to at least the screen height, so the tinted
        // background still covers the screen when the content is short.
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF0F6F4);
        // A ScrollView is a FrameLayout, so its child takes FrameLayout params; the wrap-content
        // height is what lets the column grow beyond the screen and scroll.
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── 个人中心顶部：头像+昵称 | 客服 设置 扫码 ──
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), dp(14), dp(14), dp(14));
        ImageView av = new ImageView(ctx);
        av.setImageResource(TuTuImgs.av(0)); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(round(0xFF2B4C7E, 24));
        av.setClickable(true);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(48), dp(48)); alp.rightMargin = dp(10);
        top.addView(av, alp);
        // 点头像 → 个人主页
        av.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showProfileMenu(); }});
        LinearLayout infoCol = new LinearLayout(ctx); infoCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout nrow = row();
        nrow.addView(tv("", 1, 0xFF12324B, true));
        // Starts as a loading placeholder. refreshFromCloud replaces it only when the profile has
        // a non-empty nickname, and both showProfileMenu and the workbench card pass whatever text
        // it holds at tap time.
        nameTv = tv("加载中…", 15, 0xFF12324B, true);
        nrow.addView(nameTv);
        // 昵称旁的 ✎，点击同样进个人主页
        TextView editIcon = tv(" ✎", 12, 0xFF999999, false);
        editIcon.setClickable(true);
        editIcon.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showProfileMenu(); }});
        nrow.addView(editIcon);
        infoCol.addView(nrow);
        // 身份信息行（可点进身份中心）
        TextView iden = tv("身份：" + Session.curName() + " ›", 10, 0xFF0E9F8E, true);
        iden.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuIdentityActivity.start(ctx); }});
        infoCol.addView(iden);
        infoCol.addView(tv("点击设置角色信息", 10, 0xFF999999, false));
        top.addView(infoCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 客服图标（耳机）→ 客服会话
        TextView serviceIcon = tv("🎧", 15, 0xFF12324B, false);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.rightMargin = dp(14);
        top.addView(serviceIcon, slp);
        serviceIcon.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // The chat is opened against the id returned by Api.platformUserId(), under the fixed
            // title shown in the header.
            TuTuChatActivity.start(ctx, "平台客服", Api.platformUserId());
        }});

        TextView settings = tv("⚙️", 17, 0xFF12324B, false);
        top.addView(settings);
        // 扫一扫
        ScanIcon scan = new ScanIcon(ctx);
        LinearLayout.LayoutParams slp2 = new LinearLayout.LayoutParams(dp(18), dp(18));
        slp2.leftMargin = dp(14);
        top.addView(scan, slp2);
        scan.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            ScanActivity.start(ctx);
        }});
        // The whole name column is made a tap target, in addition to the avatar and the edit icon.
        infoCol.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showProfileMenu(); }});
        settings.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuSettingsActivity.start(ctx); }});
        root.addView(top);

        // ── 掌易会员条 ──
        root.addView(memberBar());

        // 掌易币余额与今日签到状态（本地缓存）
        coins = MockData.cfgInt("coinBalance", 0);
        // Builds today's key as an eight-digit year-month-day string in the device's default time
        // zone. Locale.US keeps the digits ASCII, so the comparison below is not affected by
        // locale-specific numerals.
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The user counts as signed today only when the cached lastSign value equals today's key
        // exactly. A missing entry defaults to "" and never matches, so the sign button starts
        // enabled.
        signedToday = todayKey.equals(MockData.cfg("lastSign", ""));

        // ── 掌易币 + 签到 两张并排卡 ──
        LinearLayout coinSignRow = row();
        coinSignRow.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        jlp.topMargin = dp(12); coinSignRow.setLayoutParams(jlp);
        // 掌易币卡
        LinearLayout coinCard = new LinearLayout(ctx); coinCard.setOrientation(LinearLayout.VERTICAL);
        coinCard.setGravity(Gravity.CENTER_HORIZONTAL); coinCard.setBackground(round(0xFFFFF6D9, 12));
        coinCard.setPadding(dp(12),dp(14),dp(12),dp(14));
        // Width 0 with weight 1 on both cards splits the row evenly after the 10dp gap on the coin
        // card's right. MATCH_PARENT height lets the shorter card stretch to the taller one.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); clp.rightMargin=dp(10); coinCard.setLayoutParams(clp);
        coinCard.addView(tv("💰 掌易币", 12, 0xFFB8860B, true));
        coinVal = tv(String.valueOf(coins), 20, 0xFFB8860B, true); coinCard.addView(coinVal);
        // This weighted spacer takes the spare height inside the stretched card, pushing the
        // recharge button to the bottom so it lines up with the sign button beside it.
        View cspace = new View(ctx); cspace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); coinCard.addView(cspace);
        TextView chb = tv("充值", 11, 0xFFFFFFFF, true); chb.setBackground(round(0xFFFFB020, 12)); chb.setGravity(Gravity.CENTER); chb.setPadding(dp(14),dp(4),dp(14),dp(4));
        LinearLayout.LayoutParams clp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp2.topMargin=dp(4);
        chb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuRechargeActivity.start(ctx); }});
        coinCard.addView(chb, clp2); coinSignRow.addView(coinCard);
        // 签到卡
        LinearLayout signCard = new LinearLayout(ctx); signCard.setOrientation(LinearLayout.VERTICAL);
        signCard.setGravity(Gravity.CENTER_HORIZONTAL); signCard.setBackground(round(0xFFFFF6D9, 12));
        signCard.setPadding(dp(12),dp(14),dp(12),dp(14));
        signCard.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        signCard.addView(tv("📅 每日签到", 12, 0xFFB8860B, true));
        TextView sdesc = tv(MockData.cfg("TuTuMineView_S1"), 14, 0xFFB8860B, false);
        LinearLayout.LayoutParams sdl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); sdl.topMargin=dp(10); signCard.addView(sdesc, sdl);
        View sspace2 = new View(ctx); sspace2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); signCard.addView(sspace2);
        // Label, colour and enabled state all come from signedToday as computed above; doSign
        // later rewrites all three in place through this field.
        signBtn = tv(signedToday ? "今日已签到" : "签到 +10", 11, 0xFFFFFFFF, true);
        signBtn.setBackground(round(signedToday ? 0xFFBBBBBB : 0xFFFF6B6B, 12));
        signBtn.setGravity(Gravity.CENTER); signBtn.setPadding(dp(16),dp(4),dp(16),dp(4));
        LinearLayout.LayoutParams sblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); sblp.topMargin=dp(4);
        // Disabling the view stops taps once the user is signed, and doSign also checks the flag,
        // so a second reward needs both guards to fail.
        signBtn.setEnabled(!signedToday);
        signBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ doSign(); }});
        signCard.addView(signBtn, sblp);
        coinSignRow.addView(signCard);
        root.addView(coinSignRow);

        // ── 常用功能（身份/钱包/收藏/发单）──
        LinearLayout tool = new LinearLayout(ctx); tool.setOrientation(LinearLayout.VERTICAL);
        tool.setBackground(round(0xFFFFFFFF, 12));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin=dp(12); tlp.rightMargin=dp(12); tlp.topMargin=dp(12);
        tool.setLayoutParams(tlp);
        tool.setPadding(dp(12),dp(12),dp(12),dp(10));
        tool.addView(tv("常用功能", 15, 0xFF12324B, true));
        LinearLayout tg = row();
        tg.addView(toolItem("🆔", "身份中心", new View.OnClickListener(){ public void onClick(View v){ TuTuIdentityActivity.start(ctx); }}));
        tg.addView(toolItem("💰", "我的钱包", new View.OnClickListener(){ public void onClick(View v){ TuTuWalletActivity.start(ctx); }}));
        tg.addView(toolItem("⭐", "收藏下单", new View.OnClickListener(){ public void onClick(View v){ TuTuFavoritesActivity.start(ctx); }}));
        tg.addView(toolItem("🧾", "发布商单", new View.OnClickListener(){ public void onClick(View v){ TuTuPublishActivity.start(ctx); }}));
        tool.addView(tg); root.addView(tool);

        // ── 我的店铺工作台卡（深色，全宽）──
        root.addView(workbenchCard());

        // ── 我的交易（统计角标：发布/售出/买到/找到 + 在掌易游赚了）──
        LinearLayout trade = new LinearLayout(ctx); trade.setOrientation(LinearLayout.VERTICAL);
        trade.setBackground(round(0xFFFFFFFF, 12));
        LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trlp.leftMargin=dp(12); trlp.rightMargin=dp(12); trlp.topMargin=dp(12);
        trade.setLayoutParams(trlp);
        trade.setPadding(dp(14),dp(14),dp(14),dp(12));
        // 标题行：我的交易 ... 在掌易游赚了 ¥0
        LinearLayout thead = row(); thead.setGravity(Gravity.CENTER_VERTICAL);
        thead.addView(tv("我的交易", 16, 0xFF12324B, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        earnVal = tv("在掌易游赚了 ¥0", 11, 0xFF999999, false);
        thead.addView(earnVal); trade.addView(thead);
        // 统计角标行
        LinearLayout tstats = row(); LinearLayout.LayoutParams tsl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tsl.topMargin=dp(18); tstats.setLayoutParams(tsl);
        // Each assignment inside the argument stores the badge TextView in a field before
        // tradeBadgeItem wraps it; refreshFromCloud later writes the counts through these fields.
        tstats.addView(tradeBadgeItem(pubCount = tv("0",9,0xFFFFFFFF,true), "📦", "我发布的", new View.OnClickListener(){ public void onClick(View v){ TuTuMyGoodsActivity.start(ctx); }}));
        tstats.addView(tradeBadgeItem(soldCount = tv("0",9,0xFFFFFFFF,true), "💰", "我卖出的", new View.OnClickListener(){ public void onClick(View v){ TuTuTradeListActivity.startSold(ctx); }}));
        tstats.addView(tradeBadgeItem(boughtCount = tv("0",9,0xFFFFFFFF,true), "🧾", "我买到的", new View.OnClickListener(){ public void onClick(View v){ TuTuTradeListActivity.startBought(ctx); }}));
        tstats.addView(tradeBadgeItem(foundCount = tv("0",9,0xFFFFFFFF,true), "🔍", "我找到的", new View.OnClickListener(){ public void onClick(View v){ TuTuTradeListActivity.startFound(ctx); }}));
        trade.addView(tstats); root.addView(trade);

        // ── 我的订单 5 格（已预约/已下单/进行中/结算中/已完成）──
        LinearLayout ordCard = new LinearLayout(ctx); ordCard.setOrientation(LinearLayout.VERTICAL);
        ordCard.setBackground(round(0xFFFFFFFF,12));
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        olp.leftMargin=dp(12); olp.rightMargin=dp(12); olp.topMargin=dp(12); ordCard.setLayoutParams(olp);
        ordCard.setPadding(dp(12),dp(12),dp(12),dp(12));
        // 标题行：我的订单 ... 全部 ›
        LinearLayout ohead = row(); ohead.setGravity(Gravity.CENTER_VERTICAL);
        ohead.addView(tv("我的订单", 15, 0xFF12324B, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView oall = tv("全部 ›", 12, 0xFF999999, false);
        oall.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showAllTradeStatus(ctx); }});
        ohead.addView(oall); ordCard.addView(ohead);
        // 状态网格：按状态拆分为完整独立按钮（无分隔线），彩色圆角底 + 对应图标
        String[] st = {"已预约","已下单","进行中","结算中","已完成"};
        String[] sti = {"📌","🧾","⏳","💰","✅"};
        int[] stBg   = {0xFFFFF6D9,0xFFE3F0FF,0xFFE6F7EC,0xFFFFF0E0,0xFFFFE9E5};
        int[] stStk  = {0xFFF0C36D,0xFF7FB3E8,0xFF7BC796,0xFFF0A868,0xFFE88B80};
        LinearLayout grid = row(); LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); gl.topMargin=dp(14); grid.setLayoutParams(gl);
        // The tab numbers start at 1 because TuTuOrderListActivity's tab 0 is "全部订单" (see
        // showAllTradeStatus). Cell i opens the status at st[i]. st, sti, stBg, stStk and statusTabs
        // must stay the same length as the hard-coded count of 5.
        int[] statusTabs = {1,2,3,4,5};   // 跳各自独立页（预约/下单/进行中/结算中/已完成），每按钮一页
        // The bound 5 is hard-coded rather than taken from an array length, so every array read in
        // the loop must have at least five entries.
        for (int i=0;i<5;i++){
            // The tab value is copied into a final local so each cell's listener captures its own
            // tab instead of the loop counter.
            final int tab = statusTabs[i];
            // 每个状态 = 一个独立的完整按钮（图标块 + 文字标题）
            LinearLayout cell = new LinearLayout(ctx); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            cell.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuOrderListActivity.start(ctx, tab); }});
            // 彩色圆角描边图标块
            TextView obtn = tv(sti[i], 17, 0xFF12324B, false); obtn.setGravity(Gravity.CENTER);
            GradientDrawable obg = round(stBg[i], 13); obg.setStroke(dp(1), stStk[i]); obtn.setBackground(obg);
            cell.addView(obtn, new LinearLayout.LayoutParams(dp(42), dp(42)));
            TextView ol = tv(st[i], 11, 0xFF555555, false); ol.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams oll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); oll.topMargin=dp(8); cell.addView(ol, oll);
            grid.addView(cell);
        }
        ordCard.addView(grid); root.addView(ordCard);

        // ── 收藏 浏览 关注 粉丝（统计角标）──
        LinearLayout stats = new LinearLayout(ctx); stats.setOrientation(LinearLayout.VERTICAL);
        stats.setBackground(round(0xFFFFFFFF, 12));
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stlp.leftMargin=dp(12); stlp.rightMargin=dp(12); stlp.topMargin=dp(12);
        stats.setLayoutParams(stlp); stats.setPadding(dp(12),dp(12),dp(12),dp(14));
        LinearLayout srow = row();
        srow.addView(statItemVal(favCount = tv("0",16,0xFF12324B,true), "我的收藏", new View.OnClickListener(){ public void onClick(View v){ TuTuFavoritesActivity.start(ctx); }}));
        srow.addView(statItemVal(browseCount = tv("0",16,0xFF12324B,true), "历史浏览", new View.OnClickListener(){ public void onClick(View v){ TuTuBrowseActivity.start(ctx); }}));
        srow.addView(statItemVal(followCount = tv("0",16,0xFF12324B,true), "我的关注", new View.OnClickListener(){ public void onClick(View v){ TuTuFollowActivity.start(ctx); }}));
        srow.addView(statItemVal(fanCount = tv("0",16,0xFF12324B,true), "关注我的", new View.OnClickListener(){ public void onClick(View v){ TuTuFollowersActivity.start(ctx); }}));
        stats.addView(srow);
        root.addView(stats);

        // 登录后从云端拉真实计数（覆盖上面的占位）
        refreshFromCloud();

        // ── 商家招募令 ──
        LinearLayout rec = row(); rec.setGravity(Gravity.CENTER_VERTICAL);
        rec.setBackground(round(0xFF10243A, 12));
        rec.setPadding(dp(14),dp(12),dp(14),dp(12));
        LinearLayout.LayoutParams relp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relp.leftMargin=dp(12); relp.rightMargin=dp(12); relp.topMargin=dp(12); rec.setLayoutParams(relp);
        LinearLayout rcol = new LinearLayout(ctx); rcol.setOrientation(LinearLayout.VERTICAL);
        rcol.addView(tv("🏆 商家招募令", 15, 0xFFFFD166, true));
        rcol.addView(tv("特权在握 期待您的加入", 10, 0xB0FFFFFF, false));
        rec.addView(rcol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        rec.addView(tv("›", 22, 0xFF3BE0C0, true));
        // 招商页
        rec.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuRecruitActivity.start(ctx); }});
        root.addView(rec);

        // ── 更多功能网格（福利/填推广码/公告/消息/投诉 + 猜你喜欢）──
        LinearLayout more = new LinearLayout(ctx); more.setOrientation(LinearLayout.VERTICAL);
        more.setBackground(round(0xFFFFFFFF, 12));
        LinearLayout.LayoutParams mlp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp2.leftMargin=dp(12); mlp2.rightMargin=dp(12); mlp2.topMargin=dp(12); mlp2.bottomMargin=dp(20);
        more.setLayoutParams(mlp2); more.setPadding(dp(12),dp(12),dp(12),dp(12));
        more.addView(tv("更多功能", 15, 0xFF12324B, true));
        // mf and mi are paired by index, and the switch below maps the same index to a
        // destination, so reordering one array means reordering the other and the switch too.
        String[] mf = {"十倍保底","推广福利","填推广码","反馈与投诉","系统公告","消息中心","竞价中心","我的团队","邀请码","猜你喜欢"};
        String[] mi = {"📅","🎁","📝","❓","📢","✉️","💎","👥","💌","💡"};
        LinearLayout gr1 = row(), gr2 = row(), gr3 = row();
        for (int i=0;i<10;i++){
            // funcItem already gives each item width 0 and weight 1; the click listener set just
            // below replaces the one funcItem attached.
            View item = funcItem(mi[i], mf[i]);
            final int idx=i;
            item.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                switch(idx){
                    // The article body is built by joining five config strings in order; missing
                    // keys contribute whatever MockData.cfg returns for them.
                    case 0: TuTuArticleActivity.start(ctx, "十倍保底", "掌易游平台保障计划",
                        MockData.cfg("TuTuMineView_S3")+MockData.cfg("TuTuMineView_S4")
                        +MockData.cfg("TuTuMineView_S5")+MockData.cfg("TuTuMineView_S6")
                        +MockData.cfg("TuTuMineView_S7")); break;
                    case 1: TuTuPromoteActivity.start(ctx); break;
                    case 2: showPromoCodeDialog(); break;
                    case 3: TuTuFeedbackActivity.start(ctx); break;
                    case 4: TuTuNoticeActivity.start(ctx); break;
                    case 5: TuTuMessageCenterActivity.start(ctx); break;
                    case 6: TuTuBidCenterActivity.start(ctx); break;
                    case 7: TuTuTeamActivity.start(ctx); break;
                    case 8: TuTuInviteActivity.start(ctx); break;
                    case 9: TuTuRecommendActivity.start(ctx); break;
                }
            }});
            // The ten items are split three, three and four across the rows: index 0–2 in the
            // first, 3–5 in the second, 6–9 in the third. The first row relies on the weighted
            // params funcItem already set, so all three rows share their width evenly.
            if (i<3) gr1.addView(item);
            else if (i<6) gr2.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            else gr3.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        more.addView(gr1);
        // -1 and -2 are the raw values of MATCH_PARENT and WRAP_CONTENT; only the 6dp top margin
        // separates the rows.
        LinearLayout.LayoutParams gl2 = new LinearLayout.LayoutParams(-1,-2); gl2.topMargin=dp(6); more.addView(gr2, gl2);
        LinearLayout.LayoutParams gl3 = new LinearLayout.LayoutParams(-1,-2); gl3.topMargin=dp(6); more.addView(gr3, gl3);
        root.addView(more);

        return scroll;
    }

    // ── 掌易会员条（深色）──
    private LinearLayout memberBar(){
        // Returns the dark membership strip. Its level text is kept in vipTv so refreshFromCloud
        // can replace it.
        LinearLayout m = row(); m.setGravity(Gravity.CENTER_VERTICAL);
        m.setBackground(round(0xFF23252B, 12));
        m.setPadding(dp(14), dp(12), dp(10), dp(12));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.leftMargin=dp(12); mlp.rightMargin=dp(12); mlp.topMargin=dp(12); m.setLayoutParams(mlp);
        LinearLayout mcol = new LinearLayout(ctx); mcol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout mrow1 = row(); mrow1.setGravity(Gravity.CENTER_VERTICAL);
        mrow1.addView(tv("👑 ", 16, 0xFFFFD166, true));
        mrow1.addView(tv("掌易会员 ", 16, 0xFFFFFFFF, true));
        // The placeholder "A1" matches the fallback refreshFromCloud produces for a profile with
        // no level name and vipLevel 0.
        vipTv = tv("A1", 16, 0xFFFFD166, true); mrow1.addView(vipTv);
        mcol.addView(mrow1);
        TextView mdesc = tv("升级享专属权益与更多曝光",10,0xB3FFFFFF,false);
        LinearLayout.LayoutParams mdl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); mdl.topMargin=dp(4); mcol.addView(mdesc, mdl);
        m.addView(mcol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 「查看权益」按钮；整条点击进会员中心
        TextView mb = tv("查看权益", 13, 0xFF23252B, true);
        mb.setBackground(round(0xFFFFFFFF, 14)); mb.setGravity(Gravity.CENTER); mb.setPadding(dp(14), dp(6), dp(14), dp(6));
        m.addView(mb);
        // The "查看权益" label has no listener of its own, so a tap on it reaches this bar and opens
        // the member centre like any other tap on the strip.
        m.setClickable(true);
        m.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuMemberActivity.start(ctx); }});
        return m;
    }

    // 签到：后台上报云端送币，本地立即更新余额与按钮状态
    private boolean signedToday; private TextView signBtn;
    /**
     * The server call and config refresh run on a background thread whose result is not checked.
     * The balance, flag and button are updated on the UI thread immediately, so the screen shows
     * success even if the request fails. This method does not write lastSign itself, so the next
     * build treats the day as signed only if the refreshed config holds today's key.
     */
    private void doSign(){
        // Guards against a second sign-in within this view's lifetime, even if the button was
        // somehow re-enabled.
        if (signedToday) { toast(MockData.cfg("TuTuMineView_S8")); return; }
        final Context actx = ctx;
        final int uid = com.ixnerex.app.Session.getUserId(actx);
        // A plain thread keeps the network call off the UI thread; it touches no views, so it
        // needs no runOnUiThread.
        new Thread(new Runnable(){ public void run(){
            HttpApi.appAction(actx, uid, "signIn", "reward", "10");
            MockData.refresh(actx);
        }}).start();
        // The local reward comes from the signRewardCoins config (10 when absent), while the
        // request always reports "10". With a balance of 35 and no config entry, the card shows 45
        // until refreshFromCloud replaces it with the server balance.
        coins += MockData.cfgInt("signRewardCoins", 10);
        signedToday = true;
        if (coinVal != null) coinVal.setText(String.valueOf(coins));
        // Greys the button and disables it with the same look build uses for an already-signed
        // day, so the two paths match visually.
        if (signBtn != null) { signBtn.setText("今日已签到"); signBtn.setBackground(round(0xFFBBBBBB, 12)); signBtn.setEnabled(false); }
        toast(MockData.cfg("TuTuMineView_S9"));
    }

    private View assetCard(String title, String val, String sub, int bg, int fg, boolean btn, View.OnClickListener click){
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setBackground(round(bg, 12)); c.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = dp(10); c.setLayoutParams(lp);
        c.addView(tv(title, 12, fg, true));
        c.addView(tv(val, 20, fg, true));
        if (btn){
            TextView b = tv(sub, 11, 0xFFFFFFFF, true);
            b.setBackground(round(0xFFFFB020, 12)); b.setGravity(Gravity.CENTER); b.setPadding(dp(14), dp(4), dp(14), dp(4));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bl.topMargin=dp(4);
            if (click != null) b.setOnClickListener(click);
            c.addView(b, bl);
        }
        return c;
    }

    private View statItem(String val, String label, View.OnClickListener onClick){
        LinearLayout i = new LinearLayout(ctx);
        i.setOrientation(LinearLayout.VERTICAL); i.setGravity(Gravity.CENTER);
        i.setPadding(0, dp(6), 0, dp(6));
        i.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = tv(val, 15, 0xFF12324B, true); v.setGravity(Gravity.CENTER); i.addView(v);
        TextView l = tv(label, 10, 0xFF666666, false); l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin = dp(6);
        i.addView(l, ll);
        if (onClick != null) i.setOnClickListener(onClick);
        return i;
    }

    /**
     * Unlike a layout that creates its own number label, this one takes a caller-owned TextView,
     * so the caller keeps a field that can be rewritten later; it re-centres that view and adds
     * the grey label beneath it.
     */
    private View statItemVal(TextView val, String label, View.OnClickListener onClick){
        LinearLayout i = new LinearLayout(ctx);
        i.setOrientation(LinearLayout.VERTICAL); i.setGravity(Gravity.CENTER);
        i.setPadding(0, dp(6), 0, dp(6));
        i.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        val.setGravity(Gravity.CENTER); i.addView(val);
        TextView l = tv(label, 10, 0xFF666666, false); l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin = dp(6);
        i.addView(l, ll);
        if (onClick != null) i.setOnClickListener(onClick);
        return i;
    }

    // 我的交易统计角标项（图标 + 数值(可更新) + 标签）
    private View tradeItem(TextView val, String icon, String label, View.OnClickListener onClick){
        LinearLayout i = new LinearLayout(ctx);
        i.setOrientation(LinearLayout.VERTICAL); i.setGravity(Gravity.CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        i.addView(tv(icon, 18, 0xFF12324B, false));
        val.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); vl.topMargin=dp(4);
        i.addView(val, vl);
        TextView l = tv(label, 10, 0xFF666666, false); l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin=dp(2);
        i.addView(l, ll);
        if (onClick != null) i.setOnClickListener(onClick);
        return i;
    }

    // 我的交易：带角标的入口（图标居中 + 右上红色数字角标 + 标签）
    private View tradeBadgeItem(TextView badge, String icon, String label, View.OnClickListener onClick){
        LinearLayout c = new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout ic = new FrameLayout(ctx);
        TextView iv = tv(icon, 22, 0xFF12324B, false); iv.setGravity(Gravity.CENTER);
        ic.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The 9dp radius with 1dp vertical padding and a 14dp minimum width gives a single digit a
        // roughly round pill, while longer numbers widen it.
        badge.setBackground(round(0xFFE11D48, 9)); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(4),dp(1),dp(4),dp(1));
        badge.setMinWidth(dp(14));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The badge is pinned to the top-right of the frame, pulled 10dp in from the edge so it
        // sits over the icon rather than past it.
        bl.gravity = Gravity.TOP | Gravity.RIGHT; bl.rightMargin = dp(10); bl.topMargin = dp(1);
        ic.addView(badge, bl);
        c.addView(ic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView l = tv(label, 11, 0xFF555555, false); l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin=dp(6);
        c.addView(l, ll);
        if (onClick != null) c.setOnClickListener(onClick);
        return c;
    }

    // 我的店铺工作台卡（深色，全宽）
    private TextView shopNameTv, levelTag;
    // 云端拉回的计数 / 资产（占位 0，登录后异步刷新）
    private TextView favCount, browseCount, followCount, fanCount;
    /**
     * All start as "0" or placeholder text and are written only by refreshFromCloud on the UI
     * thread; the null checks there cover the case where it runs before build has assigned them.
     */
    private TextView pubCount, soldCount, boughtCount, foundCount, earnVal;
    private TextView coinVal;
    private TextView vipTv;          // 个人顶部「掌易会员」行的等级
    private TextView expoVal, soldVal, polishBar;
    /**
     * Builds the dark shop card. It stores shopNameTv, levelTag, expoVal, soldVal and polishBar in
     * fields so the cloud refresh can fill them in.
     */
    private LinearLayout workbenchCard(){
        LinearLayout wb = new LinearLayout(ctx); wb.setOrientation(LinearLayout.VERTICAL);
        wb.setBackground(round(0xFF23252B, 12));
        wb.setPadding(dp(14), dp(14), dp(14), dp(12));
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.leftMargin=dp(12); wlp.rightMargin=dp(12); wlp.topMargin=dp(12); wb.setLayoutParams(wlp);
        // 点整张工作台卡 → 自己的个人主页
        wb.setClickable(true);
        // Reads the user id when tapped rather than at build time, and passes the current name
        // text, which is still the loading placeholder if the profile has not arrived yet.
        wb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            int myId = com.ixnerex.app.Session.getUserId(ctx);
            TuTuClubHomeActivity.start(ctx, nameTv != null ? nameTv.getText().toString() : "", myId);
        }});

        LinearLayout head = row(); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(tv("我的店铺", 16, 0xFFFFFFFF, true));
        LinearLayout srow = row(); srow.setGravity(Gravity.CENTER_VERTICAL); srow.setPadding(dp(10),0,0,0);
        // Starts empty and is filled with the nickname only when refreshFromCloud gets a non-empty
        // one.
        shopNameTv = tv("", 13, 0xFFBBBBBB, true); srow.addView(shopNameTv);
        // Starts at D1, the same default refreshFromCloud uses when the stats have no shopLevel or
        // fail to load, so the tag does not jump on a failed fetch.
        levelTag = tv(" · D1", 13, 0xFFFFC94D, true);
        levelTag.setClickable(true); levelTag.setPadding(dp(8),dp(4),dp(8),dp(4));
        levelTag.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuShopLevelActivity.start(ctx); } });
        srow.addView(levelTag);
        head.addView(srow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView wbBtn = tv("工作台 ›", 12, 0xFF6FD8C0, true);
        wbBtn.setClickable(true); wbBtn.setPadding(dp(8),dp(4),dp(8),dp(4));
        wbBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuShopWorkbenchActivity.start(ctx); } });
        head.addView(wbBtn);
        wb.addView(head);

        LinearLayout ws = row(); LinearLayout.LayoutParams wsl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); wsl.topMargin=dp(12); ws.setLayoutParams(wsl);
        LinearLayout expCol = new LinearLayout(ctx); expCol.setOrientation(LinearLayout.VERTICAL);
        expCol.addView(tv("宝贝曝光数", 10, 0xFF9AA4B2, false));
        expoVal = tv("0", 17, 0xFFFFFFFF, true); expCol.addView(expoVal);
        expCol.addView(tv("查看完整数据", 9, 0xFF6B7280, false));
        ws.addView(expCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout soldCol = new LinearLayout(ctx); soldCol.setOrientation(LinearLayout.VERTICAL);
        soldCol.addView(tv("成交数", 10, 0xFF9AA4B2, false));
        soldVal = tv("0", 17, 0xFFFFFFFF, true); soldCol.addView(soldVal);
        soldCol.addView(tv("查看完整数据", 9, 0xFF6B7280, false));
        ws.addView(soldCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 工作台：投流推广 + 一键擦亮两个独立按钮，纵向排列
        LinearLayout rightCol = new LinearLayout(ctx); rightCol.setOrientation(LinearLayout.VERTICAL);
        rightCol.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout tliu = row(); tliu.setGravity(Gravity.CENTER);
        tliu.setBackground(round(0xFFFFB020, 14)); tliu.setPadding(dp(12),dp(7),dp(12),dp(7));
        tliu.setClickable(true); tliu.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ TuTuBoostActivity.start(ctx); }});
        tliu.addView(tv("投流推广", 13, 0xFFFFFFFF, true));
        rightCol.addView(tliu);
        polishBar = tv("一键擦亮", 13, 0xFFFFFFFF, true); polishBar.setBackground(round(0xFFFFB020, 14)); polishBar.setGravity(Gravity.CENTER);
        polishBar.setPadding(dp(12),dp(7),dp(12),dp(7));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); plp.topMargin=dp(8);
        // Tapping only opens the confirmation dialog; the request is sent from that dialog's
        // confirm button.
        polishBar.setClickable(true); polishBar.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ doPolishAll(); }});
        rightCol.addView(polishBar, plp);
        LinearLayout.LayoutParams rcl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); rcl.leftMargin=dp(4);
        ws.addView(rightCol, rcl);
        wb.addView(ws);
        return wb;
    }

    // 一键擦亮：一次性把店铺全部在售商品顶到列表前
    private void doPolishAll(){
        // Rejects users who are not logged in (id 0 or below) before building any UI, so the
        // dialog never opens for them.
        final int uid = com.ixnerex.app.Session.getUserId(ctx);
        if (uid<=0){ TuTuUi.toast(ctx, "请先登录"); return; }
        // 确认对话框
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout dl = new LinearLayout(ctx); dl.setOrientation(LinearLayout.VERTICAL);
        dl.setBackground(round(0xFFFFFFFF, 18));
        dl.setPadding(dp(20),dp(22),dp(20),dp(18));
        dl.addView(tv("一键擦亮", 16, 0xFF12324B, true));
        TextView dm = tv("一键擦亮你店铺的所有在售商品，每件 +10 次曝光，擦亮后商品在列表排序更靠前。", 13, 0xFF555555, false);
        LinearLayout.LayoutParams dmlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dmlp.topMargin = dp(12); dl.addView(dm, dmlp);
        TextView note = tv("每天只能操作一次，确认现在擦亮？", 12, 0xFF999999, false);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = dp(6); dl.addView(note, nlp);
        LinearLayout dbtns = row(); LinearLayout.LayoutParams dbrlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dbrlp.topMargin = dp(18); dbtns.setLayoutParams(dbrlp);
        TextView dcancel = tv("取消", 14, 0xFF666666, false); dcancel.setGravity(Gravity.CENTER); dcancel.setPadding(0,dp(10),0,dp(10));
        dcancel.setBackground(round(0xFFF2F3F5, 12));
        LinearLayout.LayoutParams dclp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dcancel.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ d.dismiss(); }});
        dbtns.addView(dcancel, dclp);
        TextView dok = tv("立即擦亮", 14, 0xFFFFFFFF, true); dok.setGravity(Gravity.CENTER); dok.setPadding(0,dp(10),0,dp(10));
        dok.setBackground(round(0xFFFFB020, 12));
        LinearLayout.LayoutParams dolp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); dolp.leftMargin = dp(10);
        dok.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Dismisses first so the dialog cannot be confirmed twice while the request is
            // running.
            d.dismiss();
            new Thread(new Runnable(){ public void run(){
                // The request runs on a worker thread; its JSON result is read only for the msg
                // field.
                JSONObject r = HttpApi.polishAll(ctx, uid);
                // A null reply shows the network-error text. A reply with no msg yields "", so the
                // toast is empty.
                final String msg = r!=null ? r.optString("msg","") : "网络异常";
                // Toasting and refreshing both need the UI thread. refreshFromCloud then starts
                // its own worker thread, so the updated exposure counts appear later.
                ctx.runOnUiThread(new Runnable(){ public void run(){ TuTuUi.toast(ctx, msg); refreshFromCloud(); }});
            }}).start();
        }});
        dbtns.addView(dok, dolp);
        dl.addView(dbtns);
        d.setContentView(dl);
        if (d.getWindow()!=null){ d.getWindow().setLayout(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT); d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
        d.show();
    }

    // 从云端拉计数 + 个人资料 + 资产，异步刷新控件
    public void refreshFromCloud(){
        final Context cx = ctx;
        final int uid = com.ixnerex.app.Session.getUserId(cx);
        if (uid <= 0) return;
        new Thread(new Runnable(){ public void run(){
            final JSONObject profile = HttpApi.profile(cx, uid);
            final JSONArray favs = HttpApi.favorites(cx, uid);
            final JSONArray follows = HttpApi.follows(cx, uid);
            final JSONArray browses = HttpApi.browseList(cx, uid);
            final JSONArray fans = HttpApi.followers(cx, uid);
            int pubs=0, bought=0, found=0;
            // 前面的列表请求出错时，「我找到的」不再请求
            try{ List<Order> g = Api.myGoodsList(cx, uid);
                 List<Order> d = Api.myNeedsList(cx, uid);
                 // Published is the size of the goods list plus the needs list, with a null list
                 // counting as 0; 3 goods and 2 needs show 5.
                 pubs = (g==null?0:g.size()) + (d==null?0:d.size());
                 List<Order> b = Api.myBought(cx, uid); bought = b==null?0:b.size();
                 // The inner catch keeps a myFound failure from discarding counts that are already
                 // computed; it leaves only found at 0.
                 try{ List<Order> f = Api.myFound(cx, uid); found = f==null?0:f.size(); }catch(Exception e){}
            }catch(Exception e){}
            // Final copies are needed because the posted runnable can capture only effectively
            // final locals.
            final int pubN=pubs, boughtN=bought, foundN=found;
            final JSONObject stats = HttpApi.shopStats(cx, uid);
            final JSONObject coinBal = HttpApi.coinBalance(cx, uid);
            // Every view write happens inside this runnable because the values were produced on
            // the worker thread.
            ctx.runOnUiThread(new Runnable(){ public void run(){
                // 昵称 / 会员等级用云端覆盖占位
                if (profile != null) {
                    String nick = profile.optString("nickname", "");
                    // An empty nickname leaves both the header name and the shop name as they
                    // were, rather than blanking them.
                    if (nick.length() > 0) { nameTv.setText(nick); if (shopNameTv != null) shopNameTv.setText(nick); }
                    // 有等级名称直接展示，否则回退到等级码
                    if (vipTv != null) {
                        String vn = profile.optString("userLevelName","");
                        int lv = profile.optInt("vipLevel", 0);
                        // A non-empty level name is shown as is; otherwise the code is "A" plus
                        // vipLevel + 1, so vipLevel 2 shows "A3" and a missing level shows "A1".
                        vipTv.setText(vn.length()>0 ? vn : ("A"+(lv+1)));
                    }
                }
                // 云掌易币余额
                if (coinBal != null) { coins = coinBal.optInt("coin",0); if (coinVal != null) coinVal.setText(String.valueOf(coins)); }
                // 收藏 / 浏览 / 关注 / 粉丝计数：取列表长度
                if (favs != null && favCount != null) favCount.setText(String.valueOf(favs.length()));
                if (browses != null && browseCount != null) browseCount.setText(String.valueOf(browses.length()));
                if (follows != null && followCount != null) followCount.setText(String.valueOf(follows.length()));
                if (fans != null && fanCount != null) fanCount.setText(String.valueOf(fans.length()));
                // 我的交易：4 个计数 + 店铺工作台统计
                if (pubCount != null) pubCount.setText(String.valueOf(pubN));
                // The sold badge and the workbench sold figure both read the same soldCount field,
                // so they always match; missing stats show 0.
                if (soldCount != null) soldCount.setText(String.valueOf(stats!=null?stats.optInt("soldCount",0):0));
                if (boughtCount != null) boughtCount.setText(String.valueOf(boughtN));
                if (foundCount != null) foundCount.setText(String.valueOf(foundN));
                if (earnVal != null) { double er = stats!=null ? stats.optDouble("earned",0) : 0;
                    // Whole amounts drop the decimals and others get two places: 12.0 shows "¥12"
                    // and 12.5 shows "¥12.50". The long cast is applied only after the floor
                    // check, so it never truncates a fraction.
                    earnVal.setText("在掌易游赚了 ¥" + (er==Math.floor(er)? String.valueOf((long)er) : String.format("%.2f", er))); }
                if (expoVal != null) expoVal.setText(String.valueOf(stats!=null?stats.optInt("exposure",0):0));
                if (soldVal != null) soldVal.setText(String.valueOf(stats!=null?stats.optInt("soldCount",0):0));
                // Missing stats or a missing shopLevel both fall back to D1.
                if (levelTag != null) levelTag.setText(" · " + (stats!=null? stats.optString("shopLevel","D1") : "D1"));
            }});
        }}).start();
    }

    // 交易状态快捷弹层 —— 先选交易状态，再进该状态订单列表
    private void showAllTradeStatus(final Activity actx){
        final String[] names = {"全部订单","已预约","已下单","进行中","结算中","已完成","已取消","锁定中"};
        final String[] icons = {"📦","📌","🧾","⏳","💰","✅","❌","🔒"};
        // 每行独立配色（彩色圆角底 + 彩色描边）
        final int[] iconBg     = {0xFFF2F4F8,0xFFFFF6D9,0xFFE3F0FF,0xFFE6F7EC,0xFFFFF0E0,0xFFFFE9E5,0xFFF0F0F0,0xFFEDE7FF};
        final int[] iconStroke = {0xFFD0D5DC,0xFFF0C36D,0xFF7FB3E8,0xFF7BC796,0xFFF0A868,0xFFE88B80,0xFFD0D0D0,0xFFC4B5FD};
        final Dialog d = new Dialog(actx);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout l = new LinearLayout(actx); l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(round(0xFFFFFFFF, 20)); l.setPadding(dp(16), dp(18), dp(16), dp(10));
        l.addView(tv("按交易状态查看订单", 16, 0xFF12324B, true));
        ScrollView sv = new ScrollView(actx);
        LinearLayout col = TuTuUi.col(actx);
        // The list area gets a fixed 360dp height, so the eight rows scroll inside it instead of
        // stretching the dialog.
        LinearLayout.LayoutParams scl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360));
        scl.topMargin = dp(12); sv.addView(col);
        l.addView(sv, scl);
        for(int i=0;i<names.length;i++){
            LinearLayout row = TuTuUi.row(actx); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(11), dp(12), dp(11));
            GradientDrawable rbg = round(iconBg[i], 12); rbg.setStroke(dp(1), iconStroke[i]);
            row.setBackground(rbg);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rlp.bottomMargin=dp(8); row.setLayoutParams(rlp);
            TextView iv = tv(icons[i], 18, 0xFF12324B, false); iv.setGravity(Gravity.CENTER);
            row.addView(iv, new LinearLayout.LayoutParams(dp(30), dp(30)));
            TextView nv = tv(names[i], 14, 0xFF12324B, true);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); nlp.leftMargin=dp(10);
            row.addView(nv, nlp);
            // The loop index is copied so each row's listener opens its own tab; tapping a row
            // also closes the dialog before navigating.
            final int tab=i;
            row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ d.dismiss(); TuTuOrderListActivity.start(actx, tab); }});
            col.addView(row);
        }
        TextView x = tv("关闭", 14, 0xFF999999, false); x.setGravity(Gravity.CENTER); x.setPadding(0,dp(6),0,0);
        x.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ d.dismiss(); }});
        l.addView(x);
        d.setContentView(l);
        // Fixing the window width and clearing its background lets the rounded white layout show
        // as the dialog's only shape.
        if(d.getWindow()!=null){ d.getWindow().setLayout(dp(320), ViewGroup.LayoutParams.WRAP_CONTENT); d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
        d.show();
    }

    // 点头像 / 昵称：进自己的个人主页（需登录）
    private TextView nameTv;
    /**
     * Requires a login (id above 0) and otherwise only shows a toast. The name passed along is
     * whatever nameTv shows at that moment.
     */
    private void showProfileMenu(){
        int uid = com.ixnerex.app.Session.getUserId(ctx);
        if (uid<=0){ toast("请先登录"); return; }
        String nick = (nameTv!=null)? nameTv.getText().toString() : "";
        TuTuClubHomeActivity.start(ctx, nick, uid);
    }
    private View fieldRow(String label, String hint){
        LinearLayout r = row(); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, dp(10), 0, 0);
        r.addView(tv(label, 12, 0xFF12324B, false), new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText e = new EditText(ctx); e.setHint(hint); e.setHintTextColor(0xFFBBBBBB); e.setTextSize(12); e.setBackgroundColor(0x00000000); e.setSingleLine();
        r.addView(e, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return r;
    }

    /**
     * Cell layout for the "常用功能" row. Width 0 with weight 1 makes the four tool cells share the
     * row evenly.
     */
    private View toolItem(String icon, String label, View.OnClickListener click){
        LinearLayout i = new LinearLayout(ctx);
        i.setOrientation(LinearLayout.VERTICAL); i.setGravity(Gravity.CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        i.setPadding(0, dp(10), 0, 0);
        TextView ti = tv(icon, 20, 0xFF12324B, false); ti.setGravity(Gravity.CENTER);
        if ("消息中心".equals(label)) {
            // 消息中心：图标右上角叠未读数角标
            FrameLayout iconWrap = new FrameLayout(ctx);
            iconWrap.addView(ti);
            final TextView badge = tv("", 9, 0xFFFFFFFF, true);
            badge.setBackground(round(0xFFFF3B30, 10));
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(5), 0, dp(5), 0);
            badge.setMinWidth(dp(16));
            badge.setVisibility(View.GONE);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(16));
            blp.gravity = Gravity.TOP | Gravity.RIGHT;
            iconWrap.addView(badge, blp);
            i.addView(iconWrap);
            // 注册监听：未读数变化即刷新角标（先移除旧监听）
            if (badgeListener != null) MsgCenter.removeListener(badgeListener);
            badgeListener = new Runnable(){ public void run(){ updateBadge(badge); }};
            MsgCenter.addListener(badgeListener);
            listenWhileAttached(badge, badgeListener);
            updateBadge(badge);
        } else {
            i.addView(ti);
        }
        TextView l = tv(label, 11, 0xFF666666, false); l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin = dp(8);
        i.addView(l, ll);
        if (click != null) i.setOnClickListener(click);
        return i;
    }
    // 消息未读角标（>0 显示数字，≤0 隐藏）
    private Runnable badgeListener;
    // 角标离开窗口时注销监听，回到窗口时重新注册并刷新，消息中心不再留住已移除的页面
    private void listenWhileAttached(final TextView badge, final Runnable listener) {
        badge.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            public void onViewAttachedToWindow(View v){ MsgCenter.addListener(listener); updateBadge(badge); }
            public void onViewDetachedFromWindow(View v){ MsgCenter.removeListener(listener); }
        });
    }
    /**
     * Reads the unread count from MsgCenter each time. Zero or negative hides the badge, and above
     * 99 it shows "99+", so 7 shows "7" and 150 shows "99+".
     */
    private void updateBadge(TextView badge){
        int n = MsgCenter.unread();
        if (n <= 0) { badge.setVisibility(View.GONE); return; }
        badge.setVisibility(View.VISIBLE);
        badge.setText(n > 99 ? "99+" : String.valueOf(n));
    }

    /**
     * The only label given a badge is "消息中心", which is index 5 of the more-functions list. For it,
     * the icon is wrapped in a FrameLayout so a 16dp-high red badge can sit over its top-right
     * corner.
     */
    private View funcItem(String icon, String label){
        LinearLayout i = new LinearLayout(ctx);
        i.setOrientation(LinearLayout.VERTICAL); i.setGravity(Gravity.CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        i.setPadding(0, dp(16), 0, 0);
        TextView ti = tv(icon, 20, 0xFF12324B, false); ti.setGravity(Gravity.CENTER);
        if ("消息中心".equals(label)) {
            // 消息中心：图标右上角叠未读数角标
            FrameLayout iconWrap = new FrameLayout(ctx);
            iconWrap.addView(ti);
            final TextView badge = tv("", 9, 0xFFFFFFFF, true);
            badge.setBackground(round(0xFFFF3B30, 10));
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(5), 0, dp(5), 0);
            badge.setMinWidth(dp(16));
            badge.setVisibility(View.GONE);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(16));
            blp.gravity = Gravity.TOP | Gravity.RIGHT;
            iconWrap.addView(badge, blp);
            i.addView(iconWrap);
            // 注册监听：未读数变化即刷新角标（先移除旧监听）
            if (badgeListener != null) MsgCenter.removeListener(badgeListener);
            badgeListener = new Runnable(){ public void run(){ updateBadge(badge); }};
            MsgCenter.addListener(badgeListener);
            // The initial registration happens before the badge is attached. From then on, the
            // attach listener keeps the MsgCenter registration in step with the badge's presence
            // in the window.
            listenWhileAttached(badge, badgeListener);
            // Sets the badge from the current unread count straight away, rather than waiting for
            // the first MsgCenter change.
            updateBadge(badge);
        } else {
            i.addView(ti);
        }
        TextView l = tv(label, 11, 0xFF666666, false); l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin = dp(8);
        i.addView(l, ll);
        i.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toast(label); }});
        return i;
    }

    // 「更多功能」→ 填写推广码弹层（演示，仅提示绑定结果）
    private void showPromoCodeDialog(){
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(TuTuUi.round(ctx, 0xFFFFFFFF, 20)); l.setPadding(dp(18), dp(18), dp(18), dp(18));
        l.addView(tv("填写推广码", 16, 0xFF12324B, true));
        l.addView(tv(MockData.cfg("TuTuMineView_S10"), 10, 0xFF999999, false));
        final EditText et = new EditText(ctx);
        et.setHint("请输入推广码"); et.setHintTextColor(0xFFBBBBBB); et.setTextSize(13); et.setSingleLine();
        et.setBackground(round(0xFFEFF2F5, 10));
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.topMargin = dp(12); l.addView(et, elp);
        LinearLayout btns = row(); btns.setPadding(0, dp(14), 0, 0);
        TextView cancel = tv("取消", 14, 0xFF666666, false); cancel.setGravity(Gravity.CENTER); cancel.setPadding(0, dp(10), 0, dp(10));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cancel.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ d.dismiss(); }});
        btns.addView(cancel, clp);
        TextView bind = tv("确定绑定", 14, 0xFFFFFFFF, true); bind.setBackground(round(0xFF0E9F8E, 10)); bind.setGravity(Gravity.CENTER); bind.setPadding(dp(18), dp(10), dp(18), dp(10));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); blp.leftMargin = dp(10);
        bind.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Trimming means input made only of spaces counts as empty.
            String code = et.getText().toString().trim();
            // Empty input shows a toast and returns without dismissing, so the user can type again
            // in the same dialog.
            if (code.length()==0){ toast("请输入推广码"); return; }
            // The dialog closes only after a non-empty code, and the toast echoes the trimmed
            // code.
            d.dismiss(); toast("已绑定推广码：" + code + "（演示）");
        }});
        btns.addView(bind, blp);
        l.addView(btns);
        d.setContentView(l);
        if (d.getWindow()!=null){ d.getWindow().setLayout(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT); d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
        d.show();
    }
}
