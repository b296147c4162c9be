// Stand-in for Google Mobile Ads' AdSize: the banner sizes the app asks for; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** Full screen width; 32, 50 or 90 dp high by the screen height (up to 400, up to 720, over 720 dp). */
    public static final AdSize SMART_BANNER = new AdSize();

    /** Banner height in pixels for this screen. */
    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int iScreenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int iHeightDp = iScreenHeightDp <= 400 ? 32 : (iScreenHeightDp <= 720 ? 50 : 90);
        return Math.round(iHeightDp * density);
    }
}
