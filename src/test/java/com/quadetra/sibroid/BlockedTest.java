/*
 * Checks the two blocked screens against the local InstagramServer loaded with the shipped
 * accounts. Rows put into the follower tables decide which users each screen checks, and each test
 * waits on the main thread until the screen shows its list. status then asks the server directly
 * to see what the screens' requests left behind. One test points the API at an unusable address to
 * show that the lists still appear.
 */
package com.quadetra.sibroid;

import static com.quadetra.sibroid.TestSupport.sql;
import static com.quadetra.sibroid.TestSupport.text;
import static com.quadetra.sibroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.quadetra.sibroid.instaAPI.InstagramApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import instagram.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class BlockedTest {

    private InstagramServer api;

    @Before
    public void startApi() throws Exception {
        // Runs before every test, so each test sets the API address again even if an earlier test
        // replaced it.
        api = TestSupport.startApi();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** The names listed once the list shows. */
    private static List<String> listed(Activity activity, int listId) throws Exception {
        ListView list = activity.findViewById(listId);
        // Visibility is taken as the sign that the screen has finished checking. Items are read
        // through the adapter, so rows that are off screen count too.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((StructUsers) list.getItemAtPosition(i)).username);
        }
        return names;
    }

    private static JSONObject status(String userid) throws Exception {
        // The answer arrives on another thread, so it is passed back through an AtomicReference. A
        // failure leaves it null, and waitFor then ends with a timeout.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        InstagramApi.getInstance().GetFriendshipStatus(userid, new InstagramApi.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject response) {
                answer.set(response);
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void blockedYouListsWhomAFollowCannotReach() throws Exception {
        // carol is private, dave blocks you, frank is public, 999 is unknown to the API
        sql("INSERT INTO first_followers (userid, username) VALUES ('101', 'alice'), ('102', 'bob'), ('103', 'carol'), ('104', 'dave'), ('106', 'frank'), ('999', 'ghost')",
            "INSERT INTO followings (userid, username) VALUES ('101', 'alice')",
            "INSERT INTO followers (userid, username) VALUES ('102', 'bob')");
        Activity activity = Robolectric.buildActivity(ActivityBlockedYou.class).setup().get();
        // 101 also appears in followings and 102 in followers. Of the rest only 104 must be
        // listed, so the private 103, the public 106 and the unknown 999 are all left out.
        assertEquals(List.of("dave"), listed(activity, R.id.lstBlockedYou));
        // After the screen has run, the server must show no follow of 106 and no pending request
        // to 103, while 101 stays followed.
        assertFalse(status("106").getBoolean("following"));
        assertFalse(status("103").getBoolean("outgoing_request"));
        assertTrue(status("101").getBoolean("following"));
    }

    @Test
    public void blockedByYouListsWhomYouBlock() throws Exception {
        sql("INSERT INTO first_followings (userid, username) VALUES ('101', 'alice'), ('105', 'erin'), ('106', 'frank'), ('999', 'ghost')",
            "INSERT INTO followings (userid, username) VALUES ('101', 'alice'), ('107', NULL)");
        Activity activity = Robolectric.buildActivity(ActivityBlockedByYou.class).setup().get();
        // Only 105 must be listed: 101 is still in followings, 106 and 999 are left out, and the
        // followings row with a NULL username must not empty the list.
        assertEquals(List.of("erin"), listed(activity, R.id.lstBlockedByYou));
    }

    @Test
    public void listsStillShowWhenTheApiAddressIsRefused() throws Exception {
        // With this address every request fails while its URL is formed, and both screens must
        // still show their lists, empty.
        System.setProperty(InstagramApi.BASE_URL_SETTING, "no address");
        sql("INSERT INTO first_followers (userid, username) VALUES ('104', 'dave')",
            "INSERT INTO first_followings (userid, username) VALUES ('105', 'erin')");
        assertEquals(List.of(), listed(Robolectric.buildActivity(ActivityBlockedYou.class).setup().get(), R.id.lstBlockedYou));
        assertEquals(List.of(), listed(Robolectric.buildActivity(ActivityBlockedByYou.class).setup().get(), R.id.lstBlockedByYou));
    }

    @Test
    public void withNoCandidatesTheListShowsAtOnceBesideItsHelp() {
        Activity[] screens = {Robolectric.buildActivity(ActivityBlockedYou.class).setup().get(), Robolectric.buildActivity(ActivityBlockedByYou.class).setup().get()};
        int[] lists = {R.id.lstBlockedYou, R.id.lstBlockedByYou};
        int[] helps = {R.string.help_blocked_you, R.string.help_blocked_by_you};
        for (int i = 0; i < 2; i++) {
            // With no rows at all the list is visible at once, without waiting for any answer.
            assertEquals(View.VISIBLE, screens[i].findViewById(lists[i]).getVisibility());
            // Each screen's help button opens a dialog with that screen's own help text, and OK
            // closes it.
            screens[i].findViewById(R.id.imgHelp).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(screens[i].getString(helps[i]), text(dialog.getWindow().getDecorView(), R.id.txtDialogMessage));
            dialog.findViewById(R.id.txtDialogOk).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
