/*
 * Lists users from a stored snapshot of followings whose username no longer appears in the current
 * followings table, then asks the Instagram API whether the account is blocking each one, and
 * shows only those. onCreate sets up the ad, toolbar, back and help buttons, binds the adapter to
 * the Users list, then calls getUsers. getUsers sets CursorCount to the number of candidate rows
 * and starts one checkFriendship request per row. Each outcome of a request lowers the count by
 * one, and the list is made visible and refreshed once it reaches zero.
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

public class ActivityBlockedByYou extends AppCompatActivity {
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private InstagramApi api = InstagramApi.getInstance();
    private ListView lstBlockedByYou;
    private AdapterUsers adapter;
    private ArrayList<StructUsers> Users = new ArrayList<StructUsers>();
    /**
     * Number of friendship requests not yet finished. It is set from the query's row count and
     * lowered by each callback or failed call, so the list appears only after the last one.
     */
    private int CursorCount = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Passing 0, 0 turns off the transition animation, and the static
        // AppController.currentActivity is set to this instance each time the activity comes to
        // the front.
        overridePendingTransition(0, 0);
        AppController.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_by_you);

        shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        editor = shared.edit();

        // The banner ad is initialized and loaded only while the "is_all" preference is false,
        // which is also its value when unset.
        if (!shared.getBoolean("is_all", false)) {
            MagnetSDK.initialize(getApplicationContext());
            FrameLayout adLayout = (FrameLayout)findViewById(R.id.mobileBanner);
            MagnetMobileBannerAd.create(getApplicationContext()).load("YOUR_MAGNET_AD_UNIT_ID",adLayout);
        }

        // Pushes the toolbar down by the status bar height so it sits below the status bar; with a
        // 72 px status bar the top margin becomes 72 and the other margins stay 0.
        setMargins(findViewById(R.id.toolbarBlockedByYou), 0, getStatusBarHeight(), 0, 0);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.imgHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(ActivityBlockedByYou.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                // Reuses the shared dialog layout as a one-button message: the cancel button is
                // hidden and OK only dismisses the dialog.
                dialog.setContentView(R.layout.dialog);

                TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);
                TextView txtDialogOk = (TextView) dialog.findViewById(R.id.txtDialogOk);
                TextView txtDialogCancel = (TextView) dialog.findViewById(R.id.txtDialogCancel);

                txtDialogMessage.setText(R.string.help_blocked_by_you);
                txtDialogOk.setText(R.string.ok);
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

        lstBlockedByYou = (ListView) findViewById(R.id.lstBlockedByYou);
        adapter = new AdapterUsers(Users);
        // The adapter is built on the same Users list that the callbacks append to, so
        // notifyDataSetChanged alone is enough to show new entries.
        lstBlockedByYou.setAdapter(adapter);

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
            // Candidates are first_followings rows whose username is absent from followings. The
            // IS NOT NULL filter matters because NOT IN against a subquery that contains a NULL
            // matches no rows at all.
            cursor = db.rawQuery("SELECT * FROM first_followings WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL)", null);
            CursorCount = cursor.getCount();

            // With no candidates no request is sent, so the empty list is revealed here; otherwise
            // each row starts one checkFriendship call, e.g. 4 rows set CursorCount to 4 and send
            // 4 requests.
            if (CursorCount <= 0) {
                lstBlockedByYou.setVisibility(View.VISIBLE);
            }
            else {
                while (cursor.moveToNext()) {
                    checkFriendship(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("userid")),
                        cursor.getString(cursor.getColumnIndex("username")),
                        cursor.getString(cursor.getColumnIndex("profile_pic_url"))
                    );
                }
            }
            // The row values are passed into checkFriendship as final parameters, so the callbacks
            // never read this cursor after it is closed.
            cursor.close();
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    /**
     * Sends one friendship status request for userid and adds the user to Users only when the
     * response field "blocking" is true. A success, a JSON error, a failure callback and a thrown
     * InstaApiException each lower CursorCount by one. For example, with CursorCount at 2, the
     * first reply makes it 1 and nothing is shown; the second makes it 0 and the list appears with
     * whatever users were added.
     */
    public void checkFriendship(final int id, final String userid, final String username, final String profile_pic_url) {
        try {
            api.GetFriendshipStatus(
                userid,
                new InstagramApi.ResponseHandler() {
                    @Override
                    public void OnSuccess(JSONObject response) {
                        try {
                            if (response.getBoolean("blocking")) {
                                StructUsers users = new StructUsers();
                                users.id = id;
                                users.userid = userid;
                                users.username = username;
                                users.profile_pic_url = profile_pic_url;
                                Users.add(users);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CursorCount -= 1;

                        if (CursorCount <= 0) {
                            // The view update is posted with runOnUiThread because views must be
                            // changed on the UI thread, and this code does not fix which thread
                            // runs the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lstBlockedByYou.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                        CursorCount -= 1;

                        if (CursorCount <= 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lstBlockedByYou.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            );
        }
        catch (InstaApiException e) {
            // This path runs inside getUsers' loop, which is called from onCreate on the UI
            // thread, so it changes the views directly.
            e.printStackTrace();
            CursorCount -= 1;
            if (CursorCount <= 0) {
                lstBlockedByYou.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up Android's own "status_bar_height" dimension by name. getIdentifier returns 0 when
     * there is no such resource, and in that case the result stays 0 and no margin is added.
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
     * Changes the margins only when the view's layout params support margins; otherwise the call
     * does nothing. requestLayout makes the new margins take effect.
     */
    private void setMargins (View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
