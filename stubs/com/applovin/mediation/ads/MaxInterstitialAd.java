// Stand-in for the AppLovin MAX ad SDK, which can't be had here: an interstitial with no content.
// A load succeeds on the main looper; showing a ready ad displays and hides it at once.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final MaxAd ad = new MaxAd() {
    };
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("AppLovinSdk", "interstitial loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            return;
        }
        ready = false;
        Log.i("AppLovinSdk", "interstitial showAd " + adUnitId);
        listener.onAdDisplayed(ad);
        listener.onAdHidden(ad);
    }
}
