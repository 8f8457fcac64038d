/*
 * Preference screen that, on creation, reads account details, reload state, tier flags and
 * auto-unfollow settings from the private "UserPrefs" store into local variables, each falling
 * back to a default when its key is missing.
 */
package com.quadetra.sibroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UserPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every key below comes from the "UserPrefs" preferences, where the other screens write.
		SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
		String username = prefs.getString("username", "");
		String profile_pic_url = prefs.getString("profile_pic_url", "");
		String full_name = prefs.getString("full_name", "");
		int follower_count = prefs.getInt("follower_count", 0);
		int following_count = prefs.getInt("following_count", 0);
		Boolean isGetPosts = prefs.getBoolean("is_get_posts", false);
		Boolean isReloading = prefs.getBoolean("reloading", false);
		// Defaults to true, unlike the other flags, so a store that never recorded this key reads
		// as a first reload.
		Boolean isFirstReload = prefs.getBoolean("is_first_reload", true);
		// Both timestamps read 0 when no reload time was stored.
		long lFirstReloadTime = prefs.getLong("first_reload_time", 0);
		long lLastReloadTime = prefs.getLong("last_reload_time", 0);

		Boolean isAll = prefs.getBoolean("is_all", false);
		Boolean isBronze = prefs.getBoolean("is_bronze", false);
		Boolean isSilver = prefs.getBoolean("is_silver", false);
		Boolean isGold = prefs.getBoolean("is_gold", false);
		Boolean autoUnfollowIsActive = prefs.getBoolean("auto_unfollow_is_active", false);
		// Rate falls back to 1000 per hour when unset; the three counters below start at 0.
		int autoUnfollowPerHour = prefs.getInt("auto_unfollow_per_hour", 1000);
		int autoUnfollowReq = prefs.getInt("auto_unfollow_req", 0);
		int autoUnfollowSuccessReq = prefs.getInt("auto_unfollow_success_req", 0);
		int autoUnfollowFailReq = prefs.getInt("auto_unfollow_fail_req", 0);
	}
}
