package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK's web link.
 */
public class UMWeb {

    public final String url;

    public UMWeb(String url) {
        this.url = url;
    }
}
