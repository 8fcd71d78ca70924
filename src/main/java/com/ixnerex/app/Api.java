/*
 * Works as a static front for the cloud interface. Almost all account, order, wallet, message,
 * social and advert methods pass their arguments to the HttpApi method of the same name and return
 * its result unchanged. Overload chains supply defaults before reaching the fullest form: an empty
 * note, the 支付宝 pay method, the 商品单 docType, stock 1 for publishing and 0 for editing, sort 0,
 * page 1, page size 60 and an empty keyword. The goods, needs, detail and item-type reads instead
 * take raw JSON from HttpApi and build Goods objects or string lists through goodsFromJson and
 * strList. A null reply stays null there, so callers can tell a failed request from an empty
 * result.
 */
package com.ixnerex.app;

import android.content.Context;

import com.ixnerex.app.tutu.TuTuImgs;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockNeeds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账号/订单/社交的数据入口，全部转发到云端接口 HttpApi。
 */
public final class Api {

    /**
     * Gives the current time as decimal text of milliseconds since the epoch.
     */
    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    // ========== 账号 ==========

    public static long register(Context c, String account, String password, String nickname) {
        // Returns HttpApi.register's long result as it is; what the value means is set by HttpApi.
        return HttpApi.register(c, account, password, nickname);
    }

    public static int login(Context c, String account, String password) {
        return HttpApi.login(c, account, password);
    }

    public static User getUser(Context c, int id) {
        return HttpApi.getUser(c, id);
    }

    /** 已停用：不再写本地数据库。 */
    public static void updateBalance(Context c, int id, double amount) {
        // Any call throws an unchecked UnsupportedOperationException before touching its
        // arguments, so callers are not forced to catch it but will crash if they reach it.
        throw new UnsupportedOperationException("已停用本地数据库");
    }

    public static void setVip(Context c, int id, int vip) {
        HttpApi.setVip(c, id, vip);
    }

    public static void setSecretKey(Context c, int id, String key) {
        HttpApi.setSecretKey(c, id, key);
    }

    /** 生成邀请码：TTQ 加 6 位随机数字。 */
    private static String genInvite() {
        // Each of the six digits comes from nextInt(10) and is appended as a character, so leading
        // zeros survive and codes span TTQ000000 to TTQ999999. The method itself does not check
        // whether a code was already issued.
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder("TTQ");
        for (int i = 0; i < 6; i++) {
            sb.append(rnd.nextInt(10));
        }
        return sb.toString();
    }

    // ========== 订单 ==========

    public static long publishOrder(Context c, int userId, String title, String game,
                                    String type, double price, String region, String descr) {
        return HttpApi.publishOrder(c, userId, title, game, type, price, region, descr);
    }

    public static List<Order> listOrders(Context c, String type, String game) {
        return HttpApi.listOrders(c, type, game);
    }

    public static boolean grabOrder(Context c, int orderId, int userId) {
        // Adds an empty note, and the next overload adds the default pay method, so this ends as
        // HttpApi.grabOrder(c, orderId, userId, "", "支付宝").
        return grabOrder(c, orderId, userId, "");
    }

    public static boolean grabOrder(Context c, int orderId, int userId, String note) {
        // Uses the same default pay method string as the two-step createOrder overload.
        return grabOrder(c, orderId, userId, note, "支付宝");
    }

    public static boolean grabOrder(Context c, int orderId, int userId, String note, String payMethod) {
        return HttpApi.grabOrder(c, orderId, userId, note, payMethod);
    }

    /**
     * Defaults docType to "商品单". This overload forwards to the 14-argument HttpApi call, not the
     * 17-argument one, so no detailImagesJson, bannerImagesJson or stock is sent.
     */
    public static long publishOrderFull(Context c, int userId, String title, String game,
                                        String subType, double price, String remark, String descr,
                                        String category, String subCategory, String gender, String unused,
                                        String spec) {
        return publishOrderFull(c, userId, title, game, subType, price,
                remark, descr, category, subCategory, gender, unused, spec, "商品单");
    }

