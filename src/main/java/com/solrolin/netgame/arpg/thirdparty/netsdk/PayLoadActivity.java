/*
 * Shows a wait screen before a deferred payment: NetSDK fills the static texts and delays, stores
 * payInfo, then launches it. onCreate shows a non-cancelable spinner and posts message 100 after
 * jumpDelay. Message 100 schedules 101 after finishDelay and starts the SDK pay, and 101 closes
 * the dialog and the screen.
 */
package com.solrolin.netgame.arpg.thirdparty.netsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PayLoadActivity extends Activity {

    /**
     * These statics keep their values across launches until set again, so each new instance uses
     * the latest settings.
     */
    private static String title = "";
    private static String content = "请稍候...";
    private static long jumpDelay = 1000;
    private static long finishDelay = 10000;
    private static String payInfo = null;

    public static  void setTitle(String title)
    {
        PayLoadActivity.title = title;
    }
    public static  void setContent(String content)
    {
        PayLoadActivity.content = content;
    }
    public static  void setJumpDelay(long jumpDelay)
    {
        PayLoadActivity.jumpDelay = jumpDelay;
    }
    public static  void setFinishDelay(long finishDelay)
    {
        PayLoadActivity.finishDelay = finishDelay;
    }
    public static  void setPayInfo(String payInfo)
    {
        PayLoadActivity.payInfo = payInfo;
    }

    private PayloadHandler handler = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new PayloadHandler(this);
        // indeterminate is true and cancelable is false, so the back key cannot dismiss the
        // dialog.
        progressDialog = ProgressDialog.show(this, title, content, true, false);

        //用消息来做定时器
        handler.sendEmptyMessageDelayed(100, jumpDelay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No step is left to a destroyed screen; a recreated one waits again.
        handler.removeCallbacksAndMessages(null);
    }



    private void gotoPay()
    {
        NetSDK.getInstance().gotoPay(payInfo);
    }

    static class PayloadHandler extends Handler
    {
        /**
         * A weak reference, so queued delayed messages do not keep a finished screen alive.
         */
        WeakReference<PayLoadActivity> mActivity;

        PayloadHandler(PayLoadActivity activity)
        {
            mActivity = new WeakReference<PayLoadActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final PayLoadActivity activity = mActivity.get();
            switch (msg.what)
            {
                case 100:
                    // 101 is posted just before the pay call, so with the defaults the pay starts
                    // at about 1 s and the screen closes at about 11 s.
                    sendEmptyMessageDelayed(101, PayLoadActivity.finishDelay);
                    activity.gotoPay();
                    break;
                case 101:
                    activity.progressDialog.dismiss();
                    activity.finish();
                    break;
            }
        }
    }
}
