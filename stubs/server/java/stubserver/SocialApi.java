// Part of the stand-in backend (see StubServer): follows and the ranking. Table follows {uid, targetUid,
// name}: name is the target's display name as the client knows it (the name resolveUser was asked for,
// kept in table aliases {uid, name}; else the nickname), which the bootstrap's follows rows show.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocialApi {
    private SocialApi() {}

    static String displayName(JSONObject u) {
        String n = u.optString("nickname", "");
        if (n.isEmpty()) n = u.optString("phone", "");
        return n.isEmpty() ? "用户" + u.optInt("id") : n;
    }

    static JSONObject follow(Store s, int uid, int target) {
        for (JSONObject f : s.where("follows", "uid", uid)) if (f.optInt("targetUid") == target) return f;
        return null;
    }

    public static Object addFollow(Call c) throws Exception {
        Store s = c.store;
        int uid = c.integer(0), target = c.integer(1);
        JSONObject t = s.user(target);
        if (s.user(uid) == null || t == null) return c.fail("用户不存在");
        if (follow(s, uid, target) != null) return true;
        List<JSONObject> names = s.where("aliases", "uid", target);
        String name = names.isEmpty() ? displayName(t) : names.get(names.size() - 1).optString("name");
        s.insert("follows", new JSONObject().put("uid", uid).put("targetUid", target).put("name", name));
        c.msg = "已关注";
        return true;
    }

    public static Object removeFollow(Call c) {
        JSONObject f = follow(c.store, c.integer(0), c.integer(1));
        if (f == null) return c.fail("未关注");
        c.store.table("follows").remove(f);
        c.msg = "已取消关注";
        return true;
    }

    public static Object follows(Call c) throws Exception {
        Store s = c.store;
        JSONArray out = new JSONArray();
        for (JSONObject f : s.where("follows", "uid", c.integer(0))) {
            JSONObject u = s.user(f.optInt("targetUid"));
            if (u == null) continue;
            out.put(new JSONObject().put("id", u.optInt("id")).put("nickname", f.optString("name"))
                    .put("avatar", u.optString("avatar", "")).put("authType", u.optInt("authType", 0))
                    .put("isGoldStore", u.optInt("isGoldStore", 0)).put("isGoldDashou", u.optInt("isGoldDashou", 0)));
        }
        return out;
    }

    public static Object followers(Call c) throws Exception {
        Store s = c.store;
        JSONArray out = new JSONArray();
        for (JSONObject f : s.where("follows", "targetUid", c.integer(0))) {
            JSONObject u = s.user(f.optInt("uid"));
            if (u == null) continue;
            out.put(new JSONObject().put("id", u.optInt("id")).put("nickname", u.optString("nickname", ""))
                    .put("authType", u.optInt("authType", 0)));
        }
        return out;
    }

    /** A shop, studio or expert name (users' nickname/shopName, goods' publisherName, seed clubs/studios/darens with a uid) to a uid. */
    public static Object resolveUser(Call c) throws Exception {
        Store s = c.store;
        String name = c.str(0);
        int uid = 0;
        for (JSONObject u : s.table("users")) {
            if (!name.isEmpty() && (name.equals(u.optString("nickname")) || name.equals(u.optString("shopName")))) {
                uid = u.optInt("id");
                break;
            }
        }
        for (JSONObject g : s.where("goods", "publisherName", name)) if (uid == 0) uid = g.optInt("publisherId");
        for (String k : new String[]{"clubs", "studios", "darens"}) {
            JSONArray a = s.seed.optJSONArray(k);
            for (int i = 0; uid == 0 && a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && name.equals(o.optString("name"))) uid = o.optInt("uid", 0);
            }
        }
        if (uid <= 0 || s.user(uid) == null) return c.fail("用户不存在");
        boolean known = false;
        for (JSONObject a : s.where("aliases", "uid", uid)) known |= name.equals(a.optString("name"));
        if (!known) s.insert("aliases", new JSONObject().put("uid", uid).put("name", name));
        return uid;
    }

    /** Users by balance, highest first; type "dashou" keeps the workers (certified or having taken an order). */
    public static Object ranking(Call c) throws Exception {
        Store s = c.store;
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject u : s.table("users")) {
            int id = u.optInt("id");
            boolean worker = u.optInt("authType") == 1 || u.optInt("certWorker") == 1 || u.optInt("isGoldDashou") == 1
                    || u.optInt("curIdentity") == 1 || !s.where("orders", "grabberId", id).isEmpty();
            if (!"dashou".equals(c.str(0)) || worker) users.add(u);
        }
        users.sort((a, b) -> Double.compare(b.optDouble("money", 0), a.optDouble("money", 0)));
        JSONArray out = new JSONArray();
        for (JSONObject u : users) out.put(AccountApi.userJson(u));
        return out;
    }
}
