/*
 * Keeps an in-memory copy of the platform's catalogue, needs, clubs, studios, darens, ads,
 * notices, config, orders, bids, favorites and follows, all fetched by one bootstrap request.
 * refresh sends that request, and apply parses every part into local lists, then swaps them into
 * the shared static collections in one block under LOCK. Readers take the same lock and either
 * copy or filter inside it. Favorite and follow toggles flip the local sets first and then call
 * the server on a background thread; bids and invite binding call the server directly. Each of
 * these actions then starts a new refresh, which rebuilds the local state from what the server
 * returns. appCtx must be set by a refresh with a non-null context before any action can reach the
 * server.
 */
package com.ixnerex.app.tutu.model;

import android.content.Context;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台数据层。
 * 商品/需求/俱乐部/工作室/达人/广告/公告/配置/订单/出价/收藏/关注通过 bootstrap 接口拉取后保存在内存中；
 * 收藏、关注、出价、绑定邀请码等操作直接调接口，随后重新拉取。
 */
public final class MockData {
    private MockData() {}

    /**
     * Set only by refresh when it is given a non-null context. While it is null, cloudUid returns
     * 0, so favorite and follow changes stay local.
     */
    public static Context appCtx;

    /**
     * A result of 0 means there is no signed-in user. Callers check for uid <= 0 (syncFav,
     * toggleFavClub, and the "mine" filter in apply).
     */
    private static int cloudUid() {
        return appCtx == null ? 0 : com.ixnerex.app.Session.getUserId(appCtx);
    }
    /**
     * Runs the bootstrap request on the calling thread. It returns false when the response is
     * null, lacks "ok": true, or apply throws. lastSuccess is set only after apply returns
     * normally.
     */
    public static boolean refresh(Context ctx) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
        JSONObject b = HttpApi.appBootstrap(ctx, cloudUid());
        if (b == null || !b.optBoolean("ok", false)) return false;
        try { apply(b); lastSuccess = System.currentTimeMillis(); return true; } catch (Exception e) { return false; }
    }

    /**
     * Set before the worker thread starts and cleared in its finally block, so a refresh that
     * throws does not block later ones.
     */
    private static volatile boolean refreshing = false;
    /**
     * Returns at once. The outcome is not reported, and any exception thrown by refresh is
     * swallowed.
     */
    public static void refreshAsync(final Context ctx) {
        if (refreshing) return;
        refreshing = true;
        new Thread(new Runnable() { public void run() {
            try { refresh(ctx); } catch (Exception e) { }
            finally { refreshing = false; }
        }}).start();
    }

    /**
     * Holds the time of the last attempt, not the last success. It starts at 0, so the first
     * refreshIfStale call always goes through.
     */
    private static volatile long lastRefresh = 0;
    /**
     * Example: with intervalMs 60000 and a last attempt at t=0, a call at t=30000 returns early,
     * and a call at t=60000 starts a refresh. lastRefresh is stamped even when refreshAsync then
     * skips because a refresh is already running.
     */
    public static void refreshIfStale(Context ctx, long intervalMs) {
        long now = System.currentTimeMillis();
        if (now - lastRefresh < intervalMs) return;
        lastRefresh = now;
        refreshAsync(ctx);
    }

    /**
     * Stays 0 until some refresh has applied data, so cloudReady tells whether any bootstrap data
     * has arrived yet.
     */
    private static volatile long lastSuccess = 0;
    public static boolean cloudReady() { return lastSuccess > 0; }

    public interface OnCloudChanged { void onChanged(); }
    private static final List<OnCloudChanged> LISTENERS = new ArrayList<OnCloudChanged>();
    /**
     * Null is ignored, and a listener already registered (by equals) is not added twice.
     */
    public static void addListener(OnCloudChanged l) { if (l == null) return; synchronized (LOCK) { if (!LISTENERS.contains(l)) LISTENERS.add(l); } }
    public static void removeListener(OnCloudChanged l) { if (l == null) return; synchronized (LOCK) { LISTENERS.remove(l); } }
    private static void notifyChanged(final List<Runnable> listeners) {  }

    /**
     * All parsing happens before LOCK is taken, so the lock is held only for the swap. A missing
     * config or profile becomes an empty object, and a missing array becomes an empty list.
     */
    private static void apply(JSONObject b) {
        JSONObject cfg = b.optJSONObject("config") != null ? b.optJSONObject("config") : new JSONObject();
        JSONObject prof = b.optJSONObject("profile") != null ? b.optJSONObject("profile") : new JSONObject();
        List<Goods> gs = goodsList(b.optJSONArray("goods"));
        List<Goods> ns = goodsList(b.optJSONArray("needs"));
        List<Order> os = orderList(b.optJSONArray("orders"), prof);
        List<Club> cl = clubList(b.optJSONArray("clubs"), gs);
        List<Club> st = clubList(b.optJSONArray("studios"), gs);
        List<Daren> dr = darenList(b.optJSONArray("darens"));
        List<Bid> bids = bidList(b.optJSONArray("bids"));
        Map<String, List<String[]>> ads = strMap(b.optJSONObject("ads"));
        Map<String, List<String[]>> nAds = strMap(b.optJSONObject("needAds"));
        Map<String, List<String[]>> ntc = strMap(b.optJSONObject("notices"));
        Map<String, List<String[]>> nNtc = strMap(b.optJSONObject("needNotices"));
        // Favorites arrive as full goods. Their ids fill FAV_GOODS, and the objects fill FAV_ITEMS
        // in server order. A repeated id keeps its first position but holds the later object.
        List<Goods> favGoodsList = goodsList(b.optJSONArray("favorites"));
        Set<String> favGoodIds = new HashSet<String>();
        LinkedHashMap<String, Goods> favItemsMap = new LinkedHashMap<String, Goods>();
        for (Goods g : favGoodsList) { if (g.id != null) { favGoodIds.add(g.id); favItemsMap.put(g.id, g); } }
        Set<String> favClubIds = new HashSet<String>();
        // Each follow row is an array whose first element is the club name. Rows that are not
        // arrays, or are empty, are skipped.
        JSONArray fl = b.optJSONArray("follows");
        if (fl != null) for (int i = 0; i < fl.length(); i++) {
            JSONArray row = fl.optJSONArray(i);
            if (row != null && row.length() > 0) favClubIds.add(row.optString(0, ""));
        }
        // Requiring myUid > 0 means that without a signed-in user the list is empty, even for
        // goods whose publisherId is 0.
        int myUid = cloudUid();
        List<Goods> mine = new ArrayList<Goods>();
        for (Goods g : gs) { if (g.publisherId == myUid && myUid > 0) mine.add(g); }
        // Server section names overwrite SECTIONS by position. Extra names are ignored, and an
        // empty name keeps the current one. This write happens outside LOCK and changes the public
        // array in place.
        JSONArray secJson = b.optJSONArray("sections");
        if (secJson != null) for (int i = 0; i < secJson.length() && i < SECTIONS.length; i++) {
            String s = secJson.optString(i, ""); if (s.length() > 0) SECTIONS[i] = s;
        }
        // The final collections are cleared and refilled rather than replaced, so references to
        // them held elsewhere see the new contents. CONFIG and PROFILE are swapped as references.
        synchronized (LOCK) {
            CONFIG = cfg; PROFILE = prof;
            C_GOODS.clear(); C_GOODS.addAll(gs);
            C_NEEDS.clear(); C_NEEDS.addAll(ns);
            C_ORDERS.clear(); C_ORDERS.addAll(os);
            C_CLUBS.clear(); C_CLUBS.addAll(cl);
            C_STUDIOS.clear(); C_STUDIOS.addAll(st);
            C_DARENS.clear(); C_DARENS.addAll(dr);
            C_ADS.clear(); C_ADS.putAll(ads);
            C_NEED_ADS.clear(); C_NEED_ADS.putAll(nAds);
            C_NOTICES.clear(); C_NOTICES.putAll(ntc);
            C_NEED_NOTICES.clear(); C_NEED_NOTICES.putAll(nNtc);
            BIDS.clear(); BIDS.addAll(bids);
            FAV_GOODS.clear(); FAV_GOODS.addAll(favGoodIds);
            FAV_ITEMS.clear(); FAV_ITEMS.putAll(favItemsMap);
            FAV_CLUBS.clear(); FAV_CLUBS.addAll(favClubIds);
            userGoods.clear(); userGoods.addAll(mine);
        }
        // The profile is passed on only after the lock is released.
        Session.applyProfile(prof);
    }

    /**
     * Entries that are not objects, that throw while parsing, or that yield a null goods or a null
     * id are skipped. One bad item never drops the rest.
     */
    private static List<Goods> goodsList(JSONArray a) {
        List<Goods> list = new ArrayList<Goods>();
        if (a == null) return list;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            try { Goods g = Api.goodsFromJson(o); if (g != null && g.id != null) list.add(g); } catch (Exception e) { }
        }
        return list;
    }

    /**
     * The buyer name comes from the profile nickname, the seller from publisherName, and the time
     * from createTime. A missing id becomes the order id "0".
     */
    private static List<Order> orderList(JSONArray a, JSONObject prof) {
        List<Order> list = new ArrayList<Order>();
        if (a == null) return list;
        String myName = prof.optString("nickname", "");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String oid = String.valueOf(o.optInt("id", 0));
            String ts = o.optString("tradeStatus", "");
            // "进行中" and "已接单" map to 2, "已完成" maps to 4, and anything else, including an empty
            // status, maps to 1. Orders parsed here therefore never get status 0.
            int st = ("进行中".equals(ts) || "已接单".equals(ts)) ? 2 : ("已完成".equals(ts) ? 4 : 1);
            // The last argument is the numeric id modulo 6; for example, id 14 gives 2.
            Order ord = new Order(oid, o.optString("category", ""), o.optString("game", ""),
                o.optString("title", ""), "商品编号 " + o.optString("goodsNo", ""),
                o.optDouble("price", 0), st, myName, o.optString("publisherName", ""),
                "", timeText(o.optLong("createTime", 0)), o.optInt("id", 0) % 6);
            ord.tradeStatus = ts;
            ord.goodsNo = o.optString("goodsNo", "");
            ord.cloudRef = true;
            list.add(ord);
        }
        return list;
    }

    /**
     * A non-positive time gives "". A new formatter is built on each call because SimpleDateFormat
     * is not thread-safe. The output uses the device's default time zone.
     */
    private static String timeText(long ms) {
        if (ms <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return f.format(new Date(ms));
    }

    /**
     * The third constructor argument is always 5. Clubs and studios are both matched against the
     * same goods list, so a goods item whose clubName matches a club and a studio appears under
     * both.
     */
    private static List<Club> clubList(JSONArray a, List<Goods> gs) {
        List<Club> list = new ArrayList<Club>();
        if (a == null) return list;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Club c = new Club(o.optString("name", ""), o.optString("badge", ""), 5,
                o.optString("fans", ""), o.optString("sold", ""), o.optString("masters", ""),
                strArr(o.optJSONArray("descs")), o.optInt("imgIdx", 0));
            c.goods = new ArrayList<Goods>();
            // Each club's goods are matched by name against the goods of the same refresh.
            for (Goods g : gs) if (c.name.equals(g.clubName)) c.goods.add(g);
            list.add(c);
        }
        return list;
    }

    /**
     * When the "gender" key is absent, gender defaults to "男".
     */
    private static List<Daren> darenList(JSONArray a) {
        List<Daren> list = new ArrayList<Daren>();
        if (a == null) return list;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Daren d = new Daren(o.optString("name", ""), o.optString("price", ""),
                strArr(o.optJSONArray("tags")), o.optString("voice", ""),
                o.optString("club", ""), o.optString("skill", ""), o.optString("ability", ""),
                o.optInt("imgIdx", 0));
            d.gender = o.optString("gender", "男");
            list.add(d);
        }
        return list;
    }

    /**
     * Each Bid computes its total in its constructor; for example, daily 20.0 for 7 days gives a
     * total of 140.0.
     */
    private static List<Bid> bidList(JSONArray a) {
        List<Bid> list = new ArrayList<Bid>();
        if (a == null) return list;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            list.add(new Bid(o.optString("seller", ""), o.optString("identity", ""),
                o.optDouble("daily", 0), o.optInt("days", 0), o.optLong("expire", 0)));
        }
        return list;
    }

    /**
     * A null array gives an empty array. Otherwise the output has the same length as the input,
     * and each element is converted with optString.
     */
    private static String[] strArr(JSONArray a) {
        if (a == null) return new String[0];
        String[] out = new String[a.length()];
        for (int i = 0; i < a.length(); i++) out[i] = a.optString(i, "");
        return out;
    }

    /**
     * A row that is not an array becomes an empty row, so the row count always matches the input.
     */
    private static String[][] str2Arr(JSONArray a) {
        if (a == null) return new String[0][];
        String[][] out = new String[a.length()][];
        for (int i = 0; i < a.length(); i++) {
            JSONArray r = a.optJSONArray(i);
            out[i] = r == null ? new String[0] : strArr(r);
        }
        return out;
    }

    /**
     * Each key maps to a list of string rows. A key whose value is not an array gets an empty
     * list, and rows that are not arrays are dropped. The map keeps the iteration order of
     * JSONObject.keys.
     */
    private static Map<String, List<String[]>> strMap(JSONObject o) {
        Map<String, List<String[]>> m = new LinkedHashMap<String, List<String[]>>();
        if (o == null) return m;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONArray arr = o.optJSONArray(k);
            List<String[]> list = new ArrayList<String[]>();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONArray r = arr.optJSONArray(i);
                if (r != null) list.add(strArr(r));
            }
            m.put(k, list);
        }
        return m;
    }

    /**
     * Guards every shared collection below, plus BIDS, the favorite sets and userGoods.
     */
    private static final Object LOCK = new Object();
    private static JSONObject CONFIG = new JSONObject();
    private static JSONObject PROFILE = new JSONObject();
    private static final List<Goods> C_GOODS = new ArrayList<Goods>();
    private static final List<Goods> C_NEEDS = new ArrayList<Goods>();
    private static final List<Order> C_ORDERS = new ArrayList<Order>();
    private static final List<Club> C_CLUBS = new ArrayList<Club>();
    private static final List<Club> C_STUDIOS = new ArrayList<Club>();
    private static final List<Daren> C_DARENS = new ArrayList<Daren>();
    private static final Map<String, List<String[]>> C_ADS = new LinkedHashMap<String, List<String[]>>();
    private static final Map<String, List<String[]>> C_NEED_ADS = new LinkedHashMap<String, List<String[]>>();
    private static final Map<String, List<String[]>> C_NOTICES = new LinkedHashMap<String, List<String[]>>();
    private static final Map<String, List<String[]>> C_NEED_NOTICES = new LinkedHashMap<String, List<String[]>>();

    /**
     * Returns the shared object, not a copy. apply replaces the reference rather than editing it,
     * so a caller keeps a consistent snapshot.
     */
    public static JSONObject config() { synchronized (LOCK) { return CONFIG; } }
    public static String cfg(String key) { return cfg(key, ""); }
    /**
     * A missing key gives def. Non-string values are converted with toString, so the number 3
     * gives "3" and a JSON null gives "null".
     */
    public static String cfg(String key, String def) { Object v = config().opt(key); return v == null ? def : (v instanceof String ? (String) v : v.toString()); }
    public static int cfgInt(String key, int def) { return config().optInt(key, def); }
    /**
     * A missing key gives an empty array, both here and in cfgArr.
     */
    public static String[][] cfgRows(String key) { return str2Arr(config().optJSONArray(key)); }
    public static String[] cfgArr(String key) { return strArr(config().optJSONArray(key)); }
    public static JSONObject profile() { synchronized (LOCK) { return PROFILE; } }

    public static final String[] SECTIONS = { "代练陪练", "账号交易", "账号租赁", "皮肤道具" };
    public static final int[][] GRADS = { {-14796150, -12877066}, {-8635667, -1292135}, {-16411031, -13315175},
            {-1419252, -278748}, {-2349530, -429290}, {-15788246, -13418155} };

    public static List<Goods> goods() { return platformGoods(); }

    /**
     * Returns a copy made under the lock, so callers may sort or edit it freely.
     */
    public static List<Goods> platformGoods() {
        synchronized (LOCK) { return new ArrayList<Goods>(C_GOODS); }
    }

    /**
     * Filtering runs under the lock, and the result keeps the server order of C_NEEDS.
     */
    public static List<Goods> needGoods(String section, String subType, String game) {
        List<Goods> needs = new ArrayList<Goods>();
        synchronized (LOCK) {
            for (Goods n : C_NEEDS) {
                // A null section or 全部 returns every need; a null game or 游戏 means no game filter.
                if (section != null && !"全部".equals(section) && !section.equals(n.section)) continue;
                if (game != null && !"游戏".equals(game) && !game.equals(n.game)) continue;
                needs.add(n);
            }
        }
        return needs;
    }
    /**
     * Selects goods by subType "陪练" and gender "女" only, with no check on section or status.
     */
    public static List<Goods> girlZone() {
        List<Goods> out = new ArrayList<Goods>();
        synchronized (LOCK) {
            for (Goods g : C_GOODS) if ("陪练".equals(g.subType) && "女".equals(g.gender)) out.add(g);
        }
        return out;
    }
    /**
     * The section must match exactly, and goods with status "下架" are dropped. The subType "专区"
     * applies the same rule as girlZone.
     */
    public static List<Goods> rankedGoods(String section, String subType, String game) {
        List<Goods> all = new ArrayList<Goods>(platformGoods());
        List<Goods> out = new ArrayList<Goods>();
        for (Goods g : all) {
            if (!g.section.equals(section) || "下架".equals(g.status)) continue;
            if (subType != null && !"全部".equals(subType)) {
                if ("专区".equals(subType)) { if (!("陪练".equals(g.subType) && "女".equals(g.gender))) continue; }
                else if (!subType.equals(g.subType)) continue;
            }
            if (game != null && !"游戏".equals(game) && !game.equals(g.game)) continue;
            out.add(g);
        }
        // now is captured once, so a bid expiring during the sort cannot make the comparator
        // inconsistent. Example: a club whose active bid totals 140 ranks above a club with no
        // active bid (0). Goods with equal totals are ordered newest first by effectivePubTime.
        final long now = System.currentTimeMillis();
        // 出价总额高的排前，相同时按发布时间倒序
        Collections.sort(out, new Comparator<Goods>() {
            public int compare(Goods a, Goods b) {
                double ba = bidTotalOf(a.clubName, now), bb = bidTotalOf(b.clubName, now);
                if (ba != bb) return Double.compare(bb, ba);
                return Long.compare(b.effectivePubTime(), a.effectivePubTime());
            }
        });
        return out;
    }
    /**
     * Rebuilt on each apply from the goods whose publisherId equals the signed-in user id.
     */
    public static final java.util.List<Goods> userGoods = new java.util.ArrayList<Goods>();
    public static void addUserGoods(Goods g) { refreshAsync(appCtx); }
    public static void saveUserGoods() { }
    public static void saveSession() { }
    public static void commitChanges() { }
    public static void saveOrders() { }
    public static void loadOrders() { }
    public static void loadBids() { }
    public static void resolveLegacyFavs(android.content.Context c) { }
    /**
     * Appends goods whose id is not already in C_GOODS, skipping nulls and goods without an id. A
     * repeated id within gs is also skipped, because the first copy has already been added. The
     * next apply replaces the whole list.
     */
    public static void cacheCloudGoods(List<Goods> gs) {
        if (gs == null) return;
        synchronized (LOCK) {
            for (Goods g : gs) {
                if (g == null || g.id == null) continue;
                boolean dup = false;
                for (Goods x : C_GOODS) if (g.id.equals(x.id)) { dup = true; break; }
                if (!dup) C_GOODS.add(g);
            }
        }
    }

    public static List<Goods> cloudGoods() { return platformGoods(); }
    /**
     * Returns null for a null id or when no source matches. A need that shares an id with a
     * platform goods item is shadowed by the platform goods.
     */
    public static Goods findGoods(String id) {
        if (id == null) return null;
        synchronized (LOCK) {
            // Lookup order is platform goods, then needs, then my listings, then the favorite snapshot. The favorite
            // snapshot covers goods that have left both lists.
            for (Goods g : C_GOODS) if (id.equals(g.id) || id.equals("c" + g.id)) return g; // 我的商单's "c<id>" too: this copy has stock and spec
            for (Goods g : C_NEEDS) if (id.equals(g.id)) return g;
            for (Goods g : userGoods) if (id.equals(g.id)) return g; // 我的商单 passes "c<id>" for rows not in the catalogue
            return FAV_ITEMS.get(id);
        }
    }
    /**
     * Removes only the first matching entry, then starts a refresh that rebuilds userGoods from
     * the server.
     */
    public static void removeUserGoods(String id) {
        synchronized (LOCK) {
            for (int i = 0; i < userGoods.size(); i++) if (id.equals(userGoods.get(i).id)) { userGoods.remove(i); break; }
        }
        refreshAsync(appCtx);
    }

    /**
     * Lookup order is the section's own map (the need map when MockNeeds.isNeedSection says so),
     * then C_ADS, then the "ads" object in config, parsed anew on each call. The result is always
     * a new list, which may be empty.
     */
    public static List<String[]> platformAds(String s) {
        Map<String, List<String[]>> primary = MockNeeds.isNeedSection(s) ? C_NEED_ADS : C_ADS;
        synchronized (LOCK) {
            List<String[]> l = primary.get(s); if (l != null) return new ArrayList<String[]>(l);
            l = C_ADS.get(s); if (l != null) return new ArrayList<String[]>(l);
            l = strMap(CONFIG.optJSONObject("ads")).get(s); return l != null ? new ArrayList<String[]>(l) : new ArrayList<String[]>();
        }
    }
    /**
     * Unlike platformAds, a need section does not fall back to C_NOTICES; it falls back only to
     * the "notices" object in config.
     */
    public static List<String[]> platformNotices(String s) {
        Map<String, List<String[]>> primary = MockNeeds.isNeedSection(s) ? C_NEED_NOTICES : C_NOTICES;
        synchronized (LOCK) {
            List<String[]> l = primary.get(s); if (l != null) return new ArrayList<String[]>(l);
            l = strMap(CONFIG.optJSONObject("notices")).get(s); return l != null ? new ArrayList<String[]>(l) : new ArrayList<String[]>();
        }
    }

    public static List<Club> clubs() { synchronized (LOCK) { return new ArrayList<Club>(C_CLUBS); } }
    public static List<Club> studios() { synchronized (LOCK) { return new ArrayList<Club>(C_STUDIOS); } }
    public static List<Daren> darens() { synchronized (LOCK) { return new ArrayList<Daren>(C_DARENS); } }

    /**
     * These tool tables come straight from config rows, and a missing key gives an empty table.
     */
    public static String[][] dailyCodes() { return cfgRows("toolsDailyCodes"); }
    public static String[][] craftProfit() { return cfgRows("toolsCraftProfit"); }
    public static String[][] weekTop() { return cfgRows("toolsWeekTop"); }

    public static class Bid {
        public String seller; public String identity; public double daily; public int days; public long expire; public double total;
        /**
         * total is computed once here, so changing daily or days afterwards does not update it.
         */
        public Bid(String seller, String identity, double daily, int days, long expire) { this.seller = seller; this.identity = identity; this.daily = daily; this.days = days; this.expire = expire; total = daily * days; }
    }
    public static final List<Bid> BIDS = new ArrayList<Bid>();
    /**
     * Returns the total of the first bid in list order for this seller whose expire is later than
     * now. A bid with expire equal to now already counts as expired, and no active bid gives 0.
     */
    public static double bidTotalOf(String seller, long now) {
        if (seller == null) return 0;
        synchronized (LOCK) {
            for (Bid b : BIDS) if (b.seller.equals(seller) && b.expire > now) return b.total;
        }
        return 0;
    }
    public static double bidDailyOf(String seller, long now) {
        if (seller == null) return 0;
        synchronized (LOCK) {
            for (Bid b : BIDS) if (b.seller.equals(seller) && b.expire > now) return b.daily;
        }
        return 0;
    }
    /**
     * createBid runs on the calling thread, and BIDS changes only when the following refresh
     * lands.
     */
    public static void setBid(String name, String identity, double dailyAmount, int days) {
        HttpApi.createBid(appCtx, cloudUid(), identity, dailyAmount, days);
        refreshAsync(appCtx);
    }
    /**
     * Keeps only unexpired bids whose identity is "商家" and sorts them by daily amount, highest
     * first; for example, 30.0 comes before 20.0. A seller with several active bids appears once
     * per bid. The cast to Double works because the daily value was autoboxed.
     */
    public static List<Object[]> rankedMerchants() {
        long now = System.currentTimeMillis();
        List<Object[]> rows = new ArrayList<Object[]>();
        synchronized (LOCK) {
            for (Bid b : BIDS) {
                if (b.expire <= now) continue;
                if ("商家".equals(b.identity)) rows.add(new Object[] { b.seller, b.daily });
            }
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) { return Double.compare((Double) y[1], (Double) x[1]); }
        });
        return rows;
    }

    /**
     * Returns a copy. findOrder, grabPool and unpaidOrders scan that copy without holding the
     * lock.
     */
    public static List<Order> orders() { synchronized (LOCK) { return new ArrayList<Order>(C_ORDERS); } }
    public static List<Order> grabPool() {
        List<Order> out = new ArrayList<Order>();
        for (Order o : orders()) if (o.status == 1) out.add(o);
        return out;
    }
    public static List<Order> unpaidOrders() {
        List<Order> out = new ArrayList<Order>();
        for (Order o : orders()) if (o.status == 0) out.add(o);
        return out;
    }
    /**
     * Appends orders whose id is not yet present and marks them cloudRef. The next apply replaces
     * C_ORDERS entirely, so these orders last only until then.
     */
    public static void syncCloudOrders(List<Order> cloud) {
        if (cloud == null) return;
        synchronized (LOCK) {
            for (Order c : cloud) {
                boolean dup = false;
                for (Order o : C_ORDERS) if (c.id.equals(o.id)) { dup = true; break; }
                if (!dup) { c.cloudRef = true; C_ORDERS.add(c); }
            }
        }
    }
    public static Order findOrder(String id) {
        for (Order o : orders()) if (o.id.equals(id)) return o;
        return null;
    }
    public static Order makeOrder(Goods g, String sku) { return null; }

    /**
     * The key "game|subType" is tried first, then the game alone; for example, "A|B" and then "A".
     * When neither exists, or there is no "skuPresets" object, the result is empty.
     */
    public static String[][] skuPresets(String game, String subType) {
        JSONObject m = config().optJSONObject("skuPresets");
        if (m == null) return new String[0][];
        JSONArray a = m.optJSONArray(game + "|" + subType);
        if (a == null) a = m.optJSONArray(game);
        return str2Arr(a);
    }

    public static boolean isFav(String goodsId) {
        if (goodsId == null) return false;
        synchronized (LOCK) { return FAV_GOODS.contains(goodsId); }
    }
    public static void toggleFav(Goods g) { if (g != null && g.id != null) toggleFav(g.id); }
    /**
     * The local flip comes first so callers see the change at once. findGoods takes LOCK again,
     * which is allowed because Java locks are reentrant. A newly added favorite is stored with a
     * goods snapshot, so it still resolves after it leaves the lists.
     */
    public static void toggleFav(String goodsId) {
        if (goodsId == null) return;
        boolean nowFav;
        synchronized (LOCK) {
            nowFav = !FAV_GOODS.contains(goodsId);
            if (nowFav) { FAV_GOODS.add(goodsId);
                Goods g = findGoods(goodsId); if (g != null) FAV_ITEMS.put(goodsId, g);
            } else { FAV_GOODS.remove(goodsId); FAV_ITEMS.remove(goodsId); }
        }
        syncFav(goodsId, nowFav, null);
    }
    public static void removeFav(Goods g) { removeFav(g, null); }
    /** done runs once the server holds the removal (at once when only the local state changes). */
    public static void removeFav(Goods g, Runnable done) {
        if (g == null || g.id == null) return;
        synchronized (LOCK) { FAV_GOODS.remove(g.id); FAV_ITEMS.remove(g.id); }
        syncFav(g.id, false, done);
    }
    /**
     * A non-numeric id such as "c12" fails to parse and gives 0, which makes syncFav skip the
     * server.
     */
    private static int serverIdOf(String gid) {
        if (gid == null) return 0;
        try { return Integer.parseInt(gid); } catch (Exception e) { return 0; }
    }
    /**
     * With no user or no numeric id, done runs at once on the calling thread and nothing is sent.
     * Otherwise a new thread makes the call, runs done on that thread, and then refreshes
     * synchronously. That refresh overwrites the local favorite sets with the server's view.
     */
    private static void syncFav(final String gid, final boolean fav, final Runnable done) {
        final int uid = cloudUid(); final int sid = serverIdOf(gid); final Context c = appCtx;
        if (uid <= 0 || sid <= 0) { if (done != null) done.run(); return; }
        new Thread(new Runnable() { public void run() {
            if (fav) HttpApi.addFavorite(c, uid, sid); else HttpApi.removeFavorite(c, uid, sid);
            if (done != null) done.run();
            refresh(c);
        }}).start();
    }

    public static boolean isFavClub(String name) {
        if (name == null) return false;
        synchronized (LOCK) { return FAV_CLUBS.contains(name); }
    }
    /**
     * The follow is flipped locally first. Without a signed-in user it stays local until the next
     * apply rebuilds FAV_CLUBS from the server's follows. If the club name does not resolve to an
     * id above 0, no call is made and no refresh follows.
     */
    public static void toggleFavClub(final String name) {
        if (name == null) return; boolean nowFav;
        synchronized (LOCK) {
            nowFav = !FAV_CLUBS.contains(name);
            if (nowFav) FAV_CLUBS.add(name); else FAV_CLUBS.remove(name);
        }
        final int uid = cloudUid(); final Context c = appCtx;
        if (uid <= 0) return;
        new Thread(new Runnable() { public void run() {
            int cid = HttpApi.resolveUser(c, name);
            if (cid > 0) {
                if (nowFav) HttpApi.addFollow(c, uid, cid); else HttpApi.removeFollow(c, uid, cid);
                refresh(c);
            }
        }}).start();
    }

    /**
     * FAV_GOODS holds favorite goods ids, FAV_CLUBS holds followed club names, and FAV_ITEMS maps
     * ids to goods snapshots in insertion order.
     */
    public static final Set<String> FAV_GOODS = new HashSet<String>();
    public static final Set<String> FAV_CLUBS = new HashSet<String>();
    public static final LinkedHashMap<String, Goods> FAV_ITEMS = new LinkedHashMap<String, Goods>();
    /**
     * The first pass walks FAV_ITEMS backwards, so the latest favorite comes first; insertions 1,
     * 2, 3 yield 3, 2, 1. A re-added favorite is appended again and moves to the top. The second
     * pass adds ids that have no snapshot via findGoods. The seen set prevents duplicates.
     */
    public static List<Goods> favGoods() {
        List<Goods> out = new ArrayList<Goods>();
        Set<String> seen = new HashSet<String>();
        synchronized (LOCK) {
            List<Goods> vals = new ArrayList<Goods>(FAV_ITEMS.values());
            for (int i = vals.size() - 1; i >= 0; i--) {
                Goods g = vals.get(i);
                if (g == null || g.id == null || seen.contains(g.id)) continue;
                seen.add(g.id); out.add(g);
            }
            for (String id : FAV_GOODS) {
                if (seen.contains(id)) continue;
                Goods g = FAV_ITEMS.get(id); if (g == null) g = findGoods(id);
                if (g != null) { seen.add(id); out.add(g); }
            }
            return out;
        }
    }
    /**
     * Builds the full favorites list just to count it.
     */
    public static int favCount() { return favGoods().size(); }

    public static List<String[]> myTeam() {
        List<String[]> out = new ArrayList<String[]>();
        for (String[] t : cfgRows("team")) out.add(t);
        return out;
    }
    /**
     * The code is trimmed, and an empty or whitespace-only code returns a message without any
     * call. A null response gives the network error message. On success the code is stored in
     * Session.upCode and a synchronous refresh follows. Both requests run on the calling thread.
     */
    public static String bindInvite(String code) {
        if (code == null || code.trim().length() == 0) return "邀请码不能为空";
        String c = code.trim();
        JSONObject r = HttpApi.appActionObj(appCtx, cloudUid(), "bindInvite", "code", c);
        if (r == null) return "网络异常，绑定失败";
        boolean ok = r.optBoolean("ok", false); String msg = r.optString("msg", ok ? "绑定成功" : "绑定失败");
        if (ok) { Session.upCode = c; refresh(appCtx); }
        return msg;
    }

    /**
     * Keeps only digits and dots, then parses the result. For example, "¥12.5/h" gives 12.5,
     * "1,200" gives 1200, "-5" gives 5, and "1.2.3" or text with no digits gives 0.
     */
    public static double parsePrice(String priceText) {
        if (priceText == null) return 0;
        StringBuilder dig = new StringBuilder();
        for (int i = 0; i < priceText.length(); i++) { char ch = priceText.charAt(i); if (ch == '.' || (ch >= '0' && ch <= '9')) dig.append(ch); }
        try { return Double.parseDouble(dig.toString()); } catch (Exception e) { return 0; }
    }
}
