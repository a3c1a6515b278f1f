/*
 * Runs the launcher activity through its lifecycle under Robolectric and prints its state, then,
 * if the bridge property names any methods, calls them and prints again. start drives the
 * activity, print reports the WebView URL, the latest dialog, three views and the SDK log lines,
 * and write draws a view into a PNG. The game field keeps the last real page URL across both
 * prints.
 */
package com.nordenix.dressup.superhero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: `mvn -q test -Dtest=Launch` starts the launcher activity under Robolectric, prints what
 * shows and writes a picture of the screen to target/launch.png. With -Dbridge=showNextGames,hidepanel
 * (any methods of the page's window.Android) it then makes those calls as the page does, and shows
 * the screen 3 s later.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The last URL loaded that was not a javascript: call.
     */
    private String game;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is resolved from the manifest through the package manager; get(0)
        // throws if nothing matches.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).create();
        Activity activity = controller.get();
        // Read right after create, because the later lifecycle steps can load javascript: URLs
        // into the WebView.
        game = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
        // Runs the tasks the activity posted, such as SDK initialisation callbacks, before the
        // first picture.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, "launch");
        String calls = System.getProperty("bridge", "");
        if (!calls.isEmpty()) {
            Object bridge = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
            for (String call : calls.split(",")) {
                // Each name must be a public method without parameters on the bridge object, or
                // getMethod throws NoSuchMethodException.
                bridge.getClass().getMethod(call).invoke(bridge);
            }
            // Three seconds of fake time cover delayed work, such as the 2800 ms panel delay that
            // MainActivityTest checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            print(activity, "bridge");
        }
    }

    private void print(Activity activity, String name) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // A javascript: load such as javascript:muteGame() leaves the page in place, so game keeps
        // the earlier URL.
        game = url.startsWith("javascript:") ? game : url;
        System.out.println("Game loaded: " + game + " (last WebView load: " + url + ")");
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog showing: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
        System.out.println("Privacy button shown: " + shown(activity, R.id.privacyPolicyButton));
        // The banner counts as shown only when it is visible and holds a child ad view.
        System.out.println("Banner shown: " + (shown(activity, R.id.banner_ad) && ((android.view.ViewGroup) activity.findViewById(R.id.banner_ad)).getChildCount() > 0));
        System.out.println("Game-over panel shown: " + shown(activity, R.id.game_over_panel));
        ShadowLog.getLogs().stream().filter(log -> log.tag.equals("AppLovinSdk") || log.tag.equals("OneSignal"))
                .forEach(log -> System.out.println(log.tag + ": " + log.msg));
        // Cleared so that the second print lists only the lines logged after the first one.
        ShadowLog.clear();
        System.out.println("Screen: " + write(activity.getWindow().getDecorView(), name));
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + write(dialog.getWindow().getDecorView(), name + "-dialog"));
        }
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String write(View view, String name) throws Exception {
        // Drawn at the view's laid-out size; NATIVE graphics mode gives real pixels, and a view of
        // width or height zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
