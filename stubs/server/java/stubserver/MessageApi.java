// Part of the stand-in backend (see StubServer): private messages. Table messages {fromId, toId, content,
// time, read}. A user row with isMute 1 is muted by the platform and can't send.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageApi {
    private MessageApi() {}

    public static Object sendMessage(Call c) throws Exception {
        Store s = c.store;
        JSONObject from = s.user(c.integer(0));
        int to = c.integer(1);
        String content = c.str(2);
        if (from == null || s.user(to) == null) return c.fail("用户不存在");
        if (from.optInt("isMute", 0) == 1) return c.fail("您已被平台禁言");
        if (content.trim().isEmpty()) return c.fail("消息不能为空");
        JSONObject m = s.insert("messages", new JSONObject().put("fromId", from.optInt("id")).put("toId", to)
                .put("content", content).put("time", System.currentTimeMillis()).put("read", false));
        return m.optInt("id");
    }

    static List<JSONObject> mine(Store s, int uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : s.table("messages")) if (m.optInt("fromId") == uid || m.optInt("toId") == uid) out.add(m);
        return out;
    }

    /** One row [peerUid, last message] per peer, the latest conversation first. */
    public static Object listConversations(Call c) {
        int uid = c.integer(0);
        List<JSONObject> l = mine(c.store, uid);
        List<Integer> seen = new ArrayList<>();
        JSONArray out = new JSONArray();
        for (int i = l.size() - 1; i >= 0; i--) {
            JSONObject m = l.get(i);
            int peer = m.optInt("fromId") == uid ? m.optInt("toId") : m.optInt("fromId");
            if (seen.contains(peer)) continue;
            seen.add(peer);
            out.put(new JSONArray().put(String.valueOf(peer)).put(m.optString("content")));
        }
        return out;
    }

    /** The conversation of uid and otherUid, oldest first: [senderUid, content]. */
    public static Object listMessages(Call c) {
        int uid = c.integer(0), other = c.integer(1);
        JSONArray out = new JSONArray();
        for (JSONObject m : mine(c.store, uid)) {
            int peer = m.optInt("fromId") == uid ? m.optInt("toId") : m.optInt("fromId");
            if (peer == other) out.put(new JSONArray().put(String.valueOf(m.optInt("fromId"))).put(m.optString("content")));
        }
        return out;
    }

    public static Object unreadMessages(Call c) throws Exception {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        JSONArray list = new JSONArray();
        for (JSONObject m : c.store.where("messages", "toId", u.optInt("id"))) {
            if (!m.optBoolean("read")) list.put(new JSONObject().put("id", m.optInt("id")).put("fromId", m.optInt("fromId"))
                    .put("content", m.optString("content")).put("time", m.optLong("time")));
        }
        return new JSONObject().put("unread", list.length()).put("isMute", u.optInt("isMute", 0)).put("list", list);
    }

    /** Marks every message from fromId to uid read. */
    public static Object markRead(Call c) throws Exception {
        int uid = c.integer(0), from = c.integer(1);
        for (JSONObject m : c.store.where("messages", "toId", uid)) if (m.optInt("fromId") == from) m.put("read", true);
        return true;
    }
}
