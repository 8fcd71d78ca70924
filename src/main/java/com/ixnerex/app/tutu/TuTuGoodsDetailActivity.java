/*
 * Builds, entirely in code, a detail page for one goods item and the ordering flow that starts
 * from it. onCreate resolves the item from the Intent's id, then stacks a banner, price and title,
 * a parameter table, a horizontal strip of darens, tabs and a tab body into a scroll view above a
 * fixed bottom bar. The buy button opens a bottom sheet built by showSkuDialog. Its pay button
 * goes to placeOrder directly when the model Session reports verified, and otherwise through
 * showVerifyDialog. placeOrder resolves a server goods id and a logged-in user id, then chains a
 * pay-way choice, a pay-password gate and a background Api.createOrder call whose result is shown
 * back on the UI thread.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.Api;
import com.ixnerex.app.Cloud;
import com.ixnerex.app.tutu.model.Daren;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;

/** 商品详情 + 下单弹窗 + 下单。 */
public class TuTuGoodsDetailActivity extends Activity {

    /**
     * Resolved once in onCreate and read afterwards by the banner, the order sheet and placeOrder;
     * the first-entry fallback there means later code finds it set.
     */
    private Goods goods;

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before the int cast; at density
     * 2.75, dp(14) is 38.5 + 0.5 = 39 px, while dp(240) is 660 + 0.5, truncated to 660.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Solid rounded background; the radius r is in dp and goes through dp() before use.
     */
    GradientDrawable round(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    /**
     * Diagonal top-left to bottom-right gradient from one palette in MockData.GRADS, picked by
     * wrapping gi with the modulo, so with four palettes gi 5 selects palette 1.
     */
    GradientDrawable grad(int gi, int r) {
        int[] pal = MockData.GRADS[gi % MockData.GRADS.length];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, pal); d.setCornerRadius(dp(r)); return d;
    }
    /**
     * Every text view in this class comes from here; sp is in scaled pixels, and bold swaps in the
     * default bold typeface, otherwise the platform default stays.
     */
    TextView tv(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t;
    }
    /**
     * Horizontal row that fills the parent width and wraps its height; -1 and -2 are MATCH_PARENT
     * and WRAP_CONTENT, the same shorthand used in every LayoutParams below.
     */
    LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setLayoutParams(new LinearLayout.LayoutParams(-1,-2)); return r; }

    /**
     * The id travels in the Intent, so each page (also one recreated after the process was
     * killed) shows the goods it was opened for.
     */
    private String goodsId;
    /**
     * Stores the id under the key "id", which onCreate reads back.
     */
    public static void start(Context ctx, String id){ ctx.startActivity(new Intent(ctx, TuTuGoodsDetailActivity.class).putExtra("id", id)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        goodsId = getIntent().getStringExtra("id");
        // The loop never breaks, so with duplicate ids the last match wins; a missing or null id
        // matches nothing, since equals(null) is false.
        for (Goods x : MockData.goods()) if (x.id.equals(goodsId)) goods = x;
        // An unknown id falls back to the first goods entry instead of closing the page.
        if (goods == null) goods = MockData.goods().get(0);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(0xFFF5F7FA);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout.LayoutParams because ScrollView is a FrameLayout; the column wraps its
        // height so it can grow past the screen and scroll, while setFillViewport stretches it
        // when it is shorter.
        sv.addView(col, new FrameLayout.LayoutParams(-1,-2));

        // banner 240
        FrameLayout bn = new FrameLayout(this); bn.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(240)));
        // The image fills the 240dp banner; CENTER_CROP scales it to cover and trims overflow
        // instead of letterboxing.
        ImageView img = new ImageView(this); img.setImageResource(TuTuImgs.goods(goods.imgIdx)); img.setScaleType(ImageView.ScaleType.CENTER_CROP); bn.addView(img, new FrameLayout.LayoutParams(-1,-1));
        // The back glyph just finishes the activity, returning to whichever screen started it.
        TextView back=tv("‹",26,0xFFFFFFFF,true); back.setPadding(dp(12),dp(6),dp(12),dp(6)); back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        FrameLayout.LayoutParams blp=new FrameLayout.LayoutParams(-2,-2); blp.leftMargin=dp(6); blp.topMargin=dp(6); bn.addView(back, blp);
        // The share glyph is pinned to the top end corner and has no click listener.
        TextView share=tv("↗",20,0xFFFFFFFF,true); FrameLayout.LayoutParams slp=new FrameLayout.LayoutParams(-2,-2); slp.gravity=Gravity.END|Gravity.TOP; slp.rightMargin=dp(14); slp.topMargin=dp(12); bn.addView(share,slp);
        col.addView(bn);

        // info
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setBackgroundColor(0xFFFFFFFF); info.setPadding(dp(14),dp(12),dp(14),dp(12));
        LinearLayout pr=row(); pr.setGravity(Gravity.BOTTOM); pr.addView(tv(goods.price,24,0xFFFF4D4F,true));
        TextView unit=tv(goods.unit,12,0xFF999999,false); LinearLayout.LayoutParams ulp=new LinearLayout.LayoutParams(-2,-2); ulp.leftMargin=dp(2); pr.addView(unit,ulp);
        // Weight 1 with zero width lets the sold count take all space left after price and unit.
        pr.addView(tv("  "+goods.sold,11,0xFF999999,false), new LinearLayout.LayoutParams(0,-2,1));
        info.addView(pr);
        info.addView(tv(goods.title,15,0xFF1A2233,true));
        LinearLayout mr=row(); mr.setPadding(0,dp(6),0,0);
        TextView cpc=tv(MockData.cfg("TuTuGoodsDetailActivity_S1"),10,0xFF0E7A63,false); cpc.setBackground(round(0x140E9F8E,6)); cpc.setPadding(dp(6),dp(3),dp(6),dp(3)); mr.addView(cpc);
        info.addView(mr);
        col.addView(info);

        // 参数 rows
        String[] k = {"分类","平台","包卡","难度","选图方式"};
        // Uses params[0..3] plus a fixed fifth value; when params is null or shorter than four,
        // each value cell repeats its own key label, e.g. params of length 3 shows "分类" in both
        // columns of the first row.
        String[] v = (goods.params!=null && goods.params.length>=4) ? new String[]{goods.params[0],goods.params[1],goods.params[2],goods.params[3],"打手选图"} : new String[]{"分类","平台","包卡","难度","选图方式"};
        // Keys and values are both five long, matching the loop bound.
        for (int i=0;i<5;i++){
            LinearLayout r=row(); r.setGravity(Gravity.CENTER_VERTICAL); r.setBackgroundColor(0xFFFFFFFF); r.setPadding(dp(14),dp(11),dp(14),dp(11));
            r.addView(tv(k[i],12,0xFF999999,false), new LinearLayout.LayoutParams(dp(64),-2));
            r.addView(tv(v[i],12,0xFF1A2233,true), new LinearLayout.LayoutParams(0,-2,1));
            r.addView(tv("›",14,0xFFCCCCCC,false));
            col.addView(r);
            // Dividers follow only the first four rows, so none sits under the last parameter row;
            // each is inset 14dp at the start to line up with the row text.
            if (i<4){ View d=new View(this); d.setBackgroundColor(0xFFF0F0F0); LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(-1,dp(1)); dlp.leftMargin=dp(14); col.addView(d,dlp); }
        }

        // 打手介绍 row
        LinearLayout dr=row(); dr.setGravity(Gravity.CENTER_VERTICAL); dr.setBackgroundColor(0xFFFFFFFF); dr.setPadding(dp(14),dp(12),dp(14),dp(12));
        dr.addView(tv("打手介绍",13,0xFF1A2233,true), new LinearLayout.LayoutParams(0,-2,1)); dr.addView(tv("›",14,0xFFCCCCCC,false)); col.addView(dr);

        // darens 横滑
        HorizontalScrollView hs=new HorizontalScrollView(this); hs.setBackgroundColor(0xFFFFFFFF);
        LinearLayout darenRow=row(); darenRow.setPadding(dp(14),0,dp(14),dp(12));
        // One card per daren from MockData.darens(); the horizontal scroll view lets the row
        // exceed the screen width, and an empty list leaves just the padded empty row.
        for (Daren d : MockData.darens()){
            LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER); c.setBackground(round(0xFFF5F7FA,10)); c.setPadding(dp(8),dp(8),dp(8),dp(8));
            ImageView av=new ImageView(this); av.setImageResource(TuTuImgs.av(d.imgIdx)); av.setScaleType(ImageView.ScaleType.CENTER_CROP); c.addView(av,new LinearLayout.LayoutParams(dp(64),dp(64)));
            c.addView(tv(d.name,10,0xFF1A2233,true));
            TextView va=tv("▶ "+d.voice,8,0xFF0E9F8E,true); va.setBackground(round(0x140E9F8E,8)); va.setPadding(dp(5),dp(1),dp(5),dp(1)); c.addView(va);
            LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(-2,-2); cl.rightMargin=dp(8); darenRow.addView(c,cl);
        }
        hs.addView(darenRow); col.addView(hs);

        // tabs
        final String[] tabs={"商品","评价","玩法介绍","下单须知","售后保障"};
        LinearLayout tabRow=row(); tabRow.setBackgroundColor(0xFFFFFFFF); tabRow.setPadding(dp(14),dp(10),dp(14),0);
        // Kept in an array so each click listener can restyle all five tabs, not only its own.
        final TextView[] tvTabs=new TextView[5];
        for(int i=0;i<5;i++){
            // idx copies i because the anonymous listener can only capture effectively final
            // locals.
            final int idx=i; TextView t=tv(tabs[i],12,0xFF666666,false); t.setPadding(0,0,dp(16),dp(10)); tvTabs[i]=t;
            t.setOnClickListener(new View.OnClickListener(){
                // Highlights only the clicked tab (dark color, bold) and resets the other four to
                // gray and normal weight.
                public void onClick(View v){ for(int j=0;j<5;j++){ boolean on=j==idx; tvTabs[j].setTextColor(on?0xFF12324B:0xFF666666); tvTabs[j].setTypeface(Typeface.defaultFromStyle(on?Typeface.BOLD:Typeface.NORMAL)); } }
            });
            tabRow.addView(t);
        }
        // Tab 2 starts highlighted, matching the 玩法介绍 body that is built right after.
        tvTabs[2].setTextColor(0xFF12324B); tvTabs[2].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        col.addView(tabRow);

        // tab content (玩法介绍)
        LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setBackgroundColor(0xFFFFFFFF); content.setPadding(dp(14),dp(4),dp(14),dp(14));
        content.addView(tv("玩法介绍",14,0xFF12324B,true));
        content.addView(tv(goods.desc,12,0xFF555555,false));
        LinearLayout p1=new LinearLayout(this); p1.setOrientation(LinearLayout.VERTICAL); p1.setGravity(Gravity.CENTER); p1.setBackground(round(0xFF10243A,10)); p1.setPadding(dp(14),dp(14),dp(14),dp(14));
        LinearLayout.LayoutParams p1lp=new LinearLayout.LayoutParams(-1,-2); p1lp.topMargin=dp(10); p1.setLayoutParams(p1lp);
        p1.addView(tv("六小时畅玩",12,0xFFFFD166,true)); p1.addView(tv("1288 R",26,0xFFFFD166,true)); p1.addView(tv(MockData.cfg("TuTuGoodsDetailActivity_S2"),10,0xB0FFFFFF,false)); p1.addView(tv(MockData.cfg("TuTuGoodsDetailActivity_S3"),10,0xB0FFFFFF,false));
        content.addView(p1);
        LinearLayout p2=new LinearLayout(this); p2.setOrientation(LinearLayout.VERTICAL); p2.setGravity(Gravity.CENTER); p2.setBackground(round(0xFF3A2A10,10)); p2.setPadding(dp(14),dp(14),dp(14),dp(14));
        LinearLayout.LayoutParams p2lp=new LinearLayout.LayoutParams(-1,-2); p2lp.topMargin=dp(8); p2.setLayoutParams(p2lp);
        p2.addView(tv("十小时畅玩",12,0xFFFFD166,true)); p2.addView(tv("1988 R",26,0xFFFFD166,true)); p2.addView(tv(MockData.cfg("TuTuGoodsDetailActivity_S4"),10,0xB0FFFFFF,false)); p2.addView(tv(MockData.cfg("TuTuGoodsDetailActivity_S5"),10,0xB0FFFFFF,false));
        content.addView(p2);
        content.addView(tv(MockData.cfg("TuTuGoodsDetailActivity_S6"),11,0xFF555555,false));
        content.addView(tv(MockData.cfg("TuTuGoodsDetailActivity_S7"),11,0xFFB02A20,false));
        col.addView(content);

        // bottom bar
        LinearLayout bb=row(); bb.setGravity(Gravity.CENTER_VERTICAL); bb.setBackgroundColor(0xFFFFFFFF); bb.setPadding(dp(14),dp(8),dp(14),dp(12));
        bb.addView(tv("🏪\n俱乐部",10,0xFF666666,false));
        bb.addView(tv("🎧\n客服",10,0xFF666666,false));
        bb.addView(tv("☆\n收藏",10,0xFF666666,false));
        TextView buy=tv("立即下单",15,0xFFFFFFFF,true); buy.setBackground(round(0xFF10243A,22)); buy.setGravity(Gravity.CENTER); buy.setPadding(dp(26),dp(10),dp(26),dp(10));
        LinearLayout.LayoutParams blp2=new LinearLayout.LayoutParams(0,-2,1); blp2.leftMargin=dp(14); bb.addView(buy,blp2);
        // 立即下单 → SKU 弹窗
        buy.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ showSkuDialog(); }});

        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the scroll view all height the bottom bar does not use, so
        // the bar stays pinned at the screen bottom while the content scrolls.
        root.addView(sv, new LinearLayout.LayoutParams(-1,0,1));
        root.addView(bb);
        setContentView(root);
    }

    /** 下单弹窗：商品、服务内容、增值服务，支付前校验实名。 */
    private void showSkuDialog() {
        // Built fresh on every buy tap; final so the close and pay listeners can dismiss it.
        final Dialog dlg = new Dialog(this);
        // Has to run before setContentView, which happens near the end of this method.
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Rounded white sheet through TuTuUi.round, which takes the context as an argument, unlike
        // this class's own round helper.
        root.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 20)); root.setPadding(dp(14), dp(14), dp(14), dp(16));

        // 头部：标题 + 关闭
        LinearLayout head = row(); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(tv("平台保障计划监管中", 13, 0xFF0E7A63, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView x = tv("✕", 14, 0xFF999999, false); x.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ dlg.dismiss(); }}); head.addView(x);
        root.addView(head);

        // 商品行（图+价+数量）
        LinearLayout pr = row(); pr.setGravity(Gravity.CENTER_VERTICAL); pr.setPadding(0, dp(10), 0, 0);
        ImageView gi = new ImageView(this); gi.setImageResource(TuTuImgs.goods(goods.imgIdx)); gi.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(dp(72), dp(56)); glp.rightMargin = dp(10); pr.addView(gi, glp);
        LinearLayout price = new LinearLayout(this); price.setOrientation(LinearLayout.VERTICAL);
        price.addView(tv("实付：" + goods.price, 16, 0xFFFF4D4F, true));
        price.addView(tv("选择优惠券 ›", 10, 0xFF0E9F8E, false));
        pr.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
        pr.addView(tv("－  1  ＋", 13, 0xFF666666, false));
        root.addView(pr);

        // 服务内容
        root.addView(sectionTitle("服务内容(2)"));
        // Each skuItem has zero width and weight 1, so the two options split the row equally; only
        // the first is passed sel=true and drawn highlighted.
        LinearLayout svc = row(); svc.addView(skuItem("一对一/小时", "¥48", true)); svc.addView(skuItem("一对二/小时", "¥168", false)); root.addView(svc);

        // 增值服务
        root.addView(sectionTitle("增值服务(6)"));
        // Six label/price pairs, all "¥0", each turned into one skuRow in declaration order.
        String[][] vc = {{MockData.cfg("TuTuGoodsDetailActivity_S8"), "¥0"}, {MockData.cfg("TuTuGoodsDetailActivity_S9"), "¥0"}, {MockData.cfg("TuTuGoodsDetailActivity_S10"), "¥0"}, {MockData.cfg("TuTuGoodsDetailActivity_S11"), "¥0"}, {MockData.cfg("TuTuGoodsDetailActivity_S12"), "¥0"}, {MockData.cfg("TuTuGoodsDetailActivity_S13"), "¥0"}};
        for (String[] c : vc) root.addView(skuRow(c[0], c[1]));

        TextView notice = tv(MockData.cfg("TuTuGoodsDetailActivity_S14"), 11, 0xFFFF7A45, false);
        notice.setBackground(round(0x1AFF7A45, 6)); notice.setPadding(dp(8), dp(6), dp(8), dp(6));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2); nlp.topMargin = dp(10); root.addView(notice, nlp);

        TextView pay = tv("立即支付 " + goods.price, 15, 0xFFFFFFFF, true); pay.setBackground(round(0xFF10243A, 10));
        pay.setGravity(Gravity.CENTER); pay.setPadding(0, dp(12), 0, dp(12));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2); plp.topMargin = dp(12); root.addView(pay, plp);
        // 立即支付：已实名直接下单，否则先弹实名认证框
        pay.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dlg.dismiss(); if (Session.isVerified()) placeOrder(); else showVerifyDialog(); } });

        // Wrapped in a ScrollView so all of the sheet stays reachable when it is taller than the
        // screen.
        ScrollView sv = new ScrollView(this); sv.addView(root);
        dlg.setContentView(sv);
        // The guard skips styling when no window is returned; full width, wrap height, bottom
        // gravity and a transparent window background make the dialog a bottom sheet that shows
        // root's rounded corners.
        if (dlg.getWindow() != null) { dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dlg.getWindow().setGravity(Gravity.BOTTOM); dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
        dlg.show();
    }
    /**
     * Full-width section heading with a 12dp top margin.
     */
    private TextView sectionTitle(String s){ TextView t=tv(s,13,0xFF1A2233,true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(12); t.setLayoutParams(lp); return t; }
    /**
     * One service option card; sel switches the background tint and the label color, and makes the
     * label bold.
     */
    private View skuItem(String label, String price, boolean sel) {
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(round(sel?0x140E9F8E:0xFFF5F7FA, 8)); r.setPadding(dp(12),dp(10),dp(12),dp(10));
        r.addView(tv(label,12,sel?0xFF0E7A63:0xFF1A2233,sel));
        TextView p=tv(price,13,0xFFFF4D4F,true); LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(-2,-2); plp.leftMargin=dp(10); r.addView(p,plp);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.rightMargin=dp(8); r.setLayoutParams(lp); return r;
    }
    /**
     * The single-line label has weight 1, which pushes the price to the end of the row.
     */
    private View skuRow(String label, String price) {
        LinearLayout r=row(); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0,dp(7),0,0);
        TextView l=tv(label,11,0xFF555555,false); l.setSingleLine(); r.addView(l, new LinearLayout.LayoutParams(0,-2,1));
        r.addView(tv(price,12,0xFF999999,false)); return r;
    }
    /**
     * Opens the shared verify dialog from TuTuUi and hands it placeOrder as the Runnable for its
     * confirm action.
     */
    private void showVerifyDialog(){ TuTuUi.showVerify(this, "实名认证", MockData.cfg("TuTuGoodsDetailActivity_S15"), "核验并下单", new Runnable(){ public void run(){ placeOrder(); } }); }

    /** 下单：传服务端商品 id（cloudId 优先，回退映射），成功后跳订单列表。 */
    private void placeOrder(){
        // A cloudId above zero is used as the server id directly; zero or less leaves sid at 0 for
        // the mapping below.
        int sid = (goods != null && goods.cloudId > 0) ? goods.cloudId : 0;
        // 兜底：cloudId 缺失时用本地 id 映射取服务端商品 id
        if (sid <= 0 && goods != null){ Integer mapped = Cloud.GOODS_ID.get(goods.id); if (mapped != null) sid = mapped; }
        if (sid <= 0) { Toast.makeText(this, MockData.cfg("TuTuGoodsDetailActivity_S16"), Toast.LENGTH_SHORT).show(); return; }
        // 必须先登录后再下单
        final int uid = com.ixnerex.app.Session.getUserId(this);
        if (uid <= 0){ Toast.makeText(this, "请先登录后再下单", Toast.LENGTH_SHORT).show(); return; }
        // ctx and serverId are final copies so the nested anonymous classes can capture them.
        final Activity ctx = this;
        final int serverId = sid;
        // 选支付方式 → 验证支付密码 → 下单
        PayWayDialog.show(ctx, "", new PayWayDialog.OnPayWaySelected(){
            @Override public void onSelected(final String payWay){
                PayPwd.gate(ctx, new Runnable(){ @Override public void run(){
                    Toast.makeText(ctx, "正在下单…", Toast.LENGTH_SHORT).show();
                    // The network call runs on a new plain thread to keep the UI thread free, and
                    // results are posted back with runOnUiThread because toasts and starting
                    // activities belong on the UI thread.
                    new Thread(new Runnable(){ public void run(){
                        int oid = Api.createOrder(ctx, serverId, uid, "", payWay);
                        // Read right after createOrder on the same worker thread, so it holds the
                        // message from this call.
                        String msg = Api.lastMsg();
                        runOnUiThread(new Runnable(){ public void run(){
                            // Any positive order id counts as success; 0 or less shows the server
                            // message when it is non-empty, and otherwise a configured fallback
                            // text.
                            if (oid > 0) {
                                // 下单成功，跳订单列表
                                Toast.makeText(ctx, MockData.cfg("TuTuGoodsDetailActivity_S17"), Toast.LENGTH_SHORT).show();
                                TuTuOrderListActivity.start(ctx);
                            } else {
                                Toast.makeText(ctx, msg.length()>0?msg:MockData.cfg("TuTuGoodsDetailActivity_S18"), Toast.LENGTH_SHORT).show();
                            }
                        }});
                    }}).start();
                }});
            }
        });
    }

    /**
     * Labeled single-line input row: a 72dp label column, then an EditText with weight 1, no
     * background and a light gray hint. Only the row is returned, so a caller reaches the EditText
     * as the row's second child.
     */
    private View field(String k, String hint) {
        LinearLayout r = row(); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, dp(12), 0, 0);
        r.addView(tv(k,12,0xFF1A2233,false), new LinearLayout.LayoutParams(dp(72), -2));
        EditText et = new EditText(this); et.setHint(hint); et.setHintTextColor(0xFFBBBBBB); et.setTextSize(12); et.setBackgroundColor(0); et.setSingleLine();
        r.addView(et, new LinearLayout.LayoutParams(0,-2,1)); return r;
    }
}
