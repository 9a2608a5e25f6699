/*
 * Runs one background thread that calls RemoteApi.getEvent in a loop and compares the API-name
 * list and camera status in each result with the last values seen. Only changes are posted to the
 * listener, on the main looper. start and stop are synchronized and coordinate through the
 * volatile mThread field: the loop continues only while mThread is the current thread, so stop
 * just clears the field. Posted callbacks check mThread and mListener again when they run.
 */
package com.lanrivel.gimbal.sonycamera;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls the camera's getEvent while started and reports changes to its listener on the main thread.
 */
public class CameraEventObserver {

    private final RemoteApi mRemoteApi;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread and main-thread callbacks read it, while setListener may
     * run on another thread.
     */
    private volatile ChangeListener mListener;
    /**
     * Serves both as the running flag and as the loop thread's identity check.
     */
    private volatile Thread mThread;
    /**
     * Last values seen; after start resets them, only the worker thread changes them.
     */
    private String mCameraStatus;
    private List<String> mApiList;

    public interface ChangeListener {
        void onCameraStatusChanged(String status);

        void onApiListModified(List<String> apis);
    }

    public CameraEventObserver(RemoteApi remoteApi) {
        mRemoteApi = remoteApi;
    }

    public void setListener(ChangeListener listener) {
        mListener = listener;
    }

    public synchronized void start() {
        // A second start while a thread is running does nothing.
        if (mThread != null) {
            return;
        }
        // Reset so that the first event after a restart reports both values, even if they are
        // unchanged since the previous run.
        mCameraStatus = null;
        mApiList = null;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first call is a plain request; after any success, calls long-poll with the
                // longer timeout, and a failure goes back to a plain request after a one-second
                // pause.
                boolean longPolling = false;
                // A stop followed by a new start installs a new thread, so the old one sees it is
                // no longer current and exits rather than running alongside it.
                while (mThread == Thread.currentThread()) {
                    try {
                        onEvent(mRemoteApi.getEvent(longPolling));
                        longPolling = true;
                    } catch (IOException | JSONException e) {
                        longPolling = false;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            // An interrupt during the pause ends the loop.
                            return;
                        }
                    }
                }
            }
        });
        mThread.start();
    }

    public synchronized void stop() {
        // Does not interrupt the thread, so a long-poll already in progress keeps it running until
        // that call returns or times out.
        mThread = null;
    }

    private void onEvent(JSONArray result) throws JSONException {
        // Entry 0 holds the available API names and entry 1 the camera status; an entry that is
        // missing or not an object is skipped.
        JSONObject apis = result.optJSONObject(0);
        if (apis != null && apis.has("names")) {
            JSONArray names = apis.getJSONArray("names");
            final List<String> list = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                list.add(names.getString(i));
            }
            // List.equals compares elements in order, so a reordered list counts as a change, and
            // the null left by start always differs.
            if (!list.equals(mApiList)) {
                mApiList = list;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onApiListModified(list);
                    }
                });
            }
        }
        JSONObject status = result.optJSONObject(1);
        if (status != null && status.has("cameraStatus")) {
            final String cameraStatus = status.getString("cameraStatus");
            if (!cameraStatus.equals(mCameraStatus)) {
                mCameraStatus = cameraStatus;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCameraStatusChanged(cameraStatus);
                    }
                });
            }
        }
    }

    private void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the callback runs, since stop or setListener(null) may have been
                // called after it was posted.
                if (mThread != null && mListener != null) {
                    runnable.run();
                }
            }
        });
    }
}
