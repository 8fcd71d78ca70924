/*
 * Sends each backend call as a JSON POST on a shared daemon thread pool and turns the reply
 * envelope into the type the caller expects. The call method builds the body and waits, through
 * run, for the pool to do the network work. The converters (data, obj, arr, bool, num, str, to,
 * list, rows) then pick the "data" value apart without throwing. The shared lastMsg field is
 * written by call after every request whose name is not in POLL, and by downloadFile when it
 * fails. Each public method pairs one remote name with one converter, and the Context parameter is
 * never sent.
 */
package com.ixnerex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Client of the backend at {@link Config#BASE_URL}.
 * <p>
 * Protocol: every method except {@link #lastMsg()} and {@link #downloadFile} is
 * {@code POST {BASE}/api/{methodName}} with the JSON body {@code {"args":[...]}}: the method's arguments
 * in signature order, without the leading Context (numbers as JSON numbers, null as JSON null).
 * The answer is {@code {"ok":bool,"msg":string,"data":value}}; {@code msg} becomes {@link #lastMsg()},
 * {@code data} is converted to the return type (User/Order objects use the Java field names as keys,
 * row lists are arrays of string arrays). Requests run on a worker thread (safe to call from the UI
 * thread) with {@link Config#TIMEOUT} as connect and read timeout. Nothing throws: a failure gives
 * null / -1 / false / an empty list and lastMsg "网络异常". {@code downloadFile} is a plain GET.
 */
public final class HttpApi {

    /**
     * Only static members are used, so no instances are created.
     */
    private HttpApi() {}

    /**
     * A cached pool makes a new thread when all existing ones are busy and reuses idle ones, so
     * concurrent calls do not queue behind each other. Daemon threads do not keep the process
     * alive while a request is still pending.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpApi");
        t.setDaemon(true);
        return t;
    });
    /** Pollers that run every few seconds leave lastMsg alone. */
    private static final List<String> POLL = Arrays.asList("unreadMessages", "hallGoods", "listMessages");
    /**
     * Stored as lastMsg whenever a request yields no parsed envelope at all.
     */
    private static final String NET_ERR = "网络异常";
    /**
     * Volatile because it is written on whichever thread called a public method and may be read
     * from another.
     */
    private static volatile String lastMsg = "";

    // ---------------------------------------------------------------- core

    private static <T> T run(Callable<T> job) throws Exception {
        // Waits one TIMEOUT for connecting, one for reading, plus a second of slack: with a
        // TIMEOUT of 10000 the caller blocks at most 21000 ms. On expiry get throws
        // TimeoutException. The task is not cancelled and ends only through its own socket
        // timeouts.
        return POOL.submit(job).get(2L * Config.TIMEOUT + 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * The read timeout bounds each blocking read rather than the whole transfer, so the deadline
     * in run is what caps the total wait.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(Config.TIMEOUT);
        h.setReadTimeout(Config.TIMEOUT);
        return h;
    }

    /** Posts the call and returns the answer envelope, or null on any failure. */
    private static JSONObject call(String method, Object... args) {
        JSONObject env;
        try {
            JSONArray a = new JSONArray();
            // Java null is mapped to JSONObject.NULL so the slot stays in the array as JSON null,
            // keeping later arguments at their positions.
            for (Object x : args) a.put(x == null ? JSONObject.NULL : x);
            // The body is serialized and UTF-8 encoded on the calling thread; the pool task only
            // captures the finished bytes.
            byte[] body = new JSONObject().put("args", a).toString().getBytes("UTF-8");
            String text = run(() -> {
                HttpURLConnection h = open(Config.BASE_URL + "/api/" + method);
                try {
                    h.setRequestMethod("POST");
                    h.setDoOutput(true);
                    h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream o = h.getOutputStream()) { o.write(body); }
                    // Statuses of 400 and above read the error stream, so an error envelope with
                    // its msg is still parsed. A null error stream yields an empty body, which
                    // then fails to parse.
                    InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    // Copies until read reports end of stream; the in != null check covers a
                    // missing error stream.
                    for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                    if (in != null) in.close();
                    return buf.toString("UTF-8");
                } finally {
                    // Runs even when writing or reading throws, so the connection is always
                    // released.
                    h.disconnect();
                }
            });
            // A body that is not a JSON object, such as an empty one or an HTML error page, throws
            // here and is handled like a network failure.
            env = new JSONObject(text);
        } catch (Throwable e) {
            // Throwable covers timeout, interruption, I/O, execution and parse errors alike; all
            // give a null envelope.
            env = null;
        }
        // A failed "login" sets lastMsg to NET_ERR, while a failed "listMessages" leaves it as it
        // was. A missing or non-string msg, including JSON null, stores "".
        if (!POLL.contains(method)) {
            Object m = env == null ? NET_ERR : env.opt("msg");
            lastMsg = m instanceof String ? (String) m : "";
        }
        // The envelope is returned even when ok is false; each converter decides what that means
        // for its type.
        return env;
    }

    /**
     * A missing key gives Java null, but a JSON null comes back as JSONObject.NULL, which none of
     * the instanceof checks below accept, so both end in the converter's failure value.
     */
    private static Object data(JSONObject env) { return env == null ? null : env.opt("data"); }

    /**
     * Returns the data object itself, not the envelope, so the envelope's ok and msg are reachable
     * from this result only through lastMsg().
     */
    private static JSONObject obj(JSONObject env) {
        Object d = data(env);
        return d instanceof JSONObject ? (JSONObject) d : null;
    }

    private static JSONArray arr(JSONObject env) {
        Object d = data(env);
        return d instanceof JSONArray ? (JSONArray) d : null;
    }

    /**
     * A boolean data value wins. Otherwise the envelope's ok flag is used. So
     * {"ok":true,"data":null} gives true, {"ok":true,"data":false} gives false, and a null
     * envelope gives false.
     */
    private static boolean bool(JSONObject env) {
        Object d = data(env);
        return d instanceof Boolean ? (Boolean) d : env != null && env.optBoolean("ok");
    }

    /**
     * Any JSON number is narrowed to long, so data 3.9 gives 3. A missing or non-numeric value
     * gives -1, which is also what the int-returning wrappers pass on after their cast.
     */
    private static long num(JSONObject env) {
        Object d = data(env);
        return d instanceof Number ? ((Number) d).longValue() : -1;
    }

    /**
     * A number or object in data is not converted to text; only a JSON string passes.
     */
    private static String str(JSONObject env) {
        Object d = data(env);
        return d instanceof String ? (String) d : null;
    }

    /** Fills the public fields of a new {@code k} from the same-named keys of {@code d}. */
    private static <T> T to(Class<T> k, Object d) {
        if (!(d instanceof JSONObject)) return null;
        JSONObject j = (JSONObject) d;
        try {
            // Needs a no-argument constructor reachable from here; otherwise the exception path
            // below returns null.
            T t = k.getDeclaredConstructor().newInstance();
            // getFields lists only public fields, inherited ones included, so private or protected
            // fields are never filled.
            for (Field f : k.getFields()) {
                String n = f.getName();
                Object v = j.opt(n);
                // Missing keys and JSON nulls leave the field at its constructor value; static
                // fields are never written.
                if (v == null || v == JSONObject.NULL || Modifier.isStatic(f.getModifiers())) continue;
                Class<?> ft = f.getType();
                // optInt and optLong convert numeric strings, so "12" gives 12, and unconvertible
                // values give 0. Doubles also default to 0 rather than NaN. Strings use
                // String.valueOf, so 5 becomes "5". Fields of any other type stay untouched.
                if (ft == int.class) f.setInt(t, j.optInt(n));
                else if (ft == long.class) f.setLong(t, j.optLong(n));
                else if (ft == double.class) f.setDouble(t, j.optDouble(n, 0));
                else if (ft == String.class) f.set(t, String.valueOf(v));
            }
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null. Elements that are not objects, or fail conversion, are dropped, so the
     * list can be shorter than the array.
     */
    private static <T> List<T> list(Class<T> k, JSONObject env) {
        List<T> r = new ArrayList<>();
        JSONArray a = arr(env);
        for (int i = 0; a != null && i < a.length(); i++) {
            T t = to(k, a.opt(i));
            if (t != null) r.add(t);
        }
        return r;
    }

    private static List<User> users(JSONObject env) { return list(User.class, env); }

    private static List<Order> orders(JSONObject env) { return list(Order.class, env); }

    /**
     * Each inner array becomes one String[]. Non-array elements are skipped and JSON null cells
     * become "", so [1,null,"a"] gives {"1","","a"}. Failure gives an empty list, never null.
     */
    private static List<String[]> rows(JSONObject env) {
        List<String[]> r = new ArrayList<>();
        JSONArray a = arr(env);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONArray x = a.optJSONArray(i);
            if (x == null) continue;
            String[] s = new String[x.length()];
            for (int j = 0; j < s.length; j++) s[j] = x.isNull(j) ? "" : x.optString(j);
            r.add(s);
        }
        return r;
    }

    /** Message of the most recent request; never null. */
    public static String lastMsg() { return lastMsg == null ? "" : lastMsg; }

    // ---------------------------------------------------------------- account / login / sms / password

    public static long register(Context c, String phone, String password, String nickname) { return num(call("register", phone, password, nickname)); }
    /**
     * Narrowing a long to int keeps -1 on failure but truncates ids beyond the int range.
     */
    public static int login(Context c, String phone, String password) { return (int) num(call("login", phone, password)); }
    /**
     * Null when the call fails or data is not an object, for example when no user matches.
     */
    public static User findByPhone(Context c, String phone) { return to(User.class, data(call("findByPhone", phone))); }
    public static User getUser(Context c, int uid) { return to(User.class, data(call("getUser", uid))); }
    public static int smsLogin(Context c, String phone, String code) { return (int) num(call("smsLogin", phone, code)); }
    /**
     * The result is the data object only, so a caller checking "ok" here reads whatever the server
     * put inside data, not the envelope flag.
     */
    public static JSONObject sendSmsCode(Context c, String phone) { return obj(call("sendSmsCode", phone)); }
    public static JSONObject setLoginPassword(Context c, int uid, String newPwd) { return obj(call("setLoginPassword", uid, newPwd)); }

    // ---------------------------------------------------------------- profile / identity / invite

    public static JSONObject profile(Context c, int uid) { return obj(call("profile", uid)); }
    public static JSONObject identitySave(Context c, int uid, String act, String realName, String idCard, String inviteCode,
                                          String license, double deposit, int curIdentity) {
        return obj(call("identitySave", uid, act, realName, idCard, inviteCode, license, deposit, curIdentity));
    }
    public static JSONObject realnameResult(Context c, int uid, String name, String idCard) { return obj(call("realnameResult", uid, name, idCard)); }
    /**
     * True requires either a data value of true or, when data is not a boolean, an envelope with
     * ok true.
     */
    public static boolean setVip(Context c, int uid, int vipLevel) { return bool(call("setVip", uid, vipLevel)); }
    public static boolean setSecretKey(Context c, int uid, String key) { return bool(call("setSecretKey", uid, key)); }
    public static boolean appAction(Context c, int uid, String action, String key, String value) { return bool(call("appAction", uid, action, key, value)); }
    public static JSONObject appActionObj(Context c, int uid, String action, String key, String value) { return obj(call("appActionObj", uid, action, key, value)); }
    public static JSONObject appActionObj2(Context c, int uid, String action, String k1, String v1, String k2, String v2) {
        return obj(call("appActionObj2", uid, action, k1, v1, k2, v2));
    }
    /**
     * Takes no Context, but uses the same protocol: the args array starts with uid.
     */
    public static JSONObject genSettleAgreement(int uid, String name, String idNo, String address, String phone) {
        return obj(call("genSettleAgreement", uid, name, idNo, address, phone));
    }
    public static List<User> myFans(Context c, int uid) { return users(call("myFans", uid)); }

    // ---------------------------------------------------------------- goods & needs

    public static JSONArray listGoods(Context c, String section, String subType, String game, int sort, int page, int pageSize, String genderOrKeyword) {
        return arr(call("listGoods", section, subType, game, sort, page, pageSize, genderOrKeyword));
    }
    public static JSONArray listNeeds(Context c, String section, String subType, String game, String genderOrKeyword, int page, int pageSize) {
        return arr(call("listNeeds", section, subType, game, genderOrKeyword, page, pageSize));
    }
    public static JSONObject goodsDetail(Context c, String goodsId) { return obj(call("goodsDetail", goodsId)); }
    public static JSONObject youxiList(Context c) { return obj(call("youxiList")); }
    public static JSONObject gameSpec(Context c, String game, String section, String subType) { return obj(call("gameSpec", game, section, subType)); }
    public static JSONArray itemTypes(Context c, String game) { return arr(call("itemTypes", game)); }
    public static JSONObject hallIndex(Context c) { return obj(call("hallIndex")); }
    public static JSONObject hallGoods(Context c, String game, String service) { return obj(call("hallGoods", game, service)); }
    public static long publishOrder(Context c, int uid, String title, String game, String type, double price, String region, String descr) {
        return num(call("publishOrder", uid, title, game, type, price, region, descr));
    }
    public static long publishOrderFull(Context c, int uid, String title, String game, String subType, double price, String remark,
                                        String descr, String category, String subCategory, String gender, String unused,
                                        String spec, String docType) {
        // Both overloads post to the same remote name; only the length of args differs, 13 values
        // here and 16 in the overload below.
        return num(call("publishOrderFull", uid, title, game, subType, price, remark, descr, category, subCategory, gender, unused, spec, docType));
    }
    public static long publishOrderFull(Context c, int uid, String title, String game, String subType, double price, String remark,
                                        String descr, String category, String subCategory, String gender, String unused,
                                        String spec, String docType, String detailImagesJson, String bannerImagesJson, int stock) {
        // The three extra values go at the end, after docType, in the order shown.
        return num(call("publishOrderFull", uid, title, game, subType, price, remark, descr, category, subCategory, gender, unused, spec,
                docType, detailImagesJson, bannerImagesJson, stock));
    }
    public static long publishOrderSku(Context c, int uid, String title, String game, String subType, double price, String remark,
                                       String descr, String category, String subCategory, String gender, String docType,
                                       String detailImagesJson, String bannerImagesJson, int stock, String skusJson,
                                       String accountType, String rechargeType, String tradeType, String arriveFrom,
                                       String arriveTo, String introHtml) {
        return num(call("publishOrderSku", uid, title, game, subType, price, remark, descr, category, subCategory, gender, docType,
                detailImagesJson, bannerImagesJson, stock, skusJson, accountType, rechargeType, tradeType, arriveFrom, arriveTo, introHtml));
    }
    public static boolean editGoods(Context c, int uid, int goodsId, String title, String game, String type, String category,
                                    String subCategory, double price, String gender, String descr, String spec, int stock) {
        return bool(call("editGoods", uid, goodsId, title, game, type, category, subCategory, price, gender, descr, spec, stock));
    }
    public static boolean deleteGoods(Context c, int uid, int goodsId) { return bool(call("deleteGoods", uid, goodsId)); }
    public static int toggleShelf(Context c, int uid, int goodsId) { return (int) num(call("toggleShelf", uid, goodsId)); }
    public static JSONObject polish(Context c, int uid, int goodsId) { return obj(call("polish", uid, goodsId)); }
    public static JSONObject polishAll(Context c, int uid) { return obj(call("polishAll", uid)); }
    public static List<Order> myGoodsList(Context c, int uid) { return orders(call("myGoodsList", uid)); }
    public static List<Order> myNeedsList(Context c, int uid) { return orders(call("myNeedsList", uid)); }
    /**
     * Each row is one inner array of the reply, with cells turned into strings as in rows.
     */
    public static List<String[]> sellerInfo(int publisherId) { return rows(call("sellerInfo", publisherId)); }
    public static JSONObject shopStats(Context c, int uid) { return obj(call("shopStats", uid)); }
    public static List<Order> listOrders(Context c, String type, String game) { return orders(call("listOrders", type, game)); }

    // ---------------------------------------------------------------- orders / trade

    public static boolean grabOrder(Context c, int goodsOrOrderId, int uid, String buyerSpec, String payWay) {
        return bool(call("grabOrder", goodsOrOrderId, uid, buyerSpec, payWay));
    }
    /**
     * Returns the id carried in data; -1 when the call fails or data is not a number.
     */
    public static int createOrder(Context c, int goodsId, int uid, String qq, String payWay) { return (int) num(call("createOrder", goodsId, uid, qq, payWay)); }
    public static int createOrderSku(Context c, int goodsId, int uid, int skuId, int qty, String payWay) {
        return (int) num(call("createOrderSku", goodsId, uid, skuId, qty, payWay));
    }
    public static boolean cancelOrder(Context c, int uid, int orderId) { return bool(call("cancelOrder", uid, orderId)); }
    public static boolean completeOrder(Context c, int orderId, int uid) { return bool(call("completeOrder", orderId, uid)); }
    public static boolean shipOrder(Context c, int orderId) { return bool(call("shipOrder", orderId)); }
    public static boolean closeOrder(Context c, int orderId) { return bool(call("closeOrder", orderId)); }
    public static boolean finishOrder(Context c, int orderId) { return bool(call("finishOrder", orderId)); }
    public static Order getOrder(Context c, int orderId) { return to(Order.class, data(call("getOrder", orderId))); }
    public static List<Order> myPublished(Context c, int uid) { return orders(call("myPublished", uid)); }
    public static List<Order> myGrabbed(Context c, int uid) { return orders(call("myGrabbed", uid)); }
    public static List<Order> mySettling(Context c, int uid) { return orders(call("mySettling", uid)); }
    public static List<Order> mySettled(Context c, int uid) { return orders(call("mySettled", uid)); }
    public static List<Order> mySold(Context c, int uid) { return orders(call("mySold", uid)); }
    public static List<Order> myBought(Context c, int uid) { return orders(call("myBought", uid)); }
    public static List<Order> myFound(Context c, int uid) { return orders(call("myFound", uid)); }
    public static int countReceived(Context c, int uid, String statusKey) { return (int) num(call("countReceived", uid, statusKey)); }
    public static List<Order> myReceivedByStatus(Context c, int uid, String statusKey) { return orders(call("myReceivedByStatus", uid, statusKey)); }
    public static List<Order> myReceivedAll(Context c, int uid) { return orders(call("myReceivedAll", uid)); }
    public static List<Order> listSettledOrders(Context c, int uid) { return orders(call("listSettledOrders", uid)); }
    public static boolean createBid(Context c, int uid, String identity, double dailyAmount, int days) {
        return bool(call("createBid", uid, identity, dailyAmount, days));
    }

    // ---------------------------------------------------------------- wallet / funds

    public static JSONObject walletSummary(int uid) { return obj(call("walletSummary", uid)); }
    public static JSONObject rechargeCreate(int uid, double money, String payWay) { return obj(call("rechargeCreate", uid, money, payWay)); }
    public static JSONObject rechargeQuery(String sn) { return obj(call("rechargeQuery", sn)); }
    public static boolean recharge(Context c, int uid, double amount) { return bool(call("recharge", uid, amount)); }
    public static boolean withdraw(Context c, int uid, double amount) { return bool(call("withdraw", uid, amount)); }
    public static JSONObject withdrawApply(int uid, double amount, String payType) { return obj(call("withdrawApply", uid, amount, payType)); }
    public static JSONObject withdrawCancel(int uid, int withdrawId) { return obj(call("withdrawCancel", uid, withdrawId)); }
    public static boolean transfer(Context c, int fromUid, String toPhone, double amount) { return bool(call("transfer", fromUid, toPhone, amount)); }
    /**
     * An empty list means either no transactions or a failed call; lastMsg() tells them apart.
     */
    public static List<String[]> listTxns(Context c, int uid) { return rows(call("listTxns", uid)); }
    public static List<String[]> listTxnsByType(Context c, int uid, String type) { return rows(call("listTxnsByType", uid, type)); }
    public static JSONObject financeRecords(int uid, String section, String direction, int page, int pageSize) {
        return obj(call("financeRecords", uid, section, direction, page, pageSize));
    }
    public static JSONObject fundRecords(String kind, int uid, int page, int pageSize) { return obj(call("fundRecords", kind, uid, page, pageSize)); }
    public static JSONObject coinBalance(Context c, int uid) { return obj(call("coinBalance", uid)); }
    public static JSONObject setPayPassword(int uid, String newPwd, String oldPwdOrNull) { return obj(call("setPayPassword", uid, newPwd, oldPwdOrNull)); }
    public static JSONObject resetPayPassword(String mobile, String smsCode, String newPwd) { return obj(call("resetPayPassword", mobile, smsCode, newPwd)); }
    public static JSONObject verifyPayPassword(int uid, String pwd) { return obj(call("verifyPayPassword", uid, pwd)); }
    public static JSONObject sendBindCode(int uid, String mobile) { return obj(call("sendBindCode", uid, mobile)); }
    public static JSONObject bindAlipay(int uid, String account, String realName, String mobile, String code, String payPwd) {
        return obj(call("bindAlipay", uid, account, realName, mobile, code, payPwd));
    }
    public static JSONObject bindWechat(int uid, String account, String realName, String code, String payPwd) {
        return obj(call("bindWechat", uid, account, realName, code, payPwd));
    }

    // ---------------------------------------------------------------- social

    public static boolean addFollow(Context c, int uid, int targetUid) { return bool(call("addFollow", uid, targetUid)); }
    public static boolean removeFollow(Context c, int uid, int targetUid) { return bool(call("removeFollow", uid, targetUid)); }
    public static JSONArray follows(Context c, int uid) { return arr(call("follows", uid)); }
    public static JSONArray followers(Context c, int uid) { return arr(call("followers", uid)); }
    public static int resolveUser(Context c, String displayName) { return (int) num(call("resolveUser", displayName)); }
    public static boolean addFavorite(Context c, int uid, int goodsId) { return bool(call("addFavorite", uid, goodsId)); }
    public static boolean removeFavorite(Context c, int uid, int goodsId) { return bool(call("removeFavorite", uid, goodsId)); }
    public static JSONArray favorites(Context c, int uid) { return arr(call("favorites", uid)); }
    public static boolean browse(Context c, int uid, int goodsId) { return bool(call("browse", uid, goodsId)); }
    public static JSONArray browseList(Context c, int uid) { return arr(call("browseList", uid)); }
    public static boolean addComment(int uid, int goodsId, String content) { return bool(call("addComment", uid, goodsId, content)); }
    public static JSONArray listComments(Context c, int goodsId) { return arr(call("listComments", goodsId)); }
    public static List<User> ranking(Context c, String type) { return users(call("ranking", type)); }

    // ---------------------------------------------------------------- messages

    public static long sendMessage(Context c, int fromUid, int toUid, String content) { return num(call("sendMessage", fromUid, toUid, content)); }
    public static List<String[]> listConversations(Context c, int uid) { return rows(call("listConversations", uid)); }
    public static List<String[]> listMessages(Context c, int uid, int otherUid) { return rows(call("listMessages", uid, otherUid)); }
    public static List<String[]> listSysMsg(Context c) { return rows(call("listSysMsg")); }
    public static JSONObject unreadMessages(int uid) { return obj(call("unreadMessages", uid)); }
    public static boolean markRead(int uid, int fromId) { return bool(call("markRead", uid, fromId)); }

    // ---------------------------------------------------------------- ads / notices / bootstrap / files / misc

    public static JSONObject appBootstrap(Context c, int uid) { return obj(call("appBootstrap", uid)); }
    /** Null on failure: the caller then shows its built-in ads. */
    public static List<String[]> listAds(Context c, String section) {
        // Kept as an envelope so a failed request can be told apart from an answer with no rows.
        JSONObject env = call("listAds", section);
        // Null only on failure; a reply whose data is missing or not an array still gives an empty
        // list.
        return env == null ? null : rows(env);
    }
    public static List<String[]> listAdsFor(Context c, String section, String kind) { return rows(call("listAdsFor", section, kind)); }
    public static List<String[]> listNotices(Context c, String section, String kind) { return rows(call("listNotices", section, kind)); }
    public static JSONObject activeStats(Context c) { return obj(call("activeStats")); }
    public static JSONObject version() { return obj(call("version")); }
    public static JSONObject submitFeedback(Context c, int uid, String type, String content, String contact) {
        return obj(call("submitFeedback", uid, type, content, contact));
    }
    public static JSONObject submitReport(Context c, int uid, int targetUid, String content, String contact) {
        return obj(call("submitReport", uid, targetUid, content, contact));
    }
    /**
     * Returns the data string, or null when the upload fails or data is not a string.
     */
    public static String uploadImage(Context c, String base64) { return str(call("uploadImage", base64)); }
    public static String uploadMedia(Context c, String base64, String type) { return str(call("uploadMedia", base64, type)); }
    public static JSONObject ocrLicense(String base64) { return obj(call("ocrLicense", base64)); }
    public static JSONObject confirmQrLogin(int uid, String token) { return obj(call("confirmQrLogin", uid, token)); }

    /** Plain GET of {@code url} into {@code dest}; true on HTTP 200. */
    public static boolean downloadFile(String url, File dest) {
        try {
            return run(() -> {
                HttpURLConnection h = open(url);
                try {
                    // Any other status returns false before dest is opened, so an existing file
                    // there is left as it was, and lastMsg is unchanged.
                    if (h.getResponseCode() != 200) return false;
                    // FileOutputStream creates dest or truncates an existing file; both streams
                    // close before true is returned.
                    try (InputStream in = h.getInputStream(); OutputStream o = new FileOutputStream(dest)) {
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
                    }
                    return true;
                } finally {
                    h.disconnect();
                }
            });
        } catch (Throwable e) {
            // Any thrown error, including the timeout in run, sets the network message; this runs
            // on the calling thread.
            lastMsg = NET_ERR;
            return false;
        }
    }
}
