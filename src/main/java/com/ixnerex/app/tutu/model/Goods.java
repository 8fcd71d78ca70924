/*
 * Holds one listed goods item (an account) in several field groups: form fields written when
 * publishing or editing, fields read back from the cloud, local display fields and fields kept for
 * old mock data. The two constructors fill different subsets for mock data and leave every other
 * field at its declared default. Variants live as Sku objects in skus, while the older
 * string-array sku serves the mock path. The display helpers build a subtitle from params and a
 * relative-time label from pubTime, falling back to pubMinutesAgo when pubTime is unset.
 */
package com.ixnerex.app.tutu.model;

import java.util.List;

/**
 * 商品（账号）。既是发布/编辑表单（写），也是解析云端返回（读）。
 */
public class Goods {

    // ===================== 编辑/写入字段 =====================
    public String gender;                 // 性别
    public String accountType = "";
    public String rechargeType = "";
    public String tradeType = "";
    public String arriveFrom = "";
    public String arriveTo = "";
    public String introHtml = "";
    public List<String> bannerImages;
    public List<String> detailImages;

    // ===================== 读取/展示字段 =====================
    public int cloudId;
    public int publisherId;
    public int boostCount;
    public int payStatus;
    public String imgUri;
    public String uploadedName;
    public int soldCount = 0;             // 已售件数
    public double dealRate = 0.0;         // 成交率
    /**
     * Defaults to one unit, unlike soldCount, which starts at zero.
     */
    public int stock = 1;
    public String spec = "";
    public String specText = "";

    // ===================== 通用/本地扩展（App 展示用） =====================
    public String id, title, desc;
    public String price, unit, sold, rating;
    public String game, type, platform;
    public String clubName, clubBadge;
    public String[] params;               // 副标题取前两项
    public int imgIdx;
    public String section;                // 一级分类

    public String fineType = "";          // 本地
    public String subType;                // 二级分类
    public String pubIdentity = "";
    public String pubRegion = "";
    public int verifyStatus;
    public String verifyNote = "";
    public String status = "上架";         // 商品状态
    public String docType = "";             // 文档类型
    public int lockStatus;                  // 锁定状态
    public String lockRemark = "";
    public int pubMinutesAgo;               // 发布于多少分钟前
    public long pubTime;                    // 发布时间（epoch 毫秒）——优先于 pubMinutesAgo

 
    /**
     * Stays null unless filled by parsing or by the caller; neither constructor sets it.
     */
    public List<Sku> skus;

    public static class Sku {
        public int id;
        public String name = "";       // SKU名
        public double price = 0;          // SKU价格
        public int stock = 0;        // SKU库存
        public String image = "";         // SKU图片
    }


    public List<Daren> darens;

    // 旧 mock 数据兼容
    public String appStatus = "";
    public String[][] sku, attrs;
    public String delivery, deposit;

    public Goods() {}

    /**
     * Constructor for the older mock shape with section, game, string-array sku, attrs, delivery
     * and deposit; params, type and platform stay null.
     */
    public Goods(String id, String title, String price, String unit, String sold, String rating,
                 String clubName, String clubBadge, String desc, int imgIdx,
                 String section, String game, String[][] sku, String[][] attrs,
                 String delivery, String deposit) {
        this.id = id; this.title = title; this.price = price; this.unit = unit; this.sold = sold; this.rating = rating;
        this.clubName = clubName; this.clubBadge = clubBadge; this.desc = desc; this.imgIdx = imgIdx;
        this.section = section; this.game = game; this.sku = sku; this.attrs = attrs; this.delivery = delivery; this.deposit = deposit;
    }

    /**
     * Constructor for the params-based mock shape; section, game, sku and attrs stay null here.
     */
    public Goods(String id, String title, String price, String unit, String sold, String rating,
                 String[] params, String clubName, String clubBadge, String desc, int imgIdx,
                 String type, String platform) {
        this.id = id; this.title = title; this.price = price; this.unit = unit; this.sold = sold; this.rating = rating;
        this.params = params; this.clubName = clubName; this.clubBadge = clubBadge; this.desc = desc; this.imgIdx = imgIdx;
        this.type = type; this.platform = platform;
    }

    public String subTitle() {
        // Joins the first two params with a middle dot, for example {"Android", "QQ"} gives
        // "Android · QQ"; with fewer than two entries it returns an empty string.
        return (params != null && params.length >= 2) ? params[0] + " · " + params[1] : "";
    }

    public long effectivePubTime() {
        // Writes the derived value back into pubTime, so later calls reuse it instead of
        // recomputing from the clock; with both fields zero it becomes the current time.
        if (pubTime <= 0) pubTime = System.currentTimeMillis() - pubMinutesAgo * 60000L;
        return pubTime;
    }

    public String relTime() {
        // Whole minutes are floored; a future pubTime gives a negative value, which the first
        // branch reports as just now.
        long min = (System.currentTimeMillis() - effectivePubTime()) / 60000L;
        if (min <= 0) return "刚刚";
        if (min < 60) return min + "分钟前";
        // Example: 150 minutes gives hr 2, so "2小时前"; 45 days gives 45 / 30 = 1, so "1月前", because
        // a month is counted as 30 days.
        long hr = min / 60; if (hr < 24) return hr + "小时前";
        long day = hr / 24; if (day < 30) return day + "天前";
        return (day / 30) + "月前";
    }
}
