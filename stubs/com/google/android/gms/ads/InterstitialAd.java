// Stand-in for Google Mobile Ads' InterstitialAd: it contacts nothing, so no ad is ever fetched,
// isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    // nothing is fetched
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    // shows only a loaded ad, and none ever is
    public void show() {
    }
}
