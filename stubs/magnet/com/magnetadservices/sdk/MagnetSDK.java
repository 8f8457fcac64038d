// Stand-in for the Magnet ad SDK, which can't be had here; the ad service is not rebuilt.
package com.magnetadservices.sdk;

import android.content.Context;

public class MagnetSDK {

    /**
     * Does nothing, unlike the real SDK.
     */
    public static void initialize(Context context) {
    }
}
