package com.quadetra.sibroid;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.magnetadservices.sdk.MagnetMobileBannerAd;
import com.magnetadservices.sdk.MagnetSDK;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists accounts in the followings table that are missing from followers, 25 rows at a time. It
 * also lets the user start or stop the ServiceUnfollow loop. The flags and counters live in the
 * "UserPrefs" preferences, which ServiceUnfollow reads too.
 */
public class ActivityUnFollowers extends AppCompatActivity {

    public ListView lstUnFollowers;
    public ArrayList<StructUsers> Users = new ArrayList<>();
    public AdapterUsers adapter;
    private String SPEED_MEDIUM = "medium speed / سرعت متوسط";
    private String SPEED_HIGH = "high speed / سرعت بالا";
    private String SPEED_LOW = "low speed / سرعت کم";
    /**
     * The array order sets the spinner positions read in the OK handler: 0 is SPEED_MEDIUM, 1 is
     * SPEED_HIGH, 2 is SPEED_LOW. Reordering it changes which delay each label gets.
     */
    private String[] Speeds = new String[]{SPEED_MEDIUM, SPEED_HIGH, SPEED_LOW};
    private SharedPreferences.Editor editor;
    private SharedPreferences shared;

    @Override
    protected void onResume() {
        super.onResume();
        // Zero animation ids turn off the transition when this screen comes back.
        overridePendingTransition(0, 0);
        // The adapters and the notification launch use AppController.currentActivity as their
        // context, so it is set again on every resume.
        AppController.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_followers);

        shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        editor = shared.edit();

        //check ads subscription and initialize magnet sdk
        if (shared.getBoolean("is_all", false) == false) {
            // Ads are only set up when "is_all" is false or not stored yet.
            MagnetSDK.initialize(getApplicationContext());
            FrameLayout adLayout = (FrameLayout) findViewById(R.id.mobileBanner);
            MagnetMobileBannerAd.create(getApplicationContext()).load("YOUR_MAGNET_AD_UNIT_ID", adLayout);
        }

        //Assign margin to toolbar than avoid auto hide of status bar
        setMargins(findViewById(R.id.toolbarUnFollowers), 0, getStatusBarHeight(), 0, 0);
        //Check that is user click on cancel auto unfollow notification or not
        Bundle bundle = getIntent().getExtras();
        // When opened from the ServiceUnfollow notification, the extras carry
        // CancelAutoUnfollow=true, so the stop dialog is offered at once.
        if (bundle != null) {
            if (bundle.getBoolean("CancelAutoUnfollow")) {
                cancelAutoUnfollowDialog();
            }
        }

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.imgAutoUnfollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check if auto unfollow is active or not and set active/deactive according to existing state
                if (shared.getBoolean("auto_unfollow_is_active", false) == true) {
                    // While the flag is true, this button only offers to stop. A new start needs
                    // the flag to be false first.
                    cancelAutoUnfollowDialog();
                } else {
                    //Make a dialog for ask user that is he want to start auto unfollowing or not
                    final Dialog dialog = new Dialog(ActivityUnFollowers.this);
                    //Remove the title
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    //Setting the dialog closable or not
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_auto_unfollow);

                    final AppCompatSpinner spnCount = (AppCompatSpinner) dialog.findViewById(R.id.spnCount);
                    //Making a spinner adapter to show auto unfollow speed
                    try {
                        ArrayAdapter<String> adapterSpeeds = new ArrayAdapter<>(ActivityUnFollowers.this, R.layout.spinner_item, Speeds);
                        adapterSpeeds.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        spnCount.setAdapter(adapterSpeeds);
                    } catch (Exception e) {
                    }

                    final TextView txtDialogOk = (TextView) dialog.findViewById(R.id.txtDialogOk);
                    final TextView txtDialogCancel = (TextView) dialog.findViewById(R.id.txtDialogCancel);

