package com.nordenix.dressup.superhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String GAME1 = "file:///android_asset/game1/index.html";
    static final String GAME3 = "file:///android_asset/game3/index.html";

    private static String loadedOnCreate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsLastPlayedGameWithBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(GAME1, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        try (InputStream page = activity.getAssets().open("game1/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Game 1</title>"));
        }

        RuntimeEnvironment.getApplication().getSharedPreferences("MyGamePrefs", Context.MODE_PRIVATE)
                .edit().putString("LastPlayedGame", GAME3).commit();
        assertEquals(GAME3, loadedOnCreate());
    }
}
