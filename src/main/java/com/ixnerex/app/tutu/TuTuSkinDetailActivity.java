/*
 * Renders one goods listing as a scrollable page of cards and drives buying it. onCreate takes the
 * goods from MockData.findGoods when it is found locally; otherwise it shows a loading page,
 * fetches the goods on a worker thread and builds on the UI thread. buildDetail assembles the
 * title bar, anchor bar, card column and bottom bar. Every card reads the shared goods field, and
 * anchors, the banner views and similarBox are filled in for later taps and callbacks. Seller
 * stats, similar goods and order calls run on plain threads and post results back with
 * runOnUiThread. Buying goes through placeOrder, which branches into a SKU page, a direct
 * need-order, or a pay-way dialog followed by PayPwd.gate and the order call.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品详情页：详情区用 WebView 渲染后台 HTML 富文本；轮播优先显示上传图。
 */
public class TuTuSkinDetailActivity extends Activity {

    /**
     * Page count used when the goods has no uploaded banner images; with 4, the built-in images
     * cycle through labels 1/4 to 4/4.
     */
    private static final int BANNER_COUNT = 4;

    /**
     * Passes the goods id under the extra key "id", which onCreate reads back; similar-goods tiles
     * reopen this activity through the same entry point.
     */
    public static void start(Context c, String goodsId) {
        Intent i = new Intent(c, TuTuSkinDetailActivity.class);
        i.putExtra("id", goodsId);
        c.startActivity(i);
    }

