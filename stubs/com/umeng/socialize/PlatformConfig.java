package com.umeng.socialize;

/**
 * Stand-in for the Umeng share SDK's platform settings (the share service is not rebuilt here):
 * it keeps the WeChat app id and secret.
 */
public class PlatformConfig {

    public static String weixinAppId;
    public static String weixinAppSecret;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
        weixinAppSecret = appSecret;
    }
}
