/*
 * Renders the detail page for one marketplace listing and starts orders from it. onCreate sends a
 * background browse record and looks the listing up in MockData, falling back to a network fetch.
 * Both paths end in buildDetail, which for spec-tree 代练 listings first loads the game's spec tree
 * before calling render. render rebuilds every card in the scroll column from the shared goods,
 * sel, bSel, bInput and allow state, so any selection change must call render again. The bottom
 * action button runs placeOrder, which checks identity and login and then makes a local order,
 * grabs a demand order directly, or asks for a payment method and password before calling
 * Api.grabOrder.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.R;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.SpecTree;

import java.util.List;
import java.util.Locale;

/**
 * 平台大厅商品详情页。
 * <p>
 * 各版块共用：宝贝信息 / 卖家信息 / 平台规则 / 交易须知 / 交易流程 / 商品评价 / 相似商品；差异：
 * 代练陪练 → 服务保障 + 费用明细 ； 账号租赁 → 上号方式 + 租期费用 ； 账号交易 → 资产快捷区 + 交易信息 + 购买流程。
 */
public class TuTuPlatDetailActivity extends Activity {

    /** 启动详情页。 */
    public static void start(Context ctx, String goodsId) {
        // Only the id string travels in the intent, so onCreate must resolve it to a Goods again.
        // Without the hallOnly extra, onCreate reads the flag as false.
        Intent it = new Intent(ctx, TuTuPlatDetailActivity.class);
        it.putExtra("id", goodsId);
        ctx.startActivity(it);
    }

    /** 启动大厅模式：底部下单按钮为「立即抢购」 */
    public static void startHall(Context ctx, String goodsId) {
        // Same intent as start plus the hallOnly flag, which switches the action-button label to
        // 立即抢购 and turns on the identity and self-grab checks at the top of placeOrder.
        Intent it = new Intent(ctx, TuTuPlatDetailActivity.class);
        it.putExtra("id", goodsId);
        it.putExtra("hallOnly", true);
        ctx.startActivity(it);
    }

    /**
     * Read once in onCreate from the intent extra and never changed afterwards; it stays false
     * when the page was opened through start.
     */
    private boolean hallOnly = false;

