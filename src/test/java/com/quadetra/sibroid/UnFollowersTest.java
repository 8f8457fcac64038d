/*
 * Checks the unfollowers screen: paged listing of users in followings but not in followers, and
 * the auto-unfollow dialogs that start and stop ServiceUnfollow through preferences. It also
 * covers opening the stop dialog from a notification intent, and the follow, unfollow and profile
 * actions on a row. Only the row-action test starts the local InstagramServer, so stopApi checks
 * for null.
 */
package com.quadetra.sibroid;

import static com.quadetra.sibroid.TestSupport.count;
import static com.quadetra.sibroid.TestSupport.prefs;
import static com.quadetra.sibroid.TestSupport.sql;
import static com.quadetra.sibroid.TestSupport.text;
import static com.quadetra.sibroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import instagram.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class UnFollowersTest {

    private InstagramServer api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    private static ActivityUnFollowers open() {
        return Robolectric.buildActivity(ActivityUnFollowers.class).setup().get();
    }

    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        // setSelection makes the list scroll and call its scroll listener. Idling for a second
        // lets the next page load and the rows update before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsWhoDoesNotFollowBackPageByPage() throws Exception {
        for (int i = 0; i < 60; i++) {
            sql("INSERT INTO followings (userid, username) VALUES ('" + i + "', 'user" + i + "')");
        }
        // a follower without a username must not hide everyone from NOT IN
        sql("INSERT INTO followers (userid, username) VALUES ('0', 'user0'), ('1', 'user1'), ('2', NULL)");
        ActivityUnFollowers activity = open();
        ListView list = activity.findViewById(R.id.lstUnFollowers);
        // user0 and user1 follow back, but user2 stays listed because its follower row has no
        // username. That leaves 58 of the 60 followings, listed 25 to a page.
        assertEquals(25, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("user2", text(row, R.id.txtUserName));
        // Listed rows offer only unfollow; follow appears once a row has been unfollowed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtUnFollow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txtFollow).getVisibility());

        scrollToEnd(list);
        // Each scroll to the end asks for one more page.
        assertEquals(50, list.getCount());
        // Index k holds user k + 2, so index 49 is user51.
        assertEquals("user51", activity.Users.get(49).username);
        scrollToEnd(list);
        scrollToEnd(list);
        // The third page adds the last 8 users. A scroll at 58 rows may ask once for a further
        // page, which adds none, so the count stays at 58.
        assertEquals(58, list.getCount());
        assertEquals("user59", activity.Users.get(57).username);

        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoUnfollowStartsFromItsDialog() {
        ActivityUnFollowers activity = open();
        // Set to a nonzero value after opening, so the check below shows that starting the service
        // resets it to 0.
        prefs().edit().putInt("auto_unfollow_fail_req", 7).apply();
        activity.findViewById(R.id.imgAutoUnfollow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(3, ((AppCompatSpinner) dialog.findViewById(R.id.spnCount)).getCount());
        // Cancel closes the dialog and starts no service.
        dialog.findViewById(R.id.txtDialogCancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedService());

        activity.findViewById(R.id.imgAutoUnfollow).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((AppCompatSpinner) dialog.findViewById(R.id.spnCount)).setSelection(2);
        // OK saves the active flag and the chosen value, clears the failure counter and starts
        // ServiceUnfollow.
        dialog.findViewById(R.id.txtDialogOk).performClick();
        assertTrue(prefs().getBoolean("auto_unfollow_is_active", false));
        // Spinner index 2 stores 3600 in auto_unfollow_per_hour.
        assertEquals(3600, prefs().getInt("auto_unfollow_per_hour", 0));
        assertEquals(0, prefs().getInt("auto_unfollow_fail_req", -1));
        assertEquals(ServiceUnfollow.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void autoUnfollowStopsOnlyWhenConfirmed() {
        prefs().edit().putBoolean("auto_unfollow_is_active", true).apply();
        ActivityUnFollowers activity = open();
        activity.findViewById(R.id.imgAutoUnfollow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.stop_auto_unfollow_question), text(dialog.getWindow().getDecorView(), R.id.txtDialogMessage));
        dialog.findViewById(R.id.txtDialogCancel).performClick();
        // Cancel leaves the flag set and stops nothing; only OK clears the flag and stops
        // ServiceUnfollow.
        assertTrue(prefs().getBoolean("auto_unfollow_is_active", false));
        assertNull(shadowOf(activity).getNextStoppedService());

        activity.findViewById(R.id.imgAutoUnfollow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogOk).performClick();
        assertFalse(prefs().getBoolean("auto_unfollow_is_active", true));
        assertEquals(ServiceUnfollow.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.auto_unfollow_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationTapOpensTheStopDialog() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("CancelAutoUnfollow", true);
        // With the CancelAutoUnfollow extra, the stop question shows as soon as the screen opens.
        ActivityUnFollowers activity = Robolectric.buildActivity(ActivityUnFollowers.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.stop_auto_unfollow_question), text(dialog.getWindow().getDecorView(), R.id.txtDialogMessage));
    }

    @Test
    public void followAndUnfollowFromARow() throws Exception {
        api = TestSupport.startApi();
        // erin is an account that you block: following it again fails
        sql("INSERT INTO followings (userid, username) VALUES ('101', 'alice'), ('105', 'erin')");
        ListView list = open().findViewById(R.id.lstUnFollowers);
        View alice = list.getChildAt(0);
        View erin = list.getChildAt(1);

        // Each action updates its row only after the server answers, so the test waits for the
        // other button to appear. Unfollow removes the followings row, and follow puts it back
        // with its username.
        alice.findViewById(R.id.txtUnFollow).performClick();
        waitFor(() -> alice.findViewById(R.id.txtFollow).getVisibility() == View.VISIBLE);
        assertEquals(0, count("SELECT * FROM followings WHERE userid = '101'"));
        alice.findViewById(R.id.txtFollow).performClick();
        waitFor(() -> alice.findViewById(R.id.txtUnFollow).getVisibility() == View.VISIBLE);
        assertEquals(1, count("SELECT * FROM followings WHERE userid = '101' AND username = 'alice'"));

        erin.findViewById(R.id.txtUnFollow).performClick();
        waitFor(() -> erin.findViewById(R.id.txtFollow).getVisibility() == View.VISIBLE);
        erin.findViewById(R.id.txtFollow).performClick();
        // The follow button is already hidden right after the click, before the answer is handled
        // on the main thread. A failed follow then shows it again, leaves unfollow hidden and adds
        // no followings row.
        assertEquals(View.GONE, erin.findViewById(R.id.txtFollow).getVisibility());
        waitFor(() -> erin.findViewById(R.id.txtFollow).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, erin.findViewById(R.id.txtUnFollow).getVisibility());
        assertEquals(0, count("SELECT * FROM followings WHERE userid = '105'"));
    }

    @Test
    public void profileOpensInTheAppOrElseInABrowser() throws Exception {
        sql("INSERT INTO followings (userid, username) VALUES ('101', 'alice')");
        ActivityUnFollowers activity = open();
        View picture = ((ListView) activity.findViewById(R.id.lstUnFollowers)).getChildAt(0).findViewById(R.id.imgUserProfile);
        ShadowApplication app = shadowOf(activity.getApplication());
        picture.performClick();
        Intent intent = app.getNextStartedActivity();
        assertEquals("http://instagram.com/_u/alice", intent.getDataString());
        // The first choice is the _u profile link aimed at the Instagram app's package.
        assertEquals("com.instagram.android", intent.getPackage());

        // without the app, only a browser can open the link
        app.checkActivities(true);
        // checkActivities(true) makes starting an intent that nothing resolves fail, as on a
        // device without that app. Registering a resolver for the plain profile link lets only the
        // browser intent start.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/alice"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
        picture.performClick();
        // After the app intent fails, the click falls back to the plain profile link.
        assertEquals("http://instagram.com/alice", app.getNextStartedActivity().getDataString());
    }
}
