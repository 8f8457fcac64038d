/*
 * Keeps the application context and a layout inflater in static fields. They are set once in
 * onCreate, which Android runs before any screen or service of the process is created, so code
 * without a context of its own can reach them. Toast shows a long toast on the context it is
 * given.
 */
package com.quadetra.sibroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * The application class. It holds the app's context and inflater for the adapters and database
 * helpers, and the screen last resumed, which each screen sets in onResume.
 */
public class AppController extends Application {

    public static Context context;
    public static LayoutInflater inflater;
    public static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
    }
}
