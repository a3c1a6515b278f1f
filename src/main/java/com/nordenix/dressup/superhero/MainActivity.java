/*
 * Hosts one of three bundled HTML5 games in a WebView and wraps it with AppLovin MAX ads, a
 * consent dialog and OneSignal messaging. onCreate starts the keep-screen-on timer, begins SDK
 * initialization (whose callback shows the consent dialog and creates the interstitial and
 * banner), restores the last game URL and exposes WebAppInterface to page scripts. Page scripts
 * then drive ads, the banner container and the game-over panel through that interface, each call
 * posting its work to the main thread. The panel offers the two games other than currentGame, and
 * a pick reloads the WebView and is saved as LastPlayedGame for the next launch.
 */
package com.nordenix.dressup.superhero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.util.concurrent.TimeUnit;

/**
 * The activity is its own interstitial listener. currentGame holds the URL last loaded into the
 * WebView and decides which two games the panel offers, and retryAttempt counts interstitial load
 * failures since the last successful load.
 */
public class MainActivity extends AppCompatActivity implements MaxAdListener {
    WebView webView;
    /**
     * These URLs are matched with equals against currentGame, so a stored LastPlayedGame must be
     * exactly one of them for the panel icons to be filled in.
     */
    String game1 = "file:///android_asset/game1/index.html";
    String game2 = "file:///android_asset/game2/index.html";
    String game3 = "file:///android_asset/game3/index.html";
    /**
     * nextGame is only written from a clicked icon's tag and copied into currentGame right after.
     */
    String nextGame, currentGame;
    private MaxInterstitialAd interstitialAd;
    /**
     * Drives the backoff in onAdLoadFailed; onAdLoaded sets it back to zero.
     */
    private int retryAttempt;
    /**
     * Boolean key in the "MyPrefs" file, shared with ConsentDialogFragment. It defaults to false,
     * and declining also stores false, so the dialog is offered again on the next launch until the
     * user agrees.
     */
    private static final String SHARED_PREFS_KEY = "user_consent";
    private MaxAdView adView;
    //ONESIGNAL
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    /**
     * Replaced with a fresh timer on every touch by dispatchTouchEvent, so it always measures idle
     * time since the last touch.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before anything else so the screen stays on from the first frame.
        startTimer();
        // Read once here and captured by the callback, so the consent check uses the value as it
        // was at launch.
        final SharedPreferences globalPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        boolean hasUserConsent = globalPreferences.getBoolean(SHARED_PREFS_KEY, false);
        // The mediation provider is set on the SDK instance before initializeSdk so initialization
        // uses it.
        AppLovinSdk.getInstance(MainActivity.this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(MainActivity.this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                if (!hasUserConsent && getSupportFragmentManager() != null) {
                    ConsentDialogFragment consentDialogFragment = new ConsentDialogFragment();
                    // The callback may come after the activity has stopped and saved its state; the
                    // dialog then shows when the activity starts again.
                    getSupportFragmentManager().beginTransaction().add(consentDialogFragment, "consent").commitAllowingStateLoss();
                }
                // interstitialAd and adView stay null until this callback runs. Script calls that
                // come earlier skip them.
                createInterstitialAd();
                createBannerAd(); // Create the banner ad after AppLovinSdk initialization
            }
        });

        webView = findViewById(R.id.webview);

        // Load the last played game URL from SharedPreferences
        SharedPreferences gamePreferences = getSharedPreferences("MyGamePrefs", MODE_PRIVATE);
        // On first launch no value is stored and game1 is loaded.
        currentGame = gamePreferences.getString("LastPlayedGame", game1);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on both for the page to call the "Android" interface and for the
        // javascript: URLs sent in onPause and onResume.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Lets scripts in the asset page, itself a file URL, reach other file URLs.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Page scripts call these methods as Android.showInter() and so on. They arrive off the
        // main thread, which is why each interface method posts to the main looper.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.loadUrl(currentGame);

        // Runs after the first game has started loading.
        initOneSignal();
        Button privacyPolicyButton = findViewById(R.id.privacyPolicyButton);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redirect to the website
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://privacy.example/policy"));
                startActivity(intent);
            }
        });
        // Returning false leaves the touch to the WebView, so the game still receives it. The
        // first press hides the privacy button, and nothing in this class shows it again.
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Hide the privacyPolicyButton
                privacyPolicyButton.setVisibility(View.GONE);
                v.performClick();
            }
            return false;
        });
    }
    /**
     * Called from showNextGames after its delay. Each call replaces the click listeners of both
     * icons, so repeated calls do not stack handlers.
     */
    public void showGameOverPanel() {
        LinearLayout gameOverPanel = findViewById(R.id.game_over_panel);
        ImageButton gameIcon1 = findViewById(R.id.gameIcon1);
        ImageButton gameIcon2 = findViewById(R.id.gameIcon2);
        Animation iconAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_animation);
        // Both icons share one Animation instance and run it together.
        gameIcon1.startAnimation(iconAnimation);
        gameIcon2.startAnimation(iconAnimation);

