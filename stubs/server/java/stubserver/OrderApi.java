// Part of the stand-in backend (see StubServer): orders and trades, table "orders" (one row = one
// com.ixnerex.app.Order, plus createTime, qty, skuId, buyerSpec), and ranking bids, table "bids".
//
// Two kinds of rows share the table:
//  - legacy grab orders (goodsId 0, made by publishOrder, ids above LEGACY_BASE so they never share an id with a
//    goods row, since grabOrder gets either): open -> grabbed (grabOrder) -> settling (shipOrder)
//    -> done (completeOrder, 80% of the price paid to the grabber as "income"); open/grabbed -> closed.
//  - trades on a catalog document (goodsId > 0): publisherId = the document's publisher, grabberId = the buyer
//    (goods, docType 商品单) or the acceptor (needs, 需求单).  status / payStatus / tradeStatus:
//      goods, pay way 余额/账户余额  paid   / 1 / 进行中  (buyer's balance debited, type "order_pay", and held as
//                                                      users.frozen + a "freezes" row of type 订单托管)
//      goods, 支付宝/微信             unpaid / 0 / 已下单  (no payment service here)
//      need accepted                unpaid / 0 / 已预约  (waits for the publisher to pay)
//      appAction orderPay on unpaid  paid   / 1 / 进行中  (the payer pays from the balance, held as above)
//      completeOrder on 进行中       settling  / 结算中   (by the paying party; the seller's users.pending grows)
//      completeOrder/finishOrder on settling -> done / 已完成: escrow released, seller credited 98% ("sale"),
//      2% fee to uid 1 ("fee")
//      cancelOrder (Cloud.canCancel rules) -> cancel / 已取消: paid money refunded ("order_refund"), stock back.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderApi {
    private OrderApi() {}

    /** Legacy open orders get ids above this (see legacyId); goods ids stay below it. */
    static final int LEGACY_BASE = 50000;

    /** The fields of com.ixnerex.app.Order that a row carries out. */
    private static final String[] FIELDS = {"id", "title", "game", "type", "platform", "region", "price", "descr",
            "status", "createdAt", "publisherId", "grabberId", "category", "subCategory", "orderSn", "image",
            "orderStatus", "payStatus", "amount", "payWay", "lockStatus", "lockRemark", "shelf", "gender",
            "publisherName", "publisherMobile", "grabberName", "grabberMobile", "goodsId", "tradeStatus", "goodsNo",
            "goodsIdentity", "auditStatus", "docType"};

    private interface Filter {
        boolean take(JSONObject o);
    }

    static JSONObject orderJson(JSONObject r) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : FIELDS) if (r.has(k)) o.put(k, r.get(k));
        if (!r.has("createdAt")) o.put("createdAt", r.optLong("createTime"));
        return o;
    }

    private static JSONArray list(Store s, Filter f) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : s.table("orders")) if (f.take(o)) rows.add(o);
        rows.sort((a, b) -> a.optLong("createTime") != b.optLong("createTime")
                ? Long.compare(b.optLong("createTime"), a.optLong("createTime")) : b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject o : rows) out.put(orderJson(o));
        return out;
    }

    /** Id for a new legacy open order (publishOrder). */
    static int legacyId(Store s) {
        int max = LEGACY_BASE;
        for (JSONObject o : s.table("orders")) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    private static void add(JSONObject u, String key, double delta) throws JSONException {
        if (u != null) u.put(key, WalletApi.r2(u.optDouble(key, 0) + delta));
    }

    /** User.displayName(): nickname, else phone, else "用户"+id. */
    static String nameOf(Store s, int uid) {
        JSONObject u = s.user(uid);
        return u == null ? "用户" + uid : SocialApi.displayName(u);
    }

    private static boolean isTrade(JSONObject o) {
        return o.optInt("goodsId") > 0;
    }

    private static boolean isNeed(JSONObject o) {
        return "需求单".equals(o.optString("docType"));
    }

    /** Who is paid: the need's acceptor, or the goods' publisher. */
    private static int seller(JSONObject o) {
        return isNeed(o) ? o.optInt("grabberId") : o.optInt("publisherId");
    }

    /** Who pays: the need's publisher, or the goods' buyer. */
    private static int payer(JSONObject o) {
        return isNeed(o) ? o.optInt("publisherId") : o.optInt("grabberId");
    }

    private static JSONObject order(Call c, int id) {
        JSONObject o = c.store.get("orders", id);
        if (o == null) c.fail("订单不存在");
        return o;
    }

    /** Cloud.statusCode + Cloud.canCancel, as the order list decides. */
    private static boolean canCancel(JSONObject o) {
        if (o.optInt("lockStatus") == 1) return false;
        String t = o.optString("tradeStatus");
        if (t.length() > 0) return t.equals("已预约") || t.equals("已下单") || t.equals("待接单") || t.equals("待下单");
        String s = o.optString("status");
        return !(s.equals("cancel") || s.equals("close") || s.equals("settling") || s.equals("settled") || s.equals("done"));
    }

    /** Orders one document (goods or need): checks, stock, payment, the new row; null after c.fail. */
    private static JSONObject place(Call c, JSONObject g, int uid, int skuId, int qty, String payWay, String spec)
            throws JSONException {
        Store s = c.store;
        boolean need = "需求单".equals(g.optString("docType"));
        if (uid <= 0 || s.user(uid) == null) return fail(c, "请先登录");
        if (g.optBoolean("deleted") || g.optInt("deleted") == 1) return fail(c, "商品不存在");
        if (g.optInt("shelf", 1) != 1) return fail(c, need ? "该需求单已下架" : "商品已下架");
        if (g.optInt("lockStatus") == 1) return fail(c, "该单已被平台锁定，暂不可下单");
        if (g.optInt("publisherId") == uid) return fail(c, need ? "不能接自己发布的需求单" : "不能购买自己发布的商品");
        if (qty <= 0) return fail(c, "购买数量有误");
        JSONObject sku = null;
        if (skuId > 0) {
            JSONArray skus = g.optJSONArray("skus");
            for (int i = 0; skus != null && i < skus.length(); i++) {
                if (skus.optJSONObject(i) != null && skus.optJSONObject(i).optInt("id") == skuId) sku = skus.optJSONObject(i);
            }
            if (sku == null) return fail(c, "规格不存在");
            if (sku.optInt("stock") <= 0) return fail(c, "该规格已售罄");
            if (qty > sku.optInt("stock")) return fail(c, "库存不足，仅剩 " + sku.optInt("stock") + " 件");
        }
        int stock = g.optInt("stock", 1);
        if (stock < qty) return fail(c, need ? "该需求单已被接走" : "库存不足");
        double amount = WalletApi.r2((sku != null ? sku.optDouble("price") : g.optDouble("price")) * qty);
        boolean balance = !need && ("余额".equals(payWay) || "账户余额".equals(payWay));
        if (balance && s.user(uid).optDouble("money") < amount) return fail(c, "余额不足，请先充值或选择其他支付方式");

        if (sku != null) sku.put("stock", sku.optInt("stock") - qty);
        g.put("stock", stock - qty);
        int pub = g.optInt("publisherId");
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject()
                .put("title", g.optString("title")).put("game", g.optString("game"))
                .put("category", g.optString("category")).put("subCategory", g.optString("subType"))
                .put("type", g.optString("subCategory")).put("gender", g.optString("gender"))
                .put("region", sku != null ? sku.optString("name") + " ×" + qty : "")
                .put("descr", g.optString("descr")).put("image", sku != null && sku.optString("image").length() > 0
                        ? sku.optString("image") : g.optString("image"))
                .put("price", amount).put("amount", amount).put("qty", qty).put("skuId", skuId)
                .put("buyerSpec", spec).put("payWay", payWay)
                .put("goodsId", g.optInt("id")).put("docType", need ? "需求单" : "商品单")
                .put("goodsNo", "ZY" + g.optInt("id"))
                .put("goodsIdentity", g.optString("pubIdentity"))
                .put("publisherId", pub).put("grabberId", uid)
                .put("publisherName", g.optString("publisherName").length() > 0 ? g.optString("publisherName") : nameOf(s, pub))
                .put("grabberName", nameOf(s, uid))
                .put("publisherMobile", s.user(pub) == null ? "" : s.user(pub).optString("phone"))
                .put("grabberMobile", s.user(uid).optString("phone"))
                .put("status", balance ? "paid" : "unpaid").put("payStatus", balance ? 1 : 0)
                .put("tradeStatus", need ? "已预约" : balance ? "进行中" : "已下单")
                .put("lockStatus", 0).put("shelf", 1).put("createTime", now).put("createdAt", now);
        s.insert("orders", o);
        o.put("orderSn", "TT" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(now)) + o.optInt("id"));
        if (balance) hold(s, o, uid, amount, now);
        c.msg = need ? "接单成功，等待发单者付款" : balance ? "支付成功" : "下单成功，请尽快完成付款";
        return o;
    }

    /** The payer's balance debited ("order_pay") and held as users.frozen + a "freezes" row of type 订单托管. */
    private static void hold(Store s, JSONObject o, int uid, double amount, long now) throws JSONException {
        s.ledger(uid, -amount, "order_pay", "购买商品：" + o.optString("title")).put("orderId", o.optInt("id"));
        add(s.user(uid), "frozen", amount);
        o.put("freezeId", s.insert("freezes", new JSONObject().put("uid", uid).put("amount", amount)
                .put("freeze_type", "订单托管").put("status", "冻结中").put("order_id", o.optInt("id"))
                .put("remark", "订单 " + o.optString("orderSn")).put("sn", o.optString("orderSn")).put("createTime", now))
                .optInt("id"));
    }

    /** appAction "orderPay": the payer pays an unpaid trade from the balance; it goes on as one paid at purchase. */
    static JSONObject payFromBalance(Call c, int uid, int id) {
        try {
            JSONObject o = order(c, id);
            if (o == null) return null;
            if (uid != payer(o)) return c.fail("无权操作该订单");
            if (!"unpaid".equals(o.optString("status"))) return c.fail("当前状态不能付款");
            if (c.store.user(uid).optDouble("money") < o.optDouble("amount")) return c.fail("余额不足，请先充值或选择其他支付方式");
            hold(c.store, o, uid, o.optDouble("amount"), System.currentTimeMillis());
            o.put("status", "paid").put("payStatus", 1).put("tradeStatus", "进行中").put("payWay", "账户余额");
            c.msg = "支付成功";
            return new JSONObject();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject fail(Call c, String msg) {
        c.fail(msg);
        return null;
    }

    /** Legacy open order grab, or ordering / accepting a catalog document: (goodsOrOrderId, uid, buyerSpec, payWay). */
    public static Object grabOrder(Call c) throws JSONException {
        int id = c.integer(0), uid = c.integer(1);
        JSONObject g = id > LEGACY_BASE ? null : c.store.get("goods", id);
        if (g != null) {
            JSONObject o = place(c, g, uid, 0, 1, c.str(3), c.str(2));
            return o != null;
        }
        JSONObject o = order(c, id);
        if (o == null) return false;
        if (uid <= 0) return c.fail("请先登录");
        if (isTrade(o) || !"open".equals(o.optString("status"))) return c.fail("该订单已被抢或不可抢");
        if (o.optInt("publisherId") == uid) return c.fail("不能抢自己发布的订单");
        o.put("grabberId", uid).put("grabberName", nameOf(c.store, uid)).put("status", "grabbed");
        if (c.store.user(uid) != null) o.put("grabberMobile", c.store.user(uid).optString("phone"));
        c.msg = "抢单成功";
        return true;
    }

    /** (goodsId, uid, qq, payWay) -> new order id. */
    public static Object createOrder(Call c) throws JSONException {
        JSONObject g = c.store.get("goods", c.integer(0));
        if (g == null) return c.fail("商品不存在");
        JSONObject o = place(c, g, c.integer(1), 0, 1, c.str(3), "");
        return o == null ? c.fail(c.msg) : o.optInt("id");
    }

    /** (goodsId, uid, skuId, qty, payWay) -> new order id. */
    public static Object createOrderSku(Call c) throws JSONException {
        JSONObject g = c.store.get("goods", c.integer(0));
        if (g == null) return c.fail("商品不存在");
        JSONObject o = place(c, g, c.integer(1), c.integer(2), c.integer(3), c.str(4), "");
        return o == null ? c.fail(c.msg) : o.optInt("id");
    }

    /** (uid, orderId). */
    public static Object cancelOrder(Call c) throws JSONException {
        int uid = c.integer(0);
        JSONObject o = order(c, c.integer(1));
        if (o == null) return false;
        if (uid <= 0 || (uid != o.optInt("publisherId") && uid != o.optInt("grabberId"))) return c.fail("无权操作该订单");
        if (!canCancel(o)) return c.fail(o.optInt("lockStatus") == 1 ? "订单已被平台锁定，不能取消" : "当前状态不能取消");
        if (!isTrade(o)) {
            o.put("status", "closed").put("tradeStatus", "已取消");
        } else {
            revert(c.store, o);
            o.put("status", "cancel").put("tradeStatus", "已取消");
        }
        c.msg = "订单已取消";
        return true;
    }

    /** Ends the escrow of a paid trade: the frozen money leaves users.frozen, its freezes row is released. */
    private static void release(Store s, JSONObject o) throws JSONException {
        add(s.user(payer(o)), "frozen", -o.optDouble("amount"));
        JSONObject f = s.get("freezes", o.optInt("freezeId"));
        if (f != null) f.put("status", "已释放").put("releaseTime", System.currentTimeMillis());
    }

    /** Gives back the money of a paid trade and its stock. */
    private static void revert(Store s, JSONObject o) throws JSONException {
        if (o.optInt("payStatus") == 1) {
            release(s, o);
            s.ledger(payer(o), o.optDouble("amount"), "order_refund", "订单退款：" + o.optString("title"))
                    .put("orderId", o.optInt("id"));
            o.put("payStatus", 0);
        }
        JSONObject g = s.get("goods", o.optInt("goodsId"));
        if (g == null) return;
        int qty = o.optInt("qty", 1);
        g.put("stock", g.optInt("stock", 0) + qty);
        JSONArray skus = g.optJSONArray("skus");
        for (int i = 0; skus != null && i < skus.length(); i++) {
            JSONObject k = skus.optJSONObject(i);
            if (k != null && o.optInt("skuId") > 0 && k.optInt("id") == o.optInt("skuId")) k.put("stock", k.optInt("stock") + qty);
        }
    }

    /** settling -> done: legacy pays the grabber 80% commission; a trade pays its seller (the fee to uid 1). */
    private static void settle(Store s, JSONObject o) throws JSONException {
        if (!isTrade(o)) {
            s.ledger(o.optInt("grabberId"), WalletApi.r2(o.optDouble("price") * 0.80), "income", "订单佣金：" + o.optString("title"))
                    .put("orderId", o.optInt("id"));
        } else if (o.optInt("payStatus") == 1) {
            int seller = seller(o);
            double fee = WalletApi.r2(o.optDouble("amount") * 0.02);
            release(s, o);
            add(s.user(seller), "pending", -o.optDouble("amount"));
            s.ledger(seller, WalletApi.r2(o.optDouble("amount") - fee), "sale", "订单结算：" + o.optString("title"))
                    .put("orderId", o.optInt("id"));
            s.ledger(1, fee, "fee", "平台服务费：订单 " + o.optInt("id")).put("orderId", o.optInt("id"));
        }
        o.put("status", "done").put("tradeStatus", "已完成");
    }

    /** (orderId, uid): legacy settling -> done; trade 进行中 -> 结算中 (settling -> done when already settling). */
    public static Object completeOrder(Call c) throws JSONException {
        int uid = c.integer(1);
        JSONObject o = order(c, c.integer(0));
        if (o == null) return false;
        String st = o.optString("status");
        if ("settling".equals(st)) {
            if (isTrade(o) ? uid != o.optInt("publisherId") && uid != o.optInt("grabberId") : uid != o.optInt("grabberId")) {
                return c.fail("无权操作该订单");
            }
            settle(c.store, o);
            c.msg = isTrade(o) ? "订单已结算" : "结算成功，佣金已发放";
            return true;
        }
        if (!isTrade(o) || !"paid".equals(st)) {
            return c.fail(isTrade(o) && "unpaid".equals(st) ? "订单尚未付款" : "当前状态不能确认完成");
        }
        if (o.optInt("lockStatus") == 1) return c.fail("订单已被平台锁定");
        if (uid != payer(o)) return c.fail("只有付款方可以确认完成");
        o.put("status", "settling").put("tradeStatus", "结算中").put("shipTime", System.currentTimeMillis());
        add(c.store.user(seller(o)), "pending", o.optDouble("amount"));
        c.msg = "已确认完成，订单进入结算中";
        return true;
    }

    /** (orderId): legacy grabbed -> settling. */
    public static Object shipOrder(Call c) throws JSONException {
        JSONObject o = order(c, c.integer(0));
        if (o == null) return false;
        if (isTrade(o) || !"grabbed".equals(o.optString("status"))) return c.fail("当前状态不能发货");
        o.put("status", "settling").put("shipTime", System.currentTimeMillis());
        c.msg = "已发货，等待结算";
        return true;
    }

    /** (orderId): legacy open/grabbed -> closed. */
    public static Object closeOrder(Call c) throws JSONException {
        JSONObject o = order(c, c.integer(0));
        if (o == null) return false;
        String st = o.optString("status");
        if (isTrade(o) || !("open".equals(st) || "grabbed".equals(st))) return c.fail("当前状态不能关闭");
        o.put("status", "closed").put("tradeStatus", "已取消");
        c.msg = "订单已关闭";
        return true;
    }

    /** (orderId): the platform's settlement, settling -> done. */
    public static Object finishOrder(Call c) throws JSONException {
        JSONObject o = order(c, c.integer(0));
        if (o == null) return false;
        if (!"settling".equals(o.optString("status"))) return c.fail("订单不在结算中");
        settle(c.store, o);
        return true;
    }

    public static Object getOrder(Call c) throws JSONException {
        JSONObject o = order(c, c.integer(0));
        return o == null ? null : orderJson(o);
    }

    public static Object myPublished(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> o.optInt("publisherId") == uid);
    }

    public static Object myGrabbed(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> o.optInt("grabberId") == uid);
    }

    public static Object mySettling(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> (o.optInt("publisherId") == uid || o.optInt("grabberId") == uid)
                && "settling".equals(o.optString("status")));
    }

    public static Object mySettled(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> (o.optInt("publisherId") == uid || o.optInt("grabberId") == uid)
                && ("done".equals(o.optString("status")) || "settled".equals(o.optString("status"))));
    }

    /** Orders placed on my goods. */
    public static Object mySold(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> isTrade(o) && !isNeed(o) && o.optInt("publisherId") == uid);
    }

    /** Goods I ordered. */
    public static Object myBought(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> isTrade(o) && !isNeed(o) && o.optInt("grabberId") == uid);
    }

    /** Orders from needs I accepted. */
    public static Object myFound(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> isNeed(o) && o.optInt("grabberId") == uid);
    }

    public static Object countReceived(Call c) {
        int n = 0;
        for (JSONObject o : c.store.table("orders")) {
            if (o.optInt("grabberId") == c.integer(0) && c.str(1).equals(o.optString("status"))) n++;
        }
        return n;
    }

    public static Object myReceivedByStatus(Call c) throws JSONException {
        int uid = c.integer(0);
        String st = c.str(1);
        return list(c.store, o -> o.optInt("grabberId") == uid && st.equals(o.optString("status")));
    }

    public static Object myReceivedAll(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> o.optInt("grabberId") == uid);
    }

    public static Object listSettledOrders(Call c) throws JSONException {
        int uid = c.integer(0);
        return list(c.store, o -> (!isTrade(o) || isNeed(o)) && o.optInt("grabberId") == uid
                && "done".equals(o.optString("status")));
    }

    /** (uid, identity, daily, days): a ranking bid paid from the balance, daily x days. */
    public static Object createBid(Call c) throws JSONException {
        int uid = c.integer(0), days = c.integer(3);
        String identity = c.str(1);
        double daily = c.num(2), total = WalletApi.r2(daily * days);
        JSONObject u = c.store.user(uid);
        if (u == null) return c.fail("请先登录");
        if (daily <= 0 || days <= 0) return c.fail("竞价金额或天数有误");
        if (u.optDouble("money") < total) return c.fail("余额不足");
        c.store.ledger(uid, -total, "bid", "竞价排名：" + identity + " " + days + "天");
        JSONObject b = new JSONObject().put("uid", uid).put("seller", sellerName(c.store, u, identity)).put("identity", identity)
                .put("daily", daily).put("days", days).put("expire", System.currentTimeMillis() + days * 86400000L);
        c.store.insert("bids", b);
        c.msg = "竞价成功";
        return true;
    }

    /** The name the client matches bids on: a worker's real name (Daren), else goods.publisherName (clubName). */
    private static String sellerName(Store s, JSONObject u, String identity) {
        if ("打手".equals(identity) && u.optString("realName").length() > 0) return u.optString("realName");
        return nameOf(s, u.optInt("id"));
    }
}
