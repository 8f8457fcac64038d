package com.quadetra.sibroid;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SecureHttpApi {

    /**
     * Requests run one at a time on this thread, so every answer arrives off the main thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Callback pair: OnSuccess gets the response, OnFailure gets the status, the cause and the
     * error body.
     */
    public static interface ResponseHandler {
        void OnSuccess(JSONObject response);
        void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse);
    }

    /**
     * Sends the request; a 2xx JSON body goes to OnSuccess. Any other status goes to OnFailure
     * with its JSON error body, or null, and a failure to connect or read with status 0.
     */
    protected void send(final String method, final URL url, final ResponseHandler handler) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int statusCode = 0;
                JSONObject response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(method);
                    statusCode = connection.getResponseCode();
                    if (statusCode / 100 != 2) {
                        handler.OnFailure(statusCode, new IOException(method + " " + url + ": " + statusCode), readJson(connection.getErrorStream()));
                        return;
                    }
                    response = new JSONObject(read(connection.getInputStream()));
                } catch (IOException | JSONException e) {
                    handler.OnFailure(statusCode, e, null);
                    return;
                }
                handler.OnSuccess(response);
            }
        });
    }

    private static JSONObject readJson(InputStream in) {
        try {
            return in == null ? null : new JSONObject(read(in));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
