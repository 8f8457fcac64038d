package com.quadetra.sibroid;

import org.json.JSONObject;

public class SecureHttpApi {

    /**
     * Callback pair: OnSuccess gets the response, OnFailure gets the status, the cause and the
     * error body.
     */
    public static interface ResponseHandler {
        void OnSuccess(JSONObject response);
        void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse);
    }
}
