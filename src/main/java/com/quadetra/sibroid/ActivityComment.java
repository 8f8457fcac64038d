/*
 * Shows the ten stored posts with the most comments, read from the posts table into the Posts list
 * that backs the list view. onCreate sets up the ad and toolbar and fills the list with
 * populateFromDatabase. Then, if the "is_get_posts" preference is false, it shows a dialog that
 * can only be closed with OK, and OK also closes the activity.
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

import java.io.IOException;
import java.util.ArrayList;

public class ActivityComment extends AppCompatActivity {
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    public ListView lstComment;
    public AdapterPosts adapter;
    public ArrayList<StructPosts> Posts = new ArrayList<StructPosts>();

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        // Turns off the transition animation and sets the static AppController.currentActivity to
        // this instance.
        AppController.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        editor = shared.edit();

        // The banner ad is loaded only while the "is_all" preference is false or unset.
        if (!shared.getBoolean("is_all", false)) {
            MagnetSDK.initialize(getApplicationContext());
            FrameLayout adLayout = (FrameLayout)findViewById(R.id.mobileBanner);
            MagnetMobileBannerAd.create(getApplicationContext()).load("YOUR_MAGNET_AD_UNIT_ID",adLayout);
        }

        // Offsets the toolbar by the status bar height so it is not drawn under the status bar.
        setMargins(findViewById(R.id.toolbarComment), 0, getStatusBarHeight(), 0, 0);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lstComment = (ListView) findViewById(R.id.lstComment);
        adapter = new AdapterPosts(Posts);
        lstComment.setAdapter(adapter);

        // The database read runs before the preference check, so the list is filled even when the
        // dialog then ends the activity.
        populateFromDatabase();

        if (!shared.getBoolean("is_get_posts", false)) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog is not cancelable, so the back key or a tap outside cannot close it; OK
            // both dismisses it and finishes the activity.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog);

            TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);
            TextView txtDialogOk = (TextView) dialog.findViewById(R.id.txtDialogOk);
            TextView txtDialogCancel = (TextView) dialog.findViewById(R.id.txtDialogCancel);

            txtDialogMessage.setText(R.string.posts_not_fetched);
            txtDialogOk.setText(R.string.ok);
            txtDialogCancel.setVisibility(View.GONE);

            txtDialogOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    finish();
                }
            });

            dialog.show();
        }
    }

    public void populateFromDatabase() {
        DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        try {
            // Rows are sorted by comment_count in descending order and capped at 10, so 3 stored
            // posts all appear, while 25 show only the top ten.
            cursor = db.rawQuery("SELECT * FROM posts ORDER BY comment_count DESC LIMIT 10", null);
            while (cursor.moveToNext()) {
                StructPosts post = new StructPosts();
                post.id = cursor.getInt(cursor.getColumnIndex("id"));
                post.url = cursor.getString(cursor.getColumnIndex("url"));
                post.comment_count = cursor.getInt(cursor.getColumnIndex("comment_count"));
                post.like_count = cursor.getInt(cursor.getColumnIndex("like_count"));

                Posts.add(post);
            }
            cursor.close();
            // The adapter is notified once, after every row has been added.
            adapter.notifyDataSetChanged();
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    /**
     * Returns the system status bar height in pixels, or 0 if the "status_bar_height" resource is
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
     * Sets the margins only when the layout params support them, then requests a layout so they
     * apply.
     */
    private void setMargins (View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