    public static long publishOrderFull(Context c, int userId, String title, String game,
                                        String subType, double price, String remark, String descr,
                                        String category, String subCategory, String gender, String unused,
                                        String spec, String docType) {
        // Only this overload and the 17-argument one reach HttpApi.publishOrderFull; the
        // 16-argument form always ends in the 17-argument one.
        return HttpApi.publishOrderFull(c, userId, title, game, subType, price, remark, descr,
                category, subCategory, gender, unused, spec, docType);
    }

    public static long publishOrderFull(Context c, int userId, String title, String game,
                                        String subType, double price, String remark, String descr,
                                        String category, String subCategory, String gender, String unused,
                                        String spec, String docType, String detailImagesJson, String bannerImagesJson) {
        // Defaults stock to 1 and then forwards every field, including detailImagesJson and
        // bannerImagesJson.
        return publishOrderFull(c, userId, title, game, subType, price,
                remark, descr, category, subCategory, gender, unused, spec, docType, detailImagesJson, bannerImagesJson, 1);
    }

    /**
     * Fullest publishing form. A stock other than the default 1 can only be sent by calling this
     * overload directly.
     */
    public static long publishOrderFull(Context c, int userId, String title, String game,
                                        String subType, double price, String remark, String descr,
                                        String category, String subCategory, String gender, String unused,
                                        String spec, String docType, String detailImagesJson, String bannerImagesJson,
                                        int stock) {
        return HttpApi.publishOrderFull(c, userId, title, game, subType, price, remark, descr,
                category, subCategory, gender, unused, spec, docType, detailImagesJson, bannerImagesJson, stock);
    }

    /**
     * Unlike publishOrderFull, it takes no unused or spec arguments. It adds skusJson and the
     * accountType, rechargeType, tradeType, arriveFrom, arriveTo and introHtml fields, which are
     * the same names goodsFromJson reads back from goodsMeta and introHtml.
     */
    public static long publishOrderSku(Context c, int userId, String title, String game,
                                       String subType, double price, String remark, String descr,
                                       String category, String subCategory, String gender, String docType,
                                       String detailImagesJson, String bannerImagesJson,
                                       int stock, String skusJson, String accountType,
                                       String rechargeType, String tradeType, String arriveFrom,
                                       String arriveTo, String introHtml) {
        return HttpApi.publishOrderSku(c, userId, title, game, subType, price, remark, descr,
                category, subCategory, gender, docType, detailImagesJson, bannerImagesJson, stock, skusJson, accountType,
                rechargeType, tradeType, arriveFrom, arriveTo, introHtml);
    }

    /** 最近一次 HttpApi 返回的提示文案。 */
    public static String lastMsg() {
        return HttpApi.lastMsg();
    }

    /**
     * An edit without an explicit stock sends 0, unlike publishOrderFull, whose short forms send
     * 1.
     */
    public static boolean editGoods(Context c, int uid, int gid,
                                    String title, String game, String type, String category, String subCategory,
                                    double price, String gender, String descr, String spec) {
        // Defaults stock to 0.
        return editGoods(c, uid, gid, title, game, type, category, subCategory,
                price, gender, descr, spec, 0);
    }

    public static boolean editGoods(Context c, int uid, int gid,
                                    String title, String game, String type, String category, String subCategory,
                                    double price, String gender, String descr, String spec,
                                    int stock) {
        return HttpApi.editGoods(c, uid, gid, title, game, type, category, subCategory,
                price, gender, descr, spec, stock);
    }

    public static boolean deleteGoods(Context c, int uid, int gid) {
        return HttpApi.deleteGoods(c, uid, gid);
    }

    public static int toggleShelf(Context c, int uid, int gid) {
        // Passes HttpApi's int result through unchanged; what each value means is set by HttpApi.
        return HttpApi.toggleShelf(c, uid, gid);
    }

    public static boolean cancelOrder(Context c, int uid, int oid) {
        return HttpApi.cancelOrder(c, uid, oid);
    }

    public static int createOrder(Context c, int gid, int buyerUid, String qq) {
        // A buyer who gives no pay method gets 支付宝, matching the grabOrder default.
        return createOrder(c, gid, buyerUid, qq, "支付宝");
    }

    public static int createOrder(Context c, int gid, int buyerUid, String qq, String payMethod) {
        return HttpApi.createOrder(c, gid, buyerUid, qq, payMethod);
    }

