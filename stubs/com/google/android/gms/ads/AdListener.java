// Stand-in for Google Mobile Ads' AdListener: the callbacks an ad view makes to the app.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
