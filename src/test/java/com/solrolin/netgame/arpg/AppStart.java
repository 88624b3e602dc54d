package com.solrolin.netgame.arpg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.norvofen.union.JumpActivity;
import com.solrolin.netgame.arpg.main.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start command: starts the app the way Android does, with the default permissions granted,
 * runs it until the SDK's init result reached the engine, and prints what the app showed and what
 * reached the Unity stand-in. Run with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        grant(DEFAULT_PERMISSIONS);
        System.out.println("Application: " + app().getClass().getName());
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
        System.out.println("launcher: " + jump.getClass().getName());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent entry = shadowOf(jump).getNextStartedActivity();
        System.out.println("splash opened: " + entry.getComponent().getClassName() + ", splash finishing: " + jump.isFinishing());
        Robolectric.buildActivity(GameActivity.class, entry).setup();
        waitFor(() -> unityGot("OnReciveSDKData {\"code\":100"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                System.out.println("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
            }
        }
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        for (String line : unityMessages()) {
            System.out.println("UnitySendMessage " + line);
        }
    }
}
