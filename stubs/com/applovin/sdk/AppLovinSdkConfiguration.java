// Stand-in for the AppLovin MAX ad SDK, which can't be had here: the configuration handed to the
// initialisation listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
