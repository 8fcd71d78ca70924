/*
 * Holds one order as mutable public fields with no behavior. String fields start as empty strings
 * and `status` as "open", so a freshly built order counts as open.
 */
package com.ixnerex.app;

public class Order {
    public int id;
    public String title = "";
    public String game = "";
    /**
     * Image resource id that `OrderAdapter` passes to `setImageResource`; it is 0 unless set.
     */
    public int gameRes;
    public String type = "";
    public String platform = "";
    public String region = "";
    public double price;
    /**
     * The description shown by `OrderAdapter`, which maps null to empty text.
     */
    public String descr = "";
    public String status = "open";   // open / grabbed / settling / done / closed
    public long createdAt;
    public int publisherId;
    public int grabberId;

    public String category = "";      // 分类
    public String subCategory = "";   // 子分类
    public String orderSn = "";       // 订单号
    public String image = "";         // 商品主图
    public int orderStatus;
    public int payStatus;
    public double amount;             // 成交总价
    public String payWay = "";        // 支付方式
    public int lockStatus;
    public String lockRemark = "";
    public int shelf = 1;
    public String gender = "";
    public String publisherName = "";
    public String publisherMobile = "";
    public String grabberName = "";
    public String grabberMobile = "";
    public int goodsId;
    public String tradeStatus = "";
    public String goodsNo = "";      // 货物编号
    public String goodsIdentity = ""; // 货物身份
    public String auditStatus = "";
    public String docType = "";

    // 列表显示字段
    public String user = "";
    /**
     * `user`, `time` and `channel` are only what `OrderAdapter` writes into a list row; `channel`
     * passes through `channelLabel`.
     */
    public String time = "";
    public String channel = "";
}
