package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.norvofen.union.util.PropertyUtil;

public class Tools {

    /**
     * Opens the game's entry Activity, whose class the SDK settings name under
     * "game_entry_activity".
     */
    public static void showGameEntryActivity(Activity act) {
        String entry = PropertyUtil.getConfig(act, "game_entry_activity", "");
        try {
            act.startActivity(new Intent(act, Class.forName(entry)));
        } catch (ClassNotFoundException e) {
            Log.e("Tools", "game entry Activity not found: " + entry);
        }
    }
}
