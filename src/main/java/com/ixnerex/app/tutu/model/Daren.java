/*
 * Plain data holder for one daren profile, with display strings, tags and an avatar image index;
 * gender is not set by the constructor.
 */
package com.ixnerex.app.tutu.model;

/** 达人。 */
public class Daren {
    public String name, price, voice, club, skill, ability, gender;
    public String[] tags;
    public int imgIdx;                 // 头像图序号

    public Daren() {}

    public Daren(String name, String price, String[] tags, String voice, String club,
                 String skill, String ability, int imgIdx) {
        this.name = name; this.price = price; this.tags = tags; this.voice = voice;
        this.club = club; this.skill = skill; this.ability = ability; this.imgIdx = imgIdx;
    }
}
