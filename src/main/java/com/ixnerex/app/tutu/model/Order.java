/*
 * Holds one order, with a status index into STATUS and money helpers derived from amount. Only the
 * full constructor computes deposit; the no-argument constructor leaves it at zero. fee,
 * commission and income are recomputed from amount and studio on each call.
 */
package com.ixnerex.app.tutu.model;

import java.util.Locale;

/** 订单。 */
public class Order {
    /**
     * Indexed by status, so status must stay within 0–5.
     */
    public static final String[] STATUS = {"待付款", "待接单", "进行中", "待验收", "已完成", "退款中"};
    public String id, section, game, title, spec, buyer, worker, studio, time;
    public double amount;
    public int deposit;                // 押金，动态=金额×10%，至少 200
    public int status;                 // 0 待付款 1 待接单 2 进行中 3 待验收 4 已完成 5 退款中
    public int imgIdx;
    public int lockStatus;             // 锁定状态
    public String statusLabel = "";    // 前端展示状态
    public String tradeStatus = "";    // 交易状态
    public String goodsNo = "";        // 商品编号
    public int cloudId;                // 订单id
    /**
     * This flag's meaning is not shown here.
     */
    public boolean cloudRef;

    public Order() {}

    public Order(String id, String section, String game, String title, String spec, double amount,
                 int status, String buyer, String worker, String studio, String time, int imgIdx) {
        this.id = id; this.section = section; this.game = game; this.title = title; this.spec = spec;
        this.amount = amount; this.status = status; this.buyer = buyer; this.worker = worker;
        this.studio = studio; this.time = time; this.imgIdx = imgIdx;
        // Ten percent rounded, with a floor of 200: an amount of 1500 gives 150, so the deposit is
        // 200; an amount of 3000 gives 300.
        this.deposit = (int) Math.max(200, Math.round(amount * 0.10));
    }

    /**
     * Locale.CHINA fixes a dot decimal separator with two places, so an amount of 12.5 shows as
     * "¥12.50".
     */
    public String amountText() { return "¥" + String.format(Locale.CHINA, "%.2f", amount); }
    /** 平台服务费 2% */
    public double fee() { return amount * 0.02; }
    /** 分销佣金 2%（仅工作室接的单有） */
    public double commission() { return (studio != null && studio.length() > 0) ? amount * 0.02 : 0; }
    /** 预估到账 = 金额 − 服务费 − 佣金 */
    public double income() { return amount - fee() - commission(); }
}
