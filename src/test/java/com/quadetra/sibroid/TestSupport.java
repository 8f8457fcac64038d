/*
 * Gives tests direct access to the app's database, preferences and views, and to the local
 * InstagramServer. waitFor lets a test block while answers from other threads are delivered. Each
 * db call creates a new helper and runs createDatabase, so rows can be inserted before any screen
 * has opened the file.
 */
package com.quadetra.sibroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quadetra.sibroid.instaAPI.InstagramApi;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import instagram.InstagramServer;

/** The app's database and preferences as the screens read them, and the API replacement. */
class TestSupport {

    static SQLiteDatabase db() throws Exception {
        DataBaseHelper helper = new DataBaseHelper(AppController.context);
        // Builds the tables only if the file does not exist yet, so repeated calls keep earlier
        // rows.
        helper.createDatabase();
        return helper.getWritableDatabase();
    }

    static void sql(String... statements) throws Exception {
        SQLiteDatabase db = db();
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }

    static int count(String query) throws Exception {
        // Returns the number of rows the query matches.
        return db().rawQuery(query, null).getCount();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return AppController.context.getSharedPreferences("UserPrefs", 0);
    }

    /** Starts the replacement with its shipped accounts and points the app at it. */
    static InstagramServer startApi() throws Exception {
        InstagramServer server = new InstagramServer(0, Paths.get("stubs/api/accounts.csv"));
        // Setting the property is enough to redirect the app, since InstagramApi reads it on each
        // call.
        System.setProperty(InstagramApi.BASE_URL_SETTING, server.baseUrl());
        return server;
    }

    /** Runs the main thread until the condition holds, as answers arrive from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns without idling.
        // Otherwise the wait fails with an AssertionError after 10 seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // Idling runs tasks posted to the main looper, such as view updates posted from answer
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
