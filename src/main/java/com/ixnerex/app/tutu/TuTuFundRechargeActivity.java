/*
 * Builds a recharge screen whose amount tiers, payment methods and tip text come from a wallet
 * summary fetched when the screen opens, then passes the chosen amount and method to
 * TuTuPayHelper. onCreate lays out a scrolling content box with a placeholder and a fixed submit
 * bar, and load fetches the summary through TuTuFundUi.load, whose callback render rebuilds the
 * box. The current choices live in the selTier and selWay fields. Tapping a tier restyles the
 * existing chips in place, while tapping a payment method rebuilds that list. submit reads
 * amount(), which prefers a typed value over the selected tier, and closes the screen only when
 * payment reports success.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class TuTuFundRechargeActivity extends Activity {
    /**
     * Parsed numeric value of each tier, at most twelve; render fills only the first tierCount
     * slots and amount reads the one at selTier.
     */
    private final double[] tierValues = new double[12];
    /**
     * Chip views indexed like tierValues, so paintTiers can restyle them without rebuilding the
     * layout.
     */
    private final View[] tierViews = new View[12];
    private int tierCount = 0;
    /**
     * Index of the highlighted tier; it starts at 0, so the first tier is preselected once tiers
     * load.
     */
    private int selTier = 0;
    /**
     * payWays holds each method's display name, which is also the value passed to the payment
     * call; payTags holds the optional caption at the same index.
     */
    private String[] payWays = new String[0];
    private String[] payTags = new String[0];
    private int selWay = 0;
    private String tipText = "";
    private LinearLayout box;
    private EditText otherEdit;

    /**
     * No extras are passed because the activity fetches all its data itself.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, TuTuFundRechargeActivity.class));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "充值"));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // Kept in a field because render clears and refills it after the fetch returns.
        box = TuTuUi.col(this);
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
        box.addView(TuTuFundUi.empty(this, "正在读取云端充值配置…"));
        scroll.addView(box);
        // Zero height with weight 1 lets the scroll area take all the space above the bottom bar,
        // so the submit button stays visible however long the content is.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView submit = TuTuUi.tv(this, "充值", 16, 0xFFFFFFFF, true);
        submit.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 24));
        submit.setGravity(Gravity.CENTER);
        submit.setPadding(0, TuTuUi.dp(this, 13), 0, TuTuUi.dp(this, 13));
        submit.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submit();
            }
        });
        LinearLayout bottom = TuTuUi.col(this);
        bottom.setBackgroundColor(0xFFFFFFFF);
        bottom.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        bottom.addView(submit);
        root.addView(bottom);
        setContentView(root);
        // The fetch starts after setContentView, so the placeholder is on screen while the request
        // runs.
        load();
    }

    private void load() {
        // The user id is read on the calling thread and captured as final, so the task reads no
        // activity state.
        final int uid = Session.getUserId(this);
        TuTuFundUi.load(this, new TuTuFundUi.Task() {
            @Override public JSONObject call() {
                return HttpApi.walletSummary(uid);
            }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject r) {
                render(r);
            }
        });
    }

    private void render(JSONObject r) {
        // Clearing first removes the loading placeholder on every path, including failure.
        box.removeAllViews();
        // A null response or one without ok set to true shows an error and leaves the tier and
        // payment arrays untouched.
        if (r == null || !r.optBoolean("ok", false)) {
            box.addView(TuTuFundUi.empty(this, "云端充值配置读取失败，请检查网络"));
            return;
        }
        JSONObject cfg = r.optJSONObject("config");
        JSONArray tiers = cfg == null ? null : cfg.optJSONArray("fundRechargeTiers");
        JSONArray ways = cfg == null ? null : cfg.optJSONArray("fundPayWays");
        tipText = cfg == null ? "" : cfg.optString("fundRechargeTip", "");
        if (tiers != null) {
            // Tiers past the twelfth are dropped: 15 entries give tierCount 12.
            tierCount = Math.min(tiers.length(), tierValues.length);
            for (int i = 0; i < tierCount; i++) {
                JSONArray t = tiers.optJSONArray(i);
                if (t != null) {
                    try {
                        // Each tier is a [label, value] array; the value is read as a string, so
                        // ["A","100"] and ["A",100] both give 100.0. Unparseable text becomes 0,
                        // and a non-array entry leaves the slot at its prior value.
                        tierValues[i] = Double.parseDouble(t.optString(1, "0"));
                    } catch (Exception e) {
                        tierValues[i] = 0;
                    }
                }
            }
        }
        if (ways != null) {
            payWays = new String[ways.length()];
            payTags = new String[ways.length()];
            for (int i = 0; i < ways.length(); i++) {
                JSONArray w = ways.optJSONArray(i);
                // Each way is a [name, tag] array; a non-array entry becomes an empty name and
                // tag, so indexes stay aligned.
                payWays[i] = w == null ? "" : w.optString(0, "");
                payTags[i] = w == null ? "" : w.optString(1, "");
            }
        }
        box.addView(TuTuFundUi.section(this, "充值金额"));
        LinearLayout tierBox = TuTuUi.col(this);
        // three tier chips per row
        int rows = (tierCount + 2) / 3;
        for (int r0 = 0; r0 < rows; r0++) {
            final LinearLayout row = TuTuUi.row(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(this, 8);
            row.setLayoutParams(lp);
            for (int c = 0; c < 3; c++) {
                final int idx = r0 * 3 + c;
                // Weighted empty spacers pad a short last row, so its chips keep the width of
                // chips in full rows; with 7 tiers the third row gets one chip and two spacers.
                if (idx >= tierCount) {
                    View space = new View(this);
                    row.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
                    continue;
                }
                String label = cfg == null || tiers.optJSONArray(idx) == null ? "" : tiers.optJSONArray(idx).optString(0, "");
                // The initial colours match those in paintTiers, so the first paint agrees with
                // later repaints.
                TextView chip = TuTuUi.tv(this, label, 17, idx == selTier ? 0xFFFFFFFF : 0xFF12324B, true);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(0, TuTuUi.dp(this, 14), 0, TuTuUi.dp(this, 14));
                int fill = idx == selTier ? 0xFF0E9F8E : 0xFFFFFFFF;
                int color = idx == selTier ? 0xFF0E9F8E : 0xFFE3E9EF;
                chip.setBackground(TuTuUi.roundStroke(this, fill, 10, color));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                cp.rightMargin = TuTuUi.dp(this, 6);
                chip.setLayoutParams(cp);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Only the chips are restyled; amount() still prefers any text typed in
                        // the custom field, so choosing a tier does not override it.
                        selTier = idx;
                        paintTiers();
                    }
                });
                tierViews[idx] = chip;
                row.addView(chip);
            }
            tierBox.addView(row);
        }
        if (tierCount == 0) {
            tierBox.addView(TuTuFundUi.empty(this, "暂无可选充值档位"));
        }
        box.addView(tierBox);
        LinearLayout custom = TuTuUi.row(this);
        custom.setGravity(Gravity.CENTER_VERTICAL);
        custom.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        custom.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.topMargin = TuTuUi.dp(this, 8);
        custom.setLayoutParams(cl);
        custom.addView(TuTuUi.tv(this, "其他金额", 13, 0xFF12324B, false));
        otherEdit = new EditText(this);
        otherEdit.setHint("请输入充值金额");
        otherEdit.setTextSize(13);
        // The keyboard allows digits and a decimal point, but the text is still parsed in amount,
        // where the parse can fail.
        otherEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        otherEdit.setBackground(null);
        otherEdit.setGravity(Gravity.END);
        otherEdit.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        custom.addView(otherEdit);
        custom.addView(TuTuUi.tv(this, "元", 12, 0xFF999999, false));
        box.addView(custom);
        box.addView(TuTuFundUi.section(this, "选择支付方式"));
        final LinearLayout wayBox = TuTuUi.col(this);
        box.addView(wayBox);
        // wayBox is passed along so each click handler can rebuild just this list.
        paintWays(wayBox);
        if (tipText.length() > 0) box.addView(TuTuFundUi.tip(this, tipText));
    }

    private void paintTiers() {
        // The null check skips any slot that holds no chip view.
        for (int i = 0; i < tierCount; i++) {
            View v = tierViews[i];
            if (v == null) continue;
            boolean on = i == selTier;
            int fill = on ? 0xFF0E9F8E : 0xFFFFFFFF;
            int color = on ? 0xFF0E9F8E : 0xFFE3E9EF;
            v.setBackground(TuTuUi.roundStroke(this, fill, 10, color));
            if (v instanceof TextView) ((TextView) v).setTextColor(on ? 0xFFFFFFFF : 0xFF12324B);
        }
    }

    private void paintWays(final LinearLayout wayBox) {
        // The whole list is rebuilt because each row's selection marker is set when the row is
        // created.
        wayBox.removeAllViews();
        for (int i = 0; i < payWays.length; i++) {
            final int idx = i;
            boolean on = i == selWay;
            LinearLayout row = TuTuUi.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
            row.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = TuTuUi.dp(this, 6);
            row.setLayoutParams(lp);
            LinearLayout left = TuTuUi.col(this);
            left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            left.addView(TuTuUi.tv(this, payWays[i], 14, 0xFF12324B, true));
            if (payTags[i].length() > 0) left.addView(TuTuUi.tv(this, payTags[i], 10, 0xFFFF8A3D, false));
            row.addView(left);
            row.addView(TuTuUi.tv(this, on ? "◉" : "○", 17, on ? 0xFF0E9F8E : 0xFFCCCCCC, false));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The rebuild replaces the clicked row itself; each new row gets a fresh
                    // listener bound to its own index.
                    selWay = idx;
                    paintWays(wayBox);
                }
            });
            wayBox.addView(row);
        }
        if (payWays.length == 0) wayBox.addView(TuTuFundUi.empty(this, "暂无可选支付方式"));
    }

    // a typed amount takes precedence over the selected tier
    private double amount() {
        // otherEdit is null until render has built it, so before then the typed amount counts as
        // empty.
        String raw = otherEdit == null ? "" : otherEdit.getText().toString().trim();
        // Text that fails to parse, such as a lone ".", falls through to the selected tier instead
        // of failing.
        if (raw.length() > 0) try {
            return Double.parseDouble(raw);
        } catch (Exception ignored) {
        }
        // When no tiers are loaded this returns 0, which submit rejects.
        if (tierCount > 0 && selTier < tierCount) return tierValues[selTier];
        return 0;
    }

    private void submit() {
        double amt = amount();
        // Zero or negative amounts stop here with a toast, including a tier whose value failed to
        // parse and the case where no config has loaded.
        if (amt <= 0) {
            TuTuUi.toast(this, "请输入或选择充值金额");
            return;
        }
        if (payWays.length == 0) {
            TuTuUi.toast(this, "暂无可用支付方式");
            return;
        }
        final int uid = Session.getUserId(this);
        // If selWay is out of range, the first method is used.
        String way = payWays[selWay < payWays.length ? selWay : 0];
        TuTuPayHelper.pay(this, uid, amt, way, new TuTuPayHelper.Callback() {
            @Override public void onResult(boolean ok, String msg, JSONObject r) {
                // The result message is shown whether payment succeeded or failed; the screen
                // closes only when ok is true, so a failed payment keeps the choices for a retry.
                TuTuUi.toast(TuTuFundRechargeActivity.this, msg == null ? "支付结果未知" : msg);
                if (ok) finish();
            }
        });
    }
}
