/*
 * Helpers for the Unity-hosted app: dp-to-pixel conversion, toasts on the UI thread, the app's
 * data directory and a version check stored there. getAppVersionState and updateAppVersion work as
 * a pair around the "CodeVer" key in setting.cfg. The first compares that key with the
 * "FactoryDll" value from the cha.pro asset and keeps that value in a static field. The second
 * writes the kept value back, so it has to run after getAppVersionState in the same process to
 * write the asset's number instead of 0.
 */
package com.solrolin.netgame.arpg.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.widget.Toast;

import com.solrolin.netgame.arpg.main.GameApplication;
import com.norvofen.union.extend.util.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class CommonUtil {

    /**
     * Rounds to nearest by adding 0.5 before truncating: 10 dp at density 2.75 gives 27.5 + 0.5,
     * which truncates to 28 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static void showToast(final String msg) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), msg, Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    /**
     * Cached result of getAppDataDir. Once set, storage state is not checked again for the rest of
     * the process.
     */
    private static String appDataDir = null;

    /**
     * Prefers the app's external files directory when storage is mounted and a probe file can be
     * created and deleted there. Otherwise it uses the internal files directory. The result always
     * ends with a separator, so callers append names directly.
     */
    public static String getAppDataDir() {
        if (appDataDir != null) {
            return appDataDir;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            appDataDir = GameApplication.instance.getExternalFilesDir(null).getPath() + File.separator;
            try {
                // probe that the external dir is writable
                String filePath = appDataDir + System.currentTimeMillis() + ".lock";
                File file = new File(filePath);
                if (!file.createNewFile() || !file.delete()) {
                    appDataDir = GameApplication.instance.getFilesDir().getPath() + File.separator;
                }
            } catch (IOException e) {
                e.printStackTrace();
                appDataDir = GameApplication.instance.getFilesDir().getPath() + File.separator;
            }
        } else {
            appDataDir = GameApplication.instance.getFilesDir().getPath() + File.separator;
        }
        return appDataDir;
    }

    public static String getPrivateDataPath(String dir) {
        return GameApplication.instance.getDir(dir, Context.MODE_PRIVATE).getPath() + File.separator;
    }

    public static AssetManager getAppAssetMgr() {
        return GameApplication.instance.getAssets();
    }

    /**
     * Set from cha.pro by getAppVersionState. It stays 0 until that has run.
     */
    private static int dllVerFactory = 0;

    /**
     * Returns 0 when the data should be extracted again: setting.cfg is missing, its CodeVer is
     * below FactoryDll, or reading fails with an IOException. FactoryDll defaults to 999 when the
     * key is absent. It returns 1 otherwise; for example, CodeVer=1000 against FactoryDll=999
     * gives 1. It also makes sure a "bin" folder exists under the data directory.
     */
    public static int getAppVersionState() {

        try {
            ////////////////////////生成bin文件夹/////////////////
            File fBin = new File(
                    getAppDataDir() + "bin");

            if (!fBin.exists()) {
                fBin.mkdir();
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

        try {

            InputStream inStream = getAppAssetMgr().open("cha.pro");
            if (inStream != null) {
                Properties chaProp = new Properties();
                chaProp.load(inStream);
                inStream.close();
                dllVerFactory = Integer.valueOf(chaProp.getProperty("FactoryDll", "999"));


                File cfgFile = new File(
                        getAppDataDir() + "setting.cfg");
                if (cfgFile.exists() == false) {
                    //没有配置文件 是第一次运行？
                    Logger.d("what do you want?");
                    return 0;
                }

                InputStream ss = new FileInputStream(cfgFile);
                Properties cfgData = new Properties();
                cfgData.load(ss);
                ss.close();
                int dllver = Integer.valueOf(cfgData.getProperty("CodeVer", "0"));
                if (dllver < dllVerFactory) {
                    Logger.d("what do you want?");
                    return 0;
                }


            }

        } catch (IOException e) {
            Logger.d("what do you want?");
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    /**
     * Replaces the whole file with the string encoded as UTF-8.
     */
    private static void writeUTF8(File f, String context) throws IOException {
        f.delete();
        f.createNewFile();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(f), "UTF-8"));
        out.write(context);
        out.close();
    }

    /**
     * Rewrites each line starting with "CodeVer" to the kept FactoryDll value and keeps all other
     * lines, ending every line with "\n". When setting.cfg is missing, it creates the file holding
     * only the CodeVer line.
     */
    public static void updateAppVersion() {
        try {
            File cfgFile = new File(
                    getAppDataDir() + "setting.cfg");
            if (cfgFile.exists()) {
                String rd = "";
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(cfgFile), "UTF-8"));
                String line = null;

                while ((line = in.readLine()) != null) {
                    if (line.startsWith("CodeVer")) {
                        line = "CodeVer" + "=" + dllVerFactory;
                    }
                    rd += line + "\n";

                }
                in.close();
                writeUTF8(cfgFile, rd);

            } else {
                writeUTF8(cfgFile, "CodeVer" + "=" + dllVerFactory + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
