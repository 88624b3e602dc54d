package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK's platforms, the two WeChat ones the app shows.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE
}
