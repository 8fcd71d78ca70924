/*
 * Plain data holder for one club: display strings, a star rating, a cover image index, description
 * lines and an optional goods list.
 */
package com.ixnerex.app.tutu.model;

import java.util.List;

/** 公会。 */
public class Club {
    public String name, badge, fans, sold, masters;
    public int rating;                 // 评星
    public int imgIdx;                 // 封面图序号
    public String[] descs;
    /**
     * The constructor does not set this, so it stays null until assigned directly.
     */
    public List<Goods> goods;

    public Club() {}

    public Club(String name, String badge, int rating, String fans, String sold, String masters,
                String[] descs, int imgIdx) {
        this.name = name; this.badge = badge; this.rating = rating; this.fans = fans;
        this.sold = sold; this.masters = masters; this.descs = descs; this.imgIdx = imgIdx;
    }
}