    /**
     * No defaults are filled here, so the caller must give the SKU id, quantity and pay method.
     */
    public static int createOrderSku(Context c, int gid, int buyerUid, int skuId, int quantity, String payMethod) {
        return HttpApi.createOrderSku(c, gid, buyerUid, skuId, quantity, payMethod);
    }

    /**
     * These per-user list readers return HttpApi's list as is, null included. They do not do the
     * null-to-empty replacement that listNeedAds and listNotices do.
     */
    public static List<Order> myPublished(Context c, int userId) {
        return HttpApi.myPublished(c, userId);
    }

    public static List<Order> myGrabbed(Context c, int userId) {
        return HttpApi.myGrabbed(c, userId);
    }

    public static List<Order> myGoodsList(Context c, int userId) {
        return HttpApi.myGoodsList(c, userId);
    }

    public static List<Order> myNeedsList(Context c, int userId) {
        return HttpApi.myNeedsList(c, userId);
    }

    public static List<Order> mySold(Context c, int userId) {
        return HttpApi.mySold(c, userId);
    }

    public static List<Order> myBought(Context c, int userId) {
        return HttpApi.myBought(c, userId);
    }

    public static List<Order> myFound(Context c, int userId) {
        return HttpApi.myFound(c, userId);
    }

    /**
     * The shop statistics come back as a raw JSONObject, with no conversion into model objects
     * here.
     */
    public static JSONObject shopStats(Context c, int userId) {
        return HttpApi.shopStats(c, userId);
    }

    public static List<Order> mySettling(Context c, int userId) {
        return HttpApi.mySettling(c, userId);
    }

    public static List<Order> mySettled(Context c, int userId) {
        return HttpApi.mySettled(c, userId);
    }

    public static Order getOrder(Context c, int id) {
        return HttpApi.getOrder(c, id);
    }

    public static void finishOrder(Context c, int oid) {
        HttpApi.finishOrder(c, oid);
    }

    public static boolean shipOrder(Context c, int oid) {
        return HttpApi.shipOrder(c, oid);
    }

    public static boolean completeOrder(Context c, int oid, int uid) {
        return HttpApi.completeOrder(c, oid, uid);
    }

    public static boolean closeOrder(Context c, int oid) {
        return HttpApi.closeOrder(c, oid);
    }

    /**
     * countReceived and myReceivedByStatus take the same statusKey, so a badge count and the list
     * it opens can use one key.
     */
    public static int countReceived(Context c, int uid, String statusKey) {
        return HttpApi.countReceived(c, uid, statusKey);
    }

    public static List<Order> myReceivedByStatus(Context c, int uid, String statusKey) {
        return HttpApi.myReceivedByStatus(c, uid, statusKey);
    }

    public static List<Order> myReceivedAll(Context c, int uid) {
        return HttpApi.myReceivedAll(c, uid);
    }

    // ========== 钱包 / 资金记录 ==========

    public static boolean recharge(Context c, int uid, double amount) {
        // The amount is forwarded as given as a double; this layer applies no rounding or range
        // rule.
        return HttpApi.recharge(c, uid, amount);
    }

    public static boolean withdraw(Context c, int uid, double amount) {
        return HttpApi.withdraw(c, uid, amount);
    }

    /**
     * The recipient is named by phone number rather than uid. findByPhone turns a phone number
     * into a User in the same way.
     */
    public static boolean transfer(Context c, int fromUid, String toPhone, double amount) {
        return HttpApi.transfer(c, fromUid, toPhone, amount);
    }

    /**
     * Each transaction row is a String[] whose column order comes from HttpApi.
     */
    public static List<String[]> listTxns(Context c, int uid) {
        return HttpApi.listTxns(c, uid);
    }

    public static List<String[]> listTxnsByType(Context c, int uid, String type) {
        return HttpApi.listTxnsByType(c, uid, type);
    }

    public static List<Order> listSettledOrders(Context c, int uid) {
        return HttpApi.listSettledOrders(c, uid);
    }

    // ========== 消息（私信）==========

    public static long sendMessage(Context c, int fromUid, int toUid, String content) {
        return HttpApi.sendMessage(c, fromUid, toUid, content);
    }

    public static List<String[]> listConversations(Context c, int uid) {
        return HttpApi.listConversations(c, uid);
    }