                    txtDialogCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //When user dont wants auto unfollowing, just cancel the dialog
                            dialog.cancel();
                        }
                    });

                    txtDialogOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Start auto unfollowing
                            //Set the variable to true to be sure about auto unfollow state
                            editor.putBoolean("auto_unfollow_is_active", true);
                            // 1000 stays as the default when no position matches, for example -1
                            // when nothing is selected.
                            int PerHour = 1000;
                            //Specify unfollow speed
                            if (spnCount.getSelectedItemPosition() == 0) {
                                // The stored value becomes the Timer period in milliseconds in
                                // ServiceUnfollow. Position 0 gives one unfollow attempt every 2
                                // s, position 1 every 1 s, and position 2 every 3.6 s.
                                PerHour = 2000;
                            }
                            if (spnCount.getSelectedItemPosition() == 1) {
                                PerHour = 1000;
                            }
                            if (spnCount.getSelectedItemPosition() == 2) {
                                PerHour = 3600;
                            }
                            editor.putInt("auto_unfollow_per_hour", PerHour);
                            //Reset requests counters to zero
                            editor.putInt("auto_unfollow_req", 0);
                            editor.putInt("auto_unfollow_success_req", 0);
                            editor.putInt("auto_unfollow_fail_req", 0);
                            // apply() updates the in-memory preferences at once, so the service
                            // started next already reads the new flag, period and zeroed counters.
                            editor.apply();

                            //Start auto unfollow service
                            startService(new Intent(ActivityUnFollowers.this, ServiceUnfollow.class));
                            //Show Toasts to inform user
                            AppController.Toast(ActivityUnFollowers.this, getString(R.string.auto_unfollow_started));
                            AppController.Toast(ActivityUnFollowers.this, getString(R.string.auto_unfollow_progress_hint));

                            dialog.cancel();
                        }

                    });
                    dialog.show();
                }
            }
        });


        lstUnFollowers = (ListView) findViewById(R.id.lstUnFollowers);
        adapter = new AdapterUsers(Users);
        // The adapter wraps the Users list itself. populateFromDatabase appends to that list and
        // then notifies the adapter.
        lstUnFollowers.setAdapter(adapter);

        //Get users from database than puts at end of listView at each scroll
        lstUnFollowers.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // totalItemsCount is the number of rows already shown, so it is used as the SQL
                // OFFSET for the next page.
                populateFromDatabase(totalItemsCount);
                return true;
            }
        });
        //Clean and populate data first time
        Users.clear();
        // Starts from an empty list and loads the first 25 rows at offset 0.
        populateFromDatabase(0);
    }

    /**
     * Appends up to 25 rows of followings that are not in followers, starting at totalItemsCount.
     * For example, after two pages 50 rows are shown and the next query uses OFFSET 50. SQLite
     * errors are logged, and the list stays as it was.
     */
    public void populateFromDatabase(int totalItemsCount) {
        //Getting sqlite database like this:
        DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
        // An IOException while preparing the database file is only logged, and the code still goes
        // on to open the database.
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            //Getting and storing the diff of followings and followers (UnFollowers)
            Cursor cursor = db.rawQuery("SELECT * FROM followings WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL) LIMIT 25 OFFSET " + totalItemsCount, null);
            while (cursor.moveToNext()) {
                StructUsers users = new StructUsers();
                users.id = cursor.getInt(cursor.getColumnIndex("id"));
                users.userid = cursor.getString(cursor.getColumnIndex("userid"));
                users.username = cursor.getString(cursor.getColumnIndex("username"));
                users.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                Users.add(users);
            }
            cursor.close();
            // This must run on the UI thread. Both onCreate and the scroll callback call it there.
            adapter.notifyDataSetChanged();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    /**
     * Asks for confirmation, then clears auto_unfollow_is_active and stops ServiceUnfollow.
     * Choosing cancel leaves the service running.
     */
    public void cancelAutoUnfollowDialog() {
        //Make a dialog for ask user that is he want to cancel auto unfollow or not
        final Dialog dialog = new Dialog(ActivityUnFollowers.this);
        //Remove the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Setting the dialog closable or not
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog);

        final TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);
        final TextView txtDialogOk = (TextView) dialog.findViewById(R.id.txtDialogOk);
        final TextView txtDialogCancel = (TextView) dialog.findViewById(R.id.txtDialogCancel);

        txtDialogMessage.setText(R.string.stop_auto_unfollow_question);
        txtDialogOk.setText(R.string.stop);
        txtDialogCancel.setText(R.string.keep_going);

        txtDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        txtDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel auto unfollow service
                dialog.cancel();
                //Set auto unfollow state to false
                editor.putBoolean("auto_unfollow_is_active", false);
                // The flag is cleared before stopService. A timer tick that is already queued then
                // sees false and calls stopSelf instead of unfollowing.
                editor.apply();

                //Stop service
                stopService(new Intent(ActivityUnFollowers.this, ServiceUnfollow.class));
                //Show Toasts to inform user
                AppController.Toast(ActivityUnFollowers.this, getString(R.string.auto_unfollow_stopped));
            }

        });
        dialog.show();
    }

    //Get the device status bar height
    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's status_bar_height dimension. The result stays 0 if that id is not
        // found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //Assign margin to toolbar for the sake that avoid auto hide of status bar
    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Only margin-capable layout params are changed. Any other kind leaves the view as it is.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
