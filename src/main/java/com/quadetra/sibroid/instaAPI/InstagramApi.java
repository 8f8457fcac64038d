/*
 * Forms friendship addresses from a user id and hands each one, with its HTTP method and the
 * caller's handler, to the inherited send. The one shared instance comes from getInstance. The
 * base address is read from a system property on every call, so changing the property redirects
 * later requests without a new instance.
 */
package com.quadetra.sibroid.instaAPI;

import com.quadetra.sibroid.SecureHttpApi;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The friendship calls of the API. Answers come to the handler off the main thread.
 */
public class InstagramApi extends SecureHttpApi {

    /**
     * The system property that holds the API's base address; it is read at each call.
     */
    public static final String BASE_URL_SETTING = "sibroid.api.url";
    private static final String BASE_URL = "https://i.instagram.com/api/v1/";
    private static InstagramApi instance;

    public static synchronized InstagramApi getInstance() {
        // Runs under the class lock, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new InstagramApi();
        }
        return instance;
    }

    public void Follow(String userid, ResponseHandler handler) throws InstaApiException {
        send("POST", url("friendships/create/" + userid + "/"), handler);
    }

    public void Unfollow(String userid, ResponseHandler handler) throws InstaApiException {
        send("POST", url("friendships/destroy/" + userid + "/"), handler);
    }

    public void GetFriendshipStatus(String userid, ResponseHandler handler) throws InstaApiException {
        send("GET", url("friendships/show/" + userid + "/"), handler);
    }

    private static URL url(String path) throws InstaApiException {
        try {
            // The path is resolved against the base, so the base must end in a slash. The default
            // base with 'friendships/show/101/' gives the base path followed by that text; without
            // the trailing slash, 'v1' would be replaced. A base such as 'no address' has no
            // protocol and fails here, before anything is sent.
            return new URL(new URL(System.getProperty(BASE_URL_SETTING, BASE_URL)), path);
        } catch (MalformedURLException e) {
            throw new InstaApiException(e);
        }
    }
}
