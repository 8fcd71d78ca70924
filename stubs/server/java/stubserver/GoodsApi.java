// Part of the stand-in backend (see StubServer): catalog goods and needs, publishing, shelf, polish,
// favorites, browse history, comments, the grab hall, the legacy open orders and the app bootstrap.
//
// Table "goods" (goods and needs, docType "商品单"/"需求单"); the row keys are the catalog keys Api.goodsFromJson reads:
//   id, title, price, game, category (need section for needs; skin goods stored as 皮肤道具), subType (tab value:
//   代练/陪练/卖号/出租号/皮肤专区/点券充值/装备道具, needs 找代练/找陪练/求号/求租号/求购皮肤/求购点券/求购道具),
//   subCategory (fine type: service type / need type), gender, descr, remark, spec, specText, pubTime (epoch ms),
//   image, publisherId, publisherName, pubIdentity, boostCount, stock, docType, detailImages, bannerImages,
//   skus [{id, name, price, stock, image}] (sku id = goodsId * 100 + n), goodsMeta, introHtml, soldCount, dealRate,
//   verifyStatus, verifyNote; server keys: shelf (1 on, 0 off), lockStatus, lockRemark, deleted (1), exposure.
// Other tables: favorites {uid, goodsId, time}, browses {uid, goodsId, time}, comments {uid, goodsId, content, time};
// legacy open orders are "orders" rows with goodsId 0 (written by publishOrder, ids from OrderApi.legacyId);
// users.lastPolishAll (yyyyMMdd) holds the day of the last polishAll.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoodsApi {
    private GoodsApi() {}

    static final String GOODS = "商品单", NEED = "需求单";
    static final String[] IDENTITIES = {"普通玩家", "个人打手", "打手工作室", "商家"};

    // ---------------------------------------------------------------- helpers

    private static boolean all(String s) {
        return s == null || s.isEmpty() || "全部".equals(s) || "游戏".equals(s);
    }

    private static String section(String s) {
        return "皮肤充值".equals(s) ? "皮肤道具" : s;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONArray arr(String json) {
        try {
            return json == null || json.isEmpty() ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The row of a goods or need that still exists (not deleted). */
    static JSONObject row(Store s, int id) {
        JSONObject r = s.get("goods", id);
        return r == null || r.optInt("deleted") == 1 ? null : r;
    }

    /** Shown in catalog answers: on shelf, not locked, not deleted; a need also while it has stock. */
    static boolean visible(JSONObject r) {
        return r.optInt("deleted") != 1 && r.optInt("shelf", 1) == 1 && r.optInt("lockStatus") != 1
                && (!NEED.equals(r.optString("docType")) || r.optInt("stock", 1) > 0);
    }

    private static boolean soldStatus(JSONObject o) {
        String st = o.optString("status");
        if (st.equals("cancel") || st.equals("close") || st.equals("closed")) return false;
        return o.optInt("payStatus") == 1 || st.equals("settling") || st.equals("settled") || st.equals("done");
    }

    private static boolean doneStatus(JSONObject o) {
        String st = o.optString("status");
        return st.equals("settled") || st.equals("done") || "已完成".equals(o.optString("tradeStatus"));
    }

    /** Units sold: the row's base count plus the paid, uncancelled orders of the goods. */
    static int soldOf(Store s, JSONObject r) {
        int n = r.optInt("soldCount");
        for (JSONObject o : s.where("orders", "goodsId", r.optInt("id"))) if (soldStatus(o)) n += Math.max(1, o.optInt("qty", 1));
        return n;
    }

    /** Catalog object of a goods/need row (§12.3); skin goods always come out as 皮肤道具. */
    static JSONObject goodsJson(Store s, JSONObject r) throws JSONException {
        JSONObject g = copy(r);
        g.remove("deleted");
        g.put("category", section(r.optString("category")));
        g.put("soldCount", soldOf(s, r));
        if (!r.has("stock")) g.put("stock", 1);
        return g;
    }

    /** Owner-side Order object (fields of com.ixnerex.app.Order) of a goods/need row. */
    static JSONObject orderJson(JSONObject r) throws JSONException {
        boolean need = NEED.equals(r.optString("docType"));
        return new JSONObject().put("id", r.optInt("id")).put("title", r.optString("title"))
                .put("game", r.optString("game")).put("type", r.optString("subCategory"))
                .put("price", r.optDouble("price", 0)).put("descr", r.optString("descr"))
                .put("status", "open").put("createdAt", r.optLong("pubTime"))
                .put("publisherId", r.optInt("publisherId")).put("category", section(r.optString("category")))
                .put("subCategory", r.optString("subType"))
                .put("orderSn", need ? NEED : "在售 " + r.optInt("stock", 1) + " 件")
                .put("image", r.optString("image")).put("lockStatus", r.optInt("lockStatus"))
                .put("lockRemark", r.optString("lockRemark")).put("shelf", r.optInt("shelf", 1))
                .put("gender", r.optString("gender")).put("publisherName", r.optString("publisherName"))
                .put("goodsId", r.optInt("id")).put("goodsNo", "ZY" + r.optInt("id"))
                .put("docType", r.optString("docType"));
    }

    private static String nameOf(JSONObject u) {
        return u == null ? "" : SocialApi.displayName(u);
    }

    private static List<JSONObject> sortNewest(List<JSONObject> l, final String key) {
        Collections.sort(l, (a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
        return l;
    }

    private static JSONArray page(List<JSONObject> l, int page, int size, Store s) throws JSONException {
        if (page < 1) page = 1;
        if (size <= 0) size = 60;
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) out.put(goodsJson(s, l.get(i)));
        return out;
    }

    /** Gender ("男"/"女") or keyword (title, game, shop name) filter of listGoods/listNeeds. */
    private static boolean genderOrKeyword(JSONObject r, String kw) {
        if (kw.isEmpty()) return true;
        if (kw.equals("男") || kw.equals("女")) return kw.equals(r.optString("gender"));
        return r.optString("title").contains(kw) || r.optString("game").contains(kw)
                || r.optString("publisherName").contains(kw);
    }

    private static List<JSONObject> catalog(Store s, String docType) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : s.table("goods")) if (docType.equals(r.optString("docType")) && visible(r)) out.add(r);
        Collections.sort(out, (a, b) -> {
            int boost = Boolean.compare(b.optInt("boostCount") > 0, a.optInt("boostCount") > 0);
            if (boost != 0) return boost;
            int t = Long.compare(b.optLong("pubTime"), a.optLong("pubTime"));
            return t != 0 ? t : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        return out;
    }

    private static JSONObject game(Store s, String name) {
        JSONArray games = s.seed.optJSONArray("games");
        for (int i = 0; games != null && i < games.length(); i++) {
            JSONObject g = games.optJSONObject(i);
            if (g != null && g.optString("name").equals(name)) return g;
        }
        return null;
    }

    /** Spec tree of (game, section, subType): the game's own "specs" first, then the seed's default "specs". */
    private static JSONArray specTree(Store s, String gameName, String section, String sub) {
        JSONObject g = game(s, gameName);
        if (g == null) return null;
        section = section(section);
        for (JSONObject specs : new JSONObject[] {g.optJSONObject("specs"), s.seed.optJSONObject("specs")}) {
            if (specs == null) continue;
            JSONArray f = specs.optJSONArray(section + "|" + sub);
            if (f == null) f = specs.optJSONArray(section);
            if (f != null) return f;
        }
        return new JSONArray();
    }

    private static void optionNames(JSONArray fields, JSONObject out) throws JSONException {
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONArray ops = fields.getJSONObject(i).optJSONArray("options");
            for (int j = 0; ops != null && j < ops.length(); j++) {
                JSONObject op = ops.getJSONObject(j);
                out.put(String.valueOf(op.optInt("id")), op.optString("name"));
                optionNames(op.optJSONArray("children"), out);
            }
        }
    }

    /** Readable text of a v2 range spec ("服务类型:A/B；段位:C"); "" for other specs. */
    private static String specText(Store s, String game, String spec) throws JSONException {
        if (spec == null || !spec.trim().startsWith("{")) return "";
        JSONObject o = new JSONObject(spec);
        JSONObject names = new JSONObject();
        optionNames(specTree(s, o.optString("game", game), "代练陪练", "代练"), names);
        StringBuilder sb = new StringBuilder();
        JSONArray fields = o.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            JSONArray opts = f.optJSONArray("opts");
            StringBuilder v = new StringBuilder();
            for (int j = 0; opts != null && j < opts.length(); j++) {
                String n = names.optString(String.valueOf(opts.optInt(j)), "");
                if (n.isEmpty()) continue;
                if (v.length() > 0) v.append('/');
                v.append(n);
            }
            if (sb.length() > 0) sb.append('；');
            sb.append(f.optString("name")).append(':').append(v);
        }
        return sb.toString();
    }

    /** Value of a named row in an array-form spec ([["名称","值"],...]). */
    private static String specValue(String spec, String name) {
        if (spec == null || !spec.trim().startsWith("[")) return "";
        JSONArray a = arr(spec);
        for (int i = 0; i < a.length(); i++) {
            JSONArray p = a.optJSONArray(i);
            if (p != null && name.equals(p.optString(0))) return p.optString(1, "");
        }
        return "";
    }

    /** Service chip of a need in the grab hall: its 服务类型, else its type. */
    private static String serviceOf(JSONObject r) {
        String v = specValue(r.optString("spec"), "服务类型");
        if (v.isEmpty() && !"求购装备".equals(r.optString("category"))) v = r.optString("subCategory");
        return v.isEmpty() ? r.optString("subType") : v;
    }

    private static JSONObject owned(Call c, int uid, int gid) {
        JSONObject r = row(c.store, gid);
        if (r == null) {
            c.fail("商品不存在");
            return null;
        }
        if (uid <= 0 || r.optInt("publisherId") != uid) {
            c.fail("只能操作自己发布的商品");
            return null;
        }
        return r;
    }

    // ---------------------------------------------------------------- catalog

    public static Object listGoods(Call c) throws JSONException {
        String sec = section(c.str(0)), sub = c.str(1), game = c.str(2), kw = c.str(6).trim();
        boolean gender = kw.equals("男") || kw.equals("女");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : catalog(c.store, GOODS)) {
            if (!all(sec) && !sec.equals(section(r.optString("category")))) continue;
            String st = r.optString("subType");
            if ("专区".equals(sub)) {
                if (!"陪练".equals(st) || !"女".equals(r.optString("gender"))) continue;
            } else if (!all(sub)) {
                if (!sub.equals(st)) continue;
            } else if (gender && !"陪练".equals(st)) {
                continue;
            }
            if (!all(game) && !game.equals(r.optString("game"))) continue;
            if (!genderOrKeyword(r, kw)) continue;
            out.add(r);
        }
        return page(out, c.integer(4), c.integer(5), c.store);
    }

    public static Object listNeeds(Call c) throws JSONException {
        String sec = c.str(0), sub = c.str(1), game = c.str(2), kw = c.str(3).trim();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : catalog(c.store, NEED)) {
            if (!all(sec) && !sec.equals(r.optString("category"))) continue;
            String st = r.optString("subType");
            if ("找专陪".equals(sub)) {
                if (!(st.equals("找陪练") || st.equals("陪练")) || !"女".equals(r.optString("gender"))) continue;
            } else if ("找代练".equals(sub) || "找陪练".equals(sub)) {
                if (!st.equals(sub) && !st.equals(sub.substring(1))) continue;
            } else if (!all(sub) && !sub.equals(st)) {
                continue;
            }
            if (!all(game) && !game.equals(r.optString("game"))) continue;
            if (!genderOrKeyword(r, kw)) continue;
            out.add(r);
        }
        return page(out, c.integer(4), c.integer(5), c.store);
    }

    public static Object goodsDetail(Call c) throws JSONException {
        String id = c.str(0).trim();
        if (id.startsWith("c")) id = id.substring(1);
        JSONObject r = null;
        try {
            r = row(c.store, Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
        }
        if (r == null || !visible(r)) {
            c.ok = false;
            c.msg = "商品不存在或已下架";
            return null;
        }
        return goodsJson(c.store, r);
    }

    public static Object youxiList(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray games = c.store.seed.optJSONArray("games");
        for (int i = 0; games != null && i < games.length(); i++)
            list.put(new JSONObject().put("name", games.getJSONObject(i).optString("name")));
        return new JSONObject().put("list", list);
    }

    public static Object gameSpec(Call c) throws JSONException {
        JSONArray f = specTree(c.store, c.str(0), c.str(1), c.str(2));
        return new JSONObject().put("game", c.str(0)).put("fields", new JSONArray(f == null ? "[]" : f.toString()));
    }

    public static Object itemTypes(Call c) throws JSONException {
        JSONObject g = game(c.store, c.str(0));
        JSONArray t = g == null ? null : g.optJSONArray("itemTypes");
        if (t == null) t = c.store.seed.optJSONArray("itemTypes");
        return t == null ? new JSONArray() : new JSONArray(t.toString());
    }

    /** Open needs that can be grabbed, newest first. */
    private static List<JSONObject> hallNeeds(Store s) {
        return sortNewest(catalog(s, NEED), "pubTime");
    }

    public static Object hallIndex(Call c) throws JSONException {
        LinkedHashMap<String, LinkedHashSet<String>> byGame = new LinkedHashMap<>();
        for (JSONObject r : hallNeeds(c.store)) {
            String g = r.optString("game");
            if (g.isEmpty()) continue;
            if (!byGame.containsKey(g)) byGame.put(g, new LinkedHashSet<String>());
            String s = serviceOf(r);
            if (!s.isEmpty()) byGame.get(g).add(s);
        }
        JSONArray games = new JSONArray();
        for (String g : byGame.keySet()) games.put(new JSONObject().put("game", g).put("services", new JSONArray(byGame.get(g))));
        return new JSONObject().put("games", games);
    }

    public static Object hallGoods(Call c) throws JSONException {
        String game = c.str(0), service = c.str(1);
        JSONArray list = new JSONArray();
        for (JSONObject r : hallNeeds(c.store)) {
            if (!all(game) && !game.equals(r.optString("game"))) continue;
            String s = serviceOf(r);
            if (!all(service) && !service.equals(s)) continue;
            list.put(goodsJson(c.store, r).put("serviceType", s));
        }
        return new JSONObject().put("list", list);
    }

    // ---------------------------------------------------------------- publish / edit

    /** A new goods/need row of uid with the common keys; null (and c failed) when it can't be published. */
    private static JSONObject newRow(Call c, int uid, String title, String game, double price) throws JSONException {
        JSONObject u = c.store.user(uid);
        if (u == null) {
            c.fail("请先登录");
            return null;
        }
        if (title.trim().isEmpty()) {
            c.fail("标题不能为空");
            return null;
        }
        if (game.trim().isEmpty()) {
            c.fail("请选择游戏");
            return null;
        }
        if (price <= 0) {
            c.fail("价格需大于 0");
            return null;
        }
        int ident = u.optInt("curIdentity");
        return new JSONObject().put("title", title.trim()).put("game", game).put("price", price)
                .put("pubTime", System.currentTimeMillis()).put("publisherId", uid).put("publisherName", nameOf(u))
                .put("pubIdentity", IDENTITIES[ident >= 0 && ident < 4 ? ident : 0]).put("boostCount", 0)
                .put("soldCount", 0).put("shelf", 1).put("lockStatus", 0).put("lockRemark", "").put("exposure", 0)
                .put("verifyStatus", 0).put("verifyNote", "").put("image", "");
    }

    public static Object publishOrderFull(Call c) throws JSONException {
        JSONObject r = newRow(c, c.integer(0), c.str(1), c.str(2), c.num(4));
        if (r == null) return null;
        boolean full = c.len() >= 16;
        String docType = c.str(12).isEmpty() ? GOODS : c.str(12);
        r.put("subCategory", c.str(3)).put("remark", c.str(5)).put("descr", c.str(6))
                .put("category", section(c.str(7))).put("subType", c.str(8)).put("gender", c.str(9))
                .put("spec", c.str(11)).put("specText", specText(c.store, c.str(2), c.str(11))).put("docType", docType)
                .put("detailImages", full ? arr(c.str(13)) : new JSONArray())
                .put("bannerImages", full ? arr(c.str(14)) : new JSONArray())
                .put("stock", NEED.equals(docType) ? 1 : Math.max(1, full ? c.integer(15) : 1));
        JSONArray banners = r.getJSONArray("bannerImages");
        if (banners.length() > 0) r.put("image", banners.optString(0));
        c.store.insert("goods", r);
        c.msg = "发布成功";
        return r.getInt("id");
    }

    public static Object publishOrderSku(Call c) throws JSONException {
        JSONObject r = newRow(c, c.integer(0), c.str(1), c.str(2), c.num(4));
        if (r == null) return null;
        JSONArray in = arr(c.str(14));
        if (in.length() == 0) return c.fail("请至少添加一个商品规格");
        r.put("subCategory", c.str(3)).put("remark", c.str(5)).put("descr", c.str(6))
                .put("category", section(c.str(7))).put("subType", c.str(8)).put("gender", c.str(9))
                .put("docType", c.str(10).isEmpty() ? GOODS : c.str(10)).put("spec", "").put("specText", "")
                .put("detailImages", arr(c.str(11))).put("bannerImages", arr(c.str(12)))
                .put("goodsMeta", new JSONObject().put("accountType", c.str(15)).put("rechargeType", c.str(16))
                        .put("tradeType", c.str(17)).put("arriveFrom", c.str(18)).put("arriveTo", c.str(19)))
                .put("introHtml", c.str(20));
        c.store.insert("goods", r);
        int id = r.getInt("id"), stock = 0;
        JSONArray skus = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject s = in.optJSONObject(i);
            if (s == null) continue;
            skus.put(new JSONObject().put("id", id * 100 + skus.length() + 1).put("name", s.optString("name"))
                    .put("price", s.optDouble("price", 0)).put("stock", s.optInt("stock")).put("image", s.optString("image")));
            stock += s.optInt("stock");
        }
        r.put("skus", skus).put("stock", stock > 0 ? stock : c.integer(13));
        JSONArray banners = r.getJSONArray("bannerImages");
        r.put("image", banners.length() > 0 ? banners.optString(0) : skus.getJSONObject(0).optString("image"));
        c.msg = "发布成功";
        return id;
    }

    public static Object editGoods(Call c) throws JSONException {
        JSONObject r = owned(c, c.integer(0), c.integer(1));
        if (r == null) return null;
        if (r.optInt("lockStatus") == 1) return c.fail("商品已锁定，暂不能修改");
        if (c.str(2).trim().isEmpty()) return c.fail("标题不能为空");
        if (c.num(7) <= 0) return c.fail("价格需大于 0");
        r.put("title", c.str(2).trim()).put("price", c.num(7)).put("descr", c.str(9))
                .put("spec", c.str(10)).put("pubTime", System.currentTimeMillis());
        if (!c.str(3).isEmpty()) r.put("game", c.str(3));
        if (!c.str(4).isEmpty()) r.put("subCategory", c.str(4));
        if (!c.str(5).isEmpty()) r.put("category", section(c.str(5)));
        if (!c.str(6).isEmpty()) r.put("subType", c.str(6));
        if (!c.str(8).isEmpty()) r.put("gender", c.str(8));
        if (c.integer(11) > 0 && !r.has("skus")) r.put("stock", c.integer(11));
        r.put("specText", specText(c.store, r.optString("game"), c.str(10)));
        c.msg = "已保存修改";
        return true;
    }

    public static Object deleteGoods(Call c) throws JSONException {
        JSONObject r = owned(c, c.integer(0), c.integer(1));
        if (r == null) return null;
        if (r.optInt("lockStatus") == 1) return c.fail("商品已锁定，暂不能删除");
        for (JSONObject o : c.store.where("orders", "goodsId", r.optInt("id"))) {
            String st = o.optString("status");
            if (!(st.equals("done") || st.equals("settled") || st.equals("cancel") || st.equals("close") || st.equals("closed")))
                return c.fail("该商品有进行中的订单，暂不能删除");
        }
        r.put("deleted", 1).put("shelf", 0);
        c.msg = "已删除";
        return true;
    }

    public static Object toggleShelf(Call c) throws JSONException {
        JSONObject r = owned(c, c.integer(0), c.integer(1));
        if (r == null) return null;
        if (r.optInt("lockStatus") == 1) return c.fail("商品已锁定，暂不能上下架");
        int shelf = r.optInt("shelf", 1) == 1 ? 0 : 1;
        r.put("shelf", shelf);
        if (shelf == 1) r.put("pubTime", System.currentTimeMillis());
        c.msg = shelf == 1 ? "已上架" : "已下架";
        return shelf;
    }

    public static Object polish(Call c) throws JSONException {
        JSONObject r = owned(c, c.integer(0), c.integer(1));
        if (r == null) return null;
        if (!visible(r)) return c.fail("仅上架中的商品可以擦亮");
        r.put("pubTime", System.currentTimeMillis()).put("exposure", r.optInt("exposure") + 10);
        c.msg = "擦亮成功，曝光 +10，排序已靠前";
        return new JSONObject();
    }

    /** Polishes every listed goods of the user, once a day (the limit the polish-all dialog states). */
    public static Object polishAll(Call c) throws JSONException {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("请先登录");
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        if (today.equals(u.optString("lastPolishAll"))) return c.fail("今天已经擦亮过了，明天再来吧");
        int n = 0;
        for (JSONObject r : c.store.where("goods", "publisherId", u.optInt("id"))) {
            if (!GOODS.equals(r.optString("docType")) || !visible(r)) continue;
            r.put("pubTime", System.currentTimeMillis()).put("exposure", r.optInt("exposure") + 10);
            n++;
        }
        if (n == 0) return c.fail("暂无上架中的商品可擦亮");
        u.put("lastPolishAll", today);
        c.msg = "擦亮成功：" + n + " 件商品各 +10 次曝光，排序已靠前";
        return new JSONObject().put("count", n);
    }

    private static Object mine(Call c, String docType) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : c.store.where("goods", "publisherId", c.integer(0)))
            if (docType.equals(r.optString("docType")) && r.optInt("deleted") != 1) l.add(r);
        JSONArray out = new JSONArray();
        for (JSONObject r : sortNewest(l, "pubTime")) out.put(orderJson(r));
        return out;
    }

    public static Object myGoodsList(Call c) throws JSONException {
        return mine(c, GOODS);
    }

    public static Object myNeedsList(Call c) throws JSONException {
        return mine(c, NEED);
    }

    private static String minutes(long ms) {
        long m = Math.max(1, ms / 60000);
        return m < 60 ? m + "分钟" : (m < 1440 ? m / 60 + "小时" : m / 1440 + "天");
    }

    /** One row: on sale, units sold, 30-day deal rate, average delivery time, average reply time. */
    public static Object sellerInfo(Call c) throws JSONException {
        int pid = c.integer(0);
        int onSale = 0, sold = 0;
        for (JSONObject r : c.store.where("goods", "publisherId", pid)) {
            if (r.optInt("deleted") == 1 || !GOODS.equals(r.optString("docType"))) continue;
            if (visible(r)) onSale++;
            sold += soldOf(c.store, r);
        }
        long since = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        int done = 0, ended = 0, shipped = 0;
        long shipSum = 0;
        for (JSONObject o : c.store.where("orders", "publisherId", pid)) {
            if (o.optInt("goodsId") <= 0) continue;
            if (o.optLong("shipTime") > 0) {
                shipped++;
                shipSum += o.optLong("shipTime") - o.optLong("createTime", o.optLong("createdAt"));
            }
            if (o.optLong("createTime", o.optLong("createdAt")) < since) continue;
            String st = o.optString("status");
            if (doneStatus(o)) done++;
            if (doneStatus(o) || st.equals("cancel") || st.equals("close")) ended++;
        }
        long replySum = 0;
        int replies = 0;
        for (JSONObject m : c.store.where("messages", "toId", pid)) {
            for (JSONObject a : c.store.where("messages", "fromId", pid)) {
                if (a.optInt("toId") == m.optInt("fromId") && a.optLong("time") >= m.optLong("time")) {
                    replySum += a.optLong("time") - m.optLong("time");
                    replies++;
                    break;
                }
            }
        }
        JSONArray row = new JSONArray().put(String.valueOf(onSale)).put(String.valueOf(sold))
                .put(ended == 0 ? "--" : Math.round(done * 100.0 / ended) + "%")
                .put(shipped == 0 ? "--" : minutes(shipSum / shipped))
                .put(replies == 0 ? "--" : minutes(replySum / replies));
        return new JSONArray().put(row);
    }

    public static Object shopStats(Call c) throws JSONException {
        int uid = c.integer(0);
        int sold = 0, exposure = 0;
        double earned = 0;
        for (JSONObject o : c.store.where("orders", "publisherId", uid)) {
            if (o.optInt("goodsId") <= 0) continue;
            if (soldStatus(o)) sold++;
        }
        for (JSONObject t : c.store.where("txns", "uid", uid))
            if (t.optString("type").equals("sale") || t.optString("type").equals("income")) earned += t.optDouble("amount");
        for (JSONObject r : c.store.where("goods", "publisherId", uid)) if (r.optInt("deleted") != 1) exposure += r.optInt("exposure");
        String level = sold < 10 ? "D1" : sold < 50 ? "D2" : sold < 200 ? "D3" : sold < 1000 ? "D4" : "D5";
        return new JSONObject().put("soldCount", sold).put("earned", WalletApi.r2(earned))
                .put("exposure", exposure).put("shopLevel", level);
    }

    // ---------------------------------------------------------------- legacy open orders

    /** Legacy merchant publish: an "open" order anyone may grab (MainActivity's grab list). */
    public static Object publishOrder(Call c) throws JSONException {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("请先登录");
        if (c.str(1).trim().isEmpty()) return c.fail("标题不能为空");
        if (c.num(4) <= 0) return c.fail("价格需大于 0");
        long now = System.currentTimeMillis();
        JSONObject o = c.store.insert("orders", new JSONObject().put("id", OrderApi.legacyId(c.store)).put("title", c.str(1).trim()).put("game", c.str(2))
                .put("type", c.str(3)).put("price", c.num(4)).put("region", c.str(5)).put("descr", c.str(6))
                .put("status", "open").put("createdAt", now).put("createTime", now).put("publisherId", u.optInt("id"))
                .put("publisherName", nameOf(u)).put("publisherMobile", u.optString("phone")).put("grabberId", 0)
                .put("goodsId", 0).put("orderSn", "LG" + now).put("amount", c.num(4)));
        c.msg = "发布成功";
        return o.getInt("id");
    }

    public static Object listOrders(Call c) throws JSONException {
        String type = c.str(0), game = c.str(1);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : c.store.where("orders", "status", "open")) {
            if (o.optInt("goodsId") > 0) continue;
            if (!all(type) && !type.equals(o.optString("type"))) continue;
            if (!all(game) && !game.equals(o.optString("game"))) continue;
            l.add(o);
        }
        JSONArray out = new JSONArray();
        for (JSONObject o : sortNewest(l, "createdAt")) out.put(copy(o));
        return out;
    }

    // ---------------------------------------------------------------- favorites, browse, comments

    private static JSONObject userGoodsRow(Store s, String table, int uid, int gid) {
        for (JSONObject r : s.where(table, "uid", uid)) if (r.optInt("goodsId") == gid) return r;
        return null;
    }

    public static Object addFavorite(Call c) throws JSONException {
        int uid = c.integer(0), gid = c.integer(1);
        if (c.store.user(uid) == null) return c.fail("请先登录");
        if (row(c.store, gid) == null) return c.fail("商品不存在");
        if (userGoodsRow(c.store, "favorites", uid, gid) == null)
            c.store.insert("favorites", new JSONObject().put("uid", uid).put("goodsId", gid).put("time", System.currentTimeMillis()));
        c.msg = "已加入收藏";
        return true;
    }

    public static Object removeFavorite(Call c) {
        JSONObject r = userGoodsRow(c.store, "favorites", c.integer(0), c.integer(1));
        if (r != null) c.store.table("favorites").remove(r);
        c.msg = "已取消收藏";
        return true;
    }

    /** The user's goods of a favorites/browses table, as catalog objects, newest first. */
    private static JSONArray userGoods(Store s, String table, int uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : sortNewest(s.where(table, "uid", uid), "time")) {
            JSONObject r = row(s, f.optInt("goodsId"));
            if (r != null) out.put(goodsJson(s, r));
        }
        return out;
    }

    public static Object favorites(Call c) throws JSONException {
        return userGoods(c.store, "favorites", c.integer(0));
    }

    public static Object browse(Call c) throws JSONException {
        int uid = c.integer(0), gid = c.integer(1);
        JSONObject g = row(c.store, gid);
        if (c.store.user(uid) == null || g == null) return c.fail("商品不存在");
        JSONObject r = userGoodsRow(c.store, "browses", uid, gid);
        if (r == null) r = c.store.insert("browses", new JSONObject().put("uid", uid).put("goodsId", gid));
        r.put("time", System.currentTimeMillis());
        g.put("exposure", g.optInt("exposure") + 1);
        return true;
    }

    public static Object browseList(Call c) throws JSONException {
        return userGoods(c.store, "browses", c.integer(0));
    }

    public static Object addComment(Call c) throws JSONException {
        int uid = c.integer(0), gid = c.integer(1);
        String text = c.str(2).trim();
        if (c.store.user(uid) == null) return c.fail("请先登录");
        if (row(c.store, gid) == null) return c.fail("商品不存在");
        if (text.isEmpty()) return c.fail("请输入评论内容");
        c.store.insert("comments", new JSONObject().put("uid", uid).put("goodsId", gid).put("content", text)
                .put("time", System.currentTimeMillis()));
        c.msg = "评论成功";
        return true;
    }

    public static Object listComments(Call c) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        JSONArray out = new JSONArray();
        for (JSONObject r : sortNewest(c.store.where("comments", "goodsId", c.integer(0)), "time")) {
            JSONObject u = c.store.user(r.optInt("uid"));
            out.put(new JSONObject().put("nickname", u == null ? "匿名用户" : nameOf(u)).put("content", r.optString("content"))
                    .put("create_time", f.format(new Date(r.optLong("time")))));
        }
        return out;
    }

    // ---------------------------------------------------------------- bootstrap (§10.1)

    private static JSONArray seedArray(Store s, String key) throws JSONException {
        JSONArray a = s.seed.optJSONArray(key);
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    private static JSONObject seedObject(Store s, String key) throws JSONException {
        JSONObject o = s.seed.optJSONObject(key);
        return o == null ? new JSONObject() : copy(o);
    }

    public static Object appBootstrap(Call c) throws JSONException {
        Store s = c.store;
        int uid = c.integer(0);
        JSONObject u = uid > 0 ? s.user(uid) : null;
        if (u == null) uid = 0;
        JSONObject b = new JSONObject().put("ok", true);
        b.put("sections", new JSONArray().put("代练陪练").put("账号交易").put("账号租赁").put("皮肤道具"));
        JSONArray goods = new JSONArray(), needs = new JSONArray();
        for (JSONObject r : catalog(s, GOODS)) goods.put(goodsJson(s, r));
        for (JSONObject r : catalog(s, NEED)) needs.put(goodsJson(s, r));
        b.put("goods", goods).put("needs", needs);

        JSONArray orders = new JSONArray();
        if (uid > 0) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject o : s.table("orders"))
                if (o.optInt("goodsId") > 0 && (o.optInt("grabberId") == uid || o.optInt("publisherId") == uid)) mine.add(o);
            for (JSONObject o : sortNewest(mine, "createTime")) {
                orders.put(new JSONObject().put("id", o.optInt("id")).put("tradeStatus", o.optString("tradeStatus"))
                        .put("category", o.optString("category")).put("game", o.optString("game"))
                        .put("title", o.optString("title")).put("goodsNo", o.optString("goodsNo"))
                        .put("price", o.optDouble("price", 0)).put("publisherName", o.optString("publisherName"))
                        .put("createTime", o.optLong("createTime", o.optLong("createdAt"))));
            }
        }
        b.put("orders", orders);
        b.put("clubs", seedArray(s, "clubs")).put("studios", seedArray(s, "studios")).put("darens", seedArray(s, "darens"));

        JSONArray bids = new JSONArray();
        for (JSONObject r : s.table("bids")) {
            // The app names its own shop / studio bid 我的店铺 / 我的工作室 (TuTuBidCenterActivity, TuTuClubView).
            String id = r.optString("identity"), seller = r.optString("seller");
            if (r.optInt("uid") == uid && "商家".equals(id)) seller = "我的店铺";
            if (r.optInt("uid") == uid && "工作室".equals(id)) seller = "我的工作室";
            bids.put(new JSONObject().put("seller", seller).put("identity", id)
                    .put("daily", r.optDouble("daily", 0)).put("days", r.optInt("days")).put("expire", r.optLong("expire")));
        }
        b.put("bids", bids);
        for (String k : new String[] {"ads", "needAds", "notices", "needNotices"}) b.put(k, seedObject(s, k));

        b.put("favorites", uid > 0 ? userGoods(s, "favorites", uid) : new JSONArray());
        JSONArray follows = new JSONArray();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (uid > 0) for (JSONObject f : s.where("follows", "uid", uid)) {
            String name = f.optString("name");
            if (name.isEmpty()) name = nameOf(s.user(f.optInt("targetUid")));
            if (seen.add(name)) follows.put(new JSONArray().put(name));
        }
        b.put("follows", follows);
        b.put("profile", uid > 0 ? AccountApi.profileJson(s, uid) : new JSONObject());

        JSONObject config = seedObject(s, "config");
        JSONObject presets = s.seed.optJSONObject("skuPresets");
        if (!config.has("skuPresets") && presets != null) config.put("skuPresets", copy(presets));
        if (u != null) {
            config.put("coinBalance", u.optInt("coin"));
            config.put("lastSign", u.optString("lastSign"));
        }
        b.put("config", config);
        return b;
    }
}
