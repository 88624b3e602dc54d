/*
 * Wraps one shared instance around the union SDK. On first use it loads a JSON asset and the
 * cha.pro properties file into a string map. The host Activity then registers through initAct or
 * onCreate, and each lifecycle method passes straight through to the SDK. onCreate starts SDK
 * init, and the listener wraps every SDK result as code, info and data, reacting to some codes
 * (init state, login, toolbar, exit) before pushing it to the engine. login may replay a cached
 * login result instead of calling the SDK, while pay may first show PayLoadActivity, which later
 * calls back into gotoPay.
 */
package com.solrolin.netgame.arpg.thirdparty.netsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.widget.Toast;

import com.solrolin.netgame.arpg.main.GameApplication;
import com.solrolin.netgame.arpg.plugin.PluginMsg;
import com.solrolin.netgame.arpg.plugin.UnityPlugin;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.norvofen.union.Norvofen;
import com.norvofen.union.NorvofenListener;
import com.norvofen.union.extend.util.Logger;
import com.norvofen.union.extend.util.ResUtil;
import com.norvofen.union.extend.util.UTDid;
import com.norvofen.union.util.PropertyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Bridges the game to the Norvofen union SDK. It holds the channel config, forwards Activity
 * lifecycle calls, and relays every SDK callback to the engine as an "OnReciveSDKData" message.
 */
public class NetSDK {

    /**
     * Created by the first getInstance call, which also loads the config; later calls return the
     * same object.
     */
    private static NetSDK instance = null;

    public static NetSDK getInstance()
    {
        if(instance == null)
        {
            instance = new NetSDK();
            // parseConfig runs once, right after construction, so sdkConfig is filled before any
            // caller can read it; GameApplication.instance must already exist.
            instance.parseConfig();
        }

        return instance;
    }

    /**
     * Read from an SDK config flag in onCreate, default false; stays false until onCreate has
     * started init.
     */
    private boolean isUseNORVOFEN = false;
    /**
     * Its SDK default is true, but the field reads false until onCreate has run.
     */
    private boolean isAutoLogin = false;
    /**
     * Set when the listener sees code 100; once true, onCreate no longer starts init.
     */
    private boolean isInitOk = false;
    /**
     * True while an init is pending: set in onCreate and cleared by code 100 or 101, so a repeated
     * onCreate during init does nothing and a failed init can be retried.
     */
    private boolean isDoInit = false;
    /**
     * Flat string config: JSON asset keys first, then channelId and gameId from cha.pro, which
     * overwrite same-named JSON keys, then anything added through appendConfig.
     */
    private Map<String, String> sdkConfig = new HashMap<>();