    /**
     * The listing being shown. It is null until onCreate or the loadCloudThenBuild callback
     * assigns it, and every card builder and click handler reads it without a null check.
     */
    private Goods goods;
    /**
     * Scroll column that render empties and refills. Either buildDetail or loadSpecThenBuild must
     * create it before the first render call.
     */
    private LinearLayout content;
    private LinearLayout bottomBar;
    /**
     * One entry per SKU dimension holding the option position minus the label slot, so the option
     * text is goods.sku[d][sel[d] + 1]. It stays null for spec-tree listings and for listings
     * without sku, because only buildDetail fills it.
     */
    private int[] sel;   // 购买时选择的各 SKU 维度下标

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        hallOnly = getIntent().getBooleanExtra("hallOnly", false);
        String id = getIntent().getStringExtra("id");
        // 埋点：记录浏览足迹（best-effort，不阻断页面加载）
        final int uidNow = Session.getUserId(this);
        if (uidNow > 0 && id != null) {
            try {
                // Ids that are not integers throw here, so the browse call is skipped for them and
                // only numeric ids reach the server.
                final int gidNow = Integer.parseInt(id);
                // The request runs on a bare thread with no result handling, so page building
                // carries on at once whether the call succeeds or not.
                new Thread(new Runnable() { @Override public void run() {
                    com.ixnerex.app.HttpApi.browse(TuTuPlatDetailActivity.this, uidNow, gidNow);
                }}).start();
            } catch (Exception ignore) { /* 非云端商品 id，跳过 */ }
        }
        // MockData is tried first. A hit builds the page synchronously; a miss shows a loading
        // page and fetches the listing instead.
        goods = MockData.findGoods(id);
        if (goods == null) {
            // Returns as soon as the fetch thread starts; buildDetail runs later on the UI thread
            // once the listing has arrived.
            loadCloudThenBuild(id);
            return;
        }
        buildDetail();
    }

    // ===================== 数据加载 =====================

    /** 本地无此商品 → 联网拉详情再渲染 */
    private void loadCloudThenBuild(final String id) {
        // A temporary page with only a title bar and a centered loading line. buildDetail later
        // replaces it completely through its own setContentView call.
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "商品详情"));
        TextView ph = TuTuUi.tv(this, "正在加载商品…", 13, 0xFF999999, false);
        ph.setGravity(Gravity.CENTER);
        ph.setPadding(0, TuTuUi.dp(this, 80), 0, TuTuUi.dp(this, 80));
        // Zero height with weight 1 lets the placeholder take all the space below the title bar.
        root.addView(ph, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        final Activity act = this;
        new Thread(new Runnable() { @Override public void run() {
            // Runs off the UI thread. A null result is treated as a missing or delisted item and
            // turns into a toast followed by finish.
            final Goods g = Api.goodsDetail(act, id);
            // The goods field and all views are touched only inside runOnUiThread, so render
            // always sees a fully assigned listing.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (g == null) { TuTuUi.toast(act, "商品不存在或已下架"); finish(); return; }
                goods = g;
                buildDetail();
            }});
        }}).start();
    }

    /** goods 就绪后构建主 UI。 */
    private void buildDetail() {
        // 代练陪练下单需选规格（规格 JSON 模式），其余 SKU 模式沿用原套餐选择
        if (isDailian()) { loadSpecThenBuild(); return; }
        // 初始化默认 SKU 选择：按同序属性值预选对应套餐
        if (goods.sku != null) {
            // One slot per SKU dimension. Each slot starts at 0, the first option, and keeps that
            // value when no attribute value matches.
            sel = new int[goods.sku.length];
            if (goods.attrs != null) {
                // Attribute i is matched to SKU dimension i purely by position, over as many
                // entries as both arrays have. Example: sku[0] = {Term, A, B} and attrs[0][1] = B
                // match at k = 2, so sel[0] becomes 1.
                for (int i = 0; i < goods.sku.length && i < goods.attrs.length; i++) {
                    sel[i] = 0;
                    String want = goods.attrs[i][1];
                    // k starts at 1 because index 0 of every sku row is the dimension name, not a
                    // selectable option.
                    for (int k = 1; k < goods.sku[i].length; k++) {
                        if (goods.sku[i][k].equals(want)) { sel[i] = k - 1; break; }
                    }
                }
            }
        }

        // Page skeleton shared with loadSpecThenBuild: a title bar from the section name, a
        // weighted ScrollView holding the content column, then the fixed bottom bar.
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, goods.section));

        ScrollView sv = new ScrollView(this);
        // setFillViewport stretches the column to at least the visible height when the cards are
        // shorter than the screen.
        sv.setFillViewport(true);
        content = TuTuUi.col(this);
        content.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 10),
                TuTuUi.dp(this, 10), TuTuUi.dp(this, 16));
        sv.addView(content);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        bottomBar = TuTuUi.row(this);
        bottomBar.setBackgroundColor(0xFFFFFFFF);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        root.addView(bottomBar);

        // The content view has to be in place before render, which only fills the existing content
        // and bottomBar and creates neither.
        setContentView(root);
        render();
    }

    private void render() {
        // Clearing first makes render repeatable after any selection change without duplicating
        // cards.
        content.removeAllViews();
        // 1. 顶部大图
        content.addView(heroImage());
        // 2. 宝贝信息
        content.addView(infoCard());
        // 3. 商家信息
        content.addView(sellerCard());
        // 4/5. 模块差异区
        String s = goods.section;
        // isAccountTrade is true for account trading (账号交易) only. That section
        // skips the SKU and attribute cards because accountAssetsCard already lists every
        // attribute.
        boolean isAccountTrade = "账号交易".equals(s);
        if (!isAccountTrade) {
            // 非账号交易：选择规格卡 + 商品属性
            content.addView(skuCard());
            content.addView(attrsCard());
        }
        // The section string picks exactly one branch of extra cards; any section not named here
        // gets the skin trading card.
        if ("代练陪练".equals(s)) {
            // 代练陪练：服务保障 + 费用明细
            content.addView(dlServiceCard());
            content.addView(feeCard());
        } else if (isAccountTrade) {
            content.addView(accountAssetsCard());
            content.addView(accTradeCard());
            content.addView(accountProcessCard());
        } else if ("账号租赁".equals(s)) {
            content.addView(rentCard());
            content.addView(rentRuleCard());
        } else {
            // 其他板块：皮肤交易说明
            content.addView(skinCard());
        }
        // 平台保障
        content.addView(guaranteeCard());
        // 交易须知
        content.addView(noticeCard());
        // 交易流程
        content.addView(flowCard());
        // 商品评价
        content.addView(commentCard());
        // 相似商品
        content.addView(similarCard());

        // The bottom bar and the similar-goods fetch are redone on every render, so each re-render
        // starts a new listGoods request that fills the similarBox created just above.
        renderBottom();
        loadSimilar();
    }

    // ===================== 顶部大图 =====================
    private View heroImage() {
        // Fixed height of 190dp with center-crop scaling; TuTuImgs.setGoods chooses the image
        // source for this listing.
        ImageView iv = new ImageView(this);
        TuTuImgs.setGoods(iv, goods);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 190));
        iv.setLayoutParams(lp);
        return iv;
    }

    // ===================== ① 宝贝信息 =====================
    private LinearLayout infoCard() {
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 8);
        c.setLayoutParams(lp);

        // 标题
        c.addView(TuTuUi.tv(this, goods.title, 16, 0xFF12324B, true));
        // 价格条（账号租赁显示按所选套餐折算的租金）
        LinearLayout pr = TuTuUi.row(this);
        pr.setGravity(Gravity.CENTER_VERTICAL);
        pr.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
        // Rental listings show the rent computed by rentTotal for the selected package in place of
        // the stored price. Every other section shows goods.price exactly as stored.
        pr.addView(TuTuUi.tv(this, "账号租赁".equals(goods.section) ? money(rentTotal()) : goods.price, 22, 0xFFFF4D4F, true));
        // The unit suffix is hidden for rentals because rentTotal has already multiplied the unit
        // price by the package length.
        boolean showUnit = (goods.unit != null && goods.unit.length() > 0)
                && !"账号租赁".equals(goods.section);
        if (showUnit) pr.addView(TuTuUi.tv(this, goods.unit, 12, 0xFF999999, false));
        if (goods.sold != null && goods.sold.length() > 0) {
            TextView sold = TuTuUi.tv(this, goods.sold, 11, 0xFF999999, false);
            sold.setGravity(Gravity.END);
            // Zero width with weight 1 pushes the sold text to the right end of the price row.
            sold.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            pr.addView(sold);
        }
        c.addView(pr);
        // 标签行
        LinearLayout tagRow = TuTuUi.row(this);
        tagRow.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        // tag returns an empty TextView for null or empty text, so a missing badge, game or
        // delivery value leaves no visible chip.
        tagRow.addView(tag(goods.clubBadge, 0xFF0E9F8E));
        tagRow.addView(tag(goods.game, 0xFF7B93AD));
        tagRow.addView(tag(goods.delivery, 0xFFB8860B));
        c.addView(tagRow);

        // 账号交易专属：区服/实名/包赔 标签 + 发布信息（区服、实名从属性读）
        if ("账号交易".equals(goods.section)) {
            LinearLayout r2 = TuTuUi.row(this);
            r2.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            // attrVal tries the keys in order with substring matching, so any attribute whose name
            // contains 区服, 系统, 大区 or 服务器 supplies the area. The fixed fallback labels are used
            // when nothing has text.
            String area = attrVal("区服", "系统", "大区", "服务器");
            String realName = attrVal("二次实名", "实名");
            r2.addView(tag(area.length() > 0 ? area : "官方验号", 0xFF0E9F8E));
            r2.addView(tag(realName.length() > 0 ? realName : "支持二次实名", 0xFF0E9F8E));
            r2.addView(tag("找回包赔", 0xFFFF6A3D));
            c.addView(r2);
            // The release time from goods.relTime is followed directly by a configured suffix
            // text.
            String st = goods.relTime() + MockData.cfg("TuTuPlatDetailActivity_S1");
            c.addView(TuTuUi.tv(this, st, 11, 0xFF999999, false));
        }
        return c;
    }

    // ===================== 商家信息 =====================
    private LinearLayout sellerCard() {
        // 发布者身份：未填时按商家徽章 / 版块推断
        String identity = (goods.pubIdentity != null && goods.pubIdentity.length() > 0) ? goods.pubIdentity : "";
        // When pubIdentity is empty it is inferred: any club badge gives 商家; otherwise sections
        // other than 账号交易, 账号租赁 and 皮肤道具 give 普通玩家, and those three fall back to 商家.
        if (identity.length() == 0) {
            if (goods.clubBadge != null && goods.clubBadge.length() > 0) {
                identity = "商家";
            } else if (!"账号交易".equals(goods.section) && !"账号租赁".equals(goods.section)
                    && !"皮肤道具".equals(goods.section)) {
                identity = "普通玩家";
            } else {
                identity = "商家";
            }
        }
        String title;
        boolean isShop;
        // The identity picks both the card title and whether a shop link is shown. Any identity
        // not named here, including 商家, is treated as a shop.
        if ("普通玩家".equals(identity)) {
            title = "玩家信息";
            isShop = false;
        } else if ("个人打手".equals(identity)) {
            title = "打手信息";
            isShop = false;
        } else if ("打手工作室".equals(identity)) {
            title = "工作室店铺信息";
            isShop = true;
        } else {
            title = "商家店铺信息";
            isShop = true;
        }
        LinearLayout c = card(title);
        LinearLayout head = TuTuUi.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(this);
        av.setImageResource(TuTuImgs.av(goods.imgIdx));
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(TuTuUi.round(this, 0xFF2B4C7E, 10));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(TuTuUi.dp(this, 44), TuTuUi.dp(this, 44));
        alp.rightMargin = TuTuUi.dp(this, 10);
        head.addView(av, alp);
        LinearLayout info = TuTuUi.col(this);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout nameRow = TuTuUi.row(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(TuTuUi.tv(this, goods.clubName, 14, 0xFF12324B, true));
        // 最近来过：按发布时间折算
        String seen = "";
        // pubTime is compared with the device clock in milliseconds. A value of zero or less hides
        // the label, and a future time gives a negative age that shows as 刚刚来过.
        if (goods.pubTime > 0L) {
            long ago = System.currentTimeMillis() - goods.pubTime;
            // Whole units by integer division. Example: an age of 5,400,000 ms passes the hour
            // check, and 5,400,000 / 3,600,000 = 1, so the label reads 1小时前来过.
            if (ago < 60000L) {
                seen = "刚刚来过";
            } else if (ago < 3600000L) {
                seen = ago / 60000L + "分钟前来过";
            } else if (ago < 86400000L) {
                seen = ago / 3600000L + "小时前来过";
            } else {
                seen = ago / 86400000L + "天前来过";
            }
        }
        if (seen.length() > 0) {
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
            slp.leftMargin = TuTuUi.dp(this, 8);
            nameRow.addView(TuTuUi.tv(this, seen, 10, 0xFF999999, false), slp);
        }
        // A missing or empty region shows as 未知 so the row always has text.
        String region = (goods.pubRegion != null && goods.pubRegion.length() > 0) ? goods.pubRegion : "未知";
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, -2);
        rlp.leftMargin = TuTuUi.dp(this, 8);
        nameRow.addView(TuTuUi.tv(this, "发布地：" + region, 10, 0xFF999999, false), rlp);
        info.addView(nameRow);
        info.addView(TuTuUi.tv(this, (goods.clubBadge != null ? goods.clubBadge : "") + MockData.cfg("TuTuPlatDetailActivity_S32"), 11, 0xFF999999, false));
        head.addView(info);
        // Only shop identities get the clickable entry, which opens the club home page with the
        // club name and publisher id.
        if (isShop) {
            TextView enter = TuTuUi.tv(this, "进入店铺 ›", 12, 0xFF0E9F8E, true);
            final Context ctx = this;
            enter.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    TuTuClubHomeActivity.start(ctx, goods.clubName, goods.publisherId);
                }
            });
            head.addView(enter);
        }
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.topMargin = TuTuUi.dp(this, 4);
        c.addView(head, hlp);
        // 店铺数据：先显示占位，再联网回填
        LinearLayout stats = TuTuUi.row(this);
        stats.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 2));
        // Five cells show -- until sellerInfo answers. labels and vals share one index order, and
        // the server row is read in that same order.
        String[] labels = {"在售商品", "累计销量", "近30日成交率", "平均发货时长", "咨询响应时长"};
        final TextView[] vals = new TextView[5];
        for (int i = 0; i < 5; i++) {
            LinearLayout cell = TuTuUi.col(this);
            cell.setGravity(Gravity.CENTER);
            vals[i] = TuTuUi.tv(this, "--", 13, 0xFF12324B, true);
            cell.addView(vals[i]);
            TextView lab = TuTuUi.tv(this, labels[i], 9, 0xFF999999, false);
            lab.setGravity(Gravity.CENTER);
            lab.setPadding(0, TuTuUi.dp(this, 3), 0, 0);
            cell.addView(lab);
            stats.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        c.addView(stats);
        // No request is made for a publisherId of zero or less, so listings without one keep the
        // placeholders.
        if (goods.publisherId > 0) {
            final int pid = goods.publisherId;
            new Thread(new Runnable() { @Override public void run() {
                final List<?> r = HttpApi.sellerInfo(pid);
                runOnUiThread(new Runnable() { @Override public void run() {
                    // An empty result or a first row shorter than five fields leaves the
                    // placeholders untouched. Otherwise the first element is cast to String[] and
                    // positions 0 to 4 fill the five cells.
                    if (r == null || r.isEmpty()) return;
                    String[] row = (String[]) r.get(0);
                    if (row.length < 5) return;
                    for (int i = 0; i < 5; i++) vals[i].setText(row[i]);
                }});
            }}).start();
        }
        return c;
    }

    // ===================== 代练陪练 · 规格选择（规格树） =====================
    private java.util.List<SpecTree.SpecField> specRoots = new java.util.ArrayList<SpecTree.SpecField>();
    /**
     * Entries are cleared below a changed level and refilled with defaults each time a chip is
     * tapped.
     */
    private final java.util.Map<Integer, Integer> bSel = new java.util.HashMap<Integer, Integer>();   // 规格树点选：字段id→选项索引
    private final java.util.Map<Integer, String> bInput = new java.util.HashMap<Integer, String>();   // 自填字段值
    /**
     * Derived by SpecTree.allowOf from this listing's spec JSON and passed to every SpecTree buyer
     * call together with bSel.
     */
    private java.util.Set<Integer> allow;
    /**
     * Both flags are false while loading, and afterwards exactly one of them is true; an empty
     * parsed tree counts as a failure.
     */
    private boolean specReady = false;
    private boolean specFailed = false;

    private boolean isDailian() {
        // True only when all three hold: section 代练陪练, subType exactly 代练, and a spec string whose
        // trimmed text starts with a brace. Every other 代练陪练 listing uses the plain SKU path.
        if (goods == null || !"代练陪练".equals(goods.section)) return false;
        if (!"代练".equals(goods.subType)) return false;   // 仅代练子类走规格树
        // This is only a prefix test, not a parse, so the decision never throws.
        return goods.spec != null && goods.spec.trim().startsWith("{");
    }

    /** 进入页后先拉该游戏的规格树，再渲染主 UI */
    private void loadSpecThenBuild() {
        // Builds the same skeleton as buildDetail but never fills sel, and shows a loading line
        // until the spec tree arrives.
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, goods.section));
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        content = TuTuUi.col(this);
        content.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 10), TuTuUi.dp(this, 10), TuTuUi.dp(this, 16));
        sv.addView(content);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        bottomBar = TuTuUi.row(this);
        bottomBar.setBackgroundColor(0xFFFFFFFF);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        root.addView(bottomBar);
        setContentView(root);
        TextView loading = TuTuUi.tv(this, "正在加载规格…", 13, 0xFF999999, false);
        loading.setGravity(Gravity.CENTER);
        content.addView(loading);
        // allow is computed on the UI thread before the fetch starts, so it is already set when
        // the callback calls buyerDefaults.
        allow = SpecTree.allowOf(goods.spec);
        final Activity act = this;
        new Thread(new Runnable() { @Override public void run() {
            // An empty or missing subType falls back to 代练 as the sub-category sent with the
            // request.
            String sub = (goods.subType == null || goods.subType.length() == 0) ? "代练" : goods.subType;
            // The request always uses the section 代练陪练. A null response yields an empty roots
            // list, which becomes specFailed rather than an exception.
            final org.json.JSONObject spec = Api.gameSpec(act, goods.game, "代练陪练", sub);
            final java.util.List<SpecTree.SpecField> roots = (spec == null) ? new java.util.ArrayList<SpecTree.SpecField>()
                    : SpecTree.parse(spec.optJSONArray("fields"));
            runOnUiThread(new Runnable() { @Override public void run() {
                specRoots = roots;
                specReady = !roots.isEmpty();
                specFailed = roots.isEmpty();
                // buyerDefaults fills bSel for unpicked fields, restricted by allow, before the
                // first full render, so the initial chips already show a selection.
                if (specReady) SpecTree.buyerDefaults(specRoots, bSel, allow);
                // This render replaces the loading line with all cards, and specCard takes the
                // place that skuCard holds for other listings.
                render();
            }});
        }}).start();
    }

    /** 规格选择卡：按当前选择逐级显示允许的选项，type 3 字段显示为输入框 */
    private LinearLayout specCard() {
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 10);
        c.setLayoutParams(lp);
        c.addView(TuTuUi.tv(this, MockData.cfg("TuTuPlatDetailActivity_S2"), 14, 0xFF12324B, true));
        // Until the tree is ready the card shows either the loading text or a configured failure
        // text, and no options.
        if (!specReady) {
            c.addView(TuTuUi.tv(this, specFailed ? MockData.cfg("TuTuPlatDetailActivity_S3") : "规格加载中…", 12, 0xFF999999, false));
            return c;
        }
        // buyerLevels yields, level by level, the groups that are visible under the current bSel
        // and allow; this method then draws each group in that order.
        java.util.List<java.util.List<SpecTree.Group>> lvs = SpecTree.buyerLevels(specRoots, bSel, allow);
        for (int lv = 0; lv < lvs.size(); lv++) {
            for (final SpecTree.Group g : lvs.get(lv)) {
                if (g.fields.isEmpty()) continue;
                // 输入框节点：渲染为输入框
                if (g.fields.get(0).type == 3) { c.addView(inputBlock(g)); continue; }
                TextView title = TuTuUi.tv(this, g.name, 13, 0xFF555555, true);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
                tlp.topMargin = TuTuUi.dp(this, 10);
                c.addView(title, tlp);
                FlowLayout fl = new FlowLayout(this);
                fl.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
                // The level is captured for the click handler so clearBelow knows which depth
                // changed.
                final int level = lv;
                for (final String optName : g.optNames) {
                    // Whether a chip is highlighted is decided by option name across every field
                    // of the group, through isPicked.
                    boolean sel = isPicked(g, optName);
                    final TextView chip = TuTuUi.tv(this, optName, 12, sel ? 0xFFFFFFFF : 0xFF555555, sel);
                    chip.setBackground(TuTuUi.round(this, sel ? 0xFF0E9F8E : 0xFFEFF2F5, 14));
                    chip.setGravity(Gravity.CENTER);
                    chip.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 6), TuTuUi.dp(this, 14), TuTuUi.dp(this, 6));
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // 在本组各字段里找该选项位置并记录
                            for (SpecTree.SpecField f : g.fields) {
                                for (int i = 0; i < f.options.size(); i++) {
                                    if (f.options.get(i).name.equals(optName)) { bSel.put(f.id, i); break; }
                                }
                            }
                            // The order matters: deeper selections are dropped first, then
                            // defaults refill them for the new branch, then render redraws every
                            // card.
                            SpecTree.clearBelow(specRoots, bSel, allow, level);
                            SpecTree.buyerDefaults(specRoots, bSel, allow);
                            render();
                        }
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
                    clp.rightMargin = TuTuUi.dp(this, 8);
                    fl.addView(chip, clp);
                }
                c.addView(fl);
            }
        }
        return c;
    }

    /** 组内是否有字段选中了该选项名 */
    private boolean isPicked(SpecTree.Group g, String optName) {
        for (SpecTree.SpecField f : g.fields) {
            Integer sel = bSel.get(f.id);
            // The bounds check guards stale indices; for example a stored 3 against a field now
            // holding two options counts as not picked.
            if (sel != null && sel >= 0 && sel < f.options.size() && f.options.get(sel).name.equals(optName)) return true;
        }
        return false;
    }

    /** 输入框：值写入组内各字段的 bInput */
    private LinearLayout inputBlock(final SpecTree.Group g) {
        LinearLayout b = TuTuUi.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 10);
        b.setLayoutParams(lp);
        b.addView(TuTuUi.tv(this, g.name + "（请填写）", 13, 0xFF555555, true));
        final EditText et = new EditText(this);
        et.setHint("请输入");
        et.setHintTextColor(0xFFBBBBBB);
        et.setTextSize(13);
        et.setSingleLine(true);
        et.setBackground(TuTuUi.round(this, 0xFFF2F5F7, 8));
        et.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        // The prefill reads the first field only, which is enough because the watcher writes the
        // same text to every field of the group.
        String cur = bInput.get(g.fields.get(0).id);
        if (cur != null) et.setText(cur);
        // Typing writes straight into bInput without calling render, so the field keeps focus; the
        // text survives later re-renders through the prefill above.
        et.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b2, int c2) {}
            @Override public void onTextChanged(CharSequence s, int a, int b2, int c2) {
                // Stored trimmed, so input made only of spaces counts as empty for missingInputs
                // and buyerSpecJson.
                String v = s.toString().trim();
                for (SpecTree.SpecField f : g.fields) bInput.put(f.id, v);
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = TuTuUi.dp(this, 6);
        b.addView(et, ep);
        return b;
    }

    /** 买家值 JSON：按树行序产出 [["组名","选中项名"],…]（自填=输入值） */
    private String buyerSpecJson() {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (java.util.List<SpecTree.Group> lv : SpecTree.buyerLevels(specRoots, bSel, allow)) {
            for (SpecTree.Group g : lv) {
                if (g.fields.isEmpty()) continue;
                String v = "";
                // The first field of the group that has a value wins: a type 3 field gives its
                // typed text, any other field gives the option name at its stored index.
                for (SpecTree.SpecField f : g.fields) {
                    if (f.type == 3) {                                  // 自填：取输入框值
                        String s = bInput.get(f.id);
                        if (s != null && s.length() > 0) { v = s; break; }
                    } else {                                             // 其它：取当前选中项名
                        Integer sel = bSel.get(f.id);
                        if (sel != null && sel >= 0 && sel < f.options.size()) {
                            v = f.options.get(sel).name; break;
                        }
                    }
                }
                if (v.length() == 0) continue;                          // 自填未填→不入值
                // Each kept group adds one pair; two groups G1 and G2 with picks X and Y produce
                // [["G1","X"],["G2","Y"]].
                org.json.JSONArray pair = new org.json.JSONArray();
                pair.put(g.name); pair.put(v);
                arr.put(pair);
            }
        }
        return arr.toString();
    }

    /** 下单前校验必填自填：返回首个未填自填字段名，空串=已填齐 */
    private String missingInputs() {
        // Walks the same visible levels as buyerSpecJson, so input fields in hidden branches are
        // never required. Only the first field of each group decides whether the group is free
        // text.
        for (java.util.List<SpecTree.Group> lv : SpecTree.buyerLevels(specRoots, bSel, allow)) {
            for (SpecTree.Group g : lv) {
                if (g.fields.isEmpty()) continue;
                SpecTree.SpecField f = g.fields.get(0);
                if (f.type != 3) continue;                              // 非自填跳过
                String v = bInput.get(f.id);
                // Returns the field's own name rather than the group name; placeOrder puts it into
                // the 请填写 toast.
                if (v == null || v.length() == 0) return f.name;        // 未填→返回字段名
            }
        }
        return "";
    }

    private TextView tag(String text, int color) {
        // Empty input still returns a view so callers can add the result without checking it.
        if (text == null || text.length() == 0) return new TextView(this);
        TextView t = TuTuUi.tv(this, text, 10, color, true);
        // Keeps the RGB part of the text color and sets alpha to 0x14, giving a faint tint of the
        // same hue. Example: 0xFF0E9F8E becomes 0x140E9F8E.
        t.setBackground(TuTuUi.round(this, (color & 0x00FFFFFF) | 0x14000000, 8));
        t.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 3),
                TuTuUi.dp(this, 8), TuTuUi.dp(this, 3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = TuTuUi.dp(this, 6);
        t.setLayoutParams(lp);
        return t;
    }

    // ===================== ② SKU 规格选择 =====================
    // 代练陪练（规格 JSON 模式）走规格树；其余按 SKU 展示。
    private LinearLayout skuCard() {
        // Spec-tree listings hand over to specCard entirely, so the rest of this method only runs
        // with sel already built by buildDetail.
        if (isDailian()) return specCard();
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 10);
        c.setLayoutParams(lp);
        c.addView(TuTuUi.tv(this, MockData.cfg("TuTuPlatDetailActivity_S4"), 14, 0xFF12324B, true));
        if (goods.sku == null) {
            // 无 SKU → 显示说明
            c.addView(TuTuUi.tv(this, "该商品无需选择规格", 12, 0xFF999999, false));
            return c;
        }
        for (int d = 0; d < goods.sku.length; d++) {
            TextView dim = TuTuUi.tv(this, goods.sku[d][0], 13, 0xFF555555, true);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
            dlp.topMargin = TuTuUi.dp(this, 10);
            c.addView(dim, dlp);
            LinearLayout opts = TuTuUi.row(this);
            opts.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            // The chips are display only; the highlighted one is the preset from buildDetail, and
            // nothing else in this class changes sel.
            for (int k = 1; k < goods.sku[d].length; k++) {
                boolean on = (sel[d] == k - 1);
                final TextView chip = TuTuUi.tv(this, goods.sku[d][k], 12,
                        on ? 0xFFFFFFFF : 0xFF555555, on);
                chip.setBackground(TuTuUi.round(this, on ? 0xFF0E9F8E : 0xFFEFF2F5, 14));
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 6),
                        TuTuUi.dp(this, 14), TuTuUi.dp(this, 6));
                chip.setClickable(false);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
                clp.rightMargin = TuTuUi.dp(this, 8);
                opts.addView(chip, clp);
            }
            c.addView(opts);
        }
        // The summary joins the selected option of each dimension with a slash; with B and C
        // chosen it reads 已选：B / C.
        StringBuilder sum = new StringBuilder("已选：");
        for (int d = 0; d < goods.sku.length; d++) {
            // The +1 skips the dimension label held at index 0.
            sum.append(goods.sku[d][sel[d] + 1]);
            if (d != goods.sku.length - 1) sum.append(" / ");
        }
        TextView selv = TuTuUi.tv(this, sum.toString(), 12, 0xFF0E9F8E, true);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = TuTuUi.dp(this, 10);
        c.addView(selv, slp);
        return c;
    }

    // ===================== 商品属性 =====================
    private LinearLayout attrsCard() {
        LinearLayout c = card("商品属性");
        // Every attribute pair is listed as stored, followed by fixed rows; empty subType and
        // gender rows are left out.
        if (goods.attrs != null) {
            for (int i = 0; i < goods.attrs.length; i++)
                c.addView(kvRow(goods.attrs[i][0], goods.attrs[i][1]));
        }
        c.addView(kvRow("所属版块", goods.section));
        c.addView(kvRow("所属游戏", goods.game));
        if (goods.subType != null && goods.subType.length() > 0)
            c.addView(kvRow("商品子类", goods.subType));
        if (goods.gender != null && goods.gender.length() > 0)
            c.addView(kvRow("发布者性别", goods.gender));
        c.addView(kvRow("发布时间", goods.relTime()));
        return c;
    }

    // ===================== ③ 代练陪练：服务保障 =====================
    private LinearLayout dlServiceCard() {
        // Three configured guarantee texts plus the listing's own deposit text.
        LinearLayout c = card("服务保障");
        c.addView(lineRow("在线接单", MockData.cfg("TuTuPlatDetailActivity_S5")));
        c.addView(lineRow("时效承诺", MockData.cfg("TuTuPlatDetailActivity_S6")));
        c.addView(lineRow("账号安全", MockData.cfg("TuTuPlatDetailActivity_S7")));
        c.addView(lineRow("保证金说明", goods.deposit));
        return c;
    }

    // ===================== ④ 代练陪练：费用明细 =====================
    private LinearLayout feeCard() {
        // parsePrice strips ¥ and commas, and an unparseable price becomes 0. Example: ¥1,200
        // gives base 1200, fee 24 and a total of 1224.
        double base = parsePrice(goods.price);
        double fee = base * 0.02;          // 附加 2%，计入应付合计
        double total = base + fee;
        LinearLayout c = card("费用明细");
        c.addView(kvRow("服务费", money(base)));
        c.addView(kvRow(MockData.cfg("TuTuPlatDetailActivity_S8"), money(fee)));
        c.addView(kvRow(MockData.cfg("TuTuPlatDetailActivity_S9"), MockData.cfg("TuTuPlatDetailActivity_S10")));
        // This is the model Session holding identity state, separate from the app Session used for
        // user ids. The studio row needs cur 1 and a studio code, and it is text only; the total
        // stays unchanged.
        if (com.ixnerex.app.tutu.model.Session.cur == com.ixnerex.app.tutu.model.Session.WORKER
                && com.ixnerex.app.tutu.model.Session.studioCode != null) {
            c.addView(kvRow("本单工作室分润",
                    "交易时向工作室 " + com.ixnerex.app.tutu.model.Session.studioCode + " 提成 2%"));
        }
        TextView totalText = TuTuUi.tv(this, "应付合计  " + money(total), 15, 0xFFFF4D4F, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = TuTuUi.dp(this, 8);
        c.addView(totalText, tlp);
        return c;
    }

    // ===================== ⑤ 账号交易：交易信息 =====================
    private LinearLayout accTradeCard() {
        // The card title, the highlighted header and the guarantee texts all come from
        // MockData.cfg keys.
        LinearLayout c = card(MockData.cfg("TuTuPlatDetailActivity_S11"));
        TextView top = TuTuUi.tv(this, MockData.cfg("TuTuPlatDetailActivity_S12"),
                12, 0xFFFF6A3D, true);
        top.setBackground(TuTuUi.round(this, 0x1AFF6A3D, 8));
        top.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8),
                TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = TuTuUi.dp(this, 4);
        c.addView(top, tlp);

        LinearLayout tags = TuTuUi.row(this);
        tags.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        tags.addView(tag("找回包赔", 0xFFFF6A3D));
        tags.addView(tag("官方验号", 0xFFFF6A3D));
        tags.addView(tag("资金托管", 0xFF0E9F8E));
        tags.addView(tag("验号后换绑", 0xFF0E9F8E));
        c.addView(tags);

        c.addView(lineRow("担保交易", MockData.cfg("TuTuPlatDetailActivity_S13")));
        c.addView(lineRow("找回包赔", MockData.cfg("TuTuPlatDetailActivity_S14")));
        c.addView(lineRow("官方验号", MockData.cfg("TuTuPlatDetailActivity_S15")));
        c.addView(lineRow("资金托管", MockData.cfg("TuTuPlatDetailActivity_S16")));
        // The row appears only when an attribute whose name contains 售后方案 or 售后 has a non-empty
        // value.
        String plan = attrVal("售后方案", "售后");
        if (plan.length() > 0) c.addView(kvRow("本单售后方案", plan));
        return c;
    }

    // ===================== ⑥ 账号交易：资产快捷区 =====================
    private LinearLayout accountAssetsCard() {
        LinearLayout c = card(MockData.cfg("TuTuPlatDetailActivity_S17"));
        // 官方验号状态置顶
        if (goods.verifyStatus == 1) {
            String note = (goods.verifyNote != null && goods.verifyNote.length() > 0)
                    ? "：" + goods.verifyNote : "";
            c.addView(lineRow("官方验号", MockData.cfg("TuTuPlatDetailActivity_S18") + note));
        } else {
            c.addView(lineRow("官方验号", MockData.cfg("TuTuPlatDetailActivity_S19")));
        }
        c.addView(TuTuUi.tv(this, MockData.cfg("TuTuPlatDetailActivity_S20"), 11, 0xFF0E9F8E, true));
        // Attributes whose names contain any of these substrings are promoted to the tile grid.
        // Each attribute is added at most once, at the first hint it matches.
        String[] hints = {"贵族等级","皮肤数量","皮肤总数","传说皮肤","荣耀典藏","典藏皮肤","英雄数量","总场次","段位","信誉分","冒险等级","五星角色","五星武器","账号等级","库存价值","稀有度","铭文","邮箱","区服","侠隐露"};
        java.util.List<String[]> shown = new java.util.ArrayList<String[]>();
        // shownKeys keeps promoted attributes from appearing again in the 账号信息 list below.
        java.util.Set<String> shownKeys = new java.util.HashSet<String>();
        if (goods.attrs != null) {
            for (String[] a : goods.attrs) {
                if (a == null || a.length < 2 || a[0] == null) continue;
                if (a[1] == null || a[1].length() == 0) continue;
                for (String h : hints) {
                    if (a[0].contains(h)) { shown.add(new String[]{a[0], a[1]}); shownKeys.add(a[0]); break; }
                }
            }
        }
        // With nothing promoted, specText or a configured fallback takes the place of the grid.
        if (shown.isEmpty()) {
            String fb = (goods.specText != null && goods.specText.length() > 0)
                    ? goods.specText : MockData.cfg("TuTuPlatDetailActivity_S21"); c.addView(TuTuUi.tv(this, fb, 12, 0xFF555555, false));
        }
        // Two tiles per row. An odd count pads the last row with an empty weighted view so the
        // single tile keeps half width; three tiles make rows (0, 1) and (2, spacer).
        for (int i = 0; i < shown.size(); i += 2) {
            LinearLayout r = TuTuUi.row(this);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = TuTuUi.dp(this, 6);
            r.setLayoutParams(rlp);
            r.addView(assetCell(this, shown.get(i)[0], shown.get(i)[1]));
            if (i + 1 < shown.size()) r.addView(assetCell(this, shown.get(i + 1)[0], shown.get(i + 1)[1]));
            else { android.view.View sp = new android.view.View(this); sp.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1)); r.addView(sp); }
            c.addView(r);
        }
        c.addView(TuTuUi.tv(this, MockData.cfg("TuTuPlatDetailActivity_S22"), 11, 0xFF999999, false));
        c.addView(TuTuUi.tv(this, "账号信息", 13, 0xFF12324B, true));
        // The remaining attributes, including those with empty values that the grid skipped, are
        // listed as key and value rows.
        if (goods.attrs != null)
            for (String[] a : goods.attrs) {
                if (a == null || a.length < 2 || a[0] == null || a[1] == null) continue;
                if (!shownKeys.contains(a[0])) c.addView(kvRow(a[0], a[1]));
            }
        c.addView(kvRow("所属版块", goods.section));
        c.addView(kvRow("所属游戏", goods.game));
        c.addView(kvRow("发布时间", goods.relTime()));
        return c;
    }

    private android.view.View assetCell(android.content.Context ctx, String label, String val) {
        LinearLayout c = TuTuUi.col(ctx);
        c.setBackground(TuTuUi.round(ctx, 0xFFF5F7FA, 8));
        c.setPadding(TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 8), TuTuUi.dp(ctx, 8));
        // Zero width with weight 1 and a right margin lets two tiles share a row evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.rightMargin = TuTuUi.dp(ctx, 6);
        c.setLayoutParams(lp);
        TextView v = TuTuUi.tv(ctx, val, 14, 0xFF12324B, true);
        v.setGravity(Gravity.CENTER); c.addView(v);
        TextView l = TuTuUi.tv(ctx, label, 10, 0xFF999999, false);
        l.setGravity(Gravity.CENTER); c.addView(l);
        return c;
    }

    // ===================== ⑦ 账号交易：购买流程 =====================
    private LinearLayout accountProcessCard() {
        // Six fixed step titles, each paired with a configured description.
        LinearLayout c = card("购买流程");
        c.addView(lineRow("1 选号下单", MockData.cfg("TuTuPlatDetailActivity_S23")));
        c.addView(lineRow("2 付款托管", MockData.cfg("TuTuPlatDetailActivity_S24")));
        c.addView(lineRow("3 官方验号", MockData.cfg("TuTuPlatDetailActivity_S25")));
        c.addView(lineRow("4 换绑交付", MockData.cfg("TuTuPlatDetailActivity_S26")));
        c.addView(lineRow("5 确认放款", MockData.cfg("TuTuPlatDetailActivity_S27")));
        c.addView(lineRow("6 找回包赔", MockData.cfg("TuTuPlatDetailActivity_S28")));
        return c;
    }

    /** 取首个命中的属性值（模糊匹配 key）。 */
    private String attrVal(String... keys) {
        // Key order beats attribute order: every attribute is tried against the first key before
        // the second key is considered. Empty values are skipped so a later match can still win,
        // and the result is an empty string when nothing has text.
        if (goods.attrs == null) return "";
        for (String k : keys)
            for (String[] a : goods.attrs) {
                if (a != null && a.length >= 2 && a[0] != null && a[1] != null && a[0].contains(k)) {
                    if (a[1].length() > 0) return a[1];
                }
            }
        return "";
    }

    // ===================== ③' 账号租赁 / ⑤' 皮肤 =====================
    private LinearLayout skinCard() {
        // Used for every section that no other branch of render handles, with the delivery text
        // taken from the listing.
        LinearLayout c = card("交易说明");
        c.addView(lineRow("旗舰商家", MockData.cfg("TuTuPlatDetailActivity_S29")));
        c.addView(lineRow("发货方式", goods.delivery));
        c.addView(lineRow("先验后付", MockData.cfg("TuTuPlatDetailActivity_S30")));
        c.addView(lineRow("退换说明", MockData.cfg("TuTuPlatDetailActivity_S31")));
        return c;
    }

    private LinearLayout rentCard() {
        // Three configured texts about signing in to the account, plus the listing's deposit text.
        LinearLayout c = card("上号方式");
        c.addView(lineRow("端游上号器", MockData.cfg("TuTuPlatDetailActivity_S37")));
        c.addView(lineRow("后台检测", MockData.cfg("TuTuPlatDetailActivity_S38")));
        c.addView(lineRow("自动计时", MockData.cfg("TuTuPlatDetailActivity_S39")));
        c.addView(lineRow("押金说明", goods.deposit));
        return c;
    }

    private LinearLayout rentRuleCard() {
        // Shown only for 账号租赁, and it indexes goods.sku[0] and sel[0] directly, so rental listings
        // rely on having at least one SKU dimension.
        double base = rentTotal();   // 随所选套餐变化
        LinearLayout c = card("租期费用");
        // Stored price and unit text are joined as they are, without parsing.
        c.addView(kvRow("时价", goods.price + goods.unit));
        c.addView(kvRow("已选套餐", goods.sku[0][sel[0] + 1]));
        c.addView(kvRow("平台服务费 2%", money(base * 0.02)));
        // The total is rent plus 2%. With unit price 10 and the 3-day tier, base is 10 × 3 × 0.95
        // = 28.5, the fee is 0.57 and the total shows ¥29.07.
        TextView tot = TuTuUi.tv(this, "应付合计  " + money(base * 1.02), 15, 0xFFFF4D4F, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = TuTuUi.dp(this, 8);
        c.addView(tot, tlp);
        TextView warn = TuTuUi.tv(this, MockData.cfg("TuTuPlatDetailActivity_S40") + MockData.cfg("TuTuPlatDetailActivity_S41"),
                11, 0xFF999999, false);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        wlp.topMargin = TuTuUi.dp(this, 8);
        c.addView(warn, wlp);
        return c;
    }

    /** 账号租赁总租金 = 时价 × 套餐倍数 × 折扣（按首维所选套餐下标，越界按第一档）。 */
    private double rentTotal() {
        // The tier comes from sel[0]. Example: sel[0] = 2 gives unit × 10 × 0.85, so a price of 20
        // yields 170.
        double unit = parsePrice(goods.price);
        // The four tiers line up by index with the options of the first SKU dimension.
        int[] days = {1, 3, 10, 24};
        double[] rate = {1.0, 0.95, 0.85, 0.7};   // 租得越久越便宜
        int d = (sel[0] >= 0 && sel[0] <= 3) ? sel[0] : 0;
        return unit * days[d] * rate[d];
    }

    // ===================== ⑧ 平台保障 / ⑨ 交易须知 / ⑩ 交易流程 =====================
    private LinearLayout guaranteeCard() {
        // Three fixed rule titles, each with a configured description.
        LinearLayout c = card("平台规则");
        c.addView(lineRow("去中间商", MockData.cfg("TuTuPlatDetailActivity_S42")));
        c.addView(lineRow("标准化 SKU", MockData.cfg("TuTuPlatDetailActivity_S43")));
        c.addView(lineRow("身份切换", MockData.cfg("TuTuPlatDetailActivity_S44")));
        return c;
    }

    private LinearLayout noticeCard() {
        LinearLayout c = card("交易须知");
        String[] items = {MockData.cfg("TuTuPlatDetailActivity_S33"), MockData.cfg("TuTuPlatDetailActivity_S34"),
                MockData.cfg("TuTuPlatDetailActivity_S35"), MockData.cfg("TuTuPlatDetailActivity_S36")};
        // Numbering starts at 1 and is put in front of each configured text.
        for (int i = 0; i < 4; i++) {
            TextView t = TuTuUi.tv(this, (i + 1) + ". " + items[i], 12, 0xFF666666, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(this, 6);
            c.addView(t, lp);
        }
        return c;
    }

    private LinearLayout flowCard() {
        LinearLayout c = card("交易流程");
        LinearLayout steps = TuTuUi.row(this);
        steps.setPadding(0, TuTuUi.dp(this, 10), 0, TuTuUi.dp(this, 4));
        String[] names = {"下单", "双方确认", "发货", "收货确认", "完成"};
        // Five equal-weight steps, each a numbered 32dp badge above its label.
        for (int i = 0; i < 5; i++) {
            LinearLayout step = TuTuUi.col(this);
            step.setGravity(Gravity.CENTER);
            TextView num = TuTuUi.tv(this, String.valueOf(i + 1), 12, 0xFFFFFFFF, true);
            num.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 20));
            num.setGravity(Gravity.CENTER);
            step.addView(num, new LinearLayout.LayoutParams(TuTuUi.dp(this, 32), TuTuUi.dp(this, 32)));
            TextView lab = TuTuUi.tv(this, names[i], 10, 0xFF555555, false);
            lab.setGravity(Gravity.CENTER);
            lab.setPadding(0, TuTuUi.dp(this, 5), 0, 0);
            step.addView(lab);
            steps.addView(step, new LinearLayout.LayoutParams(0, -2, 1));
        }
        c.addView(steps);
        return c;
    }

    private void renderBottom() {
        // Rebuilt from scratch so the favourite state stays current; the favourite toggle calls
        // this directly instead of a full render.
        bottomBar.removeAllViews();
        // ① 聊一聊：有发布者 id 时带商品信息打开单聊
        LinearLayout chat = new LinearLayout(this);
        chat.setOrientation(LinearLayout.VERTICAL);
        chat.setGravity(Gravity.CENTER);
        chat.setPadding(TuTuUi.dp(this, 12), 0,
                TuTuUi.dp(this, 12), 0);
        ImageView bubble = new ImageView(this);
        bubble.setImageResource(R.drawable.ic_chat_green);
        chat.addView(bubble, new LinearLayout.LayoutParams(TuTuUi.dp(this, 16), TuTuUi.dp(this, 16)));
        TextView chatLab = TuTuUi.tv(this, "聊一聊", 11, 0xFF07C160, true);
        chatLab.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chatLp = new LinearLayout.LayoutParams(-2, -2);
        chatLp.topMargin = TuTuUi.dp(this, 3);
        chat.addView(chatLab, chatLp);
        final Context ctx = this;
        chat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With a publisher id the chat opens tied to this listing, including a numeric
                // price; otherwise a plain chat opens by club name.
                if (goods.publisherId > 0) {
                    // Everything except digits and dots is removed before parsing, so ¥1,299.00
                    // becomes 1299.00; any failure leaves 0.
                    double price = 0; try { price = Double.parseDouble(goods.price.replaceAll("[^0-9.]", "")); } catch (Exception ig) {}
                    TuTuChatActivity.startWithGoods(ctx, goods.clubName, goods.publisherId, goods.title, price, goods.imgUri);
                } else {
                    TuTuChatActivity.start(ctx, goods.clubName);
                }
            }
        });
        bottomBar.addView(chat);

        // ② 收藏：图标在上、文字在下
        boolean fav = MockData.isFav(goods.id);
        TextView star = TuTuUi.tv(this, fav ? "♥\n已收藏" : "♡\n收藏", 11,
                fav ? 0xFFFF4D4F : 0xFF666666, false);
        star.setGravity(Gravity.CENTER);
        star.setPadding(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 16), 0);
        star.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggle first, then read the state again, so the toast reports the stored state
                // rather than the value before the tap.
                MockData.toggleFav(goods);
                boolean f = MockData.isFav(goods.id);
                TuTuUi.toast(ctx, f ? MockData.cfg("TuTuPlatDetailActivity_S45") : "已取消收藏");
                renderBottom();
            }
        });
        bottomBar.addView(star);
        // hallOnly takes priority over the section labels, and sections not named here fall
        // through to 立即下单.
        String label = hallOnly ? "立即抢购"
                : ("账号交易".equals(goods.section) || "皮肤道具".equals(goods.section)) ? "立即购买"
                : "账号租赁".equals(goods.section) ? "立即租用" : "立即下单";
        View gap = new View(this);
        // A zero-width weighted spacer pushes the action button to the right edge.
        bottomBar.addView(gap, new LinearLayout.LayoutParams(0, 0, 1));
        TextView cta = TuTuUi.tv(this, label, 15, 0xFFFFFFFF, true);
        cta.setBackground(TuTuUi.round(this, 0xFFFF4D4F, 22));
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(TuTuUi.dp(this, 24), TuTuUi.dp(this, 11),
                TuTuUi.dp(this, 24), TuTuUi.dp(this, 11));
        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { placeOrder(); }
        });
        bottomBar.addView(cta, new LinearLayout.LayoutParams(-2, -2));
    }

    // ===================== 下单 / 抢单 =====================
    private static int serverIdOf(Goods g) {
        // A positive cloudId wins; otherwise a numeric local id is used, and anything else gives
        // 0, which placeOrder treats as a local-only sample.
        if (g == null) return 0;
        if (g.cloudId > 0) return g.cloudId;
        if (g.id == null) return 0;
        try { return Integer.parseInt(g.id); } catch (Exception e) { return 0; }
    }

    private void placeOrder() {
        // 普通玩家（cur==0）不能在大厅抢单
        if (hallOnly && com.ixnerex.app.tutu.model.Session.cur == 0) {
            TuTuUi.toast(this, "普通玩家不能抢单，可点击底部「快速发单」发布需求");
            return;
        }
        // 防自抢：本人发布的需求单，在大厅不能抢自己的单
        if (hallOnly && goods != null && goods.publisherId > 0
                && goods.publisherId == com.ixnerex.app.Session.getUserId(this)) {
            TuTuUi.toast(this, "这是您自己发布的需求单，不能抢自己发布的单");
            return;
        }
        // 代练陪练商品（非需求单）：cur 为 1/2 时不能下单，弹 alert 提示
        if (!hallOnly && goods != null && "代练陪练".equals(goods.section)
                && !"需求单".equals(goods.docType)
                && (com.ixnerex.app.tutu.model.Session.cur == 1 || com.ixnerex.app.tutu.model.Session.cur == 2)) {
            TuTuUi.alert(this, "⚠️", 0xFF3D7EF7, "身份不符",
                    "您当前的身份是【" + com.ixnerex.app.tutu.model.Session.curName() + "】，代练陪练商品仅限买家身份下单。\n如需购买请先切换身份。",
                    "知道了", null, "");
            return;
        }
        // 代练陪练需求单：普通玩家（cur==0）不能接取
        if (goods != null && "需求单".equals(goods.docType)
                && ("找代陪练".equals(goods.section) || "代练陪练".equals(goods.section))
                && com.ixnerex.app.tutu.model.Session.cur == 0) {
            TuTuUi.alert(this, "⚠️", 0xFF3D7EF7, "身份不符",
                    "您当前的身份是【普通玩家】，接取代练陪练需求需先认证为打手/工作室/商家身份。",
                    "知道了", null, ""); return;
        }
        // 装备/皮肤求购：仅商家身份（cur==3）。其它身份提示退回。
        if (goods != null && "需求单".equals(goods.docType)
                && ("求购装备".equals(goods.section) || "皮肤道具".equals(goods.section))
                && com.ixnerex.app.tutu.model.Session.cur != 3) {
            TuTuUi.alert(this, "⚠️", 0xFF3D7EF7, "身份不符",
                    "您当前的身份是【" + com.ixnerex.app.tutu.model.Session.curName() + "】，装备求购需求仅限商家身份接单。",
                    "知道了", null, ""); return;
        }
        // The identity gates above run before this check, so they apply to local samples too.
        // Local samples skip the lock, login and spec checks and get a MockData order carrying
        // currentSpec text.
        int serverId = serverIdOf(goods);
        if (serverId <= 0) {
            // 纯本地样例：只生成本地订单
            TuTuOrderDetailActivity.start(this, MockData.makeOrder(goods, currentSpec()).id);
            return;
        }
        // lockStatus==1 时不可下单
        if (goods != null && goods.lockStatus == 1) {
            TuTuUi.toast(this, MockData.cfg("TuTuPlatDetailActivity_S47"));
            return;
        }
        final int payerId = com.ixnerex.app.Session.getUserId(this);     // 付款人
        if (payerId <= 0) { TuTuUi.toast(this, "请先登录后再下单"); return; }
        // 代练陪练：下单带上买家选的规格 JSON；其余传空
        String buyerSpec = "";
        if (isDailian()) {
            // A spec-tree listing cannot order until the tree has loaded; for every other listing
            // buyerSpec stays empty.
            if (!specReady) { TuTuUi.toast(this, "规格加载中，请稍候"); return; }
            String miss = missingInputs();                      // 必填输入框未填→拦下
            if (miss.length() > 0) { TuTuUi.toast(this, "请填写「" + miss + "」"); return; }
            buyerSpec = buyerSpecJson();                        // [["组名","选项"],…] 树行序（自填=输入值）
        }
        // Demand orders skip the payment dialog and the password gate, and always use the balance
        // method.
        if (goods != null && "需求单".equals(goods.docType)) {
            doNeedOrder(this, serverId, payerId, buyerSpec); return;   // 需求单：直接接单，不弹支付框
        }
        // 先选支付方式，再下单
        String payPrice = (goods != null && goods.price != null && !goods.price.isEmpty()) ? goods.price : "";
        final Context ctx = this;
        // Copies for capture by the anonymous listener.
        final int fPayer = payerId;
        final String fSpec = buyerSpec;
        PayWayDialog.show(this, payPrice, new PayWayDialog.OnPayWaySelected() {
            @Override public void onSelected(String payment) {
                doPayAndOrder(ctx, serverId, fPayer, fSpec, payment);
            }
        });
    }

    /** 需求单：以余额方式直接接单，成功后进入订单列表 */
    private void doNeedOrder(final Context ctx, final int serverId, final int payerId, final String buyerSpec) {
        TuTuUi.toast(ctx, "正在接单…");
        new Thread(new Runnable() { @Override public void run() {
            // lastMsg is read right after grabOrder on the same worker thread and becomes the
            // failure toast when it is non-empty.
            boolean ok = com.ixnerex.app.Api.grabOrder(ctx, serverId, payerId, buyerSpec, "余额");
            final String msg = com.ixnerex.app.Api.lastMsg();
            runOnUiThread(new Runnable() { @Override public void run() {
                if (ok) {
                    TuTuUi.toast(ctx, "接单成功，等待发单者付款");
                    // On success the order list opens; this activity is not finished and stays on
                    // the back stack.
                    TuTuOrderListActivity.start(ctx);
                } else {
                    TuTuUi.toast(ctx, msg.length() > 0 ? msg : "接单失败，请重试");
                }
            }});
        }}).start();
    }

    /** 校验支付密码后，按所选支付方式下单。 */
    private void doPayAndOrder(final Context ctx, final int serverId, final int payerId,
            final String buyerSpec, final String payment) {
        // The whole order step sits inside the Runnable given to PayPwd.gate, so nothing is sent
        // unless gate runs it.
        PayPwd.gate(this, new Runnable() { @Override public void run() {
            TuTuUi.toast(ctx, "正在下单…");
            new Thread(new Runnable() { @Override public void run() {
                boolean ok = com.ixnerex.app.Api.grabOrder(ctx, serverId, payerId, buyerSpec, payment);
                final String msg = com.ixnerex.app.Api.lastMsg();
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (ok) {
                        TuTuUi.toast(ctx, MockData.cfg("TuTuPlatDetailActivity_S48"));
                        TuTuOrderListActivity.start(ctx);
                    } else {
                        TuTuUi.toast(ctx, msg.length() > 0 ? msg : MockData.cfg("TuTuPlatDetailActivity_S49"));
                    }
                }});
            }}).start();
        }});
    }

    // ===================== 通用小组件 =====================
    private LinearLayout card(String title) {
        // Shared look for every titled card: rounded white background, a 10dp top gap, the title
        // and a 1dp divider. Callers append their rows after the divider.
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 10);
        c.setLayoutParams(lp);
        c.addView(TuTuUi.tv(this, title, 14, 0xFF12324B, true));
        View line = new View(this);
        line.setBackgroundColor(0xFFF0F0F0);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 1));
        llp.topMargin = TuTuUi.dp(this, 8);
        llp.bottomMargin = TuTuUi.dp(this, 4);
        c.addView(line, llp);
        return c;
    }

    private LinearLayout kvRow(String k, String v) {
        LinearLayout r = TuTuUi.row(this);
        r.setPadding(0, TuTuUi.dp(this, 6), 0, TuTuUi.dp(this, 6));
        r.addView(TuTuUi.tv(this, k, 12, 0xFF999999, false));
        TextView val = TuTuUi.tv(this, v, 12, 0xFF333333, true);
        val.setGravity(Gravity.END);
        // The value takes the remaining width and aligns right, so keys and values sit at opposite
        // edges.
        val.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(val);
        return r;
    }

    private LinearLayout lineRow(String title, String detail) {
        LinearLayout b = TuTuUi.col(this);
        b.setPadding(0, TuTuUi.dp(this, 6), 0, TuTuUi.dp(this, 6));
        LinearLayout r = TuTuUi.row(this);
        // A bold dotted title with smaller grey detail text beneath it.
        r.addView(TuTuUi.tv(this, "· " + title, 12, 0xFF12324B, true));
        b.addView(r);
        TextView d = TuTuUi.tv(this, detail, 11, 0xFF777777, false);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.topMargin = TuTuUi.dp(this, 3);
        b.addView(d, dlp);
        return b;
    }

    private double parsePrice(String p) {
        // Removes only ¥ and thousands commas; any other suffix, or null input, throws and yields
        // 0. Example: ¥1,200.50 gives 1200.5.
        try { return Double.parseDouble(p.replace("¥", "").replace(",", "").trim()); }
        catch (Exception e) { return 0; }
    }

    private String money(double v) {
        // Locale.CHINA fixes the decimal point whatever the device locale, and there are always
        // two decimals, so 24 shows as ¥24.00.
        return "¥" + String.format(Locale.CHINA, "%.2f", v);
    }

    private String currentSpec() {
        // 代练陪练：订单记下买家最终规格（按树行序「组名：选项」拼接）
        if (isDailian()) {
            StringBuilder b = new StringBuilder();
            try {
                // Reuses buyerSpecJson and reads it back, giving text such as G1：X · G2：Y; a parse
                // failure returns whatever was built so far.
                org.json.JSONArray arr = new org.json.JSONArray(buyerSpecJson());
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONArray pair = arr.optJSONArray(i);
                    if (pair == null) continue;
                    if (i > 0) b.append(" · ");
                    b.append(pair.optString(0, "")).append("：").append(pair.optString(1, ""));
                }
            } catch (Exception ignore) {}
            return b.toString();
        }
        if (goods.sku == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < goods.sku.length; d++) {
            // Listings without a spec tree list each SKU dimension as name：option, e.g. Term：B ·
            // Region：C.
            sb.append(goods.sku[d][0]).append("：").append(goods.sku[d][sel[d] + 1]);
            if (d != goods.sku.length - 1) sb.append(" · ");
        }
        return sb.toString();
    }

    // ===================== ⑪ 商品评价 =====================
    private LinearLayout commentCard() {
        LinearLayout c = card("商品评价");
        // 评论列表容器（动态加载）
        final LinearLayout list = TuTuUi.col(this);
        // A loading line that loadComments replaces once the request returns.
        list.addView(TuTuUi.tv(this, "加载中…", 12, 0xFF999999, false));
        c.addView(list);
        // 输入行：输入框 + 发送按钮
        LinearLayout bar = TuTuUi.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
        final EditText input = new EditText(this);
        input.setHint("说点什么…");
        input.setTextSize(12);
        input.setSingleLine(true);
        input.setBackground(TuTuUi.round(this, 0xFFF0F0F0, 16));
        input.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 6), TuTuUi.dp(this, 10), TuTuUi.dp(this, 6));
        bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView send = TuTuUi.tv(this, "发表", 12, 0xFFFFFFFF, true);
        send.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 14));
        send.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.leftMargin = TuTuUi.dp(this, 8);
        bar.addView(send, slp);
        final TuTuPlatDetailActivity act = this;
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String txt = input.getText().toString().trim();
                if (txt.length() == 0) { TuTuUi.toast(act, "请输入评论内容"); return; }
                final int uid = com.ixnerex.app.Session.getUserId(act);
                if (uid <= 0) { TuTuUi.toast(act, "请先登录"); return; }
                // Listings without a cloudId post their comments with goods id 0.
                final int gid = (goods.cloudId > 0) ? goods.cloudId : 0;
                new Thread(new Runnable() { @Override public void run() {
                    // A failure keeps the input's text and shows the server's message.
                    try {
                        final boolean ok = com.ixnerex.app.HttpApi.addComment(uid, gid, txt);
                        final String msg = com.ixnerex.app.Api.lastMsg();
                        act.runOnUiThread(new Runnable() { @Override public void run() {
                            if (!ok) { TuTuUi.toast(act, msg.length() > 0 ? msg : "评论失败，请重试"); return; }
                            input.setText("");
                            TuTuUi.toast(act, "评论成功");
                            // Success clears the input and reloads the same list container.
                            loadComments(list);
                        }});
                    } catch (Exception e) { e.printStackTrace(); }
                }}).start();
            }
        });
        c.addView(bar);

        // Runs on every render because render rebuilds this card each time.
        loadComments(list);
        return c;
    }

    private void loadComments(final LinearLayout list) {
        final int gid = (goods.cloudId > 0) ? goods.cloudId : 0;
        final Activity act = this;
        new Thread(new Runnable() { @Override public void run() {
            // listComments runs on a worker thread; a null result and an empty array both show the
            // empty-state text.
            final org.json.JSONArray arr = com.ixnerex.app.HttpApi.listComments(act, gid);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                list.removeAllViews();
                if (arr == null || arr.length() == 0) {
                    list.addView(TuTuUi.tv(act, "暂无评价，快来抢沙发~", 12, 0xFF999999, false));
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    LinearLayout row = TuTuUi.row(act);
                    row.setGravity(Gravity.TOP);
                    row.setPadding(0, TuTuUi.dp(act, 8), 0, TuTuUi.dp(act, 8));
                    // 头像（按序号轮换本地图）
                    ImageView av = new ImageView(act);
                    // Avatars cycle through six local images by row index, not by commenter.
                    av.setImageResource(TuTuImgs.av(i % 6));
                    av.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    av.setBackground(TuTuUi.round(act, 0xFF2B4C7E, 12));
                    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(TuTuUi.dp(act, 28), TuTuUi.dp(act, 28));
                    alp.rightMargin = TuTuUi.dp(act, 8);
                    row.addView(av, alp);
                    // 昵称 + 内容
                    LinearLayout body = TuTuUi.col(act);
                    body.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    // A missing nickname falls back to 匿名用户; create_time is shown as stored and
                    // only when present.
                    body.addView(TuTuUi.tv(act, o.optString("nickname", "匿名用户"), 12, 0xFF12324B, true));
                    body.addView(TuTuUi.tv(act, o.optString("content", ""), 12, 0xFF333333, false));
                    String ct = o.optString("create_time", "");
                    if (ct.length() > 0)
                        body.addView(TuTuUi.tv(act, ct, 10, 0xFF999999, false));
                    row.addView(body);
                    list.addView(row);
                }
            }});
        }}).start();
    }

    // ===================== ⑫ 相似商品 =====================
    private LinearLayout similarBox;

    private LinearLayout similarCard() {
        LinearLayout c = card("相似商品");
        // Rebound on every render; the loadSimilar callback reads the field when it runs, so it
        // fills the card that is current at that moment.
        similarBox = TuTuUi.col(this);
        similarBox.addView(TuTuUi.tv(this, "正在加载相似商品…", 12, 0xFF999999, false));
        c.addView(similarBox);
        return c;
    }

    /** 联网拉同板块/同游戏商品，过滤掉自身，取前 4 件做 2 列网格。 */
    private void loadSimilar() {
        final Activity act = this;
        // Listing fields are copied to finals before the worker thread starts.
        final String sec = goods.section;
        final String sub = goods.subType;
        final String game = goods.game;
        final String selfId = goods.id;
        new Thread(new Runnable() { @Override public void run() {
            java.util.List<Goods> all = Api.listGoods(act, sec, sub, game);
            final java.util.List<Goods> picked = new java.util.ArrayList<Goods>();
            if (all != null) {
                for (Goods g : all) {
                    if (g == null) continue;
                    // Self is excluded by id; at most four results are kept, in the order
                    // listGoods returns them.
                    if (selfId != null && selfId.equals(g.id)) continue;   // 排除自身
                    picked.add(g);
                    if (picked.size() >= 4) break;
                }
            }
            runOnUiThread(new Runnable() { @Override public void run() {
                // Returns when no similar card has been created.
                if (similarBox == null) return;
                similarBox.removeAllViews();
                if (picked.isEmpty()) {
                    similarBox.addView(TuTuUi.tv(act, "暂无相似商品", 12, 0xFF999999, false));
                    return;
                }
                // Items are laid out in pairs; the second item of each pair gets an 8dp left
                // margin.
                for (int i = 0; i < picked.size(); i += 2) {
                    LinearLayout row = TuTuUi.row(act);
                    row.addView(similarItem(picked.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
                    if (i + 1 < picked.size()) {
                        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1);
                        sp.leftMargin = TuTuUi.dp(act, 8);
                        row.addView(similarItem(picked.get(i + 1)), sp);
                    }
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                    rlp.topMargin = TuTuUi.dp(act, 8);
                    similarBox.addView(row, rlp);
                }
            }});
        }}).start();
    }

    /** 单个相似商品卡片：图 + 标题 + 价格，点击进入详情。 */
    private LinearLayout similarItem(final Goods g) {
        LinearLayout c = TuTuUi.col(this);
        c.setBackground(TuTuUi.round(this, 0xFFF7F9FA, 8));
        c.setPadding(TuTuUi.dp(this, 6), TuTuUi.dp(this, 6),
                TuTuUi.dp(this, 6), TuTuUi.dp(this, 6));
        ImageView iv = new ImageView(this);
        TuTuImgs.setGoods(iv, g);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        c.addView(iv, new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 90)));
        TextView t = TuTuUi.tv(this, g.title == null ? "" : g.title, 11, 0xFF12324B, false);
        t.setMaxLines(2);
        c.addView(t);
        TextView p = TuTuUi.tv(this, g.price == null ? "" : g.price, 13, 0xFFFF4D4F, true);
        c.addView(p);
        final TuTuPlatDetailActivity act = this;
        c.setOnClickListener(new View.OnClickListener() {
            // Opens a new detail activity for that listing's id on top of this one, which again
            // tries MockData before the network.
            @Override public void onClick(View v) { TuTuPlatDetailActivity.start(act, g.id); }
        });
        return c;
    }
}
