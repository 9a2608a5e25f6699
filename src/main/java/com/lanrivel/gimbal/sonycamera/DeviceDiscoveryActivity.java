/*
 * Lists nearby Wi-Fi networks whose SSID starts with "DIRECT-" and lets the user join one, reusing
 * a saved configuration or asking for a password. A network can also be joined from a scanned QR
 * code. Once a camera is found, the screen opens SampleCameraActivity and finishes. A broadcast
 * receiver, registered only between onResume and onPause, drives the flow: Wi-Fi turning on starts
 * a scan, scan results fill ssidList, and a connected network state starts the camera search.
 * ssidList backs the adapter, so each change to it must be followed by notifyDataSetChanged.
 */
package com.lanrivel.gimbal.sonycamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanrivel.gimbal.MyApplicationLike;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.wifi.WifiPasswordDialog;
import com.lanrivel.gimbal.util.ActivityLauncher;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryActivity extends AppCompatActivity {
	@BindView(R.id.list_wifi)
	ListView mListViewWifi;
	private ArrayList<String> ssidList = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private WifiManager wifiManager;

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This case handles Wi-Fi that onCreate switched on: the scan starts only once the
			// radio reports enabled.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
					case WifiManager.WIFI_STATE_ENABLED: {
						wifiManager.startScan();
						break;
					}
					default:
						break;
				}
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				// Each result goes through addScanResult, which filters and deduplicates, so
				// repeated scans do not grow the list.
				List<ScanResult> scanResults = wifiManager.getScanResults();
				for (ScanResult scanResult : scanResults) {
					addScanResult(scanResult.SSID);
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// CONNECTED starts the camera search; CONNECTING only shows a toast.
				if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
					connectToCamera();
				} else if (NetworkInfo.State.CONNECTING.equals(networkInfo.getState())) {
					Toast.makeText(DeviceDiscoveryActivity.this, getString(R.string.connect_connecting), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sony_discovery);
		ButterKnife.bind(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ssidList);
		mListViewWifi.setAdapter(adapter);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// If Wi-Fi is off, it is switched on here and the scan waits for the receiver. If Wi-Fi is
		// on, getSSID returns the SSID in quotes, so the prefix check includes the leading quote.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo.getSSID().startsWith("\"DIRECT-")) {
				connectToCamera();
			} else {
				wifiManager.startScan();
			}
		}
		mListViewWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes ssidList directly because that list backs the adapter.
				final String ssid = ssidList.get(position);
				// enableNetwork with true also disables the other configured networks, steering
				// the device onto the chosen camera network.
				if (isNetworkSaved(ssid)) {
					int networkId = findNetworkId(ssid);
					wifiManager.enableNetwork(networkId, true);
				} else {
					WifiPasswordDialog dialog = new WifiPasswordDialog(DeviceDiscoveryActivity.this, new WifiPasswordDialog.OnPasswordListener() {
						@Override
						public void onConfirm(String password) {
							int networkId = addNetwork(ssid, password);
							wifiManager.enableNetwork(networkId, true);
						}

						@Override
						public void onCancel() {

						}
					});
					dialog.show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps these calls paired; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(wifiReceiver);
	}

	@OnClick(R.id.bt_qrc)
	public void onClick() {
		Intent intent = new Intent(this, CaptureActivity.class);
		// Request code 0 is the value onActivityResult matches.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 处理二维码扫描结果
		 */
		if (requestCode == 0) {
			if (null != data) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}
				// result_type 1 carries a result_string that is parsed; 2 shows a toast; any other
				// value is ignored.
				if (bundle.getInt("result_type") == 1) {
					String result = bundle.getString("result_string");
					if (result != null) {
						// The string is split on ";" and each field is tested for "P:", then "S:",
						// then "C:", so the first marker found wins. For example,
						// "S:X:abc;P:pw;C:12" gives ssid "abc", password "pw" and pinCode "12",
						// and the name becomes "DIRECT-abc:12".
						String[] fields = result.split(";");
						String password = "";
						String pinCode = "";
						String ssid = "";
						for (String field : fields) {
							if (field.contains("P:")) {
								String[] pieces = field.split(":");
								password = pieces[1];
							} else if (field.contains("S:")) {
								String[] pieces = field.split(":");
								ssid = pieces[2];
							} else if (field.contains("C:")) {
								String[] pieces = field.split(":");
								pinCode = pieces[1];
							}
						}
						ssid = "DIRECT-" + ssid + ":" + pinCode;
						// Uses the same saved-or-new choice as a list click, but with the password
						// from the code instead of a dialog.
						if (isNetworkSaved(ssid)) {
							int networkId = findNetworkId(ssid);
							wifiManager.enableNetwork(networkId, true);
						} else {
							int networkId = addNetwork(ssid, password);
							wifiManager.enableNetwork(networkId, true);
						}
					}

				} else if (bundle.getInt("result_type") == 2) {
					Toast.makeText(DeviceDiscoveryActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Scans saved configurations for a quoted match; findNetworkId repeats the same loop to return
	 * the id.
	 */
	private boolean isNetworkSaved(String ssid) {
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration configuration : configurations) {
			if (configuration.SSID.equals("\"" + ssid + "\"")) {
				return true;
			}
		}
		return false;
	}

	private int findNetworkId(String ssid) {
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration configuration : configurations) {
			// Saved SSIDs are stored in quotes
			if (configuration.SSID.equals("\"" + ssid + "\"")) {
				return configuration.networkId;
			}
		}
		// Returns -1 when no saved configuration matches.
		return -1;
	}

	private int addNetwork(String ssid, String password) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = "\"" + ssid + "\"";
		// A quoted preSharedKey is read as a passphrase, not as a hex key.
		wifiConfig.preSharedKey = "\"" + password + "\"";
		wifiConfig.hiddenSSID = false;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		// WifiManager.addNetwork returns the new network id, or -1 if the system rejects the
		// configuration.
		int netId = wifiManager.addNetwork(wifiConfig);
		return netId;
	}

	private void addScanResult(String ssid) {
		// ScanResult.SSID has no quotes, so the prefix is checked bare here, unlike in onCreate.
		if (ssid.startsWith("DIRECT-")) {
			if (!ssidList.contains(ssid)) {
				ssidList.add(ssid);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void connectToCamera() {
		// A found device is stored in MyApplicationLike.mTargetDevice, the camera screen opens and
		// this activity finishes. The finished and failed callbacks do nothing.
		new DeviceSearcher().search(new DeviceSearcher.SearchListener()
		{
			@Override
			public void onDeviceFound(TargetDevice dev)
			{
				MyApplicationLike.mTargetDevice = dev;
				Intent cameraIntent = new Intent(DeviceDiscoveryActivity.this, SampleCameraActivity.class);
				ActivityLauncher.start(DeviceDiscoveryActivity.this, cameraIntent);
				DeviceDiscoveryActivity.this.finish();
			}

			@Override
			public void onSearchFinished()
			{}

			@Override
			public void onSearchFailed()
			{}

		});
	}
}