    public static List<String[]> listMessages(Context c, int uid, int otherUid) {
        return HttpApi.listMessages(c, uid, otherUid);
    }

    /** 两个用户的会话键：小 id 在前。 */
    private static String sessionKey(int a, int b) {
        // Putting the smaller id first makes the key symmetric: sessionKey(7, 3) and sessionKey(3,
        // 7) both give "3_7". Equal ids fall to the second branch, so sessionKey(5, 5) gives
        // "5_5".
        return a < b ? a + "_" + b : b + "_" + a;
    }

    // ========== 社交 ==========

    public static List<User> myFans(Context c, int uid) {
        return HttpApi.myFans(c, uid);
    }

    public static List<User> ranking(Context c, String type) {
        return HttpApi.ranking(c, type);
    }

    public static List<String[]> listSysMsg(Context c) {
        return HttpApi.listSysMsg(c);
    }

    // ========== 广告 / 公告 ==========

    public static List<String[]> listAds(Context c, String section) {
        // Forwards without the need filter and without replacing null, unlike listNeedAds just
        // below.
        return HttpApi.listAds(c, section);
    }

    public static List<String[]> listNeedAds(Context c, String section) {
        // A null reply and an empty reply both become a new empty ArrayList, so this never returns
        // null and each empty result is a separate mutable list.
        List<String[]> list = HttpApi.listAdsFor(c, section, "need");
        if (list != null && !list.isEmpty()) {
            return list;
        }
        return new ArrayList<>();
    }

    public static List<String[]> listNotices(Context c, String section) {
        // The feed kind is "need" when MockNeeds.isNeedSection accepts the section and "goods"
        // otherwise. Null or empty replies become a fresh empty list, as in listNeedAds.
        List<String[]> list = HttpApi.listNotices(c, section, MockNeeds.isNeedSection(section) ? "need" : "goods");
        if (list != null && !list.isEmpty()) {
            return list;
        }
        return new ArrayList<>();
    }

    // ========== 商品 / 需求 ==========

    public static List<Goods> listGoods(Context c, String section, String subType, String game) {
        // Default chain: sort 0, then page 1 with 60 items, then an empty keyword, all ending in
        // the eight-argument overload.
        return listGoods(c, section, subType, game, 0);
    }

    public static List<Goods> listGoods(Context c, String section, String subType, String game, int sort) {
        return listGoods(c, section, subType, game, sort, 1, 60);
    }

    public static List<Goods> listGoods(Context c, String section, String subType, String game, int sort,
                                        int page, int pageSize) {
        return listGoods(c, section, subType, game, sort, page, pageSize, "");
    }

