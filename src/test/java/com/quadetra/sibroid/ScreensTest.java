/*
 * Opens screens through Robolectric with rows and preferences set beforehand. It covers the
 * top-comments list and its not-fetched dialog, the banner that the is_all preference hides, and
 * the settings screen reached through the application-preferences action. No API server runs here.
 */
package com.quadetra.sibroid;

import static com.quadetra.sibroid.TestSupport.prefs;
import static com.quadetra.sibroid.TestSupport.sql;
import static com.quadetra.sibroid.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void topCommentsListsTheTenMostCommentedPosts() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Comment counts are (i * 5) % 12, which gives 0, 5, 10, 3, 8, 1, 6, 11, 4, 9, 2, 7
            // for i = 0 to 11, each value once. The top ten run from 11 (i = 7, with 107 likes)
            // down to 2, leaving out 0 and 1.
            sql("INSERT INTO posts (url, like_count, comment_count) VALUES (NULL, " + (100 + i) + ", " + ((i * 5) % 12) + ")");
        }
        // Without this flag the screen shows the not-fetched dialog instead, as the next test
        // checks.
        prefs().edit().putBoolean("is_get_posts", true).apply();
        Activity activity = Robolectric.buildActivity(ActivityComment.class).setup().get();
        ListView list = activity.findViewById(R.id.lstComment);
        assertEquals(10, list.getCount());
        assertEquals("11 Comment", text(list.getChildAt(0), R.id.txtCommentCount));
        assertEquals("107 Like", text(list.getChildAt(0), R.id.txtLikeCount));
        assertEquals(2, ((StructPosts) list.getItemAtPosition(9)).comment_count);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void topCommentsClosesWhenPostsAreNotFetchedYet() {
        Activity activity = Robolectric.buildActivity(ActivityComment.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.posts_not_fetched), text(dialog.getWindow().getDecorView(), R.id.txtDialogMessage));
        // Back does not close the dialog; only OK does, and OK also finishes the screen.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.txtDialogOk).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsOnEveryScreenUnlessAllIsPurchased() {
        Class<?>[] screens = {ActivityUnFollowers.class, ActivityBlockedYou.class, ActivityBlockedByYou.class, ActivityComment.class};
        for (boolean purchased : new boolean[]{false, true}) {
            // The screens are opened again after each change, so each one reads the flag fresh.
            prefs().edit().putBoolean("is_all", purchased).apply();
            for (Class<?> screen : screens) {
                Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
                // The banner container holds one child when not purchased and none when is_all is
                // set. The screen name labels a failing case.
                assertEquals(screen.getSimpleName(), purchased ? 0 : 1, ((FrameLayout) activity.findViewById(R.id.mobileBanner)).getChildCount());
            }
        }
    }

    @Test
    public void settingsOpenAsTheAppsPreferences() {
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(AppController.context.getPackageName());
        // The manifest must route the application-preferences action, limited to this package, to
        // UserPrefs.
        String name = AppController.context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(UserPrefs.class.getName(), name);
        prefs().edit().putBoolean("auto_unfollow_is_active", true).apply();
        // With auto unfollow active, the settings screen must stay open rather than finish.
        assertFalse(Robolectric.buildActivity(UserPrefs.class, intent).setup().get().isFinishing());
    }
}