    /**
     * The two sources have separate try blocks, so a missing or broken JSON file still lets
     * cha.pro load, and the reverse; failures are only printed.
     */
    void parseConfig()
    {
        AssetManager mgr = GameApplication.instance.getAssets();
        // unity3d -> assets -> StreamingAssets -> Raw
        try {
            InputStream is = mgr.open("bin/Data/Raw/ltplugin/netsdk_config_android.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject jsonobject = new JSONObject(json);

            Iterator<String> keys = jsonobject.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                // getString turns numbers into text, so {"gameId": 12} is stored as "12"; nested
                // objects or arrays are stored as their JSON text.
                String value = jsonobject.getString(key);
                sdkConfig.put(key, value);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            InputStream is = mgr.open("cha.pro");
            if(is != null)
            {
                Properties prop = new Properties();
                prop.load(is);

                // getProperty gives null for an absent key, so a cha.pro without channelId stores
                // a null value under that key.
                sdkConfig.put("channelId", prop.getProperty("channelId"));
                sdkConfig.put("gameId", prop.getProperty("gameId"));

                is.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 追加Cnfg参数
     */
    public  void appendConfig(String key, String value)
    {
        // The last put wins, so this can override values from either asset file.
        sdkConfig.put(key, value);
    }

    Activity gameAct = null;
    /**
     * Stores the Activity used as context for SDK config reads, toasts and pay, and sets the debug
     * and login-cache switches; call it before login so the cache flag applies.
     */
    public void initAct(Activity act, boolean isDebug)
    {
        // Caching is on only when the SDK property is exactly "true".
        userLoginCache = PropertyUtil.getConfig(act, "use_sdklogin_cache", "false").equals("true");

        this.isDebug = isDebug;

        // A null act leaves any earlier Activity in place.
        if(act != null) {
            this.gameCtx = act;

            this.gameAct = act;
        }
    }

    /**
     * An absent key gives "" instead of null, but a key stored with a null value, such as a
     * channelId missing from cha.pro, still returns null.
     */
    public String getSDKConfig(String key)
    {
        if(this.sdkConfig.containsKey(key))
            return this.sdkConfig.get(key);
        else
            return "";
    }

    /**
     * Only gates showDebugToast.
     */
    boolean isDebug = false;

    Context gameCtx = null;

    /**
     * When true, a login success that arrives with no pending login() call is kept in
     * loginResultCache for the next login() to replay.
     */
    boolean userLoginCache = false;

    public void onCreate(Activity act) {


        // Returns while an init is pending, before act is even stored; after a past success it
        // stores act and then returns without a new init.
        if(isDoInit )
            return ;

        if(act != null)
        {
            this.gameCtx = act;
            this.gameAct = act;
        }


        if(this.gameCtx == null)
        {
            Logger.d("gameCtx is null.");
        }

        if(this.isInitOk)
            return;

        isDoInit = true;

        // The listener later gets code 100 or 101, which ends this init cycle.
        Norvofen.getInstance().init(gameAct, listener, true, true);

        // Both flags are read right after init is started, not after it succeeds, and a later
        // onCreate that returns early does not refresh them.
        isUseNORVOFEN = Boolean.parseBoolean(Norvofen.getInstance().getConfig(gameCtx,"lt_usejoymenglogin", "false"));
        isAutoLogin = Boolean.parseBoolean(Norvofen.getInstance().getConfig(gameCtx,"lt_platformautologin", "true"));
    }

    public boolean isUseNORVOFEN()
    {
        return isUseNORVOFEN;
    }

    public boolean isAutoLogin()
    {
        return isAutoLogin;
    }

    public void onStart(Context act) {
        Norvofen.getInstance().start();
    }

    public void onRestart(Context act) {
        Norvofen.getInstance().restart();
    }

    public void onNewIntent(Context act, Intent intent) {
        Norvofen.getInstance().newIntent(intent);
    }

    public void onResume(Context act) {
        // resume needs an Activity, so act must be one; the other lifecycle methods ignore their
        // act argument.
        Norvofen.getInstance().resume((Activity)act);
    }

    public void onPause(Context act)
    {
        Norvofen.getInstance().pause();
    }
    public void onStop(Context act)
    {
        Norvofen.getInstance().stop();
    }
    public void onDestroy(Context act)
    {
        Norvofen.getInstance().destroy();
    }

    public void onActivityResult(Context act, int requestCode, int resultCode, Intent data) {
        Norvofen.getInstance().activityResult(requestCode, resultCode, data);
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Norvofen.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public String getChannelIdStr()
    {
        // May be null when cha.pro is missing or lacks channelId; this value goes into the login
        // result string.
        return sdkConfig.get(Key_ChannelId);
    }

    public int getChannelId()
    {
        try
        {
            // Any parse failure, including a null or empty value, gives 0; for example "12a" gives
            // 0.
            return Integer.parseInt(sdkConfig.get(Key_ChannelId));
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    public int getGameId()
    {
        try
        {
            return Integer.parseInt(sdkConfig.get(Key_GameId));
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * Set by login() when it calls the SDK with caching on, so the next login success is only
     * forwarded and not cached; that success clears it.
     */
    private boolean formLoginFunc = false;

    /**
     * Every SDK result and every callbakInternal call arrive here. code must be an int and info
     * must be present; otherwise the exception is printed and nothing is pushed.
     */
    NorvofenListener listener = new NorvofenListener() {

        @Override
        public void onCallBack(String result)
        {
            try
            {
                JSONObject json = new JSONObject(result);
                int resCode = json.getInt("code");
                String resMsg = json.getString("info");
                JSONObject resData = json.optJSONObject("data");
                String dataStr = json.optString("data", "");
                JSONObject callbackdata = new JSONObject();
                callbackdata.put("code", resCode);
                callbackdata.put("info",resMsg);
                // data is always sent as text: an object is serialized back to JSON, and any other
                // value becomes its optString form, or "" when absent.
                callbackdata.put("data", resData != null ? resData.toString() : dataStr);
                // Codes not listed here, such as 1000 to 1002 from NetSDKExtInternal, skip the
                // switch and are pushed unchanged.
                switch (resCode)
                {
                    case 100:
                        // 初始化成功
                        isInitOk = true;
                        // Both 100 and 101 clear the pending flag; only 100 blocks further init
                        // calls.
                        isDoInit = false;
                        break;
                    case 101:
                        CommonUtil.showToast("SDK初始化失败!");
                        isDoInit = false;
                        break;
                    case 110:
                        //登录成功，将用户可使用的信息拼接成字符串
                         showDebugToast(resMsg);
                        showFloat();
                        // resData must contain a content object; without it the next line throws
                        // and this login result is not pushed.
                        JSONObject content  = resData.optJSONObject("content");

                        // Example: token abc, uid 42, channelId 7 and no user_type or reg_date
                        // give abc__42__7__1__1999-01-01 00:00:01.
                        dataStr = content.optString("token")+"__"+content.optString("uid")+"__"+getChannelIdStr()
                                    +"__"+content.optString("user_type","1")
                                    +"__"+ content.optString("reg_date", "1999-01-01 00:00:01");
                        callbackdata.put("data", dataStr);
                        // The full content object also goes out under datas, beside the joined
                        // string.
                        callbackdata.put("datas", content);
                        // With caching on, a success answering login() clears the flag and the
                        // cache; a success with no pending login() is cached as the exact text
                        // pushed below.
                        if(userLoginCache)
                        {
                            if(formLoginFunc == false)
                            {
                                loginResultCache = callbackdata.toString();
                            }
                            else
                            {
                                formLoginFunc = false;
                                loginResultCache = null;
                            }
                        }
                        break;
                    case 111:
                        showDebugToast(resMsg);
                        break;
                    case 112:
                        showDebugToast(resMsg);
                        break;
                    case 120:
                        hideFloat();
                        break;
                    case 140:
                        showDebugToast(resMsg);
                        break;
                    case 141:
                        showDebugToast(resMsg);
                        break;
                    case 142:
                        showDebugToast(resMsg);
                        break;
                    case 143:
                        showDebugToast(resMsg);
                        break;
                    case 133:
                        // Codes 133 and 130 leave through different UnityPlugin calls; the message
                        // is still pushed after that call returns.
                        UnityPlugin.exitApplication();
                        break;
                    case 130:
                        UnityPlugin.finishApplication();
                        break;
                }
                // Pushed for every code that reaches this point, including the ones handled above.
                PluginMsg.getInstance().pushMessage("OnReciveSDKData",callbackdata.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds one pushed login message for replay; it is only set while userLoginCache is on.
     */
    private String loginResultCache = null;
    /**
     * 登录功能
     */
    public void login()
    {

        // While PluginMsg reports an SDK message still queued, login does nothing, not even a
        // cache replay.
        if(PluginMsg.getInstance().checkHasNetSDkMsg())
        {
            Logger.i("msg pool had sdk msg skip login!");
            return;
        }

        // A cache hit pushes the stored message again without calling the SDK, and the cache is
        // used once. A miss sets formLoginFunc so the coming success answers this call instead of
        // being cached.
        if(userLoginCache)
        {
            if(loginResultCache != null)
            {
                PluginMsg.getInstance().pushMessage("OnReciveSDKData", loginResultCache);
                formLoginFunc = false;
                loginResultCache = null;

                Logger.i("use sdk login cache, skip login() func call!");
                return ;
            }
            else
            {
                formLoginFunc = true;
                loginResultCache = null;
            }

        }

        Norvofen.getInstance().login();
    }

    /**
     * 切换账号功能
     */
    public void switchAccount()
    {
        Norvofen.getInstance().switchAccount();
    }

    /**
     * 注销功能
     */
    public void logout()
    {
        Norvofen.getInstance().logout();
    }

    /**
     * 扩展功能
     * @param cmd
     */
    public void runExtension(String cmd, String data)
    {
        Norvofen.getInstance().extension(cmd, data);
    }

    public void runExtensionInternal(String cmd, String data)
    {
        // Only "share2wx" maps to id 0 and does anything; other names are ignored and produce no
        // callback.
        int cmdId = 0;
        switch(cmd) {
            case "share2wx":
                cmdId = 0;
                break;
            default: cmdId = -1;
        };

        if(cmdId == 0)
            NetSDKExtInternal.share2WX(data);
    }

    public String getConfig() {
        return Norvofen.getInstance().getConfig(gameCtx, null, null);/*得到所有参数*/
    }


    /**
     * 显示悬浮按钮
     */
    public void showFloat()
    {
        Norvofen.getInstance().showToolbar();
    }

    /**
     * 隐藏悬浮按钮
     */
    public void hideFloat()
    {
        Norvofen.getInstance().hideToolbar();
    }

    /**
     * 退出游戏
     */
    public void quit()
    {
        Norvofen.getInstance().quit();
    }

   /**
     * 登录上报功能
     * @param loginJson
     */
    public void setLoginInfo(String loginJson)
    {
        // Fixed keys come first, then game JSON fields renamed to SDK keys with defaults, then any
        // remaining JSON fields copied under their own names.
        Map<String,String> commonData = new HashMap<String, String>();

        //必填字段
        commonData.put("LtAppId", Norvofen.getInstance().getConfig(gameCtx, "lt_appid", "0"));
        // Needs gameCtx set and a string resource named app_name.
        commonData.put("AppName", this.gameCtx.getString( ResUtil.getStringIdByName("app_name", gameCtx)));

        // If loginJson is not valid JSON, only LtAppId and AppName are sent.
        try
        {
            JSONObject json = new JSONObject(loginJson);
            commonData.put("LtInstantId", json.optString("serverId"));
            commonData.put("LtInstantAlias", json.optString("serverName"));
            commonData.put("RoleId", json.optString("roleId"));
            commonData.put("RoleLevel", json.optString("roleLevel"));
            commonData.put("RoleVipLevel", json.optString("vipLevel"));
            commonData.put("RoleName", json.optString("roleName"));

            // Defaults apply only when a key is absent: no fightPower gives "0", and a missing or
            // empty partyName gives 无.
            commonData.put("RoleFighting", json.optString("fightPower","0"));
            commonData.put("RolePartyId", json.optString("partyId","无"));
            String partyName = json.optString("partyName", "");
            if(partyName.isEmpty()){
                commonData.put("RolePartyName", "无");
            }else{
                commonData.put("RolePartyName", partyName);
            }
            commonData.put("sceneType", json.optString("sceneType"));
            commonData.put("roleCTime", json.optString("roleCTime"));
            commonData.put("RoleBalance", json.optString("balance","0"));


            commonData.put("professionId", json.optString("job","0"));
            commonData.put("profession", json.optString("profession","无"));
            commonData.put("gender", json.optString("gender","无"));
            // partyId goes out twice, as RolePartyId with default 无 and as partyId with default 0.
            commonData.put("partyId", json.optString("partyId","0"));
            commonData.put("friendlist", json.optString("friendlist","无"));


            //自定义字段
            json.remove("serverId");
            // Each mapped field is removed so the loop below copies only extra fields; the second
            // remove of partyId finds nothing.
            json.remove("serverName");
            json.remove("roleId");
            json.remove("roleLevel");
            json.remove("vipLevel");
            json.remove("roleName");
            json.remove("fightPower");
            json.remove("partyId");
            json.remove("partyName");
            json.remove("sceneType");
            json.remove("roleCTime");
            json.remove("balance");
            json.remove("job");
            json.remove("profession");
            json.remove("gender");
            json.remove("partyId");
            json.remove("friendlist");

            // Extra fields keep their JSON names and become text, and a JSON null becomes "null".
            // An extra field named like an SDK key, for example AppName, overwrites the value set
            // above.
            for(Iterator<String> it = json.keys(); it.hasNext();)
            {
                String key  = it.next();
                String value = json.optString(key, null);
                commonData.put(key, value);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Called even after a parse failure, with whatever keys were put before it.
        Norvofen.getInstance().setCommon(commonData);
    }

    public void pay(String payInfo)
    {
        // If payload.pro exists in the assets, PayLoadActivity shows a wait dialog and later calls
        // gotoPay; otherwise the SDK pay starts now.
        if(checkNeedPayload())
        {
            Intent intent = new Intent(gameCtx,PayLoadActivity.class);
            gameCtx.startActivity(intent);
            // payInfo is read only when PayLoadActivity's delayed message fires, not while the
            // screen is being created.
            PayLoadActivity.setPayInfo(payInfo);
        }
        else
        {
            gotoPay(payInfo);
        }
    }

    public void gotoPay(String payInfo)
    {
        // Uses the same mapping scheme as setLoginInfo, but most fields have no default and absent
        // keys become "". AppName is added inside the try here, so invalid payInfo sends an empty
        // map.
        Map<String,String> commonData = new HashMap<String, String>();
        try
        {
            JSONObject json = new JSONObject(payInfo);
            commonData.put("AppName", this.gameCtx.getString( ResUtil.getStringIdByName("app_name", gameCtx)));
            commonData.put("LtJoyId", json.optString("LtJoyId"));
            commonData.put("LtAppId", json.optString("LtAppId"));
            commonData.put("LtInstantId", json.optString("serverId"));
            commonData.put("LtInstantAlias", json.optString("serverName"));
            commonData.put("RoleId", json.optString("roleId"));
            commonData.put("RoleName", json.optString("roleName"));
            commonData.put("RoleLevel", json.optString("roleLevel"));
            commonData.put("RoleVipLevel", json.optString("vipLevel"));
            commonData.put("RoleFighting", json.optString("fightPower"));
            commonData.put("RoleBalance", json.optString("balance"));
            String partyName = json.optString("partyName", "");
            if(partyName.isEmpty()){
                commonData.put("RolePartyName", "无");
            }else{
                commonData.put("RolePartyName", partyName);
            }



            // Renamed fields: payId becomes ProductId, price becomes MoneyAmount and productDesc
            // becomes ProductDescript.
            commonData.put("ProductId", json.optString("payId"));
            commonData.put("ProductName", json.optString("productName"));
            commonData.put("ProductDescript", json.optString("productDesc"));
            commonData.put("ProductIcon", json.optString("productIcon"));
            commonData.put("MoneyAmount", json.optString("price"));
            commonData.put("LtReserve", json.optString("LtReserve"));
            commonData.put("AppExt1", json.optString("AppExt1"));
            commonData.put("AppExt2", json.optString("AppExt2"));


            //自定义字段
            json.remove("LtJoyId");
            // partyName is removed, but partyId is not mapped here and is copied as an extra
            // field.
            json.remove("LtAppId");
            json.remove("serverId");
            json.remove("serverName");
            json.remove("roleId");
            json.remove("roleName");
            json.remove("roleLevel");
            json.remove("vipLevel");
            json.remove("fightPower");
            json.remove("balance");
            json.remove("partyName");
            json.remove("payId");
            json.remove("productName");
            json.remove("productDesc");
            json.remove("productIcon");
            json.remove("price");
            json.remove("LtReserve");
            json.remove("AppExt1");
            json.remove("AppExt2");

            for(Iterator<String> it = json.keys(); it.hasNext();)
            {
                String key  = it.next();
                String value = json.optString(key, null);
                commonData.put(key, value);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Norvofen.getInstance().pay(commonData);
    }

    /**
     * The presence of payload.pro decides the pay path. Its values are written into
     * PayLoadActivity's static settings as a side effect, and a missing file makes open throw,
     * which gives false.
     */
    private boolean checkNeedPayload()
    {
        try {
            InputStream is = gameCtx.getAssets().open("payload.pro");
            if(is != null)
            {
                Properties prop = new Properties();
                prop.load(is);

                PayLoadActivity.setTitle(prop.getProperty("title", ""));
                PayLoadActivity.setContent(prop.getProperty("content", "请稍后..."));
                // The file key is spelled finshDelay. The defaults are 1000 ms before paying and
                // then 10000 ms before closing.
                PayLoadActivity.setJumpDelay(Long.parseLong(prop.getProperty("jumpDelay", "1000")));
                PayLoadActivity.setFinishDelay(Long.parseLong(prop.getProperty("finshDelay", "10000")));

                is.close();

                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing unless isDebug was set and a context exists. gameCtx must be an Activity for
     * the cast, and the toast is posted to the UI thread so callers on any thread can use it.
     */
    void showDebugToast(final  String msg)
    {
        if(isDebug == false)
            return;

        if (this.gameCtx != null)
        {
            ((Activity)gameCtx).runOnUiThread(	new Runnable() {
                public void run() {
                    Toast.makeText(gameCtx, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Keys written by parseConfig from cha.pro.
     */
    public final static String Key_ChannelId = "channelId";
    public final static String Key_GameId = "gameId";


    /**
     * Lets internal features report through the listener like SDK results by building the JSON
     * text by hand. data goes in raw and must be valid JSON, with null or "" becoming {}, and
     * action goes in unescaped. For example, (1000, "share2wx", "0") builds data 0, which the
     * listener pushes as "0".
     */
    public void callbakInternal(int code,String action, String data)
    {
        String dataStr = data;
        if (data == null || data.equals("")) {
            dataStr = "{}";
        }
        String resJsonStr = new StringBuffer()
                .append("{")
                .append("\"code\":").append(code).append(",")
                .append("\"info\":\"").append(action)
                .append("\"").append(",")
                .append("\"data\":").append(dataStr)
                .append("}").toString();

        if (listener != null) {
            listener.onCallBack(resJsonStr);
        }
    }

    public String testGetUuid()
    {
        return UTDid.getUuid();
    }

    /**
     * Both methods return the same UTDid value; this one ignores ctx.
     */
    public String testGetUUID(Context ctx)
    {
        return UTDid.getUuid();
    }

}
