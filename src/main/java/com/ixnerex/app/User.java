/*
 * Plain data holder for an account with public, mutable fields, where displayName picks the
 * nickname, then the phone, then a label built from the id.
 */
package com.ixnerex.app;

/** 用户实体。 */
public class User {
    public int id;
    public String phone;
    public String nickname;
    public double balance;
    public int vipLevel;
    public String inviteCode;
    public int parentId;
    public String secretKey;

    public User() {}
    public User(int id, String phone, String nickname, double balance, int vipLevel,
                String inviteCode, int parentId, String secretKey) {
        this.id = id;
        this.phone = phone;
        this.nickname = nickname;
        this.balance = balance;
        this.vipLevel = vipLevel;
        this.inviteCode = inviteCode;
        this.parentId = parentId;
        this.secretKey = secretKey;
    }

    public String displayName() {
        if (nickname != null && !nickname.isEmpty()) return nickname;
        // An empty phone string is returned as is, and only a null phone falls through to the
        // id-based label.
        return phone != null ? phone : "用户" + id;
    }
}