        // A currentGame matching none of game1, game2 and game3 leaves the icons with their
        // previous images and tags.
        if (currentGame.equals(game1)) {
            gameIcon1.setImageResource(R.drawable.game2_icon);
            gameIcon2.setImageResource(R.drawable.game3_icon);
            gameIcon1.setTag(game2);
            gameIcon2.setTag(game3);
        } else if (currentGame.equals(game2)) {
            gameIcon1.setImageResource(R.drawable.game1_icon);
            gameIcon2.setImageResource(R.drawable.game3_icon);
            gameIcon1.setTag(game1);
            gameIcon2.setTag(game3);
        } else if (currentGame.equals(game3)) {
            gameIcon1.setImageResource(R.drawable.game1_icon);
            gameIcon2.setImageResource(R.drawable.game2_icon);
            gameIcon1.setTag(game1);
            gameIcon2.setTag(game2);
        }

        // The panel stays visible until an icon is clicked or the page calls hidepanel.
        gameOverPanel.setVisibility(View.VISIBLE);

        gameIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set above carries the game URL.
                nextGame = (String) v.getTag();
                webView.loadUrl(nextGame);
                // currentGame must change before resetGameIcons runs. From game1, clicking icon 1
                // (tag game2) sets currentGame to game2, and the reset then shows game1 and game3.
                currentGame = nextGame;

