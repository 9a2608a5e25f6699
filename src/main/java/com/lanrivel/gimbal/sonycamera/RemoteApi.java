/*
 * Posts JSON-RPC requests to a TargetDevice's camera endpoint, which is the action-list URL for
 * "camera" with "/camera" appended, and returns the reply's result array. Each request carries a
 * new id from a shared counter, a params array built from the call's arguments, and version 1.0.
 * An error member in the reply is thrown as an IOException. The static read helper is also used by
 * DeviceSearcher.
 */
package com.lanrivel.gimbal.sonycamera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC calls to the camera service of a TargetDevice; each returns the call's result array.
 */
public class RemoteApi {

    private static final int TIMEOUT = 10000;
    /**
     * A longer read timeout, so that a long-polled getEvent is not cut off while it waits to
     * return.
     */
    private static final int LONG_POLLING_TIMEOUT = 40000;

    private final String mCameraUrl;
    /**
     * An AtomicInteger gives distinct ids even when calls run on several threads; the first id is
     * 1.
     */
    private final AtomicInteger mId = new AtomicInteger();

    public RemoteApi(TargetDevice device) {
        mCameraUrl = device.getActionListUrl("camera") + "/camera";
    }

    public JSONArray getAvailableApiList() throws IOException, JSONException {
        return call("getAvailableApiList", TIMEOUT);
    }

    public JSONArray startRecMode() throws IOException, JSONException {
        return call("startRecMode", TIMEOUT);
    }

    public JSONArray actTakePicture() throws IOException, JSONException {
        return call("actTakePicture", TIMEOUT);
    }

    public JSONArray getEvent(boolean longPolling) throws IOException, JSONException {
        // The flag is both the only param and the timeout choice: true sends params [true] with a
        // 40 s read timeout, and false sends [false] with 10 s.
        return call("getEvent", longPolling ? LONG_POLLING_TIMEOUT : TIMEOUT, longPolling);
    }

    private JSONArray call(String method, int timeout, Object... params) throws IOException, JSONException {
        JSONObject request = new JSONObject()
                .put("method", method)
                .put("params", new JSONArray(Arrays.asList(params)))
                .put("id", mId.incrementAndGet())
                .put("version", "1.0");
        HttpURLConnection connection = (HttpURLConnection) new URL(mCameraUrl).openConnection();
        try {
            // Connecting always uses the 10 s TIMEOUT; only the read timeout depends on the call.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(timeout);
            // Enabling output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            // An HTTP error status makes getInputStream throw an IOException before any parsing.
            JSONObject response = new JSONObject(read(connection.getInputStream()));
            if (response.has("error")) {
                throw new IOException(method + ": " + response.get("error"));
            }
            // A reply with neither an error nor a result array makes getJSONArray throw a
            // JSONException.
            return response.getJSONArray("result");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end, closes it and returns the bytes as UTF-8 text; it is
     * package-private so DeviceSearcher can use it.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding once at the end keeps a multi-byte character intact even when it spans two
        // reads.
        return out.toString("UTF-8");
    }
}
