// Stand-in for the Magnet ad SDK's banner: it shows a plain "Ad" placeholder where the banner goes.
package com.magnetadservices.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MagnetMobileBannerAd {

    private final Context context;

    private MagnetMobileBannerAd(Context context) {
        this.context = context;
    }

    public static MagnetMobileBannerAd create(Context context) {
        return new MagnetMobileBannerAd(context);
    }

    /**
     * adUnitId is ignored and no ad is requested; only a local placeholder is shown.
     */
    public void load(String adUnitId, FrameLayout layout) {
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setMinHeight(100);
        layout.addView(placeholder);
    }
}