                // Store the last played game in SharedPreferences (GLOBAL)
                SharedPreferences globalPreferences = getSharedPreferences("MyGamePrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = globalPreferences.edit();
                editor.putString("LastPlayedGame", nextGame);
                // apply writes in the background, so the new game is remembered without blocking
                // the click.
                editor.apply();

                LinearLayout gameOverPanel = findViewById(R.id.game_over_panel);
                gameOverPanel.setVisibility(View.GONE);

                // Reset the icons to the default state
                resetGameIcons();
            }
        });
        // Same steps as icon 1, driven by icon 2's tag.
        gameIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextGame = (String) v.getTag();
                webView.loadUrl(nextGame);
                currentGame = nextGame;

                // Store the last played game in SharedPreferences (GLOBAL)
                SharedPreferences globalPreferences = getSharedPreferences("MyGamePrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = globalPreferences.edit();
                editor.putString("LastPlayedGame", nextGame);
                editor.apply();

                LinearLayout gameOverPanel = findViewById(R.id.game_over_panel);
                gameOverPanel.setVisibility(View.GONE);

                // Reset the icons to the default state
                resetGameIcons();
            }
        });
    }
    /**
     * Uses the same mapping as showGameOverPanel, rebuilt from the new currentGame so the icons
     * always exclude the game now loaded.
     */
    private void resetGameIcons() {
        ImageButton gameIcon1 = findViewById(R.id.gameIcon1);
        ImageButton gameIcon2 = findViewById(R.id.gameIcon2);

        if (currentGame.equals(game1)) {
            gameIcon1.setImageResource(R.drawable.game2_icon);
            gameIcon2.setImageResource(R.drawable.game3_icon);
            gameIcon1.setTag(game2);
            gameIcon2.setTag(game3);
        } else if (currentGame.equals(game2)) {
            gameIcon1.setImageResource(R.drawable.game1_icon);
            gameIcon2.setImageResource(R.drawable.game3_icon);
            gameIcon1.setTag(game1);
            gameIcon2.setTag(game3);
        } else if (currentGame.equals(game3)) {
            gameIcon1.setImageResource(R.drawable.game1_icon);
            gameIcon2.setImageResource(R.drawable.game2_icon);
            gameIcon1.setTag(game1);
            gameIcon2.setTag(game2);
        }
    }

    /**
     * Called only from the SDK initialization callback, so adView is null until then. The ad view
     * always fills the banner_ad container, whose visibility is toggled by showBanner and
     * hideBanner.
     */
    void createBannerAd() {
        adView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", this); // Replace with your banner ad unit ID
        // The dimension resource is converted to whole pixels for the layout height.
        int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx);
        adView.setLayoutParams(layoutParams);
        adView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup rootLayout = findViewById(R.id.banner_ad);
        rootLayout.addView(adView);
        // loadAd starts the first request, and the view keeps refreshing itself until hideBanner
        // stops it.
        adView.loadAd();
    }

    /**
     * Also called only from the SDK callback, so showInter checks interstitialAd for null.
     */
    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", this); // Replace with your interstitial ad unit ID
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    // MAX Ad Listener
    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
        // Reset retry attempt
        retryAttempt = 0;
    }

    /**
     * Retries the interstitial with doubling delays. The first failure waits 2 s, the third 8 s,
     * and the sixth and every later failure 64 s, until a load succeeds and onAdLoaded resets the
     * count.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Interstitial ad failed to load
        // We recommend retrying with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        retryAttempt++;
        // Math.min caps the exponent at 6, so the delay never exceeds 2^6 = 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The Handler binds to the looper of the thread delivering this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    /**
     * A failed display loads a fresh ad so the next showInter call has one ready.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
        // Interstitial ad failed to display. We recommend loading the next ad
        interstitialAd.loadAd();
    }

    /**
     * No action is needed when an ad is shown or clicked.
     */
    @Override
    public void onAdDisplayed(final MaxAd maxAd) {}

    @Override
    public void onAdClicked(final MaxAd maxAd) {}

    /**
     * Each shown ad is used once, so a new one is loaded as soon as it closes.
     */
    @Override
    public void onAdHidden(final MaxAd maxAd) {
        // Interstitial ad is hidden. Pre-load the next ad
        interstitialAd.loadAd();
    }

    /**
     * Keeps the screen on for 120000 ms, with a tick every 1000 ms that does nothing. When it
     * finishes the flag is cleared, so the screen may turn off only after two minutes without a
     * touch.
     */
    private void startTimer() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Start a countdown timer of 2 minutes
        countDownTimer = new CountDownTimer(120000, 1000) { // 120000 milliseconds = 2 minutes
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }.start();
    }
    /**
     * Every down, move or up event cancels the running timer and starts a new one, so a drag
     * restarts the two minutes many times. The event still goes through normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            startTimer();
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Verbose logging is set before initWithContext so the startup logs include it.
     */
    public void initOneSignal() {
        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);

        // OneSignal initialization
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
    }

    /**
     * Reapplied on every focus gain, so full-screen immersive mode returns after a dialog or
     * another window has taken focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    /**
     * Back never closes the activity directly. Only "Yes" calls finish, and "No" just closes the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Exit game")
                .setMessage("Are you sure you want to exit the game and lose your progress?")
                .setPositiveButton("Yes", (dialog, which) -> finish())
                .setNegativeButton("No", null)
                .show();
    }
    /**
     * The page must define global muteGame and unmuteGame functions for these calls to take
     * effect.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.loadUrl("javascript:muteGame()");
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.loadUrl("javascript:unmuteGame()");
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running timer would keep this activity alive and touch its window after it is gone.
        countDownTimer.cancel();
    }
    /**
     * An inner class rather than a static one, so its methods can reach the activity's views, ads
     * and showGameOverPanel. mContext is the activity itself and serves as the dialog context.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context context) {
            mContext = context;
        }
        /**
         * Shows a spinner for 1.5 seconds, then either the interstitial or an in-app message
         * trigger.
         */
        @JavascriptInterface
        public void showInter() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // ProgressDialog.show already displays the dialog, and the true argument makes
                    // it indeterminate.
                    ProgressDialog progressDialog = ProgressDialog.show(mContext, "", "Loading. Please wait...", true);
                    progressDialog.show();
                    // Created inside a main-thread task, this Handler also posts to the main
                    // looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // If no interstitial is ready, another load starts (unless the SDK
                            // has yet to create the ad) and the in-app message trigger fires in its
                            // place, so the page gets one of the two.
                            if (interstitialAd != null && interstitialAd.isReady()) {
                                interstitialAd.showAd();
                            } else {
                                if (interstitialAd != null) {
                                    interstitialAd.loadAd();
                                }
                                OneSignal.getInAppMessages().addTrigger("place", "1");
                            }
                        }
                    }, 1500); // This sets a delay of 1.5 seconds
                }
            });
        }
        /**
         * Waits 2.8 seconds on the main thread, then asks OneSignal to request the notification
         * permission.
         */
        @JavascriptInterface
        public void showOneSignal() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OneSignal.getNotifications().requestPermission(true, Continue.with(r -> {
                                if (r.isSuccess()) {
                                    boolean granted = r.getData();
                                }
                            }));
                        }
                    }, 2800); // This sets a delay of 2.8 seconds
                }
            });
        }
        /**
         * The 2.8 second delay lets the page finish its own game-over display before the panel
         * covers it.
         */
        @JavascriptInterface
        public void showNextGames() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showGameOverPanel();
                        }
                    }, 2800); // This sets a delay of 2.8 seconds
                }
            });
        }
        /**
         * Changes only the container's visibility and leaves the ad view's refresh state as it is.
         */
        @JavascriptInterface
        public void showBanner() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    View bannerAdContainer = findViewById(R.id.banner_ad);
                    if (bannerAdContainer.getVisibility() == View.GONE) {
                        bannerAdContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        /**
         * Hides the container and pauses the banner's refresh while hidden. The extra parameter is
         * set before stopAutoRefresh, so it is in place when the refresh stops.
         */
        @JavascriptInterface
        public void hideBanner() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    View bannerAdContainer = findViewById(R.id.banner_ad);
                    if (bannerAdContainer.getVisibility() == View.VISIBLE) {
                        bannerAdContainer.setVisibility(View.GONE);
                        // adView is null until the SDK callback has run createBannerAd.
                        if (adView != null) {
                            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                            adView.stopAutoRefresh();
                        }
                    }
                }
            });
        }
        /**
         * Only changes visibility. The icon listeners set by showGameOverPanel stay in place.
         */
        @JavascriptInterface
        public void hidepanel() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout nextgames = findViewById(R.id.game_over_panel);
                    if (nextgames.getVisibility() == View.VISIBLE) {
                        nextgames.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    /**
     * Static with no constructor arguments, so the fragment manager can recreate it after a
     * configuration change.
     */
    public static class ConsentDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.child_friendly_consent_dialog, null);
            builder.setView(view);
            Dialog dialog = builder.create();
            // The window size is set after create so the dialog fills the screen instead of
            // wrapping its content.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            ImageView agreeButton = view.findViewById(R.id.iAgreeButton);
            ImageView doNotAgreeButton = view.findViewById(R.id.iDoNotAgreeButton);

            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons pass the choice to the AppLovin SDK, store it under
                    // SHARED_PREFS_KEY and then dismiss.
                    AppLovinPrivacySettings.setHasUserConsent(true, getContext());
                    final SharedPreferences globalPreferences = getContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = globalPreferences.edit();
                    editor.putBoolean(SHARED_PREFS_KEY, true);
                    editor.apply();
                    dismiss();
                }
            });
            // Declining stores false, which onCreate reads the same way as no answer.
            doNotAgreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLovinPrivacySettings.setHasUserConsent(false, getContext());
                    final SharedPreferences globalPreferences = getContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = globalPreferences.edit();
                    editor.putBoolean(SHARED_PREFS_KEY, false);
                    editor.apply();
                    dismiss();
                }
            });
            return dialog;
        }
    }
}
