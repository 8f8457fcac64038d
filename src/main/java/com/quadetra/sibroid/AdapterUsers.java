/*
 * Shows each StructUsers item as a row with its name, its profile picture and either a Follow or
 * an UnFollow button. The button is chosen by whether the username is in the local followings
 * table. A click sends the request through the shared InstagramApi instance, and its callbacks
 * post back through the static handler. On success the handler updates the followings table and
 * shows the opposite button; on failure it restores the same one. Tapping the picture opens the
 * profile in the Instagram app, or in any viewer of the web URL if that app is missing.
 */
package com.quadetra.sibroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quadetra.sibroid.instaAPI.InstaApiException;
import com.quadetra.sibroid.instaAPI.InstagramApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdapterUsers extends ArrayAdapter<StructUsers> {

    /**
     * Shared by every row, callbacks post their database writes and visibility changes through
     * this handler instead of running them inside the API callback.
     */
    public static Handler handler = new Handler();
    /**
     * One InstagramApi instance from getInstance serves every row.
     */
    public static InstagramApi api = InstagramApi.getInstance();

    public AdapterUsers(ArrayList<StructUsers> users) {
        super(AppController.context, R.layout.adapter_users, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final StructUsers users = getItem(position);
        ViewHolder viewHolder;
        // Only a new row is inflated, and a recycled one reuses the ViewHolder stored in its tag.
        if(convertView == null){
            convertView = AppController.inflater.inflate(R.layout.adapter_users, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.fill(this, users, position);
        return convertView;
    }

    private static class ViewHolder {
        public TextView txtUserName;
        public TextView txtUnFollow;
        public TextView txtFollow;
        public ImageView imgUserProfile;
        public ViewGroup layoutUser;

        public ViewHolder(View view){
            //set the object the UI element of adapter "view"
            imgUserProfile = (ImageView)view.findViewById(R.id.imgUserProfile);
            txtUserName = (TextView)view.findViewById(R.id.txtUserName);
            txtFollow = (TextView)view.findViewById(R.id.txtFollow);
            txtUnFollow = (TextView)view.findViewById(R.id.txtUnFollow);
            layoutUser = (ViewGroup)view.findViewById(R.id.layoutUser);
        }

        public void fill(final ArrayAdapter<StructUsers> adapter, final StructUsers users, final int position){
            DataBaseHelper dbHelper = new DataBaseHelper(AppController.context);
            try {
                dbHelper.createDatabase();
                dbHelper.openDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each fill opens its own helper, and the click listeners below capture db and use it
            // again when a request's callback runs.
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            //Hide both buttons until the following state is known
            txtFollow.setVisibility(ViewGroup.GONE);
            txtUnFollow.setVisibility(ViewGroup.GONE);

            txtUserName.setText(users.username);

            // The lookup is an exact username match: no row shows Follow, and one or more rows
            // show UnFollow.
            Cursor cursor = db.rawQuery("SELECT * FROM followings WHERE username = ?", new String[]{users.username});
            if (cursor.getCount() == 0) {
                txtFollow.setVisibility(ViewGroup.VISIBLE);
            } else {
                txtUnFollow.setVisibility(ViewGroup.VISIBLE);
            }
            cursor.close();

            // Listeners are set again on every fill and replace those left on a recycled row, so a
            // click acts on the user bound last.
            txtFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Start follow a user
                    txtFollow.setVisibility(ViewGroup.GONE);
                    // With both buttons hidden, no second request can start until a callback, or a
                    // call that could not be sent, shows a button again.
                    txtUnFollow.setVisibility(ViewGroup.GONE);
                    try {
                        // The user id, not the username, identifies the account to the API.
                        api.Follow(users.userid, new InstagramApi.ResponseHandler() {
                            @Override
                            public void OnSuccess(JSONObject response) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Storing the user with id, name and picture URL makes a
                                        // later fill of this row find the username and show
                                        // UnFollow.
                                        db.execSQL("INSERT INTO followings (userid, username, profile_pic_url) VALUES (?, ?, ?)", new Object[]{users.userid, users.username, users.profile_pic_url});
                                        txtUnFollow.setVisibility(ViewGroup.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The request failed, so the row goes back to its state
                                        // before the click.
                                        txtFollow.setVisibility(ViewGroup.VISIBLE);
                                    }
                                });
                            }
                        });
                    } catch (InstaApiException e) {
                        e.printStackTrace();
                        // The request could not be sent, so no callback will come and Follow is
                        // shown again here.
                        txtFollow.setVisibility(ViewGroup.VISIBLE);
                    }
                }
            });

            txtUnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Start unfollow a user
                    txtFollow.setVisibility(ViewGroup.GONE);
                    txtUnFollow.setVisibility(ViewGroup.GONE);
                    try {
                        // This mirrors the follow path: success removes the user from followings
                        // and shows Follow, and failure shows UnFollow again.
                        api.Unfollow(users.userid, new InstagramApi.ResponseHandler() {
                            @Override
                            public void OnSuccess(JSONObject response) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Delete user from followings database
                                        db.execSQL("DELETE FROM followings WHERE username = ?", new Object[]{users.username});
                                        // Deleting by username matches the lookup in fill, so the
                                        // next fill for this user shows Follow.
                                        txtFollow.setVisibility(ViewGroup.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtUnFollow.setVisibility(ViewGroup.VISIBLE);
                                    }
                                });
                            }
                        });
                    } catch (InstaApiException e) {
                        e.printStackTrace();
                        // The request could not be sent, so UnFollow is restored directly.
                        txtUnFollow.setVisibility(ViewGroup.VISIBLE);
                    }
                }
            });

            imgUserProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Open user profile with Instagram app
                    Uri uri = Uri.parse("http://instagram.com/_u/" + users.username);
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                    // Limiting the intent to the Instagram package makes startActivity throw
                    // ActivityNotFoundException when that app is not installed.
                    instagramIntent.setPackage("com.instagram.android");

                    try {
                        AppController.currentActivity.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        // This fallback has no package set, so any app that handles the web
                        // profile URL can open it.
                        AppController.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + users.username)));
                    }
                }
            });

            //set user profile picture
            Picasso.with(AppController.currentActivity).load(users.profile_pic_url).error(R.mipmap.user).placeholder(R.mipmap.user).into(imgUserProfile);
        }
    }
}
