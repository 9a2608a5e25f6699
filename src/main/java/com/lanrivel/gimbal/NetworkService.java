/*
 * Background service that checks for app, BLE module and gimbal firmware updates over HTTP and
 * downloads the files. Every request is asynchronous through OkHttpUtils and tagged so it can be
 * cancelled; the callbacks store parsed versions and changelogs in fields and notify whichever
 * listener is set. The app check starts on creation; the BLE and firmware checks need a model name
 * from BluetoothLeService, so callers trigger them later through checkUpdates. Other code reaches
 * the service through the static getInstance, which the binder sets when the service is
 * constructed.
 */
package com.lanrivel.gimbal;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanrivel.gimbal.download.ApkDownloader;
import com.lanrivel.gimbal.model.UpdateJson;
import com.lanrivel.gimbal.update.ApkUpdateListener;
import com.lanrivel.gimbal.update.BleConnectListener;
import com.lanrivel.gimbal.update.FirmwareDownloadListener;
import com.lanrivel.gimbal.update.OtaUpdateListener;
import com.lanrivel.gimbal.update.UpdateListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class NetworkService extends Service {

    /**
     * Set from the LocalBinder constructor, which runs while the binder field is initialized, so
     * this is null only until the service object has been built.
     */
    private static NetworkService instance = null;
    private final IBinder binder = new LocalBinder(this);
    /**
     * Filled in by the HTTP callbacks below; the version fields stay 0 and the changelogs null
     * until the matching request succeeds.
     */
    private String apkChangelog;
    private int apkVersion;
    private String bleChangelog;
    private String bleDate;
    private int bleVersion;
    private String firmwareChangelog;
    private String firmwareDate;
    private int firmwareVersion;
    /**
     * Each listener has a single slot: a setter replaces the previous one, and a null slot makes
     * the callbacks skip notification.
     */
    private ApkUpdateListener apkListener = null;
    private OtaUpdateListener otaListener = null;
    private FirmwareDownloadListener firmwareDownloadListener = null;
    private BleConnectListener bleConnectListener = null;
    private UpdateListener updateListener = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // http request config
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build();
        // The shared client, with 10 second connect and read timeouts, must be installed before
        // the first request, which checkApkUpdate sends on the next line.
        OkHttpUtils.initClient(okHttpClient);

        checkApkUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tagged requests still pending when the service is torn down.
        cancelAllRequests();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static NetworkService getInstance() {
        return instance;
    }

    public void setApkListener(ApkUpdateListener listener) {
        apkListener = listener;
    }

    public void setOtaListener(OtaUpdateListener listener) {
        otaListener = listener;
    }

    public void setFirmwareDownloadListener(FirmwareDownloadListener listener) {
        firmwareDownloadListener = listener;
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void setBleConnectListener(BleConnectListener listener) {
        bleConnectListener = listener;
    }

    /**
     * Starts two independent requests whose callbacks may arrive in either order; each, on
     * success, fetches its changelog and then calls the matching UpdateListener method.
     */
    public void checkUpdates() {
        checkBleUpdate();
        checkFirmwareUpdate();
    }

    /**
     * Tags are matched against the tag passed to each request builder, so any new request must use
     * one of these tags to be cancellable here.
     */
    public void cancelAllRequests() {
        OkHttpUtils.getInstance().cancelTag("apk_version");
        OkHttpUtils.getInstance().cancelTag("apk_log");
        OkHttpUtils.getInstance().cancelTag("ota_version");
        OkHttpUtils.getInstance().cancelTag("ota_log");
        OkHttpUtils.getInstance().cancelTag("ota_bin");
        OkHttpUtils.getInstance().cancelTag("fw_version");
        OkHttpUtils.getInstance().cancelTag("fw_log");
        OkHttpUtils.getInstance().cancelTag("fw_ptz");
        OkHttpUtils.getInstance().cancelTag("banner");
        OkHttpUtils.getInstance().cancelTag("splash_json");
        OkHttpUtils.getInstance().cancelTag("splash_image");
    }

    public void cancelBannerRequest() {
        OkHttpUtils.getInstance().cancelTag("banner");
    }

    /**
     * A value of 0 means no version was found, so this is true only while connected and after at
     * least one BLE or firmware version was found.
     */
    public boolean isDeviceInfoAvailable() {
        return BluetoothLeService.getInstance().isConnected() && (bleVersion != 0 || firmwareVersion != 0);
    }

    /**
     * Clearing both versions makes isDeviceInfoAvailable false until a later check finds them
     * again.
     */
    public void resetVersions() {
        firmwareVersion = 0;
        bleVersion = 0;
    }

    /**
     * The label depends on the connected model name; for example, bleVersion 123 gives a suffix of
     * "V1.2.3".
     */
    public String getBleVersionText() {
        if (!"ZW-B01".equals(BluetoothLeService.getInstance().getModelName())) {
            return "Gimbal BLE " + formatBleVersion(bleVersion);
        } else {
            return BluetoothLeService.getInstance().getModelName() + " BLE " + formatBleVersion(bleVersion);
        }
    }

    public String getFirmwareVersionText() {
        // The firmware label needs the connected model name, so an empty string is returned while
        // disconnected.
        if (!BluetoothLeService.getInstance().isConnected()) {
            return "";
        }
        return BluetoothLeService.getInstance().getModelName() + " Firmware " + formatFirmwareVersion(firmwareVersion);
    }

    /**
     * Returns an empty string before the BLE changelog request succeeds, so callers never get
     * null.
     */
    public String getBleChangelog() {
        if (bleChangelog == null) {
            return "";
        } else {
            return bleChangelog;
        }
    }

    public String getFirmwareChangelog() {
        if (firmwareChangelog == null) {
            return "";
        } else {
            return firmwareChangelog;
        }
    }

    /**
     * First step of a two-request chain: read the version list, and only if a newer app build is
     * listed, fetch the changelog and report onNewVersion.
     */
    public void checkApkUpdate() {
        OkHttpUtils
                .get()
                .url("http://www.vendor.example/App/AppUpdate.json")
                .addHeader("Cache-Control", "no-cache")
                .tag("apk_version")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (apkListener != null) {
                            apkListener.onCheckFailed();
                        }
                    }

                    public void handleResponse(String response, int id) {
                        // A body without the app's device marker is ignored, so in that case
                        // neither onLatestVersion nor onCheckFailed is called.
                        if (response.contains("EVO-Gimbal-Remote")) {
                            List<UpdateJson> update = new Gson().fromJson(response, new TypeToken<List<UpdateJson>>() {
                            }.getType());
                            for (UpdateJson item : update) {
                                // The first matching entry newer than the installed build wins;
                                // for example, installed 120 and a listed 123 store apkVersion 123
                                // and stop the loop.
                                if (item.getDevice().equals("EVO-Gimbal-Remote") && getApkVersionCode() < item.getVersion()) {
                                    apkVersion = item.getVersion();
                                    fetchApkChangelog();
                                    return;
                                }
                            }
                            if (apkListener != null) {
                                apkListener.onLatestVersion();
                            }
                        }
                    }

                });
    }

    private void fetchApkChangelog() {
        String url;
        // Chooses the Chinese changelog when the locale's language code ends with "zh", and the
        // English one otherwise.
        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            url = "http://www.vendor.example/App/Assistant-Gimbal/changelog-zh.txt";
        } else {
            url = "http://www.vendor.example/App/Assistant-Gimbal/changelog-en.txt";
        }
        OkHttpUtils
                .get()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .tag("apk_log")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (apkListener != null) {
                            apkListener.onCheckFailed();
                        }
                    }

                    public void handleResponse(String response, int id) {
                        apkChangelog = response;
                        if (apkListener != null) {
                            // The version is appended as the raw integer, for example the app name
                            // followed by " 123", not in V-format.
                            apkListener.onNewVersion(getString(R.string.app_name) + " " + apkVersion, apkChangelog);
                        }
                    }

                });
    }

    public void downloadApk() {
        // Uses apkVersion, which only a successful newer-version check sets; for 123 the file name
        // ends "_V1.23.apk".
        ApkDownloader.download(this, "http://www.vendor.example/App/EVO-Gimbal-Remote/EVO-Gimbal-Remote_" + formatApkVersion(apkVersion) + ".apk", getString(R.string.app_name), getString(R.string.update_software));
    }

    private String formatApkVersion(int version) {
        // Splits the code into decimal digits: 123 gives 123/100 = 1, 123%100/10 = 2 and 123%10 =
        // 3, so "V1.23".
        return "V" + (version / 100) + "." + (version % 100 / 10) + (version % 10);
    }

    public String getApkVersionText() {
        return formatApkVersion(getApkVersionCode());
    }

    private int getApkVersionCode() {
        // Returns 0 if the package lookup throws, so any version in the list then counts as newer.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Reads the OTA list, records the version for the connected module, then always fetches the
     * BLE changelog; request failures are ignored silently.
     */
    private void checkBleUpdate() {
        OkHttpUtils
                .get()
                .url("http://www.vendor.example/App/OtaUpdate.json")
                .addHeader("Cache-Control", "no-cache")
                .tag("ota_version")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    public void handleResponse(String response, int id) {
                        if (response.contains("Zhiyun_BLE")) {
                            List<UpdateJson> update = new Gson().fromJson(response, new TypeToken<List<UpdateJson>>() {
                            }.getType());
                            String bleName;
                            // The connected model name selects which device entry to match.
                            if ("ZW-B01".equals(BluetoothLeService.getInstance().getModelName())) {
                                bleName = "ZW-B01";
                            } else {
                                bleName = "Zhiyun_BLE";
                            }

                            for (UpdateJson item : update) {
                                // No break, so the last matching entry wins; with no match, the
                                // previous bleVersion and bleDate are kept.
                                if (item.getDevice().equals(bleName)) {
                                    bleVersion = item.getVersion();
                                    bleDate = item.getDate();
                                }
                            }
                            // The changelog is fetched even when no entry matched.
                            fetchBleChangelog();
                        }
                    }

                });
    }

    private String formatBleVersion(int version) {
        // Like the app format but with a dot before the last digit: 123 gives "V1.2.3".
        return "V" + (version / 100) + "." + (version % 100 / 10) + "." + (version % 10);
    }

    /**
     * Generic models use one shared changelog folder, and the one special model uses a folder
     * named after it; both choose the language as fetchApkChangelog does.
     */
    private String buildBleChangelogUrl() {
        String url;
        if (!"ZW-B01".equals(BluetoothLeService.getInstance().getModelName())) {
            if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                url = "http://www.vendor.example/App/BLE/changelog-zh.txt";
            } else {
                url = "http://www.vendor.example/App/BLE/changelog-en.txt";
            }

        } else {
            if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                url = "http://www.vendor.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-zh.txt";
            } else {
                url = "http://www.vendor.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-en.txt";
            }
        }
        return url;
    }

    private void fetchBleChangelog() {
        String url = buildBleChangelogUrl();
        OkHttpUtils
                .get()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .tag("ota_log")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    public void handleResponse(String response, int id) {
                        bleChangelog = response;
                        // Listeners read the stored text through getBleChangelog after this
                        // notification.
                        if (updateListener != null) {
                            updateListener.onBleChangelog();
                        }
                    }

                });
    }

    /**
     * Matches entries against the connected model name; as in the BLE check, the last match wins,
     * errors are ignored, and the changelog fetch always follows.
     */
    private void checkFirmwareUpdate() {
        OkHttpUtils
                .get()
                .url("http://www.vendor.example/App/ModelUpdate.json")
                .addHeader("Cache-Control", "no-cache")
                .tag("fw_version")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    public void handleResponse(String response, int id) {
                        if (response.contains("Rider-M")) {
                            List<UpdateJson> update = new Gson().fromJson(response, new TypeToken<List<UpdateJson>>() {
                            }.getType());
                            for (UpdateJson item : update) {
                                if (item.getDevice().equals(BluetoothLeService.getInstance().getModelName())) {
                                    firmwareVersion = item.getVersion();
                                    firmwareDate = item.getDate();
                                }
                            }
                            fetchFirmwareChangelog();
                        }
                    }

                });
    }

    private String formatFirmwareVersion(int version) {
        // Same digit split as the app format: 205 gives "V2.05".
        return "V" + (version / 100) + "." + (version % 100 / 10) + (version % 10);
    }

    private void fetchFirmwareChangelog() {
        String url;
        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            url = "http://www.vendor.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-zh.txt";
        } else {
            url = "http://www.vendor.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-en.txt";
        }
        OkHttpUtils
                .get()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .tag("fw_log")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    public void handleResponse(String response, int id) {
                        firmwareChangelog = response;
                        if (updateListener != null) {
                            updateListener.onFirmwareChangelog();
                        }
                    }

                });
    }

    /**
     * The file URL is built from the model name and the current firmwareVersion, so a firmware
     * check must have succeeded first; otherwise version 0 requests a "V0.00" file.
     */
    public void downloadFirmware() {
        OkHttpUtils
                .get()
                .url("http://www.vendor.example/App/" + BluetoothLeService.getInstance().getModelName() + "/" + BluetoothLeService.getInstance().getModelName() + "_Firmware_" + formatFirmwareVersion(firmwareVersion) + ".ptz")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Cache-Control", "no-cache")
                .tag("fw_ptz")
                .build()
                .execute(new FileCallBack(getApplicationContext().getCacheDir().getPath(), "Update.ptz") {

                    @Override
                    public void onResponse(File response, int id) {
                        handleDownload(response, id);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        if (firmwareDownloadListener != null) {
                            // progress is the fraction reported by the library, passed on
                            // unchanged.
                            firmwareDownloadListener.onProgress(progress);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (firmwareDownloadListener != null) {
                            firmwareDownloadListener.onDownloadFailed();
                        }
                    }

                    public void handleDownload(File response, int id) {
                        if (firmwareDownloadListener != null) {
                            firmwareDownloadListener.onDownloaded(response);
                        }
                    }

                });
    }

    /**
     * Used only to publish the service instance; binders are not used to reach the service, so
     * callers use getInstance instead.
     */
    public class LocalBinder extends Binder {

        LocalBinder(NetworkService service) {
            NetworkService.instance = service;
        }
    }

}