    /**
     * Set once, either from the local lookup or from the cloud reply, before buildDetail runs;
     * every card builder and click handler dereferences it without a null check.
     */
    private Goods goods;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout similarBox;
    private ImageView banner;
    private TextView bannerPage;
    private LinearLayout bottomBar;
    /**
     * Stays null until buildDetail creates it, which is why onDestroy checks it before removing
     * callbacks.
     */
    private Runnable autoFlip;
    /** 顶部锚点栏点哪里定位到对应卡片。 */
    private final View[] anchors = new View[5];
    /**
     * Shared by the auto-flip runnable and the banner tap; both advance it modulo bannerCount(),
     * so it stays between 0 and bannerCount() - 1.
     */
    private int bannerIdx = 0;
    /**
     * Bound to the main looper, so the banner flips posted here run on the UI thread and may touch
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** SKU 选规格弹窗当前选中的索引与数量。 */
    private int selSkuIdx = 0;
    private int selQty = 1;
    /**
     * Kept so the confirm button can close the SKU sheet before the pay-way dialog opens.
     */
    private Dialog skuDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        // A local hit builds the page synchronously and skips the network call entirely.
        goods = MockData.findGoods(id);   // 优先本地
        if (goods != null) { buildDetail(); return; }
        // 本地没有 → 走云端加载
        loadCloudThenBuild(id);
    }

    /** 云端拉取商品详情；成功后渲染，失败提示并返回。 */
    private void loadCloudThenBuild(final String id) {
        // Placeholder layout shown while loading; buildDetail later calls setContentView again,
        // which replaces this tree.
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "商品详情"));
        TextView tip = TuTuUi.tv(this, "正在加载商品…", 13, 0xFF999999, false);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, TuTuUi.dp(this, 80), 0, TuTuUi.dp(this, 80));
        // Height 0 with weight 1 lets the tip take all space under the title bar, so the centred
        // text sits mid-screen.
        root.addView(tip, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        final Context c = this;
        // Api.goodsDetail runs on a worker thread, and its result is handed back to the UI thread
        // before any view is touched.
        new Thread(new Runnable() {
            @Override public void run() {
                final Goods g = Api.goodsDetail(c, id);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A page left before the reply builds nothing, so no flip is posted after
                        // onDestroy.
                        if (isDestroyed()) return;
                        // A null reply is treated as a missing or delisted item; the page toasts
                        // and closes instead of building.
                        if (g == null) {
                            TuTuUi.toast(c, "商品不存在或已下架");
                            finish();
                        } else {
                            // goods must be assigned before buildDetail, because every card
                            // builder reads it.
                            goods = g;
                            buildDetail();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the whole page; the frame (anchor bar, scroll, bottom bar) is attached first and the
     * cards are then appended to content, which later methods read through the stored fields.
     */
    private void buildDetail() {
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "商品详情"));
        root.addView(anchorBar());

        scroll = new ScrollView(this);
        // fillViewport makes a short card column still stretch to the full scroll height.
        scroll.setFillViewport(true);
        content = TuTuUi.col(this);
        scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the space between the anchor bar and
        // the bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        bottomBar = TuTuUi.row(this);
        bottomBar.setBackgroundColor(Color.WHITE);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 6),
                TuTuUi.dp(this, 8), TuTuUi.dp(this, 6));
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);

        // Anchor slots follow the order of the names in anchorBar: 0 banner, 1 detail, 2 notice, 3
        // flow, 4 similar; the price, group and shop cards have no tab.
        anchors[0] = bannerCard();
        content.addView(anchors[0]);
        content.addView(priceCard());
        anchors[1] = detailCard();
        content.addView(anchors[1]);
        content.addView(groupCard());
        anchors[2] = noticeCard();
        content.addView(anchors[2]);
        anchors[3] = flowCard();
        content.addView(anchors[3]);
        content.addView(shopCard());
        anchors[4] = similarCard();
        content.addView(anchors[4]);

        // showBanner needs banner and bannerPage, which bannerCard created just above.
        renderBottom();
        showBanner();
        autoFlip = new Runnable() {
            @Override public void run() {
                // Wraps around, e.g. with 3 uploaded images the index goes 0, 1, 2, 0.
                bannerIdx = (bannerIdx + 1) % bannerCount();
                showBanner();
                // Re-posts itself, so one posted runnable keeps flipping every 3.5 seconds until
                // onDestroy removes it.
                handler.postDelayed(this, 3500);
            }
        };
        handler.postDelayed(autoFlip, 3500);
        // Must run after similarCard, since the reply fills similarBox, which that card creates.
        loadSimilar();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending flip so it cannot touch views once the activity is gone.
        if (autoFlip != null) handler.removeCallbacks(autoFlip);
        super.onDestroy();
    }

    // ---------- 顶部锚点栏 ----------
    private LinearLayout anchorBar() {
        // Builds five equal-width tabs; each tab scrolls to the card stored at the same index in
        // anchors.
        LinearLayout bar = TuTuUi.row(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 8),
                TuTuUi.dp(this, 8), TuTuUi.dp(this, 8));
        String[] names = {"商品", "详情", "交易须知", "交易流程", "相似商品"};
        for (int i = 0; i < names.length; i++) {
            TextView t = TuTuUi.tv(this, names[i], 12, 0xFF555555, false);
            t.setGravity(Gravity.CENTER);
            // The loop index is copied to a final local so each listener keeps its own slot.
            final int idx = i;
            t.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // anchors is filled only after this bar exists, so the null checks cover a tap
                    // that arrives before buildDetail has finished; getTop is measured inside
                    // content, the scroll child, so it equals the scroll offset of that card.
                    if (anchors[idx] != null && scroll != null)
                        scroll.smoothScrollTo(0, anchors[idx].getTop());
                }
            });
            // Width 0 with weight 1 splits the bar evenly among the five labels.
            bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return bar;
    }

    // ---------- 顶部轮播：真实上传图优先 ----------
    private LinearLayout bannerCard() {
        // Stores banner and bannerPage in fields so showBanner and the timer can update them
        // later.
        LinearLayout card = TuTuUi.col(this);
        FrameLayout fl = new FrameLayout(this);
        banner = new ImageView(this);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fl.addView(banner, new FrameLayout.LayoutParams(-1, -1));
        // Initial label only; showBanner overwrites it with the real index and total.
        bannerPage = TuTuUi.tv(this, "1/4", 11, Color.WHITE, true);
        bannerPage.setBackground(TuTuUi.round(this, 0x77000000, 12));
        bannerPage.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 3),
                TuTuUi.dp(this, 10), TuTuUi.dp(this, 3));
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-2, -2);
        plp.gravity = Gravity.END | Gravity.BOTTOM;
        plp.rightMargin = TuTuUi.dp(this, 12);
        plp.bottomMargin = TuTuUi.dp(this, 12);
        fl.addView(bannerPage, plp);
        // A tap advances one page; it does not reset the 3.5 s timer, so the next auto flip may
        // follow sooner.
        fl.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bannerIdx = (bannerIdx + 1) % bannerCount();
                showBanner();
            }
        });
        card.addView(fl, new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 230)));
        return card;
    }

    /**
     * Uses the number of uploaded banner images when there are any, else the built-in count of 4.
     */
    private int bannerCount() {
        if (goods == null || goods.bannerImages == null || goods.bannerImages.isEmpty()) return BANNER_COUNT;
        return goods.bannerImages.size();
    }

    /**
     * Picks one of three sources: uploaded images, the goods' http main image for page 0, or
     * built-in pictures.
     */
    private void showBanner() {
        if (banner == null || goods == null) return;
        int total = bannerCount();
        if (goods.bannerImages != null && !goods.bannerImages.isEmpty()) {
            // The modulo keeps the lookup inside the list even if the index and list size ever
            // disagree.
            String u = goods.bannerImages.get(bannerIdx % goods.bannerImages.size());
            // Relative paths go through TuTuImgs.absUrl; a null or empty entry leaves the previous
            // image on screen.
            if (u != null && u.length() > 0)
                TuTuImgs.loadUrl(banner, u.startsWith("http") ? u : TuTuImgs.absUrl(u));
        } else if (bannerIdx == 0 && goods.imgUri != null && goods.imgUri.startsWith("http")) {
            // 无轮播图时首张用商品网络主图，其余用内置素材
            TuTuImgs.loadUrl(banner, goods.imgUri);
        } else {
            // Offsets the built-in picture by the goods' own index, e.g. imgIdx 4 on page 3 gives
            // (4 + 3) % 6 = 1.
            banner.setImageResource(TuTuImgs.goods((goods.imgIdx + bannerIdx) % 6));
        }
        // Shown one-based, e.g. bannerIdx 0 with 4 pages reads "1/4".
        bannerPage.setText((bannerIdx + 1) + "/" + total);
    }

    // ---------- 价格 + 标题 + 标签 ----------
    private LinearLayout priceCard() {
        LinearLayout c = whiteCard();
        LinearLayout price = TuTuUi.row(this);
        price.setGravity(Gravity.CENTER_VERTICAL);
        // A null price is shown as ¥0 rather than crashing the label.
        price.addView(TuTuUi.tv(this, goods.price == null ? "¥0" : goods.price, 24, 0xFFFF4D4F, true));
        // formatRate drops a zero fraction, e.g. 98.0 prints "98%" and 97.46 prints "97.5%".
        TextView sold = TuTuUi.tv(this, "  " + goods.soldCount + "销量  ·  "
                + formatRate(goods.dealRate) + "%成交率", 11, 0xFF999999, false);
        sold.setGravity(Gravity.END);
        price.addView(sold, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(price);

        // The id is prefixed with "ZY"; a null title leaves just the prefixed id.
        TextView title = TuTuUi.tv(this, "ZY" + goods.id + "  " + (goods.title == null ? "" : goods.title),
                15, 0xFF1A2233, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = TuTuUi.dp(this, 8);
        c.addView(title, tp);

        LinearLayout tags = TuTuUi.row(this);
        tags.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        // 标签：取商品 fineType（按分类动态，如 点券充值/皮肤专区/求购皮肤），为空时退化到 subType
        String tag1 = (goods.fineType != null && goods.fineType.length() > 0) ? goods.fineType
                : (goods.subType == null ? "道具" : goods.subType);
        // The first tag varies by goods; the other three are fixed text.
        String[] tagStr = {tag1, "签约卖家", "2小时内发货", "10分钟咨询响应"};
        for (String s : tagStr) {
            TextView t = TuTuUi.tv(this, s, 10, 0xFF0E9F8E, false);
            t.setBackground(TuTuUi.round(this, 0xFFEAF7F5, 4));
            t.setPadding(TuTuUi.dp(this, 6), TuTuUi.dp(this, 2),
                    TuTuUi.dp(this, 6), TuTuUi.dp(this, 2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(this, 6);
            tags.addView(t, lp);
        }
        c.addView(tags);
        return wrapSection(c);
    }

    // ---------- 商品详情（按分类动态字段 + HTML 富文本） ----------
    private LinearLayout detailCard() {
        LinearLayout c = whiteCard();
        c.addView(sectionTitle("商品详情"));

        // 按分类动态显示：皮肤/点券/装备道具及对应求购 → 游戏名称/账号类型 + 充值类型/到账时间（道具为交易类型）；
        // 其他分类 → 商品类型/商品编号/所属游戏/规格参数。
        String fine = goods.fineType == null ? "" : goods.fineType;
        // These six fine types show game and account fields; every other type takes the generic
        // branch below.
        boolean needGame = "皮肤专区".equals(fine) || "点券充值".equals(fine) || "装备道具".equals(fine)
                || "求购皮肤".equals(fine) || "求购点券".equals(fine) || "求购道具".equals(fine);
        if (needGame) {
            c.addView(kvRow("游戏名称", goods.game == null ? "" : goods.game));
            c.addView(kvRow("账号类型", goods.accountType == null ? "" : goods.accountType));
            // Item types, selling or buying, show a trade type in place of recharge type and
            // arrival time.
            if ("装备道具".equals(fine) || "求购道具".equals(fine)) {
                // 道具无充值类型/到账时间，仅显示交易类型
                c.addView(kvRow("交易类型", goods.tradeType == null ? "" : goods.tradeType));
            } else {
                c.addView(kvRow("充值类型", goods.rechargeType == null ? "" : goods.rechargeType));
                String aFrom = goods.arriveFrom == null ? "" : goods.arriveFrom;
                String aTo = goods.arriveTo == null ? "" : goods.arriveTo;
                // Both ends empty gives an empty value; otherwise both are printed, e.g. from "5"
                // and to "30" reads 从 5 分钟到 30 分钟, and a missing end is printed as blank.
                String arrive = (aFrom.length() > 0 || aTo.length() > 0)
                        ? ("从 " + aFrom + " 分钟到 " + aTo + " 分钟") : "";
                c.addView(kvRow("到账时间", arrive));
            }
        } else {
            // 其他分类：显示 商品类型 / 商品编号 / 所属游戏 / 规格参数
            String sub = (goods.fineType != null && goods.fineType.length() > 0) ? goods.fineType
                    : (goods.subType == null ? "道具" : goods.subType);
            c.addView(kvRow("商品类型", "道具 / " + sub));
            // The number carries the same "ZY" prefix as the title; the copy hint is label text
            // with no click handler here.
            c.addView(kvRow("商品编号", "ZY" + goods.id + "  （点击复制）"));
            c.addView(kvRow("所属游戏", goods.game == null ? "" : goods.game));
            // attrs rows are key/value pairs; a row that is null, shorter than two, or has an
            // empty key is skipped, and a null value prints as empty.
            if (goods.attrs != null && goods.attrs.length > 0) {
                // 规格参数表
                TextView ps = TuTuUi.tv(this, "规格参数", 12, 0xFF0E9F8E, true);
                LinearLayout.LayoutParams psp = new LinearLayout.LayoutParams(-1, -2);
                psp.topMargin = TuTuUi.dp(this, 10);
                c.addView(ps, psp);
                for (String[] a : goods.attrs) {
                    if (a != null && a.length >= 2 && a[0] != null && a[0].length() != 0)
                        c.addView(kvRow(a[0], a[1] == null ? "" : a[1]));
                }
            } else if (goods.specText != null && goods.specText.length() > 0) {
                // The free-text spec is shown only when there are no attrs rows.
                c.addView(kvRow("规格说明", goods.specText));   // 无 attrs 时回落说明文
            }
        }

        // 商品介绍：HTML 富文本走 WebView 渲染
        TextView introS = TuTuUi.tv(this, "商品介绍", 12, 0xFF0E9F8E, true);
        LinearLayout.LayoutParams isp = new LinearLayout.LayoutParams(-1, -2);
        isp.topMargin = TuTuUi.dp(this, 12);
        c.addView(introS, isp);
        // A WebView is created only for non-blank HTML; otherwise the intro goes straight to
        // images.
        if (goods.introHtml != null && goods.introHtml.trim().length() > 0) {
            WebView web = new WebView(this);
            // JavaScript stays off and a plain WebViewClient is set, so link taps load inside this
            // view rather than opening another app.
            web.getSettings().setJavaScriptEnabled(false);
            web.getSettings().setDefaultTextEncodingName("utf-8");
            web.setBackgroundColor(Color.TRANSPARENT);
            web.setWebViewClient(new WebViewClient());
            String html = "<!DOCTYPE html><html><head><meta charset='utf-8'/><style>"
                    + "html,body{margin:0;padding:0;}body{font-size:15px;line-height:1.6;color:#333;}"
                    + "</style></head><body>" + goods.introHtml + "</body></html>";
            // The HTML is wrapped in a page with a fixed font and zero margins; with a null base
            // URL there is no site for relative links to resolve against.
            web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            // The height comes from the tag-stripped text length, e.g. 300 characters gives 300 +
            // 40 = 340 dp, 10 characters gives 50 and is raised to the 80 minimum, and the result
            // is capped at 1600 dp.
            int est = Math.max(80, (int) (goods.introHtml.replaceAll("<[^>]+>", "").length() / 22.0 * 22.0) + 40);
            c.addView(web, new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, Math.min(est, 1600))));
        }

        // 默认只显示前 2 项；点「展开全部」切换显示其余内容。
        final List<View> introViews = new ArrayList<View>();
        // Uploaded detail images add one view each; null or empty URLs are skipped.
        if (goods.detailImages != null && !goods.detailImages.isEmpty()) {
            for (String u : goods.detailImages) {
                if (u != null && u.length() != 0) {
                    ImageView iv = new ImageView(this);
                    String abs = u;
                    // Non-http paths are turned into absolute URLs before loading.
                    if (!abs.startsWith("http")) abs = TuTuImgs.absUrl(abs);
                    TuTuImgs.loadUrl(iv, abs);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.setAdjustViewBounds(true);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                    p.topMargin = TuTuUi.dp(this, 8);
                    c.addView(iv, p);
                    introViews.add(iv);
                }
            }
        } else {
            // Fallback intro: three built-in pictures, each followed by a caption read from config
            // by key, which gives six toggled views.
            String[] introText = {MockData.cfg("TuTuSkinDetailActivity_S2"), MockData.cfg("TuTuSkinDetailActivity_S3"), MockData.cfg("TuTuSkinDetailActivity_S4")};
            for (int i = 0; i < 3; i++) {
                ImageView iv = new ImageView(this);
                // 无介绍图时用内置素材兜底
                iv.setImageResource(TuTuImgs.goods((goods.imgIdx + i + 1) % 6));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setAdjustViewBounds(true);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                p.topMargin = TuTuUi.dp(this, 8);
                c.addView(iv, p);
                TextView tv = TuTuUi.tv(this, introText[i], 12, 0xFF666666, false);
                c.addView(tv);
                introViews.add(iv);
                introViews.add(tv);
            }
        }

        final TextView more = TuTuUi.tv(this, "展开全部  ∨", 12, 0xFF0E9F8E, false);
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, TuTuUi.dp(this, 10), 0, TuTuUi.dp(this, 4));
        // A one-element array lets the anonymous listener flip the state, since a captured local
        // must be final.
        final boolean[] expanded = {false};
        // With the six fallback views, the first picture and its caption stay visible and the rest
        // start hidden.
        for (int i = 0; i < introViews.size(); i++)
            introViews.get(i).setVisibility(i < 2 ? View.VISIBLE : View.GONE);
        // The toggle is added only when something is hidden, e.g. exactly two detail images get no
        // expand link.
        if (introViews.size() > 2) {
            c.addView(more);
            more.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Each tap inverts the state and re-applies visibility to every collected
                    // view.
                    expanded[0] = !expanded[0];
                    for (int i = 0; i < introViews.size(); i++)
                        introViews.get(i).setVisibility(
                                (expanded[0] || i < 2) ? View.VISIBLE : View.GONE);
                    more.setText(expanded[0] ? "收起  ∧" : "展开全部  ∨");
                }
            });
        }
        return wrapSection(c);
    }

    // ---------- 用户交流群 ----------
    private LinearLayout groupCard() {
        LinearLayout c = whiteCard();
        c.addView(sectionTitle("用户交流群"));
        // A null game falls back to the generic word for game in the group name.
        c.addView(kvRow((goods.game == null ? "游戏" : goods.game) + "微信交流群", "点击添加"));
        return wrapSection(c);
    }

    // ---------- 交易须知 ----------
    private LinearLayout noticeCard() {
        LinearLayout c = whiteCard();
        c.addView(sectionTitle("交易须知"));
        // Four notice texts come from config keys and are numbered 1 to 4 in array order.
        String[] ns = {MockData.cfg("TuTuSkinDetailActivity_S5"), MockData.cfg("TuTuSkinDetailActivity_S6"),
                MockData.cfg("TuTuSkinDetailActivity_S7"), MockData.cfg("TuTuSkinDetailActivity_S8")};
        for (int i = 0; i < ns.length; i++) {
            TextView t = TuTuUi.tv(this, (i + 1) + ". " + ns[i], 12, 0xFF666666, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(this, 6);
            c.addView(t, lp);
        }
        return wrapSection(c);
    }

    // ---------- 交易流程 ----------
    private LinearLayout flowCard() {
        LinearLayout c = whiteCard();
        c.addView(sectionTitle("交易流程"));
        LinearLayout row = TuTuUi.row(this);
        row.setPadding(0, TuTuUi.dp(this, 10), 0, TuTuUi.dp(this, 4));
        String[] names = {"下单", "双方确认", "发货", "收货确认", "完成"};
        for (int i = 0; i < names.length; i++) {
            // Five step columns share the row equally, each with a numbered circle above its
            // label.
            LinearLayout col = TuTuUi.col(this);
            col.setGravity(Gravity.CENTER);
            TextView num = TuTuUi.tv(this, String.valueOf(i + 1), 12, 0xFFFFFFFF, true);
            num.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 20));
            num.setGravity(Gravity.CENTER);
            col.addView(num, new LinearLayout.LayoutParams(TuTuUi.dp(this, 32), TuTuUi.dp(this, 32)));
            TextView l = TuTuUi.tv(this, names[i], 10, 0xFF555555, false);
            l.setGravity(Gravity.CENTER);
            l.setPadding(0, TuTuUi.dp(this, 5), 0, 0);
            col.addView(l);
            row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        }
        c.addView(row);
        return wrapSection(c);
    }

    // ---------- 店铺信息 ----------
    private LinearLayout shopCard() {
        // Publisher identity decides the card title and whether the shop entry is offered.
        String identity = (goods.pubIdentity != null && goods.pubIdentity.length() > 0)
                ? goods.pubIdentity : "";
        // An empty identity becomes 商家 whether or not clubBadge is set, so it lands on the default
        // merchant title below.
        if (identity.length() == 0) identity = (goods.clubBadge != null && goods.clubBadge.length() > 0) ? "商家" : "商家";
        // 个人玩家 / 个人打手：不进店铺，标题改玩家信息/打手信息、无入口
        boolean personal = "普通玩家".equals(identity) || "个人打手".equals(identity);
        String shopTitle;
        if ("普通玩家".equals(identity)) shopTitle = "玩家信息";
        else if ("个人打手".equals(identity)) shopTitle = "打手信息";
        else if ("打手工作室".equals(identity)) shopTitle = "工作室店铺信息";
        else shopTitle = "商家店铺信息";
        LinearLayout c = whiteCard();
        c.addView(sectionTitle(shopTitle));
        LinearLayout row = TuTuUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(this);
        // The avatar is a built-in image chosen by imgIdx % 6.
        av.setImageResource(TuTuImgs.av(goods.imgIdx % 6));
        row.addView(av, new LinearLayout.LayoutParams(TuTuUi.dp(this, 44), TuTuUi.dp(this, 44)));
        LinearLayout meta = TuTuUi.col(this);
        meta.setPadding(TuTuUi.dp(this, 10), 0, 0, 0);
        // An empty club name is replaced by a config text.
        meta.addView(TuTuUi.tv(this, (goods.clubName != null && goods.clubName.length() > 0)
                ? goods.clubName : MockData.cfg("TuTuSkinDetailActivity_S9"), 14, 0xFF1A2233, true));
        meta.addView(TuTuUi.tv(this, MockData.cfg("TuTuSkinDetailActivity_S10"), 11, 0xFF999999, false));
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        // The entry reads clubName and publisherId at tap time and opens the club home for that
        // pair.
        if (!personal) {
            TextView go = TuTuUi.tv(this, "进入店铺 ›", 12, 0xFF0E9F8E, true);
            // 进商家/工作室首页（按 商家名 + 发布者id 聚合）
            final Context ctx = this;
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    TuTuClubHomeActivity.start(ctx, goods.clubName, goods.publisherId);
                }
            });
            row.addView(go);
        }
        c.addView(row);

        LinearLayout stats = TuTuUi.row(this);
        stats.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 2));
        // 先渲染占位（--），再用后端数据覆盖
        String[][] stat = {
                {"--", "在售商品"}, {"--", "累计销量"}, {"--", "近30日成交率"},
                {"--", "平均发货时长"}, {"--", "咨询响应时长"}};
        // Slot order matches the five labels and the first five columns of the seller-info row
        // copied in below.
        final TextView[] vals = new TextView[5];
        for (int i = 0; i < stat.length; i++) {
            LinearLayout col = TuTuUi.col(this);
            col.setGravity(Gravity.CENTER);
            vals[i] = TuTuUi.tv(this, stat[i][0], 13, 0xFF1A2233, true);
            col.addView(vals[i]);
            TextView l = TuTuUi.tv(this, stat[i][1], 9, 0xFF999999, false);
            l.setGravity(Gravity.CENTER);
            l.setPadding(0, TuTuUi.dp(this, 3), 0, 0);
            col.addView(l);
            stats.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        }
        c.addView(stats);

        // 拉卖家统计，覆盖占位
        if (goods.publisherId > 0) {
            final int pid = goods.publisherId;
            new Thread(new Runnable() {
                @Override public void run() {
                    final List<String[]> r = HttpApi.sellerInfo(pid);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The reply must have a first row with at least five values; anything
                            // else leaves the placeholders.
                            if (r == null || r.isEmpty() || r.get(0).length < 5) return;
                            String[] d = r.get(0);
                            // Copies columns 0 to 4 into the five stat labels in order.
                            for (int i = 0; i < 5; i++) vals[i].setText(d[i]);
                        }
                    });
                }
            }).start();
        }
        return wrapSection(c);
    }

    // ---------- 相似商品（同游戏，两列网格） ----------
    private LinearLayout similarCard() {
        LinearLayout c = whiteCard();
        c.addView(sectionTitle("相似商品"));
        // Kept in a field so loadSimilar's callback can replace the loading text.
        similarBox = TuTuUi.col(this);
        similarBox.addView(TuTuUi.tv(this, "正在加载相似商品…", 12, 0xFF999999, false));
        c.addView(similarBox);
        return wrapSection(c);
    }

    /** 从云端拉同游戏的皮肤道具，剔除自己取前 4 个做两列网格。 */
    private void loadSimilar() {
        // Fetches goods on a worker thread and fills similarBox with up to four of them on the UI
        // thread.
        final Context c = this;
        // A null game is sent as an empty string.
        final String game = goods.game == null ? "" : goods.game;
        new Thread(new Runnable() {
            @Override public void run() {
                // The category is fixed to 皮肤道具, so the list is filtered by game within that
                // category, whatever the current goods' type.
                final List<Goods> all = Api.listGoods(c, "皮肤道具", "", game);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Guards against the box not existing when the reply arrives.
                        if (similarBox == null) return;
                        similarBox.removeAllViews();
                        List<Goods> picks = new ArrayList<Goods>();
                        if (all != null)
                            for (Goods g : all) {
                                if (g == null) continue;
                                // Skips the current goods by id and stops once four picks are
                                // collected.
                                if (goods.id != null && goods.id.equals(g.id)) continue;
                                picks.add(g);
                                if (picks.size() >= 4) break;
                            }
                        // An empty or null reply shows a no-similar-goods text instead of the
                        // grid.
                        if (picks.isEmpty()) {
                            similarBox.addView(TuTuUi.tv(c, "暂无相似商品", 12, 0xFF999999, false));
                            return;
                        }
                        // Picks are laid out two per row, e.g. three picks give rows [0, 1] and
                        // [2], where the lone weighted tile stretches across its row.
                        for (int i = 0; i < picks.size(); i += 2) {
                            LinearLayout rowL = TuTuUi.row(c);
                            rowL.addView(similarItem(picks.get(i)),
                                    new LinearLayout.LayoutParams(0, -2, 1));
                            if (i + 1 < picks.size()) {
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
                                p.leftMargin = TuTuUi.dp(c, 8);
                                rowL.addView(similarItem(picks.get(i + 1)), p);
                            }
                            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                            rp.topMargin = TuTuUi.dp(c, 8);
                            similarBox.addView(rowL, rp);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one tile; a tap opens a new detail page for that item on top of this one.
     */
    private LinearLayout similarItem(final Goods item) {
        LinearLayout col = TuTuUi.col(this);
        col.setBackground(TuTuUi.round(this, 0xFFF7F9FA, 8));
        col.setPadding(TuTuUi.dp(this, 6), TuTuUi.dp(this, 6),
                TuTuUi.dp(this, 6), TuTuUi.dp(this, 6));
        ImageView iv = new ImageView(this);
        // TuTuImgs.setGoods chooses the tile image from the item.
        TuTuImgs.setGoods(iv, item);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        col.addView(iv, new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 90)));
        TextView t = TuTuUi.tv(this, item.title == null ? "" : item.title, 11, 0xFF1A2233, false);
        t.setMaxLines(2);
        col.addView(t);
        col.addView(TuTuUi.tv(this, item.price != null ? item.price : "", 13, 0xFFFF4D4F, true));
        final Context c = this;
        col.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TuTuSkinDetailActivity.start(c, item.id); }
        });
        return col;
    }

    // ---------- 底部栏：左 收藏/聊一聊 + 右 立即购买 ----------
    private void renderBottom() {
        // Clears and rebuilds the whole bar, which lets the favourite handler redraw the heart by
        // calling this again.
        bottomBar.removeAllViews();
        // 收藏：已收藏实心红心，未收藏空心心
        boolean fav = MockData.isFav(goods.id);
        TextView heart = TuTuUi.tv(this, fav ? "♥\n已收藏" : "♡\n收藏", 11,
                fav ? 0xFFFF4D4F : 0xFF666666, false);
        heart.setGravity(Gravity.CENTER);
        heart.setPadding(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12), 0);
        final Context c = this;
        heart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // After toggling, the state is read back to choose the toast, so the message
                // matches the stored result.
                MockData.toggleFav(goods);
                TuTuUi.toast(c, MockData.isFav(goods.id) ? "已加入收藏" : "已取消收藏");
                renderBottom();
            }
        });
        bottomBar.addView(heart);
        // 聊一聊：聊天图标 + 文字
        LinearLayout service = new LinearLayout(this);
        service.setOrientation(LinearLayout.VERTICAL);
        service.setGravity(Gravity.CENTER);
        service.setPadding(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12), 0);
        ImageView chat = new ImageView(this);
        chat.setImageResource(R.drawable.ic_chat_green);
        service.addView(chat, new LinearLayout.LayoutParams(TuTuUi.dp(this, 16), TuTuUi.dp(this, 16)));
        TextView tv = TuTuUi.tv(this, "聊一聊", 11, 0xFF07C160, true);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.topMargin = TuTuUi.dp(this, 3);
        service.addView(tv, tl);
        // 私聊发布商品的商家；有发布者id(publisherId)时带商品信息，否则按商家名
        service.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Falls back to the word for seller when the club name is empty.
                String sh = goods.clubName != null && goods.clubName.length() > 0
                        ? goods.clubName : "卖家";
                if (goods.publisherId > 0) {
                    double pv = 0;
                    // Strips everything but digits and dots, e.g. "¥12.50" becomes 12.5; a null
                    // price or an unparsable leftover such as "1.2.3" leaves pv at 0.
                    try { pv = Double.parseDouble(goods.price.replaceAll("[^0-9.]", "")); }
                    catch (Exception ignored) { }
                    TuTuChatActivity.startWithGoods(c, sh, goods.publisherId,
                            goods.title, pv, goods.imgUri);
                } else {
                    TuTuChatActivity.start(c, sh);
                }
            }
        });
        bottomBar.addView(service);

        // The weighted empty view pushes the buy button to the right edge.
        View sp = new View(this);
        bottomBar.addView(sp, new LinearLayout.LayoutParams(0, 0, 1));

        TextView buy = TuTuUi.tv(this, "立即购买", 15, 0xFFFFFFFF, true);
        buy.setBackground(TuTuUi.round(this, 0xFFFF4D4F, 22));
        buy.setGravity(Gravity.CENTER);
        buy.setPadding(TuTuUi.dp(this, 24), TuTuUi.dp(this, 11),
                TuTuUi.dp(this, 24), TuTuUi.dp(this, 11));
        buy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { placeOrder(); }
        });
        bottomBar.addView(buy, new LinearLayout.LayoutParams(-2, -2));
    }

    /** 立即购买：有规格进选规格页；需求单直接接单；其余选支付方式后下单。 */
    private void placeOrder() {
        // 优先取云端数值 id（cloudId），否则尝试把 id 解析为数字
        int serverId = 0;
        // Prefers the positive cloudId; otherwise tries the string id, e.g. "1024" gives 1024
        // while "abc" stays 0 and stops with a toast.
        if (goods.cloudId > 0) serverId = goods.cloudId;
        if (serverId <= 0) {
            try { serverId = Integer.parseInt(goods.id); } catch (Exception ignored) { }
        }
        if (serverId <= 0) { TuTuUi.toast(this, MockData.cfg("TuTuSkinDetailActivity_S11")); return; }
        // 已锁定的商品不可下单
        if (goods.lockStatus == 1) {
            TuTuUi.toast(this, MockData.cfg("TuTuSkinDetailActivity_S12")); return;
        }
        // A user id of 0 or less is treated as not logged in.
        final int uid = Session.getUserId(this);
        if (uid <= 0) { TuTuUi.toast(this, "请先登录后再下单"); return; }
        final int sid = serverId;
        final Context c = this;
        // Need-order documents are marked by docType 需求单 and skip payment in the no-SKU path.
        final boolean needOrder = "需求单".equals(goods.docType);
        // 有规格（SKU）→ 进入选规格页，规格列表以 JSON 传入
        if (goods.skus != null && !goods.skus.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (Goods.Sku s : goods.skus) {
                JSONObject o = new JSONObject();
                try {
                    o.put("id", s.id); o.put("name", s.name); o.put("price", s.price);
                    o.put("stock", s.stock); o.put("image", s.image == null ? "" : s.image);
                } catch (Exception ignored) { }
                arr.put(o);
            }
            // 同时传入是否为需求单
            TuTuSkuSelectActivity.start(this, sid, uid,
                    goods.title == null ? "" : goods.title,
                    goods.imgUri == null ? "" : goods.imgUri,
                    arr.toString(), needOrder);
            return;
        }
        // 需求单无规格：直接接单
        if (needOrder) {
            // A need-order without SKUs goes straight to the order call.
            doNeedOrderNoSku(c, sid, uid);
            return;
        }
        // 无规格：选择支付方式后下单
        PayWayDialog.show(this, "", new PayWayDialog.OnPayWaySelected() {
            @Override public void onSelected(final String payWay) { doPayAndOrder(c, sid, uid, payWay); }
        });
    }

    /** 需求单直接接单（不经支付密码）。 */
    private void doNeedOrderNoSku(final Context c, final int sid, final int uid) {
        // Accepts the order directly: createOrder is called with an empty string and the balance
        // pay way, with no PayPwd.gate step.
        TuTuUi.toast(c, "正在接单…");
        new Thread(new Runnable() {
            @Override public void run() {
                final int oid = Api.createOrder(c, sid, uid, "", "余额");
                // The server message is read on the worker thread right after the call and shown
                // on failure, with a default text when it is empty.
                final String msg = Api.lastMsg();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (oid > 0) {
                            TuTuUi.toast(c, "接单成功，等待发单者付款");
                            // Success opens the order list on top of this page.
                            TuTuOrderListActivity.start(c);
                        } else {
                            TuTuUi.toast(c, msg.length() > 0 ? msg : "接单失败，请重试");
                        }
                    }
                });
            }
        }).start();
    }

    /** 弹出「选择规格、数量」弹窗，选完走付款方式选择→下单。 */
    private void showSkuDialog(final Context c, final int sid, final int uid) {
        // Starts on the first SKU with quantity 1; refresh reads goods.skus.get(selSkuIdx), so the
        // list must be non-empty.
        selSkuIdx = 0; selQty = 1;
        LinearLayout root = TuTuUi.col(c);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(TuTuUi.dp(c, 16), TuTuUi.dp(c, 16), TuTuUi.dp(c, 16), TuTuUi.dp(c, 16));

        // 顶部：商品图 + 当前选中规格的价格/库存
        LinearLayout head = TuTuUi.row(c);
        final ImageView thumb = new ImageView(c);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(TuTuUi.round(c, 0xFFEEF2F5, 8));
        head.addView(thumb, new LinearLayout.LayoutParams(TuTuUi.dp(c, 78), TuTuUi.dp(c, 78)));
        LinearLayout hcol = TuTuUi.col(c);
        hcol.setPadding(TuTuUi.dp(c, 10), 0, 0, 0);
        final TextView tTitle = TuTuUi.tv(c, "", 15, 0xFF333333, true);
        final TextView tPrice = TuTuUi.tv(c, "", 18, 0xFFFF4D4F, true);
        final TextView tStock = TuTuUi.tv(c, "", 12, 0xFF999999, false);
        hcol.addView(tTitle); hcol.addView(tPrice); hcol.addView(tStock);
        head.addView(hcol, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(head);

        // 数量选择器
        LinearLayout qr = TuTuUi.row(c);
        qr.setPadding(0, TuTuUi.dp(c, 14), 0, TuTuUi.dp(c, 8));
        TextView ql = TuTuUi.tv(c, "购买数量", 13, 0xFF333333, true);
        qr.addView(ql, new LinearLayout.LayoutParams(TuTuUi.dp(c, 76), -2));
        final TextView minus = TuTuUi.tv(c, "－", 18, 0xFF666666, true);
        minus.setBackground(TuTuUi.round(c, 0xFFF0F0F0, 6));
        minus.setPadding(TuTuUi.dp(c, 14), 0, TuTuUi.dp(c, 14), 0);
        final TextView qty = TuTuUi.tv(c, "1", 15, 0xFF333333, true);
        qty.setGravity(Gravity.CENTER);
        qty.setPadding(TuTuUi.dp(c, 12), 0, TuTuUi.dp(c, 12), 0);
        final TextView plus = TuTuUi.tv(c, "＋", 18, 0xFF666666, true);
        plus.setBackground(TuTuUi.round(c, 0xFFF0F0F0, 6));
        plus.setPadding(TuTuUi.dp(c, 14), 0, TuTuUi.dp(c, 14), 0);
        qr.addView(minus); qr.addView(qty); qr.addView(plus);
        root.addView(qr);

        // 规格列表
        root.addView(TuTuUi.tv(c, "规格", 13, 0xFF333333, true));
        final LinearLayout specList = TuTuUi.col(c);
        root.addView(specList);

        // 确认购买
        final TextView confirm = TuTuUi.tv(c, "", 16, 0xFFFFFFFF, true);
        confirm.setBackground(TuTuUi.round(c, 0xFFFF4D4F, 22));
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(0, TuTuUi.dp(c, 12), 0, TuTuUi.dp(c, 12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = TuTuUi.dp(c, 14);
        root.addView(confirm, clp);

        // 刷新视图：当前规格信息、数量、实付金额与单列规格列表
        final Runnable[] refreshHolder = new Runnable[1];
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                Goods.Sku cur = goods.skus.get(selSkuIdx);
                tTitle.setText(cur.name);
                tPrice.setText("¥" + String.format("%.2f", cur.price));
                tStock.setText("库存 " + cur.stock + " 件");
                if (cur.image != null && cur.image.length() > 0)
                    TuTuImgs.loadUrl(thumb, cur.image);
                else if (goods.imgUri != null && goods.imgUri.length() > 0)
                    TuTuImgs.loadUrl(thumb, goods.imgUri);
                else thumb.setImageResource(TuTuImgs.goods(0));
                // Clamps the quantity to stock, e.g. quantity 5 with stock 3 becomes 3, and stock
                // 0 gives max(1, 0) = 1.
                if (selQty > cur.stock) selQty = Math.max(1, cur.stock);
                qty.setText(String.valueOf(selQty));
                // The amount is unit price times quantity, e.g. 12.5 × 3 shows 实付 37.50 元.
                double amt = cur.price * selQty;
                confirm.setText("实付 " + String.format("%.2f", amt) + " 元");
                // The list is rebuilt on every refresh so the highlight follows the current
                // selection.
                specList.removeAllViews();
                for (int i = 0; i < goods.skus.size(); i++) {
                    final int ii = i; final Goods.Sku s = goods.skus.get(i);
                    TextView sv = TuTuUi.tv(c, s.name + "  ¥" + String.format("%.2f", s.price)
                            + (s.stock <= 0 ? " (售罄)" : ""), 13,
                            ii == selSkuIdx ? Color.WHITE : 0xFF555555, ii == selSkuIdx);
                    // A sold-out row gets the grey fill even when selected, though its text still
                    // uses the selected colours.
                    sv.setBackground(TuTuUi.round(c, s.stock <= 0 ? 0xFFE0E0E0
                            : (ii == selSkuIdx ? 0xFFFF6A3D : 0xFFF0F0F0), 10));
                    sv.setPadding(TuTuUi.dp(c, 12), TuTuUi.dp(c, 9),
                            TuTuUi.dp(c, 12), TuTuUi.dp(c, 9));
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
                    slp.bottomMargin = TuTuUi.dp(c, 6);
                    sv.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Sold-out rows refuse the tap; picking another SKU resets the
                            // quantity to 1.
                            if (s.stock <= 0) { TuTuUi.toast(c, "该规格已售罄"); return; }
                            selSkuIdx = ii; selQty = 1; refreshHolder[0].run();
                        }
                    });
                    specList.addView(sv, slp);
                }
            }
        };
        refreshHolder[0] = refresh;
        minus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Quantity never goes below 1.
                if (selQty > 1) { selQty--; refresh.run(); }
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Goods.Sku cur = goods.skus.get(selSkuIdx);
                // Quantity cannot go past the current SKU's stock; at the limit a toast shows the
                // stock count.
                if (selQty < cur.stock) { selQty++; refresh.run(); }
                else TuTuUi.toast(c, "不能超过该规格库存（" + cur.stock + "件）");
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Goods.Sku cur = goods.skus.get(selSkuIdx);
                // Confirm re-checks stock because the sheet opens on index 0 even when that SKU is
                // sold out.
                if (cur.stock <= 0) { TuTuUi.toast(c, "该规格已售罄"); return; }
                // The sheet is closed first so the pay-way dialog is not stacked over it.
                if (skuDialog != null) skuDialog.dismiss();
                PayWayDialog.show(TuTuSkinDetailActivity.this,
                        "¥" + String.format("%.2f", cur.price * selQty),
                        new PayWayDialog.OnPayWaySelected() {
                            @Override public void onSelected(final String payWay) {
                                // The SKU id and quantity are read when the pay way is picked, not
                                // when confirm was tapped.
                                doPayAndOrderSku(c, sid, uid,
                                        goods.skus.get(selSkuIdx).id, selQty, payWay);
                            }
                        });
            }
        });

        // Fills the header, quantity, amount and list once before the dialog is shown.
        refresh.run();
        // A titleless dialog anchored to the bottom at full width, with a transparent window so
        // the white root defines the sheet.
        Dialog dialog = new Dialog(c, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        // Stored so the confirm handler can dismiss this dialog.
        skuDialog = dialog;
    }

    /** 规格下单：经支付密码关卡后走带 skuId+qty 的下单。 */
    private void doPayAndOrderSku(final Context c, final int sid, final int uid,
                                  final int skuId, final int qty, final String payWay) {
        // The order request sits inside the runnable handed to PayPwd.gate, so it starts only when
        // the gate runs it; the request then runs on a worker thread.
        PayPwd.gate(this, new Runnable() {
            @Override public void run() {
                TuTuUi.toast(c, "正在下单…");
                new Thread(new Runnable() {
                    @Override public void run() {
                        final int oid = Api.createOrderSku(c, sid, uid, skuId, qty, payWay);
                        final String msg = Api.lastMsg();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (oid > 0) {
                                    TuTuUi.toast(c, "下单成功");
                                    TuTuOrderListActivity.start(c);
                                } else {
                                    TuTuUi.toast(c, msg.length() > 0 ? msg : "下单失败");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Whole numbers print without decimals, e.g. 98.0 → "98"; others get one decimal, e.g. 97.46 →
     * "97.5".
     */
    private static String formatRate(double r) {
        if (r == Math.rint(r)) return String.valueOf((long) r);
        return String.format("%.1f", r);
    }

    /** 经支付密码关卡后下单，按所选支付方式。 */
    private void doPayAndOrder(final Context c, final int sid, final int uid,
                               final String payWay) {
        // Same gate-then-thread flow as the SKU variant, but calls createOrder with the chosen pay
        // way and takes its success and fallback texts from config keys.
        PayPwd.gate(this, new Runnable() {
            @Override public void run() {
                TuTuUi.toast(c, "正在下单…");
                new Thread(new Runnable() {
                    @Override public void run() {
                        // 把所选支付方式传给服务端
                        final int oid = Api.createOrder(c, sid, uid, "", payWay);
                        final String msg = Api.lastMsg();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (oid > 0) {
                                    TuTuUi.toast(c, MockData.cfg("TuTuSkinDetailActivity_S13"));
                                    TuTuOrderListActivity.start(c);
                                } else {
                                    TuTuUi.toast(c, msg.length() > 0 ? msg
                                            : MockData.cfg("TuTuSkinDetailActivity_S14"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    // ---------- helpers ----------
    private LinearLayout whiteCard() {
        // White column with 12 dp padding that every card builds on.
        LinearLayout c = TuTuUi.col(this);
        c.setBackgroundColor(Color.WHITE);
        c.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12),
                TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        return c;
    }

    /**
     * Adds an 8 dp gap above each card; the anchors store these wrappers, so scrolling targets
     * include the gap.
     */
    private LinearLayout wrapSection(LinearLayout inner) {
        LinearLayout wrap = TuTuUi.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = TuTuUi.dp(this, 8);
        wrap.addView(inner, lp);
        return wrap;
    }

    /**
     * Bold 15 sp heading with 6 dp below it, used at the top of each card.
     */
    private TextView sectionTitle(String s) {
        TextView t = TuTuUi.tv(this, s, 15, 0xFF1A2233, true);
        t.setPadding(0, 0, 0, TuTuUi.dp(this, 6));
        return t;
    }

    /**
     * Key column fixed at 96 dp so values line up across rows; the value takes the rest of the
     * width.
     */
    private LinearLayout kvRow(String k, String v) {
        LinearLayout row = TuTuUi.row(this);
        row.setPadding(0, TuTuUi.dp(this, 5), 0, TuTuUi.dp(this, 5));
        row.addView(TuTuUi.tv(this, k, 12, 0xFF999999, false),
                new LinearLayout.LayoutParams(TuTuUi.dp(this, 96), -2));
        row.addView(TuTuUi.tv(this, v, 12, 0xFF333333, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }
}
