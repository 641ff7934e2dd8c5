// Stand-in for the Google Mobile Ads banner: a plain placeholder strip, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    /**
     * Only sets text; the real AdView loads a banner.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Banner ad (stand-in)");
    }
}
