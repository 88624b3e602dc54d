/*
 * Singleton that wraps AndPermission requests for one activity and routes their outcome to the
 * caller's Action callbacks, printing any exception a callback throws instead of passing it on.
 * init stores the activity and loads the default and necessary permission lists, each from a
 * string-array resource or from a built-in fallback; the request and check methods then use that
 * activity. Permanently denied runtime permissions lead to jumpToSystemSetting, which can open the
 * system settings screen. Its callbacks wait in fields until the host activity forwards
 * onActivityResult, which checks the permissions again, fires one callback and clears the fields.
 */
package com.norvofen.union.extend.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.norvofen.union.extend.util.ResUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.util.List;

public class PermissionUtil {

    /**
     * Set once by the first init call; later init calls return at once and keep this activity.
     */
    private Activity activity = null;
    /**
     * Request code of the settings screen; onActivityResult ignores every other code.
     */
    private static final int REQ_CODE_PERMISSION = 12121;

    // Basic permissions
    private String[] defaultRequestPermission = null;

    // Necessary permissions
    private String[] necessaryRequestPermission = null;

    //For callbacks after the jump setting interface.
    private List<String> jumpToSettingCache = null;
    /**
     * Callbacks of the request that opened the settings screen, stored together with the cache and
     * cleared once onActivityResult has used them.
     */
    private Action jumpToSettingGranted = null;
    private Action jumpToSettingDenied = null;
    
    /**
     * Lazily created by getInstance; RuntimeNecessaryRationale reads the necessary list through
     * it.
     */
    private static PermissionUtil instance = null;
    
    public static PermissionUtil getInstance() {
    	if (null == instance) {
    		instance = new PermissionUtil();
    	}
    	return instance;
    }

    public void init(final Activity activity) {
        if (null != this.activity) {
            return;
        }
        this.activity = activity;

        // Basic permission initialisation
        String[] tempList = ResUtil.getStringArrayWithContext("permission_override_default_permission", activity);
        if (null != tempList) {
            defaultRequestPermission = tempList;
        } else {
            defaultRequestPermission = new String[] {
                Permission.READ_EXTERNAL_STORAGE,
                Permission.WRITE_EXTERNAL_STORAGE,
                Permission.READ_PHONE_STATE
            };
        }

        // Necessary permissions initialisation.
        tempList = ResUtil.getStringArrayWithContext("permission_override_necessary_permission", activity);
        if (null != tempList) {
            necessaryRequestPermission = tempList;
        } else {
            necessaryRequestPermission = new String[] {
                Permission.READ_EXTERNAL_STORAGE,
                Permission.WRITE_EXTERNAL_STORAGE
            };
        }

    }

    /**
     * Ask permission foe install apk.
     */
    public void askForInstallApk(String filePath) {
        // Asks for the install-package permission for the given file path, with InstallRationale
        // explaining the request to the user.
        AndPermission.with(activity)
                .install()
                .file(new File(filePath))
                .rationale(new InstallRationale())
                .onGranted(new Action<File>() {
                    @Override
                    public void onAction(File data) {

                    }
                })
                .onDenied(new Action<File>() {
                    @Override
                    public void onAction(File data) {

                    }
                })
                .start();
    }

