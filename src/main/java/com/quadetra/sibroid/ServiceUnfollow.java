/*
 * Unfollows accounts that appear in the local followings table but not in followers, one per timer
 * tick, until none remain or auto unfollow is switched off. The first onStartCommand schedules a
 * fixed-rate Timer. Each tick posts its work to the handler, reads auto_unfollow_is_active, and
 * then either passes the first matching row to unfollowUser or stops the service. unfollowUser
 * keeps three counters in UserPrefs and refreshes a tagged progress notification after each send
 * and each result. notifyFinish posts a separate notification when no account is left.
 */
package com.quadetra.sibroid;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quadetra.sibroid.instaAPI.InstaApiException;
import com.quadetra.sibroid.instaAPI.InstagramApi;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ServiceUnfollow extends Service {

    /**
     * One Timer per service instance, cancelled in onDestroy. Only the first onStartCommand
     * schedules it, so a start while the service runs adds no second schedule.
     */
    Timer timer = new Timer();
    /**
     * This guards the schedule below. It belongs to one instance, so a service created again after
     * stopping schedules anew.
     */
    boolean scheduled = false;
    public static InstagramApi api = InstagramApi.getInstance();
    /**
     * Timer ticks run on the Timer's own thread, and posting through this handler moves the
     * database and notification work to the handler's thread.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later starts, such as from MyBrodcast or the activity, return here and leave the running
        // schedule as it is.
        if (scheduled) {
            return START_STICKY;
        }
        scheduled = true;
        // The period is read once, in milliseconds. For example, medium speed stores 2000, so the
        // first tick runs at once and the next every 2000 ms. A later change of the preference
        // only applies when a new instance schedules.
        final SharedPreferences shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        final SharedPreferences.Editor editor = shared.edit();

        //Define a repeating task with parameters got from ActivityUnFollowers
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Check is Auto unfollow enable/disable
                        if (shared.getBoolean("auto_unfollow_is_active", false) == true) {
                            // A new helper is created for each tick and closed at the end of this
                            // runnable.
                            DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
                            try {
                                dbHelper.createDatabase();
                                dbHelper.openDatabase();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            //get followings that don't follow back
                            Cursor cursor = db.rawQuery("SELECT * FROM followings WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL)", null);
                            // Only the first matching row is used, so each tick sends at most one
                            // unfollow request.
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                // unfollowUser sends this userid and later deletes the row by it.
                                String userid = cursor.getString(cursor.getColumnIndex("userid"));
                                //start unfollowing user with id
                                unfollowUser(userid);
                            } else {
                                //inform user process finished
                                editor.putBoolean("auto_unfollow_is_active", false);
                                // With the flag cleared, a later start of the service stops at its
                                // first tick.
                                editor.apply();
                                notifyFinish();
                                // stopSelf leads to onDestroy, which cancels the timer and the
                                // progress notification but not the finish notification.
                                stopSelf();
                            }
                            cursor.close();
                            dbHelper.close();
                        } else {
                            //stop service
                            stopSelf();
                        }
                    }
                });
            }
        }, 0, shared.getInt("auto_unfollow_per_hour", 1000));
        // START_STICKY lets the system create the service again if its process is killed, and the
        // new instance schedules from the stored preferences.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks of this instance's Timer.
        timer.cancel();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the progress notification that notifyUser posts under tag aun and id 0.
        notificationManager.cancel("aun", 0);
    }

    public void unfollowUser(final String userid) {
        final SharedPreferences shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        final SharedPreferences.Editor editor = shared.edit();

        //Make a request counter
        editor.putInt("auto_unfollow_req", shared.getInt("auto_unfollow_req", 0) + 1);
        // The sent counter rises before the request, so a request that throws counts as sent with
        // neither a success nor a failure.
        editor.apply();

        // Posted rather than called, the notification updates after the current tick's runnable
        // finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyUser();
            }
        });

        DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This db stays open until the callback or the catch below closes it.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Send unfollow request to Instagram
        try {
            api.Unfollow(userid, new InstagramApi.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject response) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Deleting by userid removes the account from the tick query, so the
                            // next tick moves on. After a failure the row stays and can be picked
                            // again.
                            db.execSQL("DELETE FROM followings WHERE userid = ?", new Object[]{userid});
                            db.close();
                            editor.putInt("auto_unfollow_success_req", shared.getInt("auto_unfollow_success_req", 0) + 1);
                            editor.apply();
                            notifyUser();
                        }
                    });
                }

                @Override
                public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure only raises the failure counter, and the followings row is
                            // kept.
                            db.close();
                            editor.putInt("auto_unfollow_fail_req", shared.getInt("auto_unfollow_fail_req", 0) + 1);
                            editor.apply();
                            notifyUser();
                        }
                    });
                }
            });
        } catch (InstaApiException e) {
            e.printStackTrace();
            // No callback will run, so the db is closed here.
            db.close();
        }
    }

    public void notifyFinish() {
        String message = getString(R.string.auto_unfollow_finished);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
            setSmallIcon(R.mipmap.ic_account_multiple_minus_white_24dp).
            setContentTitle(getString(R.string.auto_unfollow)).
            setStyle(new NotificationCompat.BigTextStyle().bigText(message)).
            setContentText(message).
            setOngoing(false).
            setAutoCancel(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posted with id 0 and no tag, this notification is separate from the progress one and
        // stays after onDestroy cancels that one.
        mNotificationManager.notify(0, mBuilder.build());
    }

    public void notifyUser() {
        final SharedPreferences shared = getSharedPreferences("UserPrefs", MODE_PRIVATE);

        // For example, counters 5, 4 and 1 give three lines, each a label string followed by its
        // count.
        String message = getString(R.string.requests_sent) + " " + shared.getInt("auto_unfollow_req", 0) + "\n" +
            getString(R.string.requests_succeeded)  + " " + shared.getInt("auto_unfollow_success_req", 0) + "\n" +
            getString(R.string.requests_failed) + " " + shared.getInt("auto_unfollow_fail_req", 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
            setSmallIcon(R.mipmap.ic_account_multiple_minus_white_24dp).
            setContentTitle(getString(R.string.auto_unfollow)).
            setStyle(new NotificationCompat.BigTextStyle().bigText(message)).
            setContentText(message).
            setOngoing(false).
            setAutoCancel(false);

        Intent resultIntent = new Intent(this, ActivityUnFollowers.class);
        // ActivityUnFollowers reads this extra in onCreate and opens its stop dialog, so tapping
        // the notification offers to cancel auto unfollow.
        resultIntent.putExtra("CancelAutoUnfollow", true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Using tag aun with id 0 makes each call replace the previous progress notification
        // instead of adding another.
        mNotificationManager.notify("aun", 0, mBuilder.build());
    }
}
