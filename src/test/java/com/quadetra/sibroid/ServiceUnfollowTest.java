/*
 * Runs ServiceUnfollow against the local InstagramServer with the auto-unfollow preferences set.
 * Each tick unfollows one user found in followings but not in followers and updates counters kept
 * in preferences. The service stops itself once the active flag is clear. Tests wait on the main
 * thread because answers arrive on other threads.
 */
package com.quadetra.sibroid;

import static com.quadetra.sibroid.TestSupport.count;
import static com.quadetra.sibroid.TestSupport.prefs;
import static com.quadetra.sibroid.TestSupport.sql;
import static com.quadetra.sibroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import instagram.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceUnfollowTest {

    private InstagramServer api;
    private ServiceController<ServiceUnfollow> service;

    @Before
    public void startApi() throws Exception {
        api = TestSupport.startApi();
    }

    @After
    public void stop() {
        // The boot test never calls start, so there may be no service to destroy.
        if (service != null) {
            service.destroy();
        }
        api.stop();
    }

    private void start(int period) {
        // Marks auto unfollow active with the given auto_unfollow_per_hour value. It then creates
        // the service and delivers one start command with start id 1.
        prefs().edit().putBoolean("auto_unfollow_is_active", true).putInt("auto_unfollow_per_hour", period).apply();
        service = Robolectric.buildService(ServiceUnfollow.class).create().startCommand(0, 1);
    }

    private static int counter(String name) {
        return prefs().getInt(name, 0);
    }

    @Test
    public void unfollowsOneNonFollowerPerTickUntilNoneRemain() throws Exception {
        // 101 and 102 do not follow back and 106 does, so two unfollows succeed and only the 106
        // row is left.
        sql("INSERT INTO followings (userid, username) VALUES ('101', 'alice'), ('102', 'bob'), ('106', 'frank')",
            "INSERT INTO followers (userid, username) VALUES ('106', 'frank')");
        start(1000);
        // The service clears the active flag itself once no one is left to unfollow.
        waitFor(() -> !prefs().getBoolean("auto_unfollow_is_active", true));
        assertEquals(1, count("SELECT * FROM followings"));
        assertEquals(2, counter("auto_unfollow_req"));
        assertEquals(2, counter("auto_unfollow_success_req"));
        assertEquals(0, counter("auto_unfollow_fail_req"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        ShadowNotificationManager notifications = shadowOf((NotificationManager) AppController.context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The tagged progress notification holds the final counters, and the untagged one with id
        // 0 says the run finished.
        String progress = notifications.getNotification("aun", 0).extras.getString(Notification.EXTRA_TEXT);
        assertEquals("Requests: 2\nUnfollowed: 2\nFailed: 0", progress);
        assertEquals(AppController.context.getString(R.string.auto_unfollow_finished), notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedUnfollowIsCountedAndRetriedUntilTheFlagIsCleared() throws Exception {
        // 999 is unknown to the server, so every unfollow fails, the row stays, and the next tick
        // tries it again.
        sql("INSERT INTO followings (userid, username) VALUES ('999', 'ghost')");
        start(200);
        waitFor(() -> counter("auto_unfollow_fail_req") >= 2);
        assertEquals(0, counter("auto_unfollow_success_req"));
        assertEquals(1, count("SELECT * FROM followings"));

        // Clearing the flag is what ends the retries: the service must then stop itself, still
        // without removing the row.
        prefs().edit().putBoolean("auto_unfollow_is_active", false).apply();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, count("SELECT * FROM followings"));
    }

    @Test
    public void aSecondStartWhileRunningAddsNoTicks() throws Exception {
        sql("INSERT INTO followings (userid, username) VALUES ('101', 'alice'), ('102', 'bob')");
        start(60000);
        // A second start command while the first one is running must not schedule another tick.
        service.startCommand(0, 2);
        waitFor(() -> counter("auto_unfollow_success_req") >= 1);
        // With the long interval only the first tick may run. The pause and the idle give any
        // duplicate tick a chance to show up before the request count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, counter("auto_unfollow_req"));
    }

    @Test
    public void bootBroadcastStartsTheService() {
        AppController.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver run before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceUnfollow.class.getName(), started.getComponent().getClassName());
    }
}
