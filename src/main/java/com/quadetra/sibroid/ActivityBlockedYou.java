/*
 * Probes users from the stored first_followers snapshot whose username is missing from the current
 * followers table. Candidates already in the followings table are skipped; each of the rest gets a
 * follow request, after which the friendship status is read back. If the status shows following or
 * a pending outgoing request, the follow is undone with unfollowUser and the user is dropped;
 * otherwise the user is added to Users. CursorCount starts at the candidate count, each finished
 * probe lowers it, and checkFinish shows the list once it reaches zero.
 */
package com.quadetra.sibroid;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.magnetadservices.sdk.MagnetMobileBannerAd;
import com.magnetadservices.sdk.MagnetSDK;
import com.quadetra.sibroid.instaAPI.InstaApiException;
import com.quadetra.sibroid.instaAPI.InstagramApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBlockedYou extends AppCompatActivity {
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private InstagramApi api = InstagramApi.getInstance();
    private ListView lstBlockedYou;
    private AdapterUsers adapter;
    private ArrayList<StructUsers> Users = new ArrayList<StructUsers>();
    /**
     * Number of probes not yet finished. It is set to the row count in getUsers and lowered once
     * per probe, sometimes synchronously during that loop for rows that checkFriendship skips.
     */
    private int CursorCount = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Turns off the transition animation and sets the static AppController.currentActivity to
        // this instance.
        overridePendingTransition(0, 0);
        AppController.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_you);

        shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        editor = shared.edit();

        // The ad is set up only while the "is_all" preference is false or unset.
        if (!shared.getBoolean("is_all", false)) {
            MagnetSDK.initialize(getApplicationContext());
            FrameLayout adLayout = (FrameLayout)findViewById(R.id.mobileBanner);
            MagnetMobileBannerAd.create(getApplicationContext()).load("YOUR_MAGNET_AD_UNIT_ID",adLayout);
        }

        // Moves the toolbar below the status bar by using the status bar height as its top margin.
        setMargins(findViewById(R.id.toolbarBlockedYou), 0, getStatusBarHeight(), 0, 0);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.imgHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(ActivityBlockedYou.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog);

                TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);
                TextView txtDialogOk = (TextView) dialog.findViewById(R.id.txtDialogOk);
                TextView txtDialogCancel = (TextView) dialog.findViewById(R.id.txtDialogCancel);

                txtDialogMessage.setText(R.string.help_blocked_you);
                txtDialogOk.setText(R.string.ok);
                // Makes the dialog a single-button message whose OK only dismisses it.
                txtDialogCancel.setVisibility(View.GONE);

                txtDialogOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        lstBlockedYou = (ListView) findViewById(R.id.lstBlockedYou);
        adapter = new AdapterUsers(Users);
        // The adapter shares the Users list that the probe callbacks fill, so checkFinish only has
        // to notify it.
        lstBlockedYou.setAdapter(adapter);

        Users.clear();
        getUsers();
    }

    public void getUsers() {
        DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor;
        try {
            // Candidates are first_followers rows whose username no longer appears in followers.
            // IS NOT NULL stops a NULL username in followers from making NOT IN match nothing.
            cursor = db.rawQuery("SELECT * FROM first_followers WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL)", null);
            CursorCount = cursor.getCount();

            // With no candidates no probe starts, so the empty list is revealed at once.
            if (CursorCount <= 0) {
                lstBlockedYou.setVisibility(View.VISIBLE);
            }
            else {
                // Each row's id, userid, username and profile_pic_url are passed by value, so the
                // callbacks do not depend on the cursor closed below.
                while (cursor.moveToNext()) {
                    checkFriendship(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("userid")),
                        cursor.getString(cursor.getColumnIndex("username")),
                        cursor.getString(cursor.getColumnIndex("profile_pic_url"))
                    );
                }
            }
            cursor.close();
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    /**
     * Opens its own helper and looks up this candidate's userid in followings. For example, if a
     * row is already there, CursorCount drops at once, and if that was the last pending probe,
     * checkFinish reveals the list while getUsers' loop is still running.
     */
    public void checkFriendship(final int id, final String userid, final String username, final String profile_pic_url) {
        DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM followings WHERE userid = ?", new String[]{String.valueOf(userid)});

        // A match means the account is already in followings, so it counts as finished without any
        // network request and is never listed.
        if (cursor.getCount() > 0) {
            CursorCount -= 1;
            checkFinish();
       }
        else {
            try {
                // The follow request is the probe; the status is read back only after it succeeds.
                api.Follow(
                        userid,
                        new InstagramApi.ResponseHandler() {
                            @Override
                            public void OnSuccess(JSONObject response) {
                                try {
                                    api.GetFriendshipStatus(
                                            userid,
                                            new InstagramApi.ResponseHandler() {
                                                @Override
                                                public void OnSuccess(JSONObject response) {
                                                    try {
                                                        // A true "following" or "outgoing_request" means the
                                                        // follow took effect or is pending, so unfollowUser
                                                        // reverses it and the user is not listed. Only when
                                                        // both are false is the user added to Users.
                                                        if (response.getBoolean("following")) {
                                                            unfollowUser(userid);
                                                            CursorCount -= 1;
                                                            checkFinish();
                                                        }
                                                        else if (response.getBoolean("outgoing_request")) {
                                                            unfollowUser(userid);
                                                            CursorCount -= 1;
                                                            checkFinish();
                                                        }
                                                        else {
                                                            StructUsers users = new StructUsers();
                                                            users.id = id;
                                                            users.userid = userid;
                                                            users.username = username;
                                                            users.profile_pic_url = profile_pic_url;
                                                            Users.add(users);

                                                            CursorCount -= 1;
                                                            checkFinish();
                                                        }
                                                    } catch (JSONException e) {
                                                        CursorCount -= 1;
                                                        checkFinish();
                                                    }
                                                }

                                                @Override
                                                public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                                                    CursorCount -= 1;
                                                    checkFinish();
                                                }
                                            }
                                    );
                                }
                                catch (InstaApiException e) {
                                    e.printStackTrace();
                                    CursorCount -= 1;
                                    checkFinish();
                                }
                            }

                            // A failed follow counts as finished and adds nothing.
                            @Override
                            public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                                CursorCount -= 1;
                                checkFinish();
                            }
                        }
                );
            }
            catch (InstaApiException e) {
                e.printStackTrace();
                CursorCount -= 1;
                checkFinish();
            }
        }
        // The cursor and helper close as soon as the requests have been started; the callbacks use
        // only the final parameters.
        cursor.close();
        dbHelper.close();
    }

    /**
     * Sends an unfollow request and ignores its result: both handlers are empty and an
     * InstaApiException is only printed, so CursorCount is not changed here.
     */
    public void unfollowUser(final String userid) {
        try {
            api.Unfollow(
                    userid,
                    new InstagramApi.ResponseHandler() {
                        @Override
                        public void OnSuccess(JSONObject response) {

                        }

                        @Override
                        public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {

                        }
                    }
            );
        }
        catch (InstaApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals and refreshes the list once CursorCount is at or below zero. Posting through
     * runOnUiThread lets it be called both from getUsers on the UI thread and from response
     * callbacks; calls made before the last probe finishes do nothing.
     */
    public void checkFinish() {
        if (CursorCount <= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lstBlockedYou.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reads the system "status_bar_height" dimension in pixels, or returns 0 when the resource is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Applies the margins only for margin-capable layout params and requests a new layout so they
     * take effect.
     */
    private void setMargins (View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
