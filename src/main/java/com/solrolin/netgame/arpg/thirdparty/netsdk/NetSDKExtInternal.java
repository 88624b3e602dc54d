/*
 * Implements the share2WX extension on the game Activity's UI thread. It reads a seven-item JSON
 * array, then either launches the com.tencent.mm app when the credentials are blank, or gives the
 * credentials to the share library and opens a two-target share panel. Results go through
 * NetSDK.callbakInternal with action share2wx and one of the codes below, so they reach the engine
 * like any SDK result.
 */
package com.solrolin.netgame.arpg.thirdparty.netsdk;

import android.content.Intent;

import com.solrolin.netgame.arpg.util.CommonUtil;
import com.norvofen.union.extend.util.Logger;
import com.norvofen.union.extend.util.ResUtil;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONArray;
import org.json.JSONException;

public class NetSDKExtInternal {
    /**
     * None of these codes has a case in NetSDK's listener switch, so they pass straight to the
     * engine, with data "0", "1" or "2" to match.
     */
    public final static int ACTION_EXT_INT_SUCCESS = 1000;
    public final static int ACTION_EXT_INT_FAIL = 1001;
    public final static int ACTION_EXT_INT_CANCEL = 1002;

    /**
     * Needs NetSDK.gameAct set through initAct or onCreate. Array order is message, title, link
     * URL, image URL, share scene, app ID, app secret; fewer items or a non-integer scene report
     * code 1001.
     */
    public static void share2WX(final String data)
    {
        NetSDK netSDK = NetSDK.getInstance();
        netSDK.gameAct.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    JSONArray arr = new JSONArray(data);

                    String msg = arr.getString(0);
                    String title = arr.getString(1);
                    String url = arr.getString(2);
                    String imgUrl = arr.getString(3);
                    int shareScene = arr.getInt(4);

                    String appID = arr.getString(5);
                    String appSecret = arr.getString(6);
                    // Whitespace-only values count as blank, since " " trims to length 0.
                    if ((0 == appID.trim().length()) || (0 == appSecret.trim().length())) {
                        // 无微信参数时直接启动微信
                        try {
                            Intent intent = NetSDK.getInstance().gameAct.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                            NetSDK.getInstance().gameAct.startActivity(intent);
                            // Success is reported once the launch call returns, not when sharing
                            // happens. Any exception from the launch reports 1001 and shows a
                            // toast.
                            NetSDK.getInstance().callbakInternal(ACTION_EXT_INT_SUCCESS, "share2wx", "0");
                            return;
                        } catch (Exception e) {
                            NetSDK.getInstance().callbakInternal(ACTION_EXT_INT_FAIL, "share2wx", "1");
                            e.printStackTrace();
                            CommonUtil.showToast(ResUtil.getStringWithUnityContext("netgame_string_share_wx_error"));
                            return;
                        }
                    }
                    // The credentials are set in the share library before the panel is built.
                    PlatformConfig.setWeixin(appID, appSecret);

                    ShareAction shareAction = new ShareAction( NetSDK.getInstance().gameAct)
                            //设置微信好友和朋友圈
                            .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(new UMShareListener() {
                                @Override
                                public void onStart(SHARE_MEDIA share_media) {

                                }

                                @Override
                                public void onResult(SHARE_MEDIA share_media) {
                                    NetSDK.getInstance().callbakInternal(ACTION_EXT_INT_SUCCESS, "share2wx", "0");
                                }

                                @Override
                                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                    NetSDK.getInstance().callbakInternal(ACTION_EXT_INT_FAIL, "share2wx","1");
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA share_media) {
                                    NetSDK.getInstance().callbakInternal(ACTION_EXT_INT_CANCEL, "share2wx", "2");
                                }
                            });
                    //combine：组合模式（分享连接、文字、图片）
                    if (!msg.isEmpty()){
                        shareAction.withText(msg);
                    }
                    if (!title.isEmpty()){
                        shareAction.withSubject(title);
                    }
                    // Each part is added only when its text is non-empty; the link and the image
                    // both go through withMedia.
                    if (!url.isEmpty()){
                        UMWeb web = new UMWeb(url);
                        shareAction.withMedia(web);
                    }
                    if (!imgUrl.isEmpty()){
                        UMImage thumb = new UMImage(NetSDK.getInstance().gameAct, imgUrl);
                        shareAction.withMedia(thumb);
                    }
                    // The callback above reports success, error or cancel later.
                    shareAction.open();

                }
                catch (JSONException e)
                {
                    // Only JSON errors from reading the array are caught here.
                    e.printStackTrace();
                    Logger.d("share2wx 失败");
                    NetSDK.getInstance().callbakInternal(ACTION_EXT_INT_FAIL, "share2wx", "1");
                }
            }
        });
    }
}
