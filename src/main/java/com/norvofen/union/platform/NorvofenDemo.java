/*
 * Simulates a channel platform for the adapter, with each step reporting through DefaultCallback
 * codes. The codes are 10/11/12 for init and login, 20/21/22 for pay and 30–33 for quit. The steps
 * must run in order: init sets a flag that platformLogin needs, platformLogin stores a typed user
 * name that ltuserLogin needs, and ltuserLogin stores the server user id that createLtOrder needs.
 * platformPay asks for an amount and posts it, with the user and order ids held in fields, to a
 * notify endpoint on a pooled thread. Login and order creation call FJHttp.request directly on the
 * calling thread.
 */
package com.norvofen.union.platform;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fxlib.util.FAApk;
import com.fxlib.util.FADevice;
import com.fxlib.util.FJHttp;
import com.fxlib.util.FJThread;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.SystemUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class NorvofenDemo extends NorvofenAdapter {
    // 服务器地址
    private static final String NORVOFEN_LOGIN_URL = "http://api.sdkdemo.example/user/platlogin"; // 兼容渠道用户登录地址
    private static final String NORVOFEN_ORDER_URL = "http://api.sdkdemo.example/order/allplat"; // 订单创建地址
    private static final String NORVOFEN_CALLBACK_URL = "http://api.sdkdemo.example/charge_demo/notify"; // Demo服务器支付回调地址

    // SDK 参数
    private String mLtUserId = null;
    /**
     * Set only by createLtOrder from the server's orderId and sent as lt_orderid by the pay
     * request.
     */
    private String mLtOrderId;

    /**
     * Null until the login dialog is confirmed, which gates ltuserLogin. A successful ltuserLogin
     * then replaces the typed name with the server's platform_uid, and the pay request sends that
     * as user_name.
     */
    private String mUserName;
    /**
     * Kept in a field so the worker thread can report the result. Each platformPay call replaces
     * it, so a request still in flight reports to the newest callback.
     */
    private DefaultCallback mPayCallback;
    /**
     * Never reset after init, so platformLogin only refuses to open its dialog before init has
     * run.
     */
    private boolean isInitSuccess = false;

    @Override
    protected void init(DefaultCallback callback) {
        // Demo 初始化成功
        isInitSuccess = true;
        callback.onCallback(10, "初始化成功", null);
    }

    @Override
    protected void platformLogin(final DefaultCallback callback) {
        // Demo 平台登录
        if (isInitSuccess) {
            // Converts 10 dp of padding to pixels, for example density 2.0 gives 20 px.
            float density = getActivity().getResources().getDisplayMetrics().density;
            LinearLayout main = new LinearLayout(getActivity());
            main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            final int padding = (int) (10 * density);
            main.setPadding(padding, padding, padding, padding);
            main.setOrientation(LinearLayout.HORIZONTAL);

            TextView text = new TextView(getActivity());
            text.setText("用户名：");
            main.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final EditText edit = new EditText(getActivity());
            edit.setHint("用户名为admin0~admin9");
            main.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Back press or an outside touch cannot dismiss the dialog, so it closes only through
            // a button, and each button reports a code.
            builder.setCancelable(false);
            builder.setTitle("用户登录：");
            builder.setView(main);
            builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty entry still yields a non-null empty name, so ltuserLogin's null
                    // check passes.
                    mUserName = edit.getText().toString().trim();
                    callback.onCallback(10, "登录成功", null);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCallback(12, "登录取消", null);
                }
            });
            builder.show();
        } else {
            // Before init no dialog is shown and the caller gets 11 at once.
            callback.onCallback(11, "未初始化", null);
        }
    }

    @Override
    protected void ltuserLogin(final DefaultCallback callback) {
        if (mUserName == null) {
            callback.onCallback(11, "请先登录", null);
            return;
        }
        try {
            JSONObject plat_data = new JSONObject();
            plat_data.put("version", "1");
            plat_data.put("user_name", mUserName);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("app_id", getLtAppId());
            map.put("channel_id", getLtChannelId());
            // The uuid key is added only when the phone-state permission is granted; otherwise it
            // is left out of the request.
            if (SystemUtil.checkPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                map.put("uuid", FADevice.getUUID(getAppContext()));
            }
            map.put("plat_type", getAccessPlatform());
            map.put("plat_data", plat_data.toString());

            // Network, parse or missing-key exceptions from here on all land in the catch and
            // report 11 with the exception message.
            String reData = FJHttp.request(NORVOFEN_LOGIN_URL, map, "post"); // 登录服务器
            JSONObject json = new JSONObject(reData);
            int status = json.getInt("status");
            // Only status 1 counts as success; any other value reports 11 without touching the
            // stored ids.
            if (status != 1) {
                callback.onCallback(11, "登录失败", null);
            } else {
                JSONObject content = json.getJSONObject("content");
                // This is the only place mLtUserId becomes non-null, which is what createLtOrder
                // checks.
                mLtUserId = content.getString("uid");
                // SDK 用户ID、Demo 用户ID
                JSONObject platform_data = json.getJSONObject("platform_data");
                mUserName = platform_data.getString("platform_uid");
                Log.d("NorvofenAdapter", "星桥用户ID: " + mLtUserId);
                Log.d("NorvofenAdapter", "Demo用户ID: " + mUserName);

                // The whole server response is handed to the caller, not just the extracted ids.
                callback.onCallback(10, "登录成功", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCallback(11, "登录失败，Exception: " + e.getMessage(), null);
        }
    }

    @Override
    protected void antiAddictionQuery(DefaultCallback callback) {
        // Reports code 3 for every query without contacting any server.
        callback.onCallback(3, "未知用户", null);
    }

    @Override
    public void switchAccount() {
        // Clearing the id first makes createLtOrder refuse orders until a new ltuserLogin sets it
        // again.
        mLtUserId = null;
        login();
    }

    @Override
    protected void logout(DefaultCallback callback) {
        // Only the SDK user id is cleared; mUserName is kept.
        mLtUserId = null;
        super.logout(callback);
    }

    @Override
    protected void createLtOrder(DefaultCallback callback) {
        if (mLtUserId == null) {
            callback.onCallback(11, "请先登录", null);
            return;
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userid", mLtUserId);
            map.put("appId", getNorvofenInfo().get("LtAppId"));
            map.put("instantid", getNorvofenInfo().get("LtInstantId"));
            map.put("reserve", getNorvofenInfo().get("LtReserve"));
            JSONObject plat_data = new JSONObject();
            plat_data.put("version", "1");

            map.put("plat_type", getAccessPlatform());
            map.put("plat_data", plat_data.toString());

            String rdata = FJHttp.request(NORVOFEN_ORDER_URL, map, "post");
            JSONObject json = new JSONObject(rdata);
            // A missing orderId throws and reports 11 through the catch; an empty string reaches
            // the failure branch below.
            mLtOrderId = json.getString("orderId"); // 获取订单号

            Log.d("NorvofenAdapter", "ltUserId: " + mLtUserId);
            Log.d("NorvofenAdapter", "orderId: " + mLtOrderId);
            if (mLtOrderId != null && mLtOrderId.length() > 0) {
                callback.onCallback(10, "订单创建成功", null);
            } else {
                callback.onCallback(11, "订单创建失败, orderid=0", null);
            }
        } catch (Exception e) {
            callback.onCallback(11, "订单创建失败", null);
            e.printStackTrace();
        }
    }

    @Override
    protected void platformPay(final DefaultCallback callback) {
        mPayCallback = callback;
        // Off the UI thread, the call is re-posted to the main handler and returns. The re-posted
        // call builds the dialog and stores the same callback again.
        if (!FAApk.isUiThread()) {
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    platformPay(callback);
                }
            });
            return;
        }
        // 初始化支付流程
        float density = getActivity().getResources().getDisplayMetrics().density;
        LinearLayout main = new LinearLayout(getActivity());
        main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        final int padding = (int) (10 * density);
        main.setPadding(padding, padding, padding, padding);
        main.setOrientation(LinearLayout.HORIZONTAL);

        TextView text = new TextView(getActivity());
        text.setText("支付金额：");
        main.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText edit = new EditText(getActivity());
        edit.setHint("单位：分");
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefilled from the MoneyAmount entry; the hint gives the unit as fen.
        edit.setText(getNorvofenInfo().get("MoneyAmount"));
        main.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("确认支付：");
        builder.setView(main);
        builder.setPositiveButton("支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int money;
                try {
                    // For example "100" gives 100. An empty entry, a non-numeric entry or a value
                    // beyond int range throws and becomes 0.
                    money = Integer.parseInt(edit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // 空或无法解析的金额按无效处理
                    money = 0;
                }
                if (money <= 0) {
                    // The pay dialog has already closed on the button press, so this path shows
                    // only the error message and sends no pay callback.
                    new AlertDialog.Builder(getActivity()).setMessage("支付金额不正确").setPositiveButton("确定", null).show();
                    return;
                }
                requestServer(money);
            }

            private void requestServer(final int money) {
                // The HTTP post runs on a cached pool thread, so the UI thread is never blocked,
                // and results are reported from that worker thread.
                FJThread.getCachedPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("user_name", mUserName);
                            map.put("lt_userid", mLtUserId);
                            map.put("money", "" + money);
                            map.put("lt_orderid", mLtOrderId);
                            // The platform order id is the current time in milliseconds as a
                            // string.
                            map.put("platform_orderid", System.currentTimeMillis() + "");
                            String rdata = FJHttp.request(NORVOFEN_CALLBACK_URL, map, "post");

                            // The body must be exactly "success"; any other text, including the
                            // same word with surrounding whitespace, reports 21.
                            if ("success".equals(rdata)) {
                                mPayCallback.onCallback(20, "支付成功", null);
                            } else {
                                mPayCallback.onCallback(21, "支付失败", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mPayCallback.onCallback(21, "支付失败", null);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports 22 and makes no server request.
                callback.onCallback(22, "支付取消", null);
            }
        });
        builder.show();
    }

    @Override
    protected void quit(final DefaultCallback callback) {
        // Same pattern as platformPay: re-post to the main thread so the dialog is built there.
        if (!FAApk.isUiThread()) { //线程切换
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    quit(callback);
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择退出结果：").setIcon(android.R.drawable.ic_dialog_info);
        final String[] type = {"退出成功", "退出失败", "退出取消", "自定义退出"};

        // Item 0 is preselected, and tapping any item reports at once. Indices 0 to 3 map to codes
        // 30 to 33; for example, tapping the third item reports 32.
        builder.setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        callback.onCallback(30, "退出成功", null);
                        // The callback runs before the activity is finished, so the caller hears
                        // of the exit first.
                        getActivity().finish();
                        break;
                    case 1:
                        callback.onCallback(31, "退出失败", null);
                        break;
                    case 2:
                        callback.onCallback(32, "退出取消", null);
                        break;
                    case 3:
                        callback.onCallback(33, "自定义退出", null);
                        break;
                    default:
                        break;
                }
                // Runs after every choice, including case 0 where the activity has already been
                // asked to finish.
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void showToolbar() {
        // The toolbar is only simulated with a toast; nothing is drawn.
        printToast("显示工具条");
    }

    @Override
    public void hideToolbar() {
        printToast("隐藏工具条");
    }

}
