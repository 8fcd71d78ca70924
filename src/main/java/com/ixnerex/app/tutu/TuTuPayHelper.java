/*
 * Runs a recharge. A WeChat way is refused at once; otherwise the code asks the backend for an
 * order, opens Alipay with the returned orderString, then polls the order by sn until it reports
 * paid or polling gives up. Each step starts inside the previous step's callback, so the order is
 * always create, pay, poll. The result reaches the caller only through Callback, which may be null
 * and is checked on every path.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.ixnerex.app.HttpApi;

import java.util.Map;

import org.json.JSONObject;

/**
 * 统一充值支付助手：
 * 唤起支付宝 → 轮询充值订单状态 → 成功后把最新钱包回调给调用方。
 * 微信支付暂未开通，仅提示"暂未开通"。
 */
public class TuTuPayHelper {

    public interface Callback {
        // success=是否到账, msg=文案, wallet=最新钱包(可null)
        void onResult(boolean success, String msg, JSONObject wallet);
    }

    /**
     * Polling starts at i = 0 and retries while i < POLL_MAX, so there are at most 7 queries with
     * 6 waits of 1.5 s, about 9 s in all.
     */
    private static final int POLL_MAX = 6;          // 轮询次数
    private static final long POLL_MS = 1500;       // 每次间隔

    /**
     * 发起充值支付
     * @param payWay "支付宝" / "微信"
     */
    public static void pay(final Activity act, final int uid, final double money,
                           final String payWay, final Callback cb) {
        // A null payWay passes this check and is later sent as "支付宝".
        if (payWay != null && payWay.contains("微信")) {
            TuTuUi.toast(act, "微信收款暂未开通，请先选择支付宝");
            if (cb != null) cb.onResult(false, "微信收款暂未开通", null);
            return;
        }
        // 1) 让后端创建订单拿 orderString
        TuTuFundUi.load(act, new TuTuFundUi.Task() {
            @Override public JSONObject call() {
                return HttpApi.rechargeCreate(uid, money, payWay == null ? "支付宝" : payWay);
            }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject o) {
                if (o == null || !o.optBoolean("ok", false)) {
                    fail(cb, o == null ? "网络异常" : o.optString("msg", "下单失败"));
                    return;
                }
                String orderString = o.optString("orderString", "");
                final String sn = o.optString("sn", "");
                // With an empty orderString, no Alipay step is run and the wallet from the create
                // response is passed to the caller.
                if (orderString.length() == 0) {
                    // 无 orderString：直接视为充值成功
                    if (cb != null) cb.onResult(true, "充值成功", o.optJSONObject("wallet"));
                    return;
                }
                // 2) 唤起支付宝
                launchAlipay(act, orderString, sn, cb);
            }
        });
    }

    private static void launchAlipay(final Activity act, final String orderString,
                                     final String sn, final Callback cb) {
        // PayTask.payV2 blocks until Alipay returns, so it runs on its own thread instead of the
        // caller's.
        new Thread(new Runnable(){ @Override public void run() {
            // "4000" stays in place when the SDK throws or returns no status, which counts as not
            // likelyOk.
            String resultStatus = "4000";
            try {
                PayTask task = new PayTask(act);
                Map<String, String> result = task.payV2(orderString, true);
                if (result != null && result.get("resultStatus") != null)
                    resultStatus = result.get("resultStatus");
            } catch (Throwable ignore) {}
            // 9000=成功(待服务端确认), 8000=处理中, 其它=失败
            final boolean likelyOk = "9000".equals(resultStatus) || "8000".equals(resultStatus);
            // One query is made even when likelyOk is false, so an order the server already marks
            // paid is still reported as a success.
            poll(act, sn, 0, likelyOk, cb);
        }}).start();
    }

    // 轮询充值订单，查到 paid 后回调
    private static void poll(final Activity act, final String sn, final int i,
                             final boolean likelyOk, final Callback cb) {
        TuTuFundUi.load(act, new TuTuFundUi.Task() {
            @Override public JSONObject call() { return HttpApi.rechargeQuery(sn); }
        }, new TuTuFundUi.Callback() {
            @Override public void onResult(JSONObject o) {
                boolean paid = o != null && o.optBoolean("paid", false);
                if (paid) {
                    if (cb != null) cb.onResult(true, "充值成功", o.optJSONObject("wallet"));
                    return;
                }
                if (likelyOk && i < POLL_MAX) {
                    // The main-looper Handler delays the next query by POLL_MS and always passes
                    // likelyOk as true, because retries only happen when it was true.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                        @Override public void run() { poll(act, sn, i + 1, true, cb); }
                    }, POLL_MS);
                } else {
                    // 未到账：回调失败提示
                    fail(cb, likelyOk ? "支付处理中，如未到账请稍后查看充值记录" : "未完成支付");
                }
            }
        });
    }

    /**
     * Null-safe shortcut for reporting a failure with no wallet.
     */
    private static void fail(Callback cb, String msg) {
        if (cb != null) cb.onResult(false, msg, null);
    }
}
