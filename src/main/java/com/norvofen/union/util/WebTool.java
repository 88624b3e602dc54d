package com.norvofen.union.util;

import com.fxlib.util.FJHttp;

public class WebTool {

    /**
     * The body of an HTTP GET of url.
     */
    public static String GetString(String url) throws Exception {
        return FJHttp.request(url, null, "get");
    }
}
