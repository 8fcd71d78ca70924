/*
 * Maps server-side orders into two client models: catalogue entries (Goods) and generic order
 * rows. Each toGoods call also records its prefixed catalogue id in the static GOODS_ID map, so
 * later code can turn a catalogue id back into the server id; this map is shared mutable state.
 * statusCode is the base rule: statusName and canCancel both build on it, and a non-empty
 * tradeStatus text wins over the code in both. The batch convert methods map lists one by one and
 * return an empty list for null input.
 */
package com.ixnerex.app;

import com.ixnerex.app.tutu.model.Goods;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端订单 → 客户端目录/订单条目的字段映射。
 */
public final class Cloud {

    private Cloud() {}

    /** 目录条目 id → 云端订单 id */
    public static final java.util.Map<String, Integer> GOODS_ID =
            new java.util.HashMap<String, Integer>();

    /**
     * Turns null into an empty string, so every text field copied below is non-null.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    private static String timeText(long at) {
        // A zero or negative timestamp gives empty text instead of a 1970 date.
        if (at <= 0) return "";
        try {
            // The value is read as epoch milliseconds. A new formatter is built on each call
            // because SimpleDateFormat instances are not thread-safe.
            return new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date(at));
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Skips null and empty parts, so separators appear only between present parts; e.g. {"A",
     * null, "B"} with " · " gives "A · B", and all-empty input gives "".
     */
    private static String join(String[] parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.length() == 0) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(p);
        }
        return sb.toString();
    }

    private static String sectionOf(Order o) {
        String section = nz(o.category);
        // An order with no category falls into the default section.
        return section.length() == 0 ? "代练陪练" : section;
    }

    /** 云端订单 → 目录条目 */
    public static Goods toGoods(Order o) {
        Goods g = new Goods();
        // The catalogue id is the server id with a "c" prefix, e.g. 42 becomes "c42". Converting
        // the same order again overwrites the same GOODS_ID key.
        g.id = "c" + o.id;
        GOODS_ID.put(g.id, o.id);
        g.title = nz(o.title);
        // Always two decimals, e.g. 12.5 is shown as "¥12.50".
        g.price = "¥" + String.format(java.util.Locale.CHINA, "%.2f", o.price);
        g.unit = "";
        g.sold = nz(o.orderSn);
        g.rating = "平台保障";
        g.clubName = nz(o.publisherName);
        g.clubBadge = "";
        g.desc = nz(o.descr);
        // Picks an image slot from the id modulo 6, e.g. id 14 gives 2.
        g.imgIdx = Math.abs(o.id) % 6;
        g.imgUri = com.ixnerex.app.tutu.TuTuImgs.absUrl(o.image);
        g.type = nz(o.type);
        g.section = sectionOf(o);
        g.game = nz(o.game);
        g.subType = nz(o.subCategory);                    // 子类型
        g.gender = nz(o.gender);                          // 性别
        g.delivery = "";
        g.deposit = o.lockStatus == 1
                ? "已锁定：" + nz(o.lockRemark)
                : "";                                     // 仅已锁定时显示锁定备注
        g.status = o.shelf == 1 && o.lockStatus != 1 ? "上架" : "下架";  // 上架且未锁定才算上架
        g.lockStatus = o.lockStatus;
        g.lockRemark = nz(o.lockRemark);
        g.cloudId = o.id;
        g.payStatus = o.payStatus;
        g.appStatus = nz(o.status);
        g.pubTime = o.createdAt;                          // 发布时间
        return g;
    }

    /** 云端订单 → 通用订单条目 */
    public static com.ixnerex.app.tutu.model.Order toOrder(Order o) {
        com.ixnerex.app.tutu.model.Order t = new com.ixnerex.app.tutu.model.Order();
        // Unlike toGoods, this uses the bare numeric id with no prefix and does not register it in
        // GOODS_ID.
        t.id = String.valueOf(o.id);
        t.cloudRef = true;                  // 标记为云端订单
        t.cloudId = o.id;
        t.lockStatus = o.lockStatus;
        t.section = sectionOf(o);
        t.game = nz(o.game);
        t.title = nz(o.title);
        // Missing parts are dropped, e.g. subCategory "X", type null, region "Y" gives "X · Y".
        t.spec = join(new String[]{o.subCategory, o.type, o.region}, " · ");
        t.amount = o.price;
        t.status = statusCode(o);
        t.tradeStatus = nz(o.tradeStatus);
        t.goodsNo = nz(o.goodsNo);
        t.statusLabel = statusName(o);
        t.buyer = nz(o.grabberName);
        t.worker = nz(o.publisherName);
        t.studio = "";
        t.time = timeText(o.createdAt);
        t.imgIdx = Math.abs(o.id) % 6;
        return t;
    }

    /**
     * UI 状态码：5=取消/关闭 1=open 3=结算中 4=已完成；
     * 其余按支付状态：已支付为 2，否则 0
     */
    public static int statusCode(Order o) {
        String s = nz(o.status);
        // The status string is checked first. payStatus is looked at only when the status matches
        // none of these values, so a null or unknown status gives 2 if paid and 0 otherwise.
        if ("cancel".equals(s) || "close".equals(s)) return 5;
        if ("open".equals(s)) return 1;
        if ("settling".equals(s)) return 3;
        if ("settled".equals(s) || "done".equals(s)) return 4;
        if (o.payStatus == 1) return 2;
        return 0;
    }

    /** UI 展示状态名：优先用 tradeStatus，否则按状态码兜底 */
    public static String statusName(Order o) {
        // For example, an empty tradeStatus with status "settling" falls through to code 3, which
        // becomes "结算中".
        String name = nz(o.tradeStatus);
        if (name.length() > 0) return name;
        return tradeStatusFallback(statusCode(o));
    }

    /** 兜底：按状态码给出交易状态名 */
    public static String tradeStatusFallback(int code) {
        // Codes 0, 1 and any unknown code all map to the same "已下单" label.
        switch (code) {
            case 0: return "已下单";
            case 1: return "已下单";
            case 2: return "进行中";
            case 3: return "结算中";
            case 4: return "已完成";
            case 5: return "已取消";
            default: return "已下单";
        }
    }

    /** 可取消：未锁定，且处于预约/下单/接单前或状态码 0、1、2 */
    public static boolean canCancel(Order o) {
        if (o.lockStatus == 1) return false;       // 已锁定不可取消
        String tst = nz(o.tradeStatus);
        // When trade text is present, only these four labels allow cancelling and the status code
        // is ignored; e.g. "进行中" returns false even if the code would be 2.
        if (tst.length() > 0) {
            return "已预约".equals(tst) || "已下单".equals(tst)
                    || "待接单".equals(tst) || "待下单".equals(tst);
        }
        // Without trade text, codes 0–2 can be cancelled and codes 3–5 cannot.
        int c = statusCode(o);
        return c == 0 || c == 1 || c == 2;
    }

    /** 批量映射：云端订单列表 → 目录条目 */
    public static List<Goods> convertGoods(List<Order> src) {
        List<Goods> out = new ArrayList<Goods>();
        if (src == null) return out;
        // Each conversion also adds an entry to GOODS_ID.
        for (Order o : src) out.add(toGoods(o));
        return out;
    }

    /** 批量映射：云端订单列表 → 通用订单条目 */
    public static List<com.ixnerex.app.tutu.model.Order> convertOrders(List<Order> src) {
        List<com.ixnerex.app.tutu.model.Order> out = new ArrayList<com.ixnerex.app.tutu.model.Order>();
        if (src == null) return out;
        for (Order o : src) out.add(toOrder(o));
        return out;
    }
}
