/*
 * Answers key lookups from a Properties set cached per process, or returns the whole set as JSON
 * text. Each getConfig goes through the synchronized load, so only the first call reads the asset.
 */
package com.norvofen.union.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK settings: one java.util.Properties XML file in the app's assets, read once.
 */
public class PropertyUtil {

    private static final String CONFIG_FILE = "norvofen_config.xml";

    /**
     * null means not yet loaded; once set, it is never cleared or reloaded.
     */
    private static Properties config = null;

    /**
     * 获取xml里配置的字符串信息。A missing key gives defval; a null name gives all settings as
     * one JSON object's text.
     */
    public static String getConfig(Context context, String name, String defval) {
        Properties props = load(context);
        // Example: keys lt_channelid=2001 and access_platform=demo give
        // {"lt_channelid":"2001","access_platform":"demo"}, with no fixed key order.
        if (name == null) {
            JSONObject all = new JSONObject();
            try {
                for (String key : props.stringPropertyNames()) {
                    all.put(key, props.getProperty(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return all.toString();
        }
        return props.getProperty(name, defval);
    }

    /**
     * Synchronized so that two threads calling at first use do not both read the asset.
     */
    private static synchronized Properties load(Context context) {
        if (config == null) {
            Properties props = new Properties();
            try {
                InputStream in = context.getAssets().open(CONFIG_FILE);
                props.loadFromXML(in);
                in.close();
            } catch (IOException e) {
                Log.e("PropertyUtil", "cannot read " + CONFIG_FILE + ": " + e.getMessage());
            }
            // Cached even when the read failed, so a missing asset leaves an empty set for the
            // process, and every lookup returns its default.
            config = props;
        }
        return config;
    }
}
