/*
 * Holds constant server settings; the base URL can be overridden by a system property.
 */
package com.ixnerex.app;

/** 服务端地址配置。 */
public final class Config {

    /** 是否使用远程服务端 */
    public static final boolean REMOTE = true;

    public static final String BASE_URL = System.getProperty("ixnerex.baseUrl", "https://api.example");

    public static final int TIMEOUT = 15000;
}
