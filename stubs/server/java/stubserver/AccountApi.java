// Stand-in for the backend's account part (see StubServer): users, login, SMS codes, profile, identities, invites.
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountApi {
    private AccountApi() {}

    private static final Random RND = new Random();
    /** A code from sendSmsCode is good for this long, and for one successful check. */
    private static final long SMS_TTL = 5 * 60_000L;
    /** The studio deposit the identity screen names (¥1000, taken from the balance). */
    private static final double STUDIO_DEPOSIT = 1000;
    /** Category deposits of TuTuMerchantApplyActivity (代练陪练, 账号交易, 账号租赁, 皮肤道具). */
    private static final double[] MERCHANT_FEES = {2000, 5000, 3000, 8000};
    /** An 18-character ID number: 17 digits, then a digit or X. */
    private static final String ID18 = "\\d{17}[\\dX]";

    // ------------------------------------------------------------ shared helpers for the other domains

    /** A users row as the keys of com.ixnerex.app.User. */
    public static JSONObject userJson(JSONObject u) {
        JSONObject o = new JSONObject();
        put(o, "id", u.optInt("id"));
        put(o, "phone", u.optString("phone", ""));
        put(o, "nickname", u.optString("nickname", ""));
        put(o, "balance", u.optDouble("money", 0));
        put(o, "vipLevel", u.optInt("vipLevel", 0));
        put(o, "inviteCode", u.optString("inviteCode", ""));
        put(o, "parentId", u.optInt("parentId", 0));
        if (u.has("secretKey")) put(o, "secretKey", u.optString("secretKey"));
        return o;
    }

    /** The profile object of httpapi.md §10.2 for uid, or null for an unknown user. */
    public static JSONObject profileJson(Store s, int uid) {
        JSONObject u = s.user(uid);
        if (u == null) return null;
        JSONObject up = s.user(u.optInt("parentId", 0));
        int vip = u.optInt("vipLevel", 0);
        JSONObject p = new JSONObject();
        put(p, "id", uid);
        put(p, "nickname", u.optString("nickname", ""));
        put(p, "mobile", u.optString("phone", ""));
        put(p, "money", u.optDouble("money", 0));
        put(p, "deposit", u.optDouble("deposit", 0));
        put(p, "frozen", u.optDouble("frozen", 0));
        put(p, "pending", u.optDouble("pending", 0));
        put(p, "hasPayPwd", u.optString("payPwd", "").length() > 0);
        put(p, "curIdentity", u.optInt("curIdentity", 0));
        put(p, "realName", u.optString("realName", ""));
        put(p, "idCard", u.optString("idCard", ""));
        put(p, "inviteCode", u.optString("inviteCode", ""));
        put(p, "upCode", up == null ? "" : up.optString("inviteCode", ""));
        boolean studioUp = up != null && (up.optInt("certStudio", 0) == 1 || up.optInt("authType", 0) == 2);
        put(p, "studioCode", studioUp ? up.optString("inviteCode", "") : "");
        put(p, "inviteApplyStatus", u.optString("inviteApplyStatus", ""));
        put(p, "inviteApplyCode", u.optString("inviteApplyCode", ""));
        for (String k : new String[]{"authType", "isGoldDashou", "isGoldStore", "certPlayer", "certWorker",
                "certStudio", "certMerchant"}) put(p, k, u.optInt(k, 0));
        put(p, "vipLevel", vip);
        put(p, "userLevelName", vip > 0 ? "VIP" + vip : "普通用户");
        return p;
    }

    /** Checks (and uses up) the latest code sent to phone; also for WalletApi's pay-password reset. */
    public static boolean checkSmsCode(Store s, String phone, String code) {
        JSONObject row = s.first("smsCodes", "phone", phone);
        if (row == null || code.isEmpty() || !code.equals(row.optString("code"))) return false;
        if (System.currentTimeMillis() - row.optLong("time") > SMS_TTL) return false;
        s.table("smsCodes").remove(row);
        return true;
    }

    // ------------------------------------------------------------ account / login / SMS

    public static Object register(Call c) {
        String phone = c.str(0).trim(), pwd = c.str(1);
        if (phone.isEmpty() || pwd.isEmpty()) return c.fail("手机号和密码不能为空");
        if (c.store.first("users", "phone", phone) != null) return c.fail("手机号已注册");
        return newUser(c.store, phone, pwd, c.str(2).trim()).optInt("id");
    }

    public static Object login(Call c) {
        JSONObject u = c.store.first("users", "phone", c.str(0).trim());
        if (u == null || u.optString("password", "").isEmpty() || !u.optString("password").equals(c.str(1))) {
            return c.fail("手机号或密码错误");
        }
        c.msg = "登录成功";
        return u.optInt("id");
    }

    public static Object findByPhone(Call c) {
        JSONObject u = c.store.first("users", "phone", c.str(0).trim());
        if (u == null) return notFound(c, "手机号未注册");
        return userJson(u);
    }

    public static Object getUser(Call c) {
        JSONObject u = c.store.user(c.integer(0));
        return u == null ? notFound(c, "用户不存在") : userJson(u);
    }

    /**
     * SMS stand-in: no SMS service is configured here, so nothing is sent; the fresh 6-digit code is
     * stored for the phone and handed back as "debug" (ok=false), which the callers show to the user.
     */
    public static Object sendSmsCode(Call c) {
        String phone = c.str(0).trim();
        if (phone.isEmpty()) return c.fail("请输入手机号");
        String code = String.format("%06d", RND.nextInt(1_000_000));
        for (JSONObject old : c.store.where("smsCodes", "phone", phone)) c.store.table("smsCodes").remove(old);
        c.store.insert("smsCodes", obj("phone", phone, "code", code, "time", System.currentTimeMillis()));
        c.ok = false;
        c.msg = "未配置短信服务，验证码未发送";
        return obj("debug", code);
    }

    public static Object smsLogin(Call c) {
        String phone = c.str(0).trim();
        if (!checkSmsCode(c.store, phone, c.str(1).trim())) return c.fail("验证码错误或已过期");
        JSONObject u = c.store.first("users", "phone", phone);
        if (u == null) u = newUser(c.store, phone, "", "");
        c.msg = "登录成功";
        return u.optInt("id");
    }

    public static Object setLoginPassword(Call c) {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        if (c.str(1).isEmpty()) return c.fail("密码不能为空");
        put(u, "password", c.str(1));
        c.msg = "登录密码设置成功";
        return new JSONObject();
    }

    // ------------------------------------------------------------ profile / identities

    public static Object profile(Call c) {
        JSONObject p = profileJson(c.store, c.integer(0));
        return p == null ? notFound(c, "用户不存在") : p;
    }

    /**
     * act: auth_dashou (worker), auth_studio (studio, ¥1000 deposit from the balance), auth_merchant
     * (merchant, the category deposit from the balance), switch (current identity). Callers send the
     * same act twice (screen, then Session.saveCloud), so every act is idempotent: a deposit is charged
     * only up to what is still unpaid, and a repeat with deposit 0 changes no money.
     */
    public static Object identitySave(Call c) {
        Store s = c.store;
        int uid = c.integer(0);
        String act = c.str(1), name = c.str(2).trim(), card = c.str(3).trim(), license = c.str(5).trim();
        double deposit = c.num(6);
        int cur = c.integer(7);
        JSONObject u = s.user(uid);
        if (u == null) return c.fail("用户不存在");
        switch (act) {
            case "auth_dashou":
            case "auth_studio": {
                if (!name.isEmpty() && card.toUpperCase().matches(ID18)) {
                    put(u, "realName", name);
                    put(u, "idCard", card.toUpperCase());
                }
                if (u.optString("realName", "").trim().isEmpty()) return c.fail("请先完成实名认证");
                if (act.equals("auth_dashou")) {
                    put(u, "certWorker", 1);
                    if (u.optInt("authType", 0) == 0) put(u, "authType", 1);
                    c.msg = "个人打手认证成功";
                    break;
                }
                if (u.optInt("certStudio", 0) != 1) {
                    if (u.optDouble("money", 0) < STUDIO_DEPOSIT) return c.fail("账户余额不足，保证金¥1000需从余额扣除，请先充值");
                    s.ledger(uid, -STUDIO_DEPOSIT, "deposit", "打手工作室保证金");
                    put(u, "deposit", u.optDouble("deposit", 0) + STUDIO_DEPOSIT);
                    put(u, "certStudio", 1);
                    put(u, "authType", 2);
                }
                c.msg = "打手工作室认证成功（已缴保证金¥1000）";
                break;
            }
            case "auth_merchant": {
                if (!license.isEmpty()) put(u, "licenseNo", license);
                if (!name.isEmpty()) put(u, "shopName", name);
                if (u.optString("licenseNo", "").isEmpty()) return c.fail("请填写营业执照编号");
                double paid = u.optDouble("merchantDeposit", 0);
                if (deposit > paid) {
                    boolean fee = false;
                    for (double f : MERCHANT_FEES) fee |= f == deposit;
                    if (!fee) return c.fail("保证金金额不正确");
                    double due = deposit - paid;
                    if (u.optDouble("money", 0) < due) return c.fail("账户余额不足，请先充值");
                    s.ledger(uid, -due, "deposit", "商家类目保证金");
                    put(u, "deposit", u.optDouble("deposit", 0) + due);
                    put(u, "merchantDeposit", deposit);
                }
                if (u.optDouble("merchantDeposit", 0) <= 0) return c.fail("请先缴纳类目保证金");
                put(u, "certMerchant", 1);
                put(u, "authType", 3);
                c.msg = "商家认证成功";
                break;
            }
            case "switch": {
                if (cur < 0 || cur > 3) return c.fail("身份不存在");
                if (!certified(u, cur)) {
                    c.fail("该身份尚未认证");
                    return obj("needCertify", true);
                }
                c.msg = "切换成功";
                break;
            }
            default:
                return c.fail("未知操作：" + act);
        }
        if (cur >= 0 && cur <= 3) put(u, "curIdentity", cur);
        return new JSONObject();
    }

    private static boolean certified(JSONObject u, int role) {
        int at = u.optInt("authType", 0);
        if (role == 1) return u.optInt("certWorker", 0) == 1 || (u.optInt("isGoldDashou", 0) == 1 && at != 2);
        if (role == 2) return u.optInt("certStudio", 0) == 1 || at == 2;
        if (role == 3) return u.optInt("certMerchant", 0) == 1 || u.optInt("isGoldStore", 0) == 1;
        return true; // 普通玩家 needs no certification
    }

    /**
     * Real-name checking stand-in: no identity-check service is configured here, so a name with an
     * 18-character ID number (17 digits, then a digit or X) passes and is kept on the user.
     */
    public static Object realnameResult(Call c) {
        JSONObject u = c.store.user(c.integer(0));
        String name = c.str(1).trim(), card = c.str(2).trim().toUpperCase();
        if (u == null) return c.fail("用户不存在");
        if (name.isEmpty()) return c.fail("请填写真实姓名");
        if (!card.matches(ID18)) return c.fail("身份证号格式不正确");
        put(u, "realName", name);
        put(u, "idCard", card);
        put(u, "certPlayer", 1);
        c.msg = "实名认证通过";
        return new JSONObject();
    }

    public static Object setVip(Call c) {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        put(u, "vipLevel", Math.max(0, c.integer(1)));
        return true;
    }

    public static Object setSecretKey(Call c) {
        JSONObject u = c.store.user(c.integer(0));
        if (u == null) return c.fail("用户不存在");
        put(u, "secretKey", c.str(1));
        return true;
    }

    // ------------------------------------------------------------ generic app actions

    public static Object appAction(Call c) {
        return action(c, obj(c.str(2), c.str(3)));
    }

    public static Object appActionObj(Call c) {
        return action(c, obj(c.str(2), c.str(3)));
    }

    public static Object appActionObj2(Call c) {
        return action(c, obj(c.str(2), c.str(3), c.str(4), c.str(5)));
    }

    /** One switch for every action string the app sends; args of the action come as key/value pairs. */
    private static JSONObject action(Call c, JSONObject kv) {
        Store s = c.store;
        JSONObject u = s.user(c.integer(0));
        if (u == null) return c.fail("请先登录");
        switch (c.str(1)) {
            case "signIn": { // reward: the server's own config value, not the client's
                String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
                if (today.equals(u.optString("lastSign"))) return c.fail("今日已签到");
                int reward = s.seed.optJSONObject("config") == null ? 10
                        : s.seed.optJSONObject("config").optInt("signRewardCoins", 10);
                put(u, "coin", u.optInt("coin", 0) + reward);
                put(u, "lastSign", today);
                c.msg = "签到成功，+" + reward;
                return obj("coin", u.optInt("coin"), "lastSign", today);
            }
            case "bindInvite": {
                String code = kv.optString("code").trim();
                JSONObject owner = code.isEmpty() ? null : s.first("users", "inviteCode", code);
                if (owner == null) return c.fail("邀请码不存在");
                if (owner == u) return c.fail("不能绑定自己的邀请码");
                if (u.optInt("parentId", 0) > 0) return c.fail("已绑定上级邀请码，如需修改请申请平台审核");
                put(u, "parentId", owner.optInt("id"));
                c.msg = "绑定成功";
                return new JSONObject();
            }
            case "applyInviteChange": {
                String code = kv.optString("code").trim();
                JSONObject owner = code.isEmpty() ? null : s.first("users", "inviteCode", code);
                if (owner == null) return c.fail("邀请码不存在");
                if (owner == u) return c.fail("不能填写自己的邀请码");
                if (owner.optInt("id") == u.optInt("parentId", 0)) return c.fail("与当前上级邀请码相同");
                if ("待审核".equals(u.optString("inviteApplyStatus"))) return c.fail("已有修改申请在审核中");
                put(u, "inviteApplyStatus", "待审核");
                put(u, "inviteApplyCode", code);
                s.insert("inviteApplies", obj("uid", u.optInt("id"), "code", code, "reason", kv.optString("reason"),
                        "status", "待审核", "time", System.currentTimeMillis()));
                c.msg = "已提交平台审核";
                return new JSONObject();
            }
            case "boost": { // 投流推广: price and exposure per boost from the server's config
                JSONObject g = s.get("goods", kv.optInt("gid"));
                if (g == null || g.optInt("publisherId") != u.optInt("id") || g.optInt("deleted") == 1) return c.fail("商品不存在");
                if (g.optInt("shelf", 1) != 1) return c.fail("仅上架中的商品可以投流");
                JSONObject cfg = s.seed.optJSONObject("config");
                double price = cfg == null ? 10 : cfg.optDouble("boostPrice", 10);
                if (u.optDouble("money", 0) < price) return c.fail("余额不足，请先充值");
                s.ledger(u.optInt("id"), -price, "boost", "投流推广：" + g.optString("title"));
                put(g, "boostCount", g.optInt("boostCount") + 1);
                put(g, "exposure", g.optInt("exposure") + (cfg == null ? 100 : cfg.optInt("boostExposure", 100)));
                c.msg = "投流成功，商品已进入推荐";
                return obj("boostCount", g.optInt("boostCount"), "exposure", g.optInt("exposure"));
            }
            case "depositPay": { // deposit from the balance (TuTuPayActivity "deposit")
                double amt = WalletApi.r2(kv.optDouble("amount", 0));
                if (!(amt > 0)) return c.fail("请输入保证金金额");
                if (u.optDouble("money", 0) < amt) return c.fail("余额不足，请先充值");
                s.ledger(u.optInt("id"), -amt, "deposit", "缴纳保证金");
                put(u, "deposit", u.optDouble("deposit", 0) + amt);
                c.msg = "保证金缴纳成功";
                return obj("deposit", u.optDouble("deposit"));
            }
            case "orderPay": // an unpaid order paid from the balance (TuTuPayActivity "order")
                return OrderApi.payFromBalance(c, u.optInt("id"), kv.optInt("orderId"));
            case "depositRefund": { // stand-in for the platform's review: approved at once when the deposit covers it
                double amt = WalletApi.r2(kv.optDouble("amount", 0));
                if (!(amt > 0)) return c.fail("请输入退还金额");
                if (amt > u.optDouble("deposit", 0)) return c.fail("退还金额超过已缴保证金");
                s.ledger(u.optInt("id"), amt, "deposit", "保证金退还" + (kv.optString("reason").isEmpty() ? "" : "：" + kv.optString("reason")));
                put(u, "deposit", u.optDouble("deposit", 0) - amt);
                c.msg = "退还申请已审核通过，保证金已退回可用余额";
                return obj("deposit", u.optDouble("deposit"));
            }
            default:
                return c.fail("未知操作：" + c.str(1));
        }
    }

    // ------------------------------------------------------------ merchant agreement / fans

    /** Fills the agreement template of the seed ("settleAgreement") with the Party B details and keeps it. */
    public static Object genSettleAgreement(Call c) {
        Store s = c.store;
        int uid = c.integer(0);
        String name = c.str(1).trim(), idNo = c.str(2).trim(), addr = c.str(3).trim(), phone = c.str(4).trim();
        if (s.user(uid) == null) return c.fail("请先登录");
        if (name.isEmpty() || idNo.isEmpty() || addr.isEmpty() || phone.isEmpty()) return c.fail("乙方资料不完整");
        LocalDate today = LocalDate.now();
        JSONObject row = s.insert("agreements", obj("uid", uid, "partyB", name, "idNo", idNo, "address", addr,
                "phone", phone, "time", System.currentTimeMillis()));
        String no = "RZ" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", row.optInt("id"));
        String content = s.seed.optString("settleAgreement", "").replace("{no}", no).replace("{name}", name)
                .replace("{idNo}", idNo).replace("{address}", addr).replace("{phone}", phone)
                .replace("{date}", today.toString());
        put(row, "agreementNo", no);
        put(row, "content", content);
        return obj("agreementNo", no, "effectiveDate", today.toString(), "content", content);
    }

    /** Users whose upline is uid (bound uid's invite code). */
    public static Object myFans(Call c) {
        JSONArray a = new JSONArray();
        for (JSONObject u : c.store.where("users", "parentId", c.integer(0))) a.put(userJson(u));
        return a;
    }

    // ------------------------------------------------------------ internals

    private static JSONObject newUser(Store s, String phone, String pwd, String nick) {
        String code;
        do {
            code = "TTQ" + String.format("%06d", RND.nextInt(1_000_000));
        } while (s.first("users", "inviteCode", code) != null);
        String tail = phone.length() > 4 ? phone.substring(phone.length() - 4) : phone;
        return s.insert("users", obj("phone", phone, "password", pwd, "nickname", nick.isEmpty() ? "用户" + tail : nick,
                "money", 0, "coin", 0, "vipLevel", 0, "inviteCode", code, "parentId", 0, "curIdentity", 0,
                "createTime", System.currentTimeMillis()));
    }

    /** No data for a User/profile answer: the client then reads null. */
    private static Object notFound(Call c, String msg) {
        c.ok = false;
        c.msg = msg;
        return null;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (!"".equals(kv[i])) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
