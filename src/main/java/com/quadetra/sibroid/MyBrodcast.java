/*
 * Starts ServiceUnfollow on any broadcast it receives, and the service's own ticks check whether
 * auto unfollow is active.
 */
package com.quadetra.sibroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBrodcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ServiceUnfollow.class));
    }
}
