/*
 * Builds a coin recharge screen entirely in code. It shows a balance card filled by a background
 * request, a two-column grid of amount tiers read from config with a built-in fallback list, a
 * free-form amount field, a choice between two payment methods and a submit button. Selection
 * state lives in one-element arrays (sel, paySel) that the click listeners, the text watcher and
 * submit all share, and a tier index of -1 means the typed amount is in use. Every selection
 * change ends in updateGoBtn, which refreshes the button label. submit checks the amount and the
 * login before handing off to TuTuPayHelper, and the balance is reloaded after a successful
 * payment and on every resume.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;

/**
 * 掌易币充值：余额卡 → 金额档位（rechargeTiers 配置驱动，含自定义金额）→ 支付方式（微信/支付宝）→ 立即充值。
 * 支付走 TuTuPayHelper（需已登录）。
 */
public class TuTuRechargeActivity extends Activity {
    /**
     * coinBalTv is replaced by loadBalance results, and goBtn's label is rewritten by updateGoBtn
     * after every selection change.
     */
    private TextView coinBalTv, goBtn;
    private EditText customEt;

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuRechargeActivity.class));
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; e.g. 10dp at
     * density 2.75 gives 27.5 + 0.5 = 28.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    GradientDrawable round(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
    }
    /**
     * Returns a detached TextView; the size is in sp, and bold switches to the default bold
     * typeface.
     */
    TextView tv(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t;
    }
    /**
     * Horizontal row with match_parent width (-1) and wrap_content height (-2).
     */
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return l; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7FA);

        LinearLayout bar = row(); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFFFFFFFF); bar.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView back = tv("‹", 22, 0xFF12324B, true); back.setPadding(dp(12), dp(6), dp(12), dp(6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        bar.addView(back);
        bar.addView(tv("掌易币充值", 17, 0xFF12324B, true));
        // Zero-size spacer with weight 1 that takes the leftover width and pushes the records link
        // to the right edge.
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        TextView recs = tv("充值记录", 12, 0xFF0E9F8E, true); recs.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Kept so anonymous listeners can pass the activity as a Context.
        final TuTuRechargeActivity a = this;
        recs.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { TuTuFundRecordsActivity.start(a, "recharge"); } });
        bar.addView(recs);
        root.addView(bar);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(12), dp(12), dp(12), dp(16));

        // 余额卡
        LinearLayout balCard = new LinearLayout(this); balCard.setOrientation(LinearLayout.VERTICAL); balCard.setBackground(round(0xFFFFF6D9, 12)); balCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        balCard.addView(tv("💰 掌易币余额", 12, 0xFFB8860B, true));
        coinBalTv = tv("…", 28, 0xFFB8860B, true);
        balCard.addView(coinBalTv);
        // Rate description comes from config and defaults to empty text.
        balCard.addView(tv(MockData.cfg("coinRateDesc", ""), 10, 0xFFB8860B, false));
        body.addView(balCard);

        body.addView(tv("选择充值金额", 14, 0xFF12324B, true));
        String[][] tiers = MockData.cfgRows("rechargeTiers");
        // Each tier row is {price, description}, and only index 0 is parsed later. The fallback
        // also covers an empty config, so T always has at least one row.
        if (tiers == null || tiers.length <= 0) tiers = new String[][]{{"10","100掌易币"},{"50","500掌易币"},{"100","1000掌易币"},{"200","2000掌易币"},{"500","5000掌易币"},{"1000","10000掌易币"}};
        final String[][] T = tiers;
        final View[] cards = new View[T.length];
        // Single-element array so listeners can change it; the default is the second tier when
        // more than one exists, otherwise the first.
        final int[] sel = {T.length > 1 ? 1 : 0};
        // Two cards per row; e.g. 5 tiers make rows 0, 1 and 2, and the inner loop breaks at idx
        // 5, leaving the last row with one card.
        for (int rIdx = 0; rIdx * 2 < T.length; rIdx++) {
            LinearLayout rr = row();
            for (int c = 0; c < 2; c++) {
                int idx = rIdx * 2 + c;
                if (idx >= T.length) break;
                View t = tierCard(T[idx][0], T[idx][1], idx == sel[0]);
                cards[idx] = t;
                rr.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
                // Only the left card's params are replaced, adding an 8dp gap, while the right
                // card keeps plain weight-1 params.
                if (c == 0) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.rightMargin = dp(8); t.setLayoutParams(lp); }
            }
            body.addView(rr);
        }
        // 自定义金额
        customEt = new EditText(this); customEt.setHint("自定义金额（元）");
        customEt.setTextSize(14); customEt.setTextColor(0xFF12324B); customEt.setHintTextColor(0xFFBBBBBB);
        // Digits plus a decimal point, so values like 12.5 can be typed.
        customEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        customEt.setBackground(roundStroke(0xFFFFFFFF, 10, 0xFFE0E4EA));
        customEt.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams ecl = new LinearLayout.LayoutParams(-1, -2); ecl.topMargin = dp(8); customEt.setLayoutParams(ecl);
        body.addView(customEt);

        customEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a2) {} public void onTextChanged(CharSequence s, int i, int c, int a2) {}
            public void afterTextChanged(Editable s) {
                // Any text clears the tier selection (sel = -1). Emptying the field restores the
                // default tier, not the one clicked before.
                if (s.length() > 0) { sel[0] = -1; for (View v : cards) setCardSel(v, false); updateGoBtn(T, -1); }
                else { sel[0] = T.length > 1 ? 1 : 0; for (int j = 0; j < cards.length; j++) setCardSel(cards[j], j == sel[0]); updateGoBtn(T, sel[0]); }
            }
        });

        for (int i = 0; i < cards.length; i++) {
            final int idx = i;
            cards[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The field is cleared before sel is set, so any reset the watcher makes runs
                // first and the clicked tier wins.
                customEt.setText("");
                sel[0] = idx;
                for (int j = 0; j < cards.length; j++) setCardSel(cards[j], j == idx);
                updateGoBtn(T, idx);
            }});
        }

        body.addView(tv("支付方式", 14, 0xFF12324B, true));
        LinearLayout pay = new LinearLayout(this); pay.setOrientation(LinearLayout.VERTICAL); pay.setBackground(round(0xFFFFFFFF, 12));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2); plp.topMargin = dp(8); pay.setLayoutParams(plp);
        pay.setPadding(dp(14), dp(6), dp(14), dp(6));
        final String[] payWays = {"微信支付", "支付宝"};
        final String[] payIcons = {"💚", "💙"};
        // Index into payWays; 0 matches the row that payRow first draws as selected.
        final int[] paySel = {0};
        final View[] payRows = new View[payWays.length];
        for (int i = 0; i < payWays.length; i++) {
            // Only the first method gets the badge and starts selected.
            View pRow = payRow(payIcons[i], payWays[i], i == 0 ? "推荐" : "", i == 0);
            payRows[i] = pRow;
            final int idx = i;
            pRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                paySel[0] = idx;
                for (int j = 0; j < payRows.length; j++) setPaySel(payRows[j], j == idx);
            }});
            pay.addView(payRows[i]);
        }
        body.addView(pay);

        goBtn = tv("立即充值", 15, 0xFFFFFFFF, true);
        goBtn.setBackground(round(0xFFFFB020, 24));
        goBtn.setGravity(Gravity.CENTER); goBtn.setPadding(0, dp(12), 0, dp(12));
        LinearLayout.LayoutParams golp = new LinearLayout.LayoutParams(-1, -2); golp.topMargin = dp(16); goBtn.setLayoutParams(golp);
        // submit gets the arrays themselves, so it reads the selections current at click time.
        goBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit(a, T, sel, payWays, paySel); } });
        body.addView(goBtn);

        // Agreement text comes from config; if it contains the label, only that substring becomes
        // a link.
        TextView proto = tv(MockData.cfg("TuTuRechargeActivity_S1"), 10, 0xFF999999, false);
        proto.setPadding(0, dp(10), 0, 0);
        String ptext = proto.getText().toString();
        final String PROTO_LABEL = "《充值协议》";
        int protoIdx = ptext.indexOf(PROTO_LABEL);
        if (protoIdx >= 0) {
            SpannableString ps = new SpannableString(ptext);
            ps.setSpan(new ClickableSpan() {
                @Override public void onClick(View w) { TuTuDocActivity.start(a, "recharge_agreement", "掌易游充值协议"); }
                @Override public void updateDrawState(TextPaint ds) { ds.setColor(0xFF1E88E5); ds.setUnderlineText(true); }
            }, protoIdx, protoIdx + PROTO_LABEL.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            proto.setText(ps);
            // Without LinkMovementMethod the ClickableSpan gets no taps; the transparent highlight
            // hides the tap flash.
            proto.setMovementMethod(LinkMovementMethod.getInstance());
            proto.setHighlightColor(0x00000000);
        }
        body.addView(proto);

        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area fill everything below the bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // Sets the first label before any interaction, using the default tier.
        updateGoBtn(T, sel[0]);
        loadBalance();
    }

    /**
     * The request runs on a worker thread and the result is posted to the UI thread. With no user
     * id (≤ 0) or a null response, the config value coinBalance (default "0") is shown; otherwise
     * the "coin" field, 0 if absent.
     */
    private void loadBalance() {
        new Thread(new Runnable() { public void run() {
            int uid = Session.getUserId(TuTuRechargeActivity.this);
            final JSONObject o = uid > 0 ? HttpApi.coinBalance(TuTuRechargeActivity.this, uid) : null;
            runOnUiThread(new Runnable() { public void run() {
                if (coinBalTv != null) coinBalTv.setText(o == null ? MockData.cfg("coinBalance", "0") : String.valueOf(o.optInt("coin", 0)));
            }});
        }}).start();
    }

    // ===== helpers =====
    @Override protected void onResume() { super.onResume(); if (coinBalTv != null) loadBalance(); }
    /** 清理金额字符串（去掉 ¥/￥ 符号、逗号、空格） */
    private String cleanAmount(String s) {
        // Null becomes an empty string; yen signs, commas and spaces are stripped, e.g. "¥1,000"
        // becomes "1000".
        if (s == null) return "";
        return s.replace("\u00A5","").replace("\uFFE5","").replace(",","").replace(" ","").trim();
    }
    /** 根据当前选中的金额刷新「立即充值」按钮文字 */
    private void updateGoBtn(String[][] T, int sel) {
        // Returns early while the button does not yet exist.
        if (goBtn == null) return;
        String amt = "0";
        // Priority: typed text when sel is -1, then the selected tier, then the second tier, else
        // "0". The label shows the cleaned text unparsed, e.g. "12.5" gives "立即充值 ¥12.5".
        if (sel == -1 && customEt != null && customEt.getText().length() > 0) {
            amt = cleanAmount(customEt.getText().toString());
        } else if (T.length > 0 && sel >= 0 && sel < T.length) {
            amt = cleanAmount(T[sel][0]);
        } else if (T.length > 1) {
            amt = cleanAmount(T[1][0]); // 默认取第二档
        }
        goBtn.setText("立即充值 ¥" + amt);
    }
    private GradientDrawable roundStroke(int color, int radiusDp, int strokeColor) {
        GradientDrawable g = round(color, radiusDp); g.setStroke(dp(1), strokeColor); return g;
    }
    /**
     * On any failed check it shows a toast and returns before the login check or payment.
     */
    private void submit(final Context ctx, String[][] T, int[] sel, String[] payWays, int[] paySel) {
        double amount;
        // The typed path parses the trimmed raw text without cleanAmount. Anything unparsable is
        // rejected, as is any value under 1, e.g. "0.5".
        if (sel[0] == -1) {
            String v = customEt == null ? "" : customEt.getText().toString().trim();
            try { amount = Double.parseDouble(v); } catch (Exception e) { TuTuUi.toast(ctx, "请输入正确的充值金额"); return; }
            if (amount < 1) { TuTuUi.toast(ctx, "充值金额不能低于1元"); return; }
        } else {
            // The tier path checks the index, then parses the cleaned price and rejects zero or
            // negative values.
            if (sel[0] < 0 || sel[0] >= T.length) { TuTuUi.toast(ctx, "请选择充值金额"); return; }
            try { amount = Double.parseDouble(cleanAmount(T[sel[0]][0])); } catch (Exception e) { TuTuUi.toast(ctx, "充值金额格式错误，请重新选择"); return; }
            if (amount <= 0) { TuTuUi.toast(ctx, "请选择充值金额"); return; }
        }
        // Login is checked only after the amount passes, so amount errors are reported first.
        int uid = Session.getUserId(ctx);
        if (uid <= 0) { TuTuUi.toast(ctx, "请先登录"); return; }
        final double payAmount = amount;   // 供回调使用
        // The payment method is passed as its display label string.
        TuTuPayHelper.pay(this, uid, amount, payWays[paySel[0]], new TuTuPayHelper.Callback() {
            public void onResult(boolean ok, String msg, JSONObject detail) {
                // The amount is joined as a double, e.g. 100 shows as "¥100.0". The balance is
                // reloaded only on success.
                if (ok) { TuTuUi.msgOk(TuTuRechargeActivity.this, "充值成功 ¥" + payAmount + "\n" + (msg == null ? "" : msg)); loadBalance(); }
                else TuTuUi.msgFail(TuTuRechargeActivity.this, msg == null ? "支付未完成" : msg);
            }
        });
    }

    /**
     * Child 0 is the price and child 1 the description; setCardSel depends on this order.
     */
    private View tierCard(String price, String desc, boolean sel) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setBackground(round(sel ? 0x1AFFB020 : 0xFFFFFFFF, 10));
        c.setPadding(dp(8), dp(14), dp(8), dp(14));
        c.addView(tv(price, 18, sel ? 0xFFB8860B : 0xFF12324B, true));
        c.addView(tv(desc, 11, sel ? 0xFFB8860B : 0xFF999999, false));
        return c;
    }
    /**
     * Restyles the existing card in place instead of rebuilding it.
     */
    private void setCardSel(View v, boolean sel) {
        v.setBackground(round(sel ? 0x1AFFB020 : 0xFFFFFFFF, 10));
        LinearLayout l = (LinearLayout) v;
        ((TextView) l.getChildAt(0)).setTextColor(sel ? 0xFFB8860B : 0xFF12324B);
        ((TextView) l.getChildAt(1)).setTextColor(sel ? 0xFFB8860B : 0xFF999999);
    }

    /**
     * The radio mark is always the last child, after the spacer; setPaySel finds it by that
     * position.
     */
    private View payRow(String icon, String name, String badge, boolean sel) {
        LinearLayout r = row(); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, dp(10), 0, dp(10));
        TextView ic = tv(icon, 18, 0xFF12324B, false); LinearLayout.LayoutParams iclp = new LinearLayout.LayoutParams(-2, -2); iclp.rightMargin = dp(10); r.addView(ic, iclp);
        r.addView(tv(name, 13, 0xFF1A2233, false));
        if (!badge.isEmpty()) { TextView b = tv(badge, 8, 0xFFFF7A45, true); b.setBackground(round(0x1AFF7A45, 5)); b.setPadding(dp(5), dp(1), dp(5), dp(1)); LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2); blp.leftMargin = dp(6); r.addView(b, blp); }
        r.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        r.addView(tv(sel ? "◉" : "○", 15, sel ? 0xFFFFB020 : 0xFFCCCCCC, false));
        return r;
    }
    /**
     * Changes only the mark's glyph and colour; paySel itself is updated by the caller.
     */
    private void setPaySel(View v, boolean sel) {
        LinearLayout l = (LinearLayout) v;
        ((TextView) l.getChildAt(l.getChildCount() - 1)).setText(sel ? "◉" : "○");
        ((TextView) l.getChildAt(l.getChildCount() - 1)).setTextColor(sel ? 0xFFFFB020 : 0xFFCCCCCC);
    }
}
