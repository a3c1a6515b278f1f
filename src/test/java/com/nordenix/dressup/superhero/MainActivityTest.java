/*
 * Drives MainActivity under Robolectric and checks it through what it leaves behind: the WebView's
 * last URL and its JavaScript interface, SharedPreferences, view visibility, dialogs, and the log
 * lines written by the ad and push SDK classes. Timed behaviour is checked by moving the main
 * looper's fake clock with idle, stopping a millisecond before a deadline and then at it.
 * beforeTheAdSdkIsReady gives an activity whose SDK initialisation never runs.
 */
package com.nordenix.dressup.superhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String GAME1 = url(1);
    static final String GAME3 = url(3);

    private static String url(int game) {
        return "file:///android_asset/game" + game + "/index.html";
    }

    /**
     * Set by start so that tests can drive later lifecycle steps, such as pause or focus, on the
     * same activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Runs every main-looper task due within millis of fake time; idle(0) runs only what is due
     * now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MainActivity.WebAppInterface bridge(MainActivity activity) {
        return (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    private static String lastLoad(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Counts the lines under tag whose message begins with start, over everything logged in the
     * test so far.
     */
    private static long logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(start)).count();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Dialog consentDialog(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("consent");
        // null when no consent fragment was added, which is how a start without the question is
        // detected.
        return fragment == null ? null : fragment.getDialog();
    }

    private static String loadedOnCreate() {
        // A fresh activity taken only through create, showing which page it loads from the saved
        // preference.
        return lastLoad(Robolectric.buildActivity(MainActivity.class).create().get());
    }

    @Test
    public void startLoadsLastPlayedGameWithBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(GAME1, lastLoad(activity));
        assertNotNull(bridge(activity));
        // Cutting the prefix leaves game1/index.html, the asset path AssetManager.open expects.
        try (InputStream page = activity.getAssets().open(GAME1.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Game 1</title>"));
        }

        prefs("MyGamePrefs").edit().putString("LastPlayedGame", GAME3).commit();
        assertEquals(GAME3, loadedOnCreate());
    }

    @Test
    public void consentIsAskedUntilTheUserAgrees() {
        ActivityController<MainActivity> away = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The initialisation callback stays queued here; idle(0) runs it while the activity is
        // stopped, and the dialog must still show after the restart.
        away.pause().saveInstanceState(new Bundle()).stop(); // left before the ad SDK is ready
        idle(0);
        assertTrue(consentDialog(away.start().resume().get()).isShowing());

        Dialog dialog = consentDialog(start());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iDoNotAgreeButton).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // With true as the default, this passes only if false was actually stored.
        assertFalse(prefs("MyPrefs").getBoolean("user_consent", true));

        dialog = consentDialog(start());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iAgreeButton).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(prefs("MyPrefs").getBoolean("user_consent", false));
        // Once the user agrees, a new start adds no consent fragment at all.
        assertNull(consentDialog(start()));
    }

    @Test
    public void privacyPolicyOpensAndHidesOnFirstTouch() {
        MainActivity activity = start();
        View button = activity.findViewById(R.id.privacyPolicyButton);
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://privacy.example/policy", intent.getDataString());

        // Robolectric's WebView measures 0x0, so the touch goes to it directly
        activity.findViewById(R.id.webview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void nextGamesPanelLoadsTheChosenGame() {
        MainActivity activity = start();
        View panel = activity.findViewById(R.id.game_over_panel);
        bridge(activity).showNextGames();
        // idle(0) runs the posted call first, so the 2800 ms delay counts from here: still hidden
        // at 2799 ms, shown at 2800.
        idle(0);
        idle(2799);
        assertEquals(View.GONE, panel.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // With game 1 current the offers are games 2 and 3, so the second icon loads game 3, saves
        // it and closes the panel.
        activity.findViewById(R.id.gameIcon2).performClick();
        assertEquals(GAME3, lastLoad(activity));
        assertEquals(GAME3, prefs("MyGamePrefs").getString("LastPlayedGame", null));
        assertEquals(View.GONE, panel.getVisibility());
        // Game 3 is now current, so the offers become games 1 and 2.
        assertOffers(activity, 1, 2);

        bridge(activity).showNextGames();
        idle(2800);
        bridge(activity).hidepanel();
        idle(0);
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static void assertOffers(MainActivity activity, int first, int second) {
        // Index 0 is filler, so a game number indexes its icon directly.
        int[] icons = {0, R.drawable.game1_icon, R.drawable.game2_icon, R.drawable.game3_icon};
        ImageButton icon1 = activity.findViewById(R.id.gameIcon1), icon2 = activity.findViewById(R.id.gameIcon2);
        assertEquals(url(first), icon1.getTag());
        assertEquals(url(second), icon2.getTag());
        assertEquals(icons[first], shadowOf(icon1.getDrawable()).getCreatedFromResId());
        assertEquals(icons[second], shadowOf(icon2.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void panelOffersTheTwoOtherGamesAndRestartLoadsTheLastChosen() {
        // Row game-1 lists the two other games in ascending order, e.g. game 2 offers 1 and 3.
        int[][] offers = {{2, 3}, {1, 3}, {1, 2}};
        for (int game = 1; game <= 3; game++) {
            prefs("MyGamePrefs").edit().putString("LastPlayedGame", url(game)).commit();
            MainActivity activity = start();
            bridge(activity).showNextGames();
            idle(2800);
            assertOffers(activity, offers[game - 1][0], offers[game - 1][1]);
            activity.findViewById(R.id.gameIcon1).performClick();
            // Clicking the first icon saves that game, so a newly created activity loads it.
            assertEquals(url(offers[game - 1][0]), loadedOnCreate());
        }
    }

    private static MainActivity beforeTheAdSdkIsReady() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        shadowOf(Looper.getMainLooper().getQueue()).reset(); // drops the pending initialisation callback
        return activity;
    }

    @Test
    public void interstitialShowsAReadyAdAfterTheSpinner() {
        MainActivity early = beforeTheAdSdkIsReady();
        bridge(early).showInter();
        // Even before the SDK is ready, the call logs the place=1 trigger within 1500 ms.
        idle(0);
        idle(1500);
        assertEquals(1, logs("OneSignal", "addTrigger place=1"));

        MainActivity activity = start();
        bridge(activity).showInter();
        idle(0);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The ad is shown only when the spinner is dismissed 1500 ms later: no showAd at 1499 ms,
        // one at 1500.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        idle(1499);
        assertEquals(0, logs("AppLovinSdk", "interstitial showAd"));
        idle(1);
        assertFalse(spinner.isShowing());
        assertEquals(1, logs("AppLovinSdk", "interstitial showAd"));
    }

    @Test
    public void interstitialLoadsAgainWhenNoneIsReadyOrOneIsHiddenOrFailsToShow() {
        MainActivity activity = start();
        assertEquals(1, logs("AppLovinSdk", "interstitial loadAd"));
        bridge(activity).showInter();
        bridge(activity).showInter();
        idle(0);
        idle(1500);
        // the first call shows the ad, which is then hidden and loads the next; the second finds none ready
        assertEquals(1, logs("AppLovinSdk", "interstitial showAd"));
        // The initial load, the reload after the hidden ad, and the load for the call that found
        // no ad make 3.
        assertEquals(3, logs("AppLovinSdk", "interstitial loadAd"));
        assertEquals(1, logs("OneSignal", "addTrigger place=1"));

        // A failed display also triggers a load, which makes 4.
        activity.onAdDisplayFailed(null, null);
        assertEquals(4, logs("AppLovinSdk", "interstitial loadAd"));
    }

    @Test
    public void failedLoadsRetryWithDoublingDelaysUpTo64Seconds() {
        MainActivity activity = start();
        // Seven failures at the same moment schedule retries whose delays double from 2 s and stop
        // growing at 64 s: 2, 4, 8, 16, 32, 64 and 64.
        for (int i = 0; i < 7; i++) {
            activity.onAdLoadFailed("unit", null);
        }
        long[] seconds = {2, 4, 8, 16, 32, 64};
        long waited = 0, loads = 1;
        for (long delay : seconds) {
            // waited is the time already passed, so each step stops 1 ms short of the next retry,
            // e.g. 1999 ms to get from 2 s to 4 s.
            idle((delay - waited) * 1000 - 1);
            assertEquals(loads, logs("AppLovinSdk", "interstitial loadAd"));
            idle(1);
            // Both capped retries fall at 64 s, so that step adds two loads, for 8 in all.
            loads += delay == 64 ? 2 : 1;
            assertEquals(loads, logs("AppLovinSdk", "interstitial loadAd"));
            waited = delay;
        }
        // the loads succeeded, so the count starts again
        activity.onAdLoadFailed("unit", null);
        // One new failure retries after 2 s again, which gives 9 loads.
        idle(2000);
        assertEquals(loads + 1, logs("AppLovinSdk", "interstitial loadAd"));
    }

    @Test
    public void bannerHidesStopsRefreshingAndShowsAgain() {
        MainActivity early = beforeTheAdSdkIsReady();
        bridge(early).hideBanner();
        idle(0);
        // Hiding works even before the SDK is ready.
        assertEquals(View.GONE, early.findViewById(R.id.banner_ad).getVisibility());

        MainActivity activity = start();
        ViewGroup container = activity.findViewById(R.id.banner_ad);
        assertTrue(container.getChildAt(0) instanceof MaxAdView);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height), container.getChildAt(0).getLayoutParams().height);
        bridge(activity).hideBanner();
        idle(0);
        assertEquals(View.GONE, container.getVisibility());
        // Hiding also stops the banner's auto refresh, which is logged once.
        assertEquals(1, logs("AppLovinSdk", "banner stopAutoRefresh"));
        bridge(activity).showBanner();
        idle(0);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void pushAsksForPermissionLater() {
        MainActivity activity = start();
        assertEquals(1, logs("OneSignal", "initWithContext"));
        bridge(activity).showOneSignal();
        idle(0);
        // The permission request comes 2800 ms after showOneSignal: none at 2799 ms, one at 2800.
        idle(2799);
        assertEquals(0, logs("OneSignal", "requestPermission"));
        idle(1);
        assertEquals(1, logs("OneSignal", "requestPermission"));
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenStaysOnForTwoMinutesAfterTheLastTouch() {
        MainActivity activity = start();
        idle(100_000);
        assertTrue(keepsScreenOn(activity));
        // A touch at 100 s restarts the two-minute count: the screen is still on 110 s later and
        // off 121 s after the touch.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        idle(110_000);
        assertTrue(keepsScreenOn(activity));
        idle(11_000);
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void focusSetsImmersiveFlags() {
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first shows that the focus change sets them again; the mask ignores
        // any other flags.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = start();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit game", shadowOf(dialog).getTitle().toString());
        // The negative button only closes the dialog, while the positive one finishes the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseMutesAndResumeUnmutes() {
        MainActivity activity = start();
        controller.pause();
        // Pausing and resuming reach the page's mute functions through javascript: loads.
        assertEquals("javascript:muteGame()", lastLoad(activity));
        controller.resume();
        assertEquals("javascript:unmuteGame()", lastLoad(activity));
    }
}
