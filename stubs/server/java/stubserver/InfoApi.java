// Stand-in for the backend's info part (see StubServer): ads, notices, system messages, stats, app version,
// feedback/reports, uploads, licence OCR and QR web login.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.AccountApi.obj;
import static stubserver.AccountApi.put;

public final class InfoApi {
    private InfoApi() {}

    /** A web-login QR token is good for this long after the web side made it. */
    private static final long QR_TTL = 5 * 60_000L;

    // ------------------------------------------------------------ ads / notices / system messages

    public static Object listAds(Call c) {
        return section(c.store, "ads", c.str(0));
    }

    public static Object listAdsFor(Call c) {
        return section(c.store, "need".equals(c.str(1)) ? "needAds" : "ads", c.str(0));
    }

    /** The section's notices plus the platform-wide ones (section ""), newest date first. */
    public static Object listNotices(Call c) {
        String sec = c.str(0);
        List<JSONArray> rows = new ArrayList<>();
        JSONArray a = sec.isEmpty() ? new JSONArray() : section(c.store, "need".equals(c.str(1)) ? "needNotices" : "notices", sec);
        JSONArray g = section(c.store, "notices", "");
        for (int i = 0; i < a.length(); i++) rows.add(a.optJSONArray(i));
        for (int i = 0; i < g.length(); i++) rows.add(g.optJSONArray(i));
        rows.sort((x, y) -> y.optString(1).compareTo(x.optString(1)));
        return new JSONArray(rows);
    }

    /** Rows of the "sysMsgs" table as [title, body], newest first (other domains may add rows). */
    public static Object listSysMsg(Call c) {
        List<JSONObject> l = new ArrayList<>(c.store.table("sysMsgs"));
        l.sort((x, y) -> Long.compare(y.optLong("time"), x.optLong("time")) != 0
                ? Long.compare(y.optLong("time"), x.optLong("time")) : y.optInt("id") - x.optInt("id"));
        JSONArray a = new JSONArray();
        for (JSONObject r : l) a.put(new JSONArray().put(r.optString("title")).put(r.optString("body")));
        return a;
    }

    private static JSONArray section(Store s, String key, String sec) {
        JSONObject m = s.seed.optJSONObject(key);
        JSONArray a = m == null ? null : m.optJSONArray(sec);
        return a == null ? new JSONArray() : a;
    }

    // ------------------------------------------------------------ stats / version

    /** Distinct users who had an order (either side) or sent a message yesterday. */
    public static Object activeStats(Call c) {
        ZoneId z = ZoneId.systemDefault();
        long to = LocalDate.now(z).atStartOfDay(z).toInstant().toEpochMilli();
        long from = LocalDate.now(z).minusDays(1).atStartOfDay(z).toInstant().toEpochMilli();
        Set<Integer> users = new HashSet<>();
        for (JSONObject o : c.store.table("orders")) {
            long t = o.optLong("createTime", o.optLong("createdAt"));
            if (t < from || t >= to) continue;
            if (o.optInt("publisherId") > 0) users.add(o.optInt("publisherId"));
            if (o.optInt("grabberId") > 0) users.add(o.optInt("grabberId"));
        }
        for (JSONObject m : c.store.table("messages")) {
            long t = m.optLong("time", m.optLong("createTime"));
            if (t >= from && t < to && m.optInt("fromId") > 0) users.add(m.optInt("fromId"));
        }
        return obj("yesterdayActive", users.size());
    }

    /**
     * App-update stand-in: the latest version comes from the seed ("appVersion"); its package is a small
     * file the server keeps in the media store and serves under /media/.
     */
    public static Object version(Call c) {
        JSONObject v = c.store.seed.optJSONObject("appVersion");
        if (v == null) return c.fail("暂无版本信息");
        String ver = v.optString("version");
        String name = "ixnerex_" + ver + ".apk";
        if (!c.store.media.containsKey(name)) {
            c.store.media.put(name, v.optString("fileText", ver).getBytes(StandardCharsets.UTF_8));
        }
        return obj("version", ver, "url", c.store.base + "/media/" + name, "notes", v.optString("notes"));
    }

    // ------------------------------------------------------------ feedback / report

    public static Object submitFeedback(Call c) {
        String content = c.str(2).trim();
        if (content.isEmpty()) return c.fail("请填写反馈内容");
        c.store.insert("feedback", obj("uid", c.integer(0), "type", c.str(1), "content", content,
                "contact", c.str(3), "time", System.currentTimeMillis()));
        c.msg = "反馈已提交，感谢您的建议";
        return new JSONObject();
    }

    public static Object submitReport(Call c) {
        String content = c.str(2).trim();
        if (c.store.user(c.integer(0)) == null) return c.fail("请先登录");
        if (c.store.user(c.integer(1)) == null) return c.fail("被举报的用户不存在");
        if (content.isEmpty()) return c.fail("请填写举报内容");
        c.store.insert("reports", obj("uid", c.integer(0), "targetUid", c.integer(1), "content", content,
                "contact", c.str(3), "status", "待处理", "time", System.currentTimeMillis()));
        c.msg = "举报已提交，平台将尽快核实处理";
        return new JSONObject();
    }

    // ------------------------------------------------------------ uploads

    public static Object uploadImage(Call c) {
        byte[] b = decode(c.str(0));
        if (b == null) return c.fail("图片数据无效");
        return c.store.putMedia(b, imageExt(b));
    }

    public static Object uploadMedia(Call c) {
        byte[] b = decode(c.str(0));
        if (b == null) return c.fail("文件数据无效");
        String type = c.str(1);
        return c.store.putMedia(b, "video".equals(type) ? "mp4" : "voice".equals(type) ? "m4a" : imageExt(b));
    }

    private static byte[] decode(String b64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64);
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String imageExt(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "webp";
        return "jpg";
    }

    // ------------------------------------------------------------ licence OCR / QR web login

    /** Licence OCR stand-in: no OCR service is configured here, so it reads nothing and says so. */
    public static Object ocrLicense(Call c) {
        return c.fail("未配置营业执照识别服务，请手动填写");
    }

    /**
     * QR web-login stand-in, web side: makes a pending token (table "qrTokens") for the web login page
     * to show as a QR code ("...?token=<token>"); answers the token.
     */
    public static Object qrToken(Call c) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
        c.store.insert("qrTokens", obj("token", token, "status", "pending", "time", System.currentTimeMillis()));
        return token;
    }

    /** App side: a pending token made in the last 5 minutes is bound to uid, once; any other is refused. */
    public static Object confirmQrLogin(Call c) {
        JSONObject t = c.store.first("qrTokens", "token", c.str(1).trim());
        if (c.store.user(c.integer(0)) == null) return c.fail("请先登录");
        if (t == null || !"pending".equals(t.optString("status"))
                || System.currentTimeMillis() - t.optLong("time") > QR_TTL) {
            return c.fail("二维码已失效，请刷新网页后重新扫码");
        }
        put(t, "status", "confirmed");
        put(t, "uid", c.integer(0));
        c.msg = "网页端已成功登录";
        return new JSONObject();
    }
}