    /** 返回 null 表示请求失败。 */
    public static List<Goods> listGoods(Context c, String section, String subType, String game, int sort,
                                        int page, int pageSize, String keyword) {
        // Array entries that are not JSON objects are skipped, so the list can be shorter than the
        // array; a page of 60 with one bad entry yields 59 Goods.
        JSONArray array = HttpApi.listGoods(c, section, subType, game, sort, page, pageSize, keyword);
        if (array == null) {
            return null;
        }
        List<Goods> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(goodsFromJson(obj));
            }
        }
        return list;
    }

    public static List<Goods> listNeeds(Context c, String section, String subType, String game, String keyword) {
        // Defaults to the first page of 60 items.
        return listNeeds(c, section, subType, game, keyword, 1, 60);
    }

    /** 返回 null 表示请求失败；「全部」栏目下把商品分类映射为对应的需求分类。 */
    public static List<Goods> listNeeds(Context c, String section, String subType, String game, String keyword,
                                        int page, int pageSize) {
        // Same null and skipping rules as listGoods; the only difference is how section is
        // rewritten afterwards.
        JSONArray array = HttpApi.listNeeds(c, section, subType, game, keyword, page, pageSize);
        if (array == null) {
            return null;
        }
        List<Goods> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                Goods goods = goodsFromJson(obj);
                // Under 全部, a need whose category is 代练陪练 becomes 找代陪练, and both 皮肤道具 and 皮肤充值
                // become 求购装备. Categories missing from this table keep the section goodsFromJson
                // gave them. In any other section, every item takes the requested section,
                // whatever category the server sent.
                if ("全部".equals(section)) {
                    String cat = goods.section;
                    if ("代练陪练".equals(cat)) {
                        goods.section = "找代陪练";
                    } else if ("账号交易".equals(cat)) {
                        goods.section = "求购账号";
                    } else if ("账号租赁".equals(cat)) {
                        goods.section = "求租账号";
                    } else if ("皮肤道具".equals(cat) || "皮肤充值".equals(cat)) {
                        goods.section = "求购装备";
                    }
                } else {
                    goods.section = section;
                }
                list.add(goods);
            }
        }
        return list;
    }

    public static Goods goodsDetail(Context c, String id) {
        JSONObject obj = HttpApi.goodsDetail(c, id);
        // An empty object {} is treated like a failed request, and both give null.
        if (obj != null && obj.length() != 0) {
            return goodsFromJson(obj);
        }
        return null;
    }

    public static JSONObject youxiList(Context c) {
        return HttpApi.youxiList(c);
    }

    public static JSONObject gameSpec(Context c, String game, String section, String subType) {
        return HttpApi.gameSpec(c, game, section, subType);
    }

    /** 去重、去空后的物品类型；返回 null 表示请求失败。 */
    public static List<String> itemTypes(Context c, String game) {
        // Entries keep the position of their first occurrence, so ["A", "", "B", "A"] yields [A,
        // B]; empty strings and later repeats are dropped.
        JSONArray array = HttpApi.itemTypes(c, game);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String type = array.optString(i, "");
            if (type.length() > 0 && !list.contains(type)) {
                list.add(type);
            }
        }
        return list;
    }

    /**
     * Builds a Goods from one server JSON object. Every missing field takes a default rather than
     * throwing, and fields this JSON never carries are set to empty strings.
     */
    public static Goods goodsFromJson(JSONObject obj) {
        Goods goods = new Goods();
        // A missing id gives 0, so id becomes "0" and cloudId 0; the same number is kept both as
        // text and as an int.
        int id = obj.optInt("id", 0);
        goods.id = String.valueOf(id);
        goods.cloudId = id;
        goods.title = obj.optString("title", "");
        // A price of 12.0 shows as "¥12" and 12.5 as "¥12.5"; a missing price gives "¥0".
        double price = obj.optDouble("price", 0.0);
        // 整数价格不显示小数部分
        goods.price = "¥" + (price == Math.floor(price) ? String.valueOf((long) price) : String.valueOf(price));
        goods.game = obj.optString("game", "");
        // category wins, and section is read only when category is absent or empty.
        goods.section = obj.optString("category", "");
        if (goods.section == null || goods.section.length() == 0) {
            goods.section = obj.optString("section", "");
        }
        goods.subType = obj.optString("subType", "");
        // type always mirrors subType. fineType falls back to subType only when subCategory is
        // absent; a subCategory sent as an empty string stays empty.
        goods.type = goods.subType;
        goods.fineType = obj.optString("subCategory", goods.subType);
        goods.gender = obj.optString("gender", "");
        goods.desc = obj.optString("descr", "");
        goods.pubTime = obj.optLong("pubTime", 0L);
        // Picks one of six placeholder slots from the id: id 13 gives 1, id -7 gives 1, and a
        // missing id gives 0.
        goods.imgIdx = Math.abs(id) % 6;
        goods.imgUri = TuTuImgs.absUrl(obj.optString("image", ""));
        goods.unit = "";
        goods.sold = "";
        goods.rating = "";
        goods.clubName = obj.optString("publisherName", "");
        goods.clubBadge = "";
        goods.boostCount = obj.optInt("boostCount", 0);
        // A goods item without stock counts as 1, whereas a SKU without stock counts as 0 further
        // down.
        goods.stock = obj.optInt("stock", 1);
        goods.docType = obj.optString("docType", "");
        goods.delivery = "";
        goods.deposit = "";
        goods.platform = "";
        // params always holds exactly two empty strings for this JSON.
        goods.params = new String[]{"", ""};
        String spec = obj.optString("spec", "");
        goods.spec = spec == null ? "" : spec;
        goods.specText = obj.optString("specText", "");
        goods.publisherId = obj.optInt("publisherId", 0);
        goods.pubIdentity = obj.optString("pubIdentity", "");
        goods.verifyStatus = obj.optInt("verifyStatus", 0);
        goods.verifyNote = obj.optString("verifyNote", "");
        // These are null when the key is absent, and otherwise hold only the non-empty image
        // strings.
        goods.detailImages = strList(obj.optJSONArray("detailImages"));
        goods.bannerImages = strList(obj.optJSONArray("bannerImages"));
        // The length check skips "" and one-character specs. Any text not starting with { is tried
        // as an array of [name, value] pairs, and a parse error is swallowed, leaving attrs and
        // sku at their Goods defaults.
        if (spec != null && spec.length() > 1 && !spec.trim().startsWith("{")) {
            // 数组形式的规格：[[名称, 值], ...]
            try {
                JSONArray specArray = new JSONArray(spec);
                int length = specArray.length();
                if (length > 0) {
                    // An empty array [] fails the length check and leaves attrs and sku unset. A
                    // row that is not an array becomes ["", ""].
                    String[][] attrs = new String[length][2];
                    String[][] sku = new String[length][];
                    for (int i = 0; i < length; i++) {
                        JSONArray pair = specArray.optJSONArray(i);
                        attrs[i][0] = pair == null ? "" : pair.optString(0, "");
                        attrs[i][1] = pair == null ? "" : pair.optString(1, "");
                        // sku gets its own two-element arrays, so later edits to attrs rows do not
                        // show up in sku.
                        sku[i] = new String[]{attrs[i][0], attrs[i][1]};
                    }
                    goods.attrs = attrs;
                    goods.sku = sku;
                }
            } catch (Exception e) {}
        } else if (spec != null && spec.trim().startsWith("{")) {
            // In the object-form branch only attrs is set, as one 可售范围 row, and sku is left as it
            // was.
            if (goods.specText == null || goods.specText.length() == 0) {
                goods.specText = "已设定可售范围";
            }
            goods.attrs = new String[][]{{"可售范围", goods.specText}};
        }
        JSONArray skus = obj.optJSONArray("skus");
        // goods.skus is only created when the array has entries; otherwise it keeps the Goods
        // default. A missing SKU field gives id 0, price 0.0 or stock 0.
        if (skus != null && skus.length() > 0) {
            goods.skus = new ArrayList<>();
            for (int i = 0; i < skus.length(); i++) {
                JSONObject skuObj = skus.optJSONObject(i);
                if (skuObj != null) {
                    Goods.Sku sku = new Goods.Sku();
                    sku.id = skuObj.optInt("id", 0);
                    sku.name = skuObj.optString("name", "");
                    sku.price = skuObj.optDouble("price", 0.0);
                    sku.stock = skuObj.optInt("stock", 0);
                    sku.image = TuTuImgs.absUrl(skuObj.optString("image", ""));
                    goods.skus.add(sku);
                }
            }
        }
        JSONObject meta = obj.optJSONObject("goodsMeta");
        // Without goodsMeta, the five account and trade fields keep their Goods defaults instead
        // of becoming empty strings.
        if (meta != null) {
            goods.accountType = meta.optString("accountType", "");
            goods.rechargeType = meta.optString("rechargeType", "");
            goods.tradeType = meta.optString("tradeType", "");
            goods.arriveFrom = meta.optString("arriveFrom", "");
            goods.arriveTo = meta.optString("arriveTo", "");
        }
        goods.introHtml = obj.optString("introHtml", "");
        // soldCount and dealRate fall back to 0 and 0.0 when absent.
        goods.soldCount = obj.optInt("soldCount", 0);
        goods.dealRate = obj.optDouble("dealRate", 0.0);
        return goods;
    }

    /** 非空字符串列表；数组缺失时返回 null。 */
    private static List<String> strList(JSONArray array) {
        // optJSONArray gives null both for a missing key and for a non-array value. An empty JSON
        // array gives an empty list, so null here means the key was absent or held no array.
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String s = array.optString(i, "");
            if (s.length() > 0) {
                list.add(s);
            }
        }
        return list;
    }

    public static User findByPhone(Context c, String phone) {
        // Resolves a phone number to a User through HttpApi, the same kind of key that transfer
        // uses for its recipient.
        return HttpApi.findByPhone(c, phone);
    }

    public static int platformUserId() {
        // Returns the fixed id 1 without any network call.
        return 1;
    }
}
