package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for the Umeng share SDK's share panel, whose service is not rebuilt here. open()
 * answers from what is on the device: onError when WeChat is not installed, otherwise the share
 * goes to the WeChat app and onResult follows. With no panel to choose from, the first platform
 * shown is the one shared to.
 */
public class ShareAction {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Activity activity;
    private SHARE_MEDIA[] displayList = {SHARE_MEDIA.WEIXIN};
    private UMShareListener listener;
    private String text = "";
    private String subject = "";
    private UMWeb web;
    private UMImage image;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public void open() {
        SHARE_MEDIA media = displayList[0];
        if (activity.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE) == null) {
            listener.onError(media, new IllegalStateException("WeChat is not installed"));
            return;
        }
        listener.onStart(media);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WECHAT_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, web == null ? text : text + " " + web.url);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image.url));
        } else {
            intent.setType("text/plain");
        }
        try {
            activity.startActivity(intent);
            listener.onResult(media);
        } catch (Exception e) {
            listener.onError(media, e);
        }
    }
}