    /**
     * Ask permission foe overlay.
     */
    public void askForOverlay(final String extTip, final Action granted, final Action denied) {
        // The extra tip goes to OverlayRationale, which falls back to its resource message when
        // the tip is null; null callbacks are allowed and are skipped.
        AndPermission.with(activity)
                .overlay()
                .rationale(new OverlayRationale(extTip))
                .onGranted(new Action<Void>() {
                    @Override
                    public void onAction(Void data) {
                        if (null != granted) {
                            try {
                                granted.onAction(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .onDenied(new Action<Void>() {
                    @Override
                    public void onAction(Void data) {
                        if (null != denied) {
                            try {
                                denied.onAction(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Check for permission
     */
    public boolean judgmentPermission(String... permissions){
        // Checks the given permissions against the activity stored by init, so init must have run
        // first.
        return AndPermission.hasPermissions(activity, permissions);
    }

    /**
     * Ask permission
     */
    public void askForPermission(final Action granted, final Action denied, String... permissions) {
        // The granted callback receives the granted list. The denied callback receives the denied
        // list, either at once or, for permanently denied permissions, after the settings dialog
        // or the settings screen.
        AndPermission.with(activity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        if (null != granted) {
                            try {
                                granted.onAction(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // Permissions denied for good send the user to the setting screen.
                        if (AndPermission.hasAlwaysDeniedPermission(activity, data)) {
                            jumpToSystemSetting(data, granted, denied);
                        } else {
                            if (null != denied) {
                                try {
                                    denied.onAction(data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Default application permissions
     */
    public void askForDefaultPermission(final Action granted, final Action denied) {
        // Uses RuntimeNecessaryRationale, so the rationale dialog names the necessary permissions
        // among those requested.
        AndPermission.with(activity)
                .runtime()
                .permission(getDefaultRequestPermission())
                .rationale(new RuntimeNecessaryRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        if (null != granted) {
                            try {
                                granted.onAction(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // Only a denied necessary permission counts as a denial.
                        boolean hasDeniedNecessary = false;
                        // Example with the fallback lists: if the user denies only
                        // READ_PHONE_STATE, data holds that one item, no necessary permission
                        // matches, and granted is called with the denied list.
                        for (String necessaryKey : getNecessaryRequestPermission()) {
                            if (data.contains(necessaryKey)) {
                                hasDeniedNecessary = true;
                                break;
                            }
                        }
                        if (hasDeniedNecessary) {
                            // This tests the whole denied list, so a permanently denied optional
                            // permission next to a denied necessary one also leads to the settings
                            // dialog.
                            if (AndPermission.hasAlwaysDeniedPermission(activity, data)) {
                                jumpToSystemSetting(data, granted, denied);
                            } else {
                                if (null != denied) {
                                    try {
                                        denied.onAction(data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (null != granted) {
                                try {
                                    granted.onAction(data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Jump to permission system setting page
     */
    private void jumpToSystemSetting(final List<String> permissionList, final Action granted, final Action denied) {
        // Builds a message that lists the readable permission names one per line; the dialog
        // cannot be dismissed without a choice.
        List<String> permissionNames = Permission.transformText(activity, permissionList);
        String message = ResUtil.getStringWithContext("message_permission_always_failed",activity, TextUtils.join("\n", permissionNames));

        new AlertDialog.Builder(activity).setCancelable(false)
                .setTitle(ResUtil.getStringWithContext("message_permission_title_dialog",activity))
                .setMessage(message)
                .setPositiveButton(ResUtil.getStringWithContext("message_permission_setting",activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cache data for callbacks.
                        jumpToSettingCache = permissionList;
                        jumpToSettingGranted = granted;
                        jumpToSettingDenied = denied;
                        // The cached values must be in place before the settings screen starts,
                        // because the result only arrives later through onActivityResult; a second
                        // jump before that result replaces them.
                        AndPermission.with(activity).runtime().setting().start(REQ_CODE_PERMISSION);
                    }
                })
                .setNegativeButton(ResUtil.getStringWithContext("message_permission_cancel",activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling reports the whole permission list to the denied callback at
                        // once, without opening the settings screen.
                        if (null != denied) {
                            try {
                                denied.onAction(permissionList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * get default request permission
     */
    public String[] getDefaultRequestPermission() {
        // Null until init has run.
        return defaultRequestPermission;
    }

    /**
     * Get necessary request permission
     */
    public String[] getNecessaryRequestPermission() {
        return necessaryRequestPermission;
    }

    /**
     * system permission navigate back
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing unless the host activity forwards its result here with the settings request
        // code and a cached list exists.
        if (REQ_CODE_PERMISSION == requestCode) {
            if(null != jumpToSettingCache){
                String[] permissions = jumpToSettingCache.toArray(new String[jumpToSettingCache.size()]);
                // The granted callback needs every cached permission to be granted; if any is
                // still missing, the denied callback receives the full cached list.
                if (AndPermission.hasPermissions(activity, permissions)) {
                    if(null != jumpToSettingGranted){
                        try {
                            jumpToSettingGranted.onAction(jumpToSettingCache);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } else {
                    if(null != jumpToSettingDenied){
                        try {
                            jumpToSettingDenied.onAction(jumpToSettingCache);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // Clearing all three fields makes a repeated result with the same code do nothing.
                jumpToSettingCache = null;
                jumpToSettingGranted = null;
                jumpToSettingDenied = null;
            }
        }
    }

}
