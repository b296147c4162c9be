// Stand-in for Google Mobile Ads' banner AdView: a plain placeholder, a solid box with the word
// "Ad", as wide as its parent and as high as its AdSize. It contacts nothing: loadAd shows the box
// and reports it loaded to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize m_adSize = AdSize.SMART_BANNER;
    private AdListener m_listener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.rgb(90, 60, 0));
        setVisibility(INVISIBLE);
    }

    public void setAdSize(AdSize adSize) {
        m_adSize = adSize;
    }

    /**
     * The id is ignored here; the real AdView keeps it and loadAd requires it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    // the placeholder is the ad: show it, then tell the listener (set just after this call) it loaded
    public void loadAd(AdRequest request) {
        setText("Ad");
        setVisibility(VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) m_listener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), m_adSize.getHeightInPixels(getContext()));
    }
}
