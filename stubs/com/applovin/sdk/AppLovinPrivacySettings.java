// Stand-in for the AppLovin MAX ad SDK, which can't be had here: keeps the user's consent answer.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
        Log.i("AppLovinSdk", "hasUserConsent=" + hasUserConsent);
    }
}
