// Part of the stand-in backend (see StubServer): wallet, recharge, withdraw, transfer, fund records,
// coins, pay password and payout accounts. users.money is the balance; users.frozen/deposit/pending/coin
// sit on the user row too. Alipay can't be had: a recharge stays unpaid until the payment service
// confirms it, which no stand-in does. SMS can't be had either: codes come back in the answer.
// Tables: recharges, withdraws, freezes {uid, amount, freeze_type, status, order_id, remark, sn, createTime,
// releaseTime}, payAccounts, smsCodes (AccountApi's, plus uid). Deposit records are the "deposit" ledger rows.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletApi {
    private WalletApi() {}

    static JSONObject cfg(Store s) {
        JSONObject c = s.seed.optJSONObject("walletConfig");
        return c == null ? new JSONObject() : c;
    }

    static String time(long ms) {
        return ms <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    static String sn(String prefix, int id) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + id;
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JSONObject account(Store s, int uid, String type) {
        for (JSONObject a : s.where("payAccounts", "uid", uid)) if (type.equals(a.optString("type"))) return a;
        return null;
    }

    /** The wallet object of walletSummary (and rechargeQuery / rechargeCreate). */
    static JSONObject wallet(Store s, JSONObject u) throws Exception {
        int uid = u.optInt("id");
        JSONObject w = new JSONObject().put("available", u.optDouble("money", 0)).put("frozen", u.optDouble("frozen", 0))
                .put("deposit", u.optDouble("deposit", 0)).put("pending", u.optDouble("pending", 0))
                .put("hasPayPwd", u.optString("payPwd", "").length() > 0).put("mobile", u.optString("phone", ""));
        for (String t : new String[]{"alipay", "wechat"}) {
            JSONObject a = account(s, uid, t);
            w.put(t + "Account", a == null ? "" : a.optString("account")).put(t + "Bound", a != null)
                    .put(t + "Realname", a == null ? "" : a.optString("realName"));
        }
        return w;
    }

    /** Section of a ledger row: its own "section", else the category of its order. */
    static String section(Store s, JSONObject t) {
        String sec = t.optString("section", "");
        if (sec.isEmpty() && t.optInt("orderId") > 0) {
            JSONObject o = s.get("orders", t.optInt("orderId"));
            if (o != null) sec = o.optString("category", "");
        }
        return "皮肤充值".equals(sec) ? "皮肤道具" : sec;
    }

    public static Object walletSummary(Call c) throws Exception {
        Store s = c.store;
        JSONObject u = s.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        int uid = u.optInt("id");
        JSONObject cfg = cfg(s);
        JSONObject conf = new JSONObject();
        for (String k : new String[]{"fundRechargeTiers", "fundPayWays", "fundRechargeTip", "fundWithdrawRate",
                "fundWithdrawTip", "fundBindTip", "fundFreezeTip"}) if (cfg.has(k)) conf.put(k, cfg.get(k));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long month = cal.getTimeInMillis();
        JSONArray sections = new JSONArray();
        JSONArray names = cfg.optJSONArray("financeSections");
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            double in = 0, out = 0;
            int inN = 0, outN = 0;
            for (JSONObject t : s.where("txns", "uid", uid)) {
                if (t.optLong("time") < month || !name.equals(section(s, t))) continue;
                double a = t.optDouble("amount", 0);
                if (a > 0) { in += a; inN++; } else { out -= a; outN++; }
            }
            sections.put(new JSONObject().put("section", name).put("monthIncome", r2(in)).put("incomeCount", inN)
                    .put("monthExpense", r2(out)).put("expenseCount", outN));
        }
        double rTotal = 0, wTotal = 0;
        int rCount = 0, wCount = 0;
        for (JSONObject r : s.where("recharges", "uid", uid)) if (r.optBoolean("paid")) { rTotal += r.optDouble("money"); rCount++; }
        for (JSONObject w : s.where("withdraws", "uid", uid)) if (!"已撤销".equals(w.optString("status"))) { wTotal += w.optDouble("money"); wCount++; }
        return new JSONObject().put("wallet", wallet(s, u)).put("config", conf).put("sections", sections)
                .put("rechargeTotal", r2(rTotal)).put("rechargeCount", rCount)
                .put("withdrawTotal", r2(wTotal)).put("withdrawCount", wCount);
    }

    /** Pending recharge for the pay SDK. payWay "支付宝" is the coin page's (TuTuRechargeActivity); the fund page uses config fundPayWays. */
    public static Object rechargeCreate(Call c) throws Exception {
        Store s = c.store;
        JSONObject u = s.user(c.integer(0));
        double money = r2(c.num(1));
        String way = c.str(2);
        if (u == null) return c.fail("用户不存在");
        if (money <= 0) return c.fail("充值金额错误");
        if (way.contains("微信")) return c.fail("微信收款暂未开通");
        JSONObject r = s.insert("recharges", new JSONObject().put("uid", u.optInt("id")).put("money", money)
                .put("payWay", way).put("kind", "支付宝".equals(way) ? "coin" : "fund").put("paid", false)
                .put("createTime", System.currentTimeMillis()));
        String sn = sn("R", r.optInt("id"));
        r.put("sn", sn);
        String order = "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                + java.net.URLEncoder.encode(new JSONObject().put("out_trade_no", sn)
                .put("total_amount", String.format(Locale.US, "%.2f", money)).put("subject", "充值").toString(), "UTF-8");
        return new JSONObject().put("sn", sn).put("orderString", order).put("wallet", wallet(s, u));
    }

    public static Object rechargeQuery(Call c) throws Exception {
        JSONObject r = c.store.first("recharges", "sn", c.str(0));
        if (r == null || c.store.user(r.optInt("uid")) == null) return c.fail("充值单不存在");
        return new JSONObject().put("paid", r.optBoolean("paid")).put("wallet", wallet(c.store, c.store.user(r.optInt("uid"))));
    }

    /** Legacy direct top-up (WalletActivity, the cashier's recharge): no payment service confirms it, so nothing is credited. */
    public static Object recharge(Call c) {
        return c.fail("充值失败：未收到支付确认");
    }

    /** Legacy withdraw: paid out at once. */
    public static Object withdraw(Call c) throws Exception {
        JSONObject u = c.store.user(c.integer(0));
        double amt = r2(c.num(1));
        if (u == null || amt <= 0 || amt > u.optDouble("money", 0)) return c.fail("余额不足或金额错误");
        JSONObject w = c.store.insert("withdraws", new JSONObject().put("uid", u.optInt("id")).put("money", amt)
                .put("payType", "").put("account", "").put("status", "已完成").put("poundage", 0).put("actual_money", amt)
                .put("remark", "").put("createTime", System.currentTimeMillis()));
        w.put("sn", sn("W", w.optInt("id")));
        c.store.ledger(u.optInt("id"), -amt, "withdraw", "提现");
        c.msg = "提现成功";
        return true;
    }

    public static Object withdrawApply(Call c) throws Exception {
        Store s = c.store;
        JSONObject u = s.user(c.integer(0));
        double amt = r2(c.num(1));
        String type = "wechat".equals(c.str(2)) ? "wechat" : "alipay";
        if (u == null) return c.fail("用户不存在");
        JSONObject acc = account(s, u.optInt("id"), type);
        if (acc == null) return c.fail("请先绑定" + ("wechat".equals(type) ? "微信" : "支付宝"));
        if (amt <= 0) return c.fail("请输入提现金额");
        if (amt > u.optDouble("money", 0)) return c.fail("可提现余额不足");
        double rate;
        try { rate = Double.parseDouble(cfg(s).optString("fundWithdrawRate", "0")); } catch (Exception e) { rate = 0; }
        double fee = r2(amt * rate);
        long now = System.currentTimeMillis();
        JSONObject w = s.insert("withdraws", new JSONObject().put("uid", u.optInt("id")).put("money", amt)
                .put("payType", type).put("account", acc.optString("account")).put("status", "待审核")
                .put("poundage", fee).put("actual_money", r2(amt - fee)).put("remark", "").put("createTime", now));
        String sn = sn("W", w.optInt("id"));
        w.put("sn", sn);
        s.ledger(u.optInt("id"), -amt, "withdraw", "提现申请（冻结）");
        u.put("frozen", r2(u.optDouble("frozen", 0) + amt));
        w.put("freezeId", s.insert("freezes", new JSONObject().put("uid", u.optInt("id")).put("amount", amt)
                .put("freeze_type", "提现冻结").put("status", "冻结中").put("order_id", 0).put("remark", "提现申请 " + sn)
                .put("sn", sn).put("createTime", now)).optInt("id"));
        c.msg = "提现申请已提交，资金已冻结";
        return new JSONObject().put("id", w.optInt("id")).put("sn", sn);
    }

    public static Object withdrawCancel(Call c) throws Exception {
        Store s = c.store;
        int uid = c.integer(0);
        JSONObject w = s.get("withdraws", c.integer(1));
        if (w == null || w.optInt("uid") != uid) return c.fail("提现记录不存在");
        if (!"待审核".equals(w.optString("status"))) return c.fail("该申请已处理，无法撤销");
        double amt = w.optDouble("money");
        w.put("status", "已撤销").put("remark", "用户撤销");
        JSONObject u = s.user(uid);
        u.put("frozen", r2(u.optDouble("frozen", 0) - amt));
        JSONObject f = s.get("freezes", w.optInt("freezeId"));
        if (f != null) f.put("status", "已释放").put("releaseTime", System.currentTimeMillis());
        s.ledger(uid, amt, "withdraw_cancel", "撤销提现，解冻退回");
        c.msg = "已撤销，资金已解冻";
        return new JSONObject();
    }

    public static Object transfer(Call c) throws Exception {
        Store s = c.store;
        JSONObject from = s.user(c.integer(0));
        JSONObject to = c.str(1).isEmpty() ? null : s.first("users", "phone", c.str(1));
        double amt = r2(c.num(2));
        if (from == null || to == null) return c.fail("对方不存在");
        if (amt <= 0 || amt > from.optDouble("money", 0)) return c.fail("余额不足或金额错误");
        s.ledger(from.optInt("id"), -amt, "transfer_out", "转账给 " + to.optString("phone"));
        s.ledger(to.optInt("id"), amt, "transfer_in", "来自 " + from.optString("phone") + " 的转账");
        c.msg = "转账成功";
        return true;
    }

    static JSONArray txnRows(Store s, int uid, String type) {
        JSONArray out = new JSONArray();
        List<JSONObject> l = s.where("txns", "uid", uid);
        for (int i = l.size() - 1; i >= 0; i--) {
            JSONObject t = l.get(i);
            if (type != null && !type.equals(t.optString("type"))) continue;
            out.put(new JSONArray().put(t.optString("type"))
                    .put(String.format(Locale.US, "%.2f", Math.abs(t.optDouble("amount", 0))))
                    .put(t.optString("title", "")).put(String.valueOf(t.optLong("time"))));
        }
        return out;
    }

    public static Object listTxns(Call c) {
        return txnRows(c.store, c.integer(0), null);
    }

    public static Object listTxnsByType(Call c) {
        return txnRows(c.store, c.integer(0), c.str(1));
    }

    static JSONObject page(List<JSONObject> rows, int page, int size) throws Exception {
        JSONArray list = new JSONArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < rows.size() && (size <= 0 || i < from + size); i++) list.put(rows.get(i));
        return new JSONObject().put("count", rows.size()).put("list", list);
    }

    public static Object financeRecords(Call c) throws Exception {
        Store s = c.store;
        JSONObject u = s.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        String sec = c.str(1), dir = c.str(2);
        List<JSONObject> all = s.where("txns", "uid", u.optInt("id"));
        double bal = u.optDouble("money", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject t = all.get(i);
            double a = t.optDouble("amount", 0);
            double after = bal;
            bal = r2(bal - a);
            String d = a >= 0 ? "income" : "expense";
            if (!sec.isEmpty() && !sec.equals(section(s, t)) || !dir.isEmpty() && !dir.equals(d)) continue;
            rows.add(new JSONObject().put("time", time(t.optLong("time"))).put("title", t.optString("title"))
                    .put("direction", d).put("amount", Math.abs(a)).put("orderId", t.optInt("orderId", 0))
                    .put("status", t.optString("status", "已完成")).put("balanceAfter", after));
        }
        return page(rows, c.integer(3), c.integer(4));
    }

    public static Object fundRecords(Call c) throws Exception {
        Store s = c.store;
        String kind = c.str(0);
        int uid = c.integer(1);
        if (s.user(uid) == null) return c.fail("用户不存在");
        String table = "withdraw".equals(kind) ? "withdraws" : "freeze".equals(kind) ? "freezes"
                : "deposit".equals(kind) ? "txns" : "recharges";
        List<JSONObject> src = new ArrayList<>();
        for (JSONObject r : s.where(table, "uid", uid)) if (!"txns".equals(table) || "deposit".equals(r.optString("type"))) src.add(r);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = src.size() - 1; i >= 0; i--) {
            JSONObject r = src.get(i), o;
            if ("recharges".equals(table)) {
                o = new JSONObject().put("money", r.optDouble("money")).put("sn", r.optString("sn"))
                        .put("pay_way", r.optString("payWay")).put("status", r.optBoolean("paid") ? "已到账" : "待支付")
                        .put("direction", "income");
                if (r.optBoolean("paid")) o.put("pay_timeText", time(r.optLong("payTime")));
            } else if ("withdraws".equals(table)) {
                o = new JSONObject().put("id", r.optInt("id")).put("money", r.optDouble("money")).put("sn", r.optString("sn"))
                        .put("alipay_account", r.optString("account")).put("status", r.optString("status"))
                        .put("poundage", r.optDouble("poundage", 0)).put("actual_money", r.optDouble("actual_money", 0))
                        .put("remark", r.optString("remark")).put("direction", "expense");
            } else if ("txns".equals(table)) {
                double a = r.optDouble("amount", 0);
                o = new JSONObject().put("amount", Math.abs(a)).put("action", a < 0 ? "缴纳" : "退还")
                        .put("section", r.optString("section", "")).put("remark", r.optString("title"))
                        .put("sn", "D" + r.optInt("id")).put("direction", a < 0 ? "expense" : "income")
                        .put("create_timeText", time(r.optLong("time")));
            } else {
                o = new JSONObject(r.toString());
                o.remove("uid");
                if (r.has("releaseTime")) o.put("release_timeText", time(r.optLong("releaseTime")));
            }
            if (r.has("createTime")) o.put("create_timeText", time(r.optLong("createTime")));
            rows.add(o);
        }
        return page(rows, c.integer(2), c.integer(3));
    }

    public static Object coinBalance(Call c) throws Exception {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        return new JSONObject().put("coin", u.optInt("coin", 0));
    }

    public static Object setPayPassword(Call c) throws Exception {
        JSONObject u = c.store.user(c.integer(0));
        String np = c.str(1), old = c.str(2);
        if (u == null) return c.fail("用户不存在");
        if (np.length() < 4) return c.fail("支付密码至少 4 位");
        String cur = u.optString("payPwd", "");
        if (cur.length() > 0 && !cur.equals(old)) return c.fail("原支付密码错误");
        u.put("payPwd", np);
        c.msg = cur.length() > 0 ? "修改成功" : "设置成功";
        return new JSONObject().put("hasPayPwd", true);
    }

    public static Object resetPayPassword(Call c) throws Exception {
        Store s = c.store;
        String mobile = c.str(0), code = c.str(1), np = c.str(2);
        JSONObject u = mobile.isEmpty() ? null : s.first("users", "phone", mobile);
        if (u == null) return c.fail("该手机号未注册");
        if (np.length() < 4) return c.fail("支付密码至少 4 位");
        if (!AccountApi.checkSmsCode(s, mobile, code)) return c.fail("验证码错误或已失效");
        u.put("payPwd", np);
        c.msg = "支付密码已重置";
        return new JSONObject().put("hasPayPwd", true);
    }

    public static Object verifyPayPassword(Call c) throws Exception {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        String cur = u.optString("payPwd", "");
        if (cur.isEmpty()) return c.fail("未设置支付密码");
        if (!cur.equals(c.str(1))) return c.fail("支付密码错误");
        return new JSONObject();
    }

    /** SMS stand-in: stores the code and hands it back in the answer. */
    public static Object sendBindCode(Call c) throws Exception {
        JSONObject u = c.store.user(c.integer(0));
        String mobile = c.str(1);
        if (u == null) return c.fail("用户不存在");
        if (!mobile.matches("1\\d{10}")) return c.fail("手机号格式错误");
        String code = String.format(Locale.US, "%06d", new java.util.Random().nextInt(1000000));
        for (JSONObject old : c.store.where("smsCodes", "phone", mobile)) c.store.table("smsCodes").remove(old);
        c.store.insert("smsCodes", new JSONObject().put("phone", mobile).put("code", code).put("uid", u.optInt("id"))
                .put("time", System.currentTimeMillis()));
        c.msg = "验证码已发送";
        return new JSONObject().put("code", code);
    }

    static Object bind(Call c, String type, String account, String realName, String mobile, String code, String pwd) throws Exception {
        Store s = c.store;
        JSONObject u = s.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        if (account.isEmpty() || realName.isEmpty()) return c.fail("请填写完整信息");
        String cur = u.optString("payPwd", "");
        if (cur.length() > 0 && !cur.equals(pwd)) return c.fail("支付密码错误");
        if (cur.isEmpty() && pwd.length() < 4) return c.fail("支付密码至少 4 位");
        if (mobile == null) {
            List<JSONObject> sent = s.where("smsCodes", "uid", u.optInt("id"));
            mobile = sent.isEmpty() ? u.optString("phone") : sent.get(sent.size() - 1).optString("phone");
        }
        if (!AccountApi.checkSmsCode(s, mobile, code)) return c.fail("验证码错误或已失效");
        if (cur.isEmpty()) u.put("payPwd", pwd);
        JSONObject a = account(s, u.optInt("id"), type);
        if (a == null) a = s.insert("payAccounts", new JSONObject().put("uid", u.optInt("id")).put("type", type));
        a.put("account", account).put("realName", realName).put("mobile", mobile);
        c.msg = "绑定成功";
        return new JSONObject().put("wallet", wallet(s, u));
    }

    public static Object bindAlipay(Call c) throws Exception {
        return bind(c, "alipay", c.str(1), c.str(2), c.str(3), c.str(4), c.str(5));
    }

    public static Object bindWechat(Call c) throws Exception {
        return bind(c, "wechat", c.str(1), c.str(2), null, c.str(3), c.str(4));
    }
}
