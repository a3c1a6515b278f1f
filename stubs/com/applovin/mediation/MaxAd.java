// Stand-in for the AppLovin MAX ad SDK, which can't be had here: an ad handed to the listener.
package com.applovin.mediation;

public interface MaxAd {
}
