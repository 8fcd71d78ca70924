/*
 * Lists the four top-level want-to-buy sections and tests whether a section name matches one
 * exactly; null gives false.
 */
package com.ixnerex.app.tutu.model;

/**
 * 求购分区分类（本地定义）。
 */
public final class MockNeeds {

    private MockNeeds() {}

    /** 求购一级分类 */
    public static final String[] SECTIONS = {"找代陪练", "求购账号", "求租账号", "求购装备"};

    public static boolean isNeedSection(String s) {
        if (s == null) return false;
        for (String x : SECTIONS) if (x.equals(s)) return true;
        return false;
    }
}
