/*
 * Firmware update screen. It shows the versions and changelogs held by NetworkService, redraws
 * them whenever the service reports a changelog, and on start downloads the firmware through
 * NetworkService and hands the file to BluetoothLeService. The updating flag stays set from the
 * start click until showResult, and keeps the start button disabled in between. onDestroyView
 * clears both NetworkService listeners before unbinding the views. All progress and results are
 * drawn through showProgress and showResult.
 */
package com.lanrivel.gimbal.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.NetworkService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.download.CameraMessage;
import com.lanrivel.gimbal.update.FirmwareDownloadListener;
import com.lanrivel.gimbal.update.UpdateListener;
import com.lanrivel.gimbal.update.UpdateListener2;

import java.io.File;

/** Shows the gimbal's firmware and BLE versions with their changelogs, and runs the firmware update. */
public class UpdateCheckFragment extends Fragment {

    @BindView(R.id.linear_loading)
    LinearLayout mLayoutLoading;
    @BindView(R.id.text_fw_version)
    TextView mTextFwVersion;
    @BindView(R.id.text_fw_log)
    TextView mTextFwLog;
    @BindView(R.id.text_ota_version)
    TextView mTextOtaVersion;
    @BindView(R.id.text_ota_log)
    TextView mTextOtaLog;
    @BindView(R.id.button_start)
    Button mButtonStart;
    @BindView(R.id.text_fw_tip)
    TextView mTextFwTip;
    @BindView(R.id.text_ota_tip)
    TextView mTextOtaTip;

    /**
     * These two views are looked up with findViewById rather than ButterKnife, right after bind in
     * onCreateView.
     */
    private ProgressBar mProgressUpdate;
    private TextView mTextUpdateState;
    /**
     * Kept so that onDestroyView can release the ButterKnife bindings.
     */
    private Unbinder unbinder;
    /**
     * Set from the start click until showResult; while it is true, showVersions keeps the start
     * button disabled even if device info arrives.
     */
    private boolean updating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_check, container, false);
        unbinder = ButterKnife.bind(this, view);
        mProgressUpdate = view.findViewById(R.id.progress_update);
        mTextUpdateState = view.findViewById(R.id.text_update_state);

        // Either changelog callback redraws the whole screen from the service's current state.
        NetworkService.getInstance().setUpdateListener(new UpdateListener() {
            @Override
            public void onBleChangelog() {
                showVersions();
            }

            @Override
            public void onFirmwareChangelog() {
                showVersions();
            }
        });
        // Draws the current state at once, so info the service already has appears without waiting
        // for a callback.
        showVersions();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both listeners before unbinding stops NetworkService from calling into views
        // that are about to be released.
        NetworkService.getInstance().setUpdateListener(null);
        NetworkService.getInstance().setFirmwareDownloadListener(null);
        unbinder.unbind();
    }

    @OnClick(R.id.button_start)
    public void onClickStart() {
        // Set first, so a changelog callback during the download cannot enable the button again.
        updating = true;
        mButtonStart.setEnabled(false);
        showProgress(R.string.fw_downloading, 0);

        NetworkService.getInstance().setFirmwareDownloadListener(new FirmwareDownloadListener() {
            @Override
            public void onProgress(float progress) {
                // progress is a fraction: 0.427 times 100 gives 42.7, which is truncated to 42.
                showProgress(R.string.fw_downloading, (int) (progress * 100));
            }

            @Override
            public void onDownloadFailed() {
                showResult(R.string.fw_download_failed);
            }

            @Override
            public void onDownloaded(File file) {
                showProgress(R.string.fw_updating, 0);
                // Each update gets a new FirmwareUpdateListener, whose callbacks are passed to the
                // UI thread before they touch views.
                BluetoothLeService.getInstance().startFirmwareUpdate(file, new FirmwareUpdateListener());
            }
        });
        // The listener is registered before the download starts, so even early callbacks reach it.
        NetworkService.getInstance().downloadFirmware();
    }

    private void showVersions() {
        NetworkService service = NetworkService.getInstance();
        boolean available = service.isDeviceInfoAvailable();
        // Loading means connected over BLE but no device info yet. Example: not available and
        // connected shows the spinner and hides the tips; not available and disconnected shows the
        // tips instead; available hides both and fills in the texts.
        boolean loading = !available && BluetoothLeService.getInstance().isConnected();

        mLayoutLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        mTextFwTip.setVisibility(available || loading ? View.GONE : View.VISIBLE);
        mTextOtaTip.setVisibility(available || loading ? View.GONE : View.VISIBLE);
        mTextFwVersion.setText(available ? service.getFirmwareVersionText() : "");
        mTextFwLog.setText(available ? service.getFirmwareChangelog() : "");
        mTextOtaVersion.setText(available ? service.getBleVersionText() : "");
        mTextOtaLog.setText(available ? service.getBleChangelog() : "");
        mButtonStart.setEnabled(available && !updating);
    }

    private void showProgress(int textId, int progress) {
        mProgressUpdate.setVisibility(View.VISIBLE);
        mProgressUpdate.setProgress(progress);
        // The progress is also the format argument, so 42 fills the string's placeholder.
        mTextUpdateState.setText(getString(textId, progress));
    }

    /**
     * Ends an update attempt, whether it succeeded or failed; the button is enabled again only if
     * device info is still available.
     */
    private void showResult(int textId) {
        updating = false;
        mProgressUpdate.setVisibility(View.GONE);
        mTextUpdateState.setText(textId);
        mButtonStart.setEnabled(NetworkService.getInstance().isDeviceInfoAvailable());
    }

    /**
     * Runs the action on the UI thread only if the view still exists when it runs, because getView
     * returns null after onDestroyView.
     */
    private void runOnUiThread(final Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        action.run();
                    }
                }
            });
        }
    }

    /**
     * Receives BluetoothLeService's firmware update callbacks, and sends each one through
     * runOnUiThread before it touches views.
     */
    private class FirmwareUpdateListener implements UpdateListener2 {

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(R.string.fw_updating, progress);
                }
            });
        }

        @Override
        public void onUpdateFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showResult(R.string.fw_update_finished);
                }
            });
        }

        @Override
        public void onUpdateError(final CameraMessage.UpdateResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UPDATE_NO_MATCH has its own message; any other result, of which
                    // UPDATE_TEST_ERR is the only other value, gets the test-error text.
                    showResult(result == CameraMessage.UpdateResult.UPDATE_NO_MATCH ? R.string.fw_update_no_match : R.string.fw_update_test_err);
                }
            });
        }
    }
}
