package com.solrolin.netgame.arpg.thirdparty.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.solrolin.netgame.arpg.plugin.PluginMsg;
import com.norvofen.union.extend.util.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class LiteWebView {
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    static private LiteWebView instance;
    /**
     * The one WebView. It is null until init runs from show or showPadding, and destroy sets it
     * back to null.
     */
    private WebView _webView;

    static public LiteWebView getInstance(){
        if(instance == null){
            instance = new LiteWebView();
        }
        return instance;
    }

    private LiteWebView(){

    }

    /**
     * Forwards the part after "://" of a litewebview:// url to the plugin.
     */
    private void onJsCall(String jsMsg){
        try{
            String[] msgs = jsMsg.split("://", 2);
            Logger.i("js msg body:"+msgs[1]);
            PluginMsg.getInstance().pushMessage("OnWebViewJsCall", msgs[1]);
        }catch (Exception e){
            Logger.i("wrong js call:"+jsMsg);
        }
    }

    /**
     * Calls a page function with one string argument. JSONObject.quote wraps the params in double
     * quotes and escapes quotes, backslashes and control characters, so callJs("onData", "a\"b")
     * loads javascript:onData("a\"b"). If no view exists, the call is dropped silently.
     */
    public void callJs(final String _callJsFunName, final String _callJsParams){
        Logger.i("call js funName:"+_callJsFunName);
        Logger.i("call js msg:"+_callJsParams);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView != null){
                    _webView.post(new Runnable() {
                        @Override
                        public void run() {
                            final String js = String.format("javascript:%s(%s)",_callJsFunName, JSONObject.quote(_callJsParams));
                            _webView.loadUrl(js);
                        }
                    });
                }
            }
        });
    }


    /**
     * Builds and configures the WebView only on first use. Later calls keep the existing view and
     * its page.
     */
    private void init(){
        if(_webView == null) {

            _webView = new WebView(UnityPlayer.currentActivity);
            _webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i(url);
                //you may send exampler  "litewebview://123abc"
                PluginMsg.getInstance().pushMessage("OnWebViewLoadingUrl",url);
                if(true == url.startsWith("litewebview://")){
                    onJsCall(url);
                    return true;
                }else{
                    // Web and file URLs go to the default handling, which lets the WebView load
                    // them itself.
                    if (url.startsWith("file://") ||
                            url.startsWith("http://") ||
                            url.startsWith("https://")) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    // Any other scheme is handed to whichever app handles ACTION_VIEW. If none
                    // does, startActivity throws and the URL falls back to the default handling.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        UnityPlayer.currentActivity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }});
            WebSettings settings = _webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setAllowFileAccess(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(true);
            settings.setUseWideViewPort(true);
            settings.setSupportMultipleWindows(true);
            settings.setAppCacheEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setGeolocationEnabled(true);
            settings.setAppCacheMaxSize(Long.MAX_VALUE);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }


    /**
     * Detaches the view from the decor view before destroying it. It nulls the field so later
     * loadUrl and callJs calls do nothing until show runs again.
     */
    private void destroy(){
        if(_webView != null){
            FrameLayout decorView = (FrameLayout)UnityPlayer.currentActivity.getWindow().getDecorView();
            decorView.removeView(_webView);
            // resumeTimers is process-wide: it resumes layout, parsing and JavaScript timers for
            // all WebViews.
            _webView.resumeTimers();
            _webView.destroy();
            _webView = null;
        }
    }

    /**
     * Places the view at absolute pixel position (_x, _y) with size _w by _h. The view is added
     * only when it has no parent, so repeated calls move and resize the same view instead of
     * adding it twice.
     */
    public void show(final int _x, final int _y, final int _w, final int _h){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
                FrameLayout decorView = (FrameLayout)UnityPlayer.currentActivity.getWindow().getDecorView();
                if (_webView.getParent() == null)
                    decorView.addView(_webView);
                // After addView the params are non-null, because FrameLayout supplies default
                // layout params to a child added without them, so they can be edited directly.
                ViewGroup.LayoutParams params = _webView.getLayoutParams();
                Logger.i(String.format("展示参数 [X:%d , Y:%d , W:%d , H:%d]",_x, _y, _w, _h));
                params.width = _w;
                params.height = _h;
                _webView.setX(_x);
                _webView.setY(_y);
                _webView.setLayoutParams(params);
            }
        });

    }

    /**
     * Fills the real screen minus the given margins. On a 1080x1920 screen with top 100, bottom
     * 200, left 40 and right 60, the view is placed at (40, 100) and sized 980 by 1620.
     */
    public void showPadding(final int _top, final int _bottom, final int _left, final int _right){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
                FrameLayout decorView = (FrameLayout)UnityPlayer.currentActivity.getWindow().getDecorView();
                if (_webView.getParent() == null)
                    decorView.addView(_webView);
                ViewGroup.LayoutParams params = _webView.getLayoutParams();

                //Get the phone screen width, height
                WindowManager windowManager = UnityPlayer.currentActivity.getWindowManager();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // getRealMetrics includes the system bar areas. Before API 17 only getMetrics
                // exists, and it excludes window decorations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                } else {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                }

                int phoneWidth = displayMetrics.widthPixels;
                int phoneHeight = displayMetrics.heightPixels;

                Logger.i(String.format("屏幕宽高 [w:%d , h:%d]",phoneWidth, phoneHeight));


                Logger.i(String.format("展示参数 [T:%d , B:%d , L:%d , R:%d]",_top, _bottom, _left, _right));
                params.width = phoneWidth - _left - _right;
                params.height = phoneHeight- _top- _bottom;
                _webView.setX(_left);
                _webView.setY(_top);
                _webView.setLayoutParams(params);
            }
        });

    }

    /**
     * Loads only into an existing view. Called before show, the URL is logged and dropped instead
     * of creating the view.
     */
    public void loadUrl(final String _url){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null){
                    Logger.i("loadUrl _webview is null");
                    return;
                }
                _webView.loadUrl(_url);
            }

        });

    }


    /**
     * Runs destroy on the UI thread. The singleton itself stays, so a later show builds a new
     * view.
     */
    public void close(){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroy();
            }

        });

    }

}
