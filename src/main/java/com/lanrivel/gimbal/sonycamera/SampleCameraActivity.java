/*
 * Drives a remote camera screen. onCreate shows the device's friendly name and stores a new
 * RemoteApi and CameraEventObserver in static fields of MyApplicationLike. A background thread
 * then fetches the available API list, starts rec mode if the camera offers it, and hands back to
 * the UI thread. There the screen is marked prepared, the shutter button is enabled if
 * "actTakePicture" is supported, and the observer is started. Observer callbacks update the status
 * text and replace the supported-API set. Lifecycle methods stop the observer when the screen is
 * paused or destroyed, and restart it on resume only after preparation.
 */
package com.lanrivel.gimbal.sonycamera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrivel.gimbal.MyApplicationLike;
import com.lanrivel.gimbal.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The remote camera screen: shows the found camera's name and status and takes pictures on it.
 */
public class SampleCameraActivity extends AppCompatActivity {

    private TextView mTextCameraStatus;
    private View mButtonTakePicture;
    /**
     * Becomes true on the UI thread only after the API list has arrived and the observer has first
     * started. onResume checks it so the observer is not started before the shared API set exists.
     */
    private boolean mPrepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_camera);
        TextView textCameraName = findViewById(R.id.text_camera_name);
        mTextCameraStatus = findViewById(R.id.text_camera_status);
        mButtonTakePicture = findViewById(R.id.button_take_picture);
        textCameraName.setText(MyApplicationLike.mTargetDevice.getFriendlyName());
        // Stays disabled until updateButton finds "actTakePicture" in the supported set.
        mButtonTakePicture.setEnabled(false);
        mButtonTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        MyApplicationLike.mRemoteApi = new RemoteApi(MyApplicationLike.mTargetDevice);
        MyApplicationLike.mCameraEventObserver = new CameraEventObserver(MyApplicationLike.mRemoteApi);
        MyApplicationLike.mCameraEventObserver.setListener(new CameraEventObserver.ChangeListener() {
            @Override
            public void onCameraStatusChanged(String status) {
                mTextCameraStatus.setText(status);
            }

            @Override
            public void onApiListModified(List<String> apis) {
                // Swaps in a new set instead of changing the old one, so a reader never sees a set
                // that is half updated.
                MyApplicationLike.mSupportedApiSet = new HashSet<>(apis);
                updateButton();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first element of the result is the array of API names.
                    JSONArray names = MyApplicationLike.mRemoteApi.getAvailableApiList().getJSONArray(0);
                    Set<String> apis = new HashSet<>();
                    for (int i = 0; i < names.length(); i++) {
                        apis.add(names.getString(i));
                    }
                    MyApplicationLike.mSupportedApiSet = apis;
                    // Rec mode is requested only when the camera lists it, before the screen is
                    // marked prepared.
                    if (apis.contains("startRecMode")) {
                        MyApplicationLike.mRemoteApi.startRecMode();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fetch can outlast the screen. Returning here keeps a destroyed
                            // activity from enabling its button and starting the observer.
                            if (isDestroyed()) {
                                return;
                            }
                            mPrepared = true;
                            updateButton();
                            MyApplicationLike.mCameraEventObserver.start();
                        }
                    });
                } catch (IOException | JSONException e) {
                    // On a network or parse failure only a toast appears. mPrepared stays false,
                    // so the button stays disabled and onResume never starts the observer.
                    showMessage(e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPrepared) {
            MyApplicationLike.mCameraEventObserver.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplicationLike.mCameraEventObserver.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplicationLike.mCameraEventObserver.stop();
    }

    private void updateButton() {
        // Called only after mSupportedApiSet has been assigned, either by the fetch thread or by
        // the observer listener.
        mButtonTakePicture.setEnabled(MyApplicationLike.mSupportedApiSet.contains("actTakePicture"));
    }

    private void takePicture() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The toast shows the first string of the first array in the reply.
                    showMessage(MyApplicationLike.mRemoteApi.actTakePicture().getJSONArray(0).getString(0));
                } catch (IOException | JSONException e) {
                    showMessage(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Callers run on worker threads, and a Toast needs a Looper thread, so the toast is posted to
     * the UI thread.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SampleCameraActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
