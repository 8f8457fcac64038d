/*
 * Checks how friendship calls report failure against the local InstagramServer: an unknown user, a
 * rejected follow, a port where nothing listens, and a base address that cannot form a URL.
 * Failure records what OnFailure receives, so a test can block until it arrives and check that it
 * came off the main thread.
 */
package com.quadetra.sibroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.quadetra.sibroid.instaAPI.InstaApiException;
import com.quadetra.sibroid.instaAPI.InstagramApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import instagram.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class InstagramApiTest {

    /** Records the failure that a call ends in, and the thread it came on; a success is not recorded. */
    private static class Failure implements InstagramApi.ResponseHandler {
        /**
         * Filled by OnFailure with the status code, the error body and the calling thread, in that
         * order.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void OnSuccess(JSONObject response) {
        }

        @Override
        public synchronized void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
            got.add(statusCode);
            got.add(errorResponse);
            got.add(Thread.currentThread());
        }

        /**
         * OnFailure does not notify, so wait(100) polls every 100 ms for up to 10 seconds. Both
         * methods hold the same lock, so a failure is never read while it is half recorded.
         */
        synchronized List<Object> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (got.isEmpty() && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertNotEquals(Looper.getMainLooper().getThread(), got.get(2));
            return got;
        }
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        InstagramServer server = TestSupport.startApi();
        Failure unknown = new Failure();
        InstagramApi.getInstance().GetFriendshipStatus("999", unknown);
        Failure blocked = new Failure();
        // Both requests are sent before either one is awaited, so they are in flight together.
        InstagramApi.getInstance().Follow("105", blocked);
        assertEquals(404, unknown.await().get(0));
        assertEquals(400, blocked.await().get(0));
        assertEquals("fail", ((JSONObject) blocked.got.get(1)).getString("status"));
        server.stop();

        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(InstagramApi.BASE_URL_SETTING, "http://127.0.0.1:" + closedPort + "/");
        Failure refused = new Failure();
        InstagramApi.getInstance().Unfollow("101", refused);
        // With no HTTP answer the status code is 0 and there is no error body.
        assertEquals(0, refused.await().get(0));
        assertNull(refused.got.get(1));
    }

    @Test(expected = InstaApiException.class)
    public void aBaseAddressThatIsNoAddressIsRefused() throws Exception {
        System.setProperty(InstagramApi.BASE_URL_SETTING, "no address");
        // The exception is thrown by the call itself, before any request is made or any handler
        // runs.
        InstagramApi.getInstance().Follow("101", new Failure());
    }
}
