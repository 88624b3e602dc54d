package com.solrolin.netgame.arpg.thirdparty.avatar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solrolin.netgame.arpg.plugin.PluginMsg;
import com.solrolin.netgame.arpg.util.CommonUtil;
import com.norvofen.union.extend.util.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the player pick an avatar image; the picked image is copied under the app data dir and its
 * path goes to the engine as "OnAvatarSelected".
 */
public class AvatarUtils {

    public static final int REQUEST_CODE_AVATAR = 20101;

    public static void showAvatarSelect() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CODE_AVATAR);
    }

    /**
     * Takes only its own request code with RESULT_OK; other results pass by.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_AVATAR || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String path = CommonUtil.getAppDataDir() + "avatar";
        try {
            InputStream in = UnityPlayer.currentActivity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            PluginMsg.getInstance().pushMessage("OnAvatarSelected", path);
        } catch (IOException e) {
            Logger.d("avatar copy failed: " + e.getMessage());
        }
    }
}
