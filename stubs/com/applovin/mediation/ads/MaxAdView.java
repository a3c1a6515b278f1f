// Stand-in for the AppLovin MAX ad SDK, which can't be had here: a banner view with no content.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends View {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean autoRefresh = true;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        Log.i("AppLovinSdk", "banner loadAd " + adUnitId);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        Log.i("AppLovinSdk", "banner stopAutoRefresh " + adUnitId + " " + extraParameters);
    }
}
