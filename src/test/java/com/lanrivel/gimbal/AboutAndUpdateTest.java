/*
 * Robolectric tests of the More screen, the web page screen and app updating. Each test runs
 * against a local HTTP server started on a fresh temporary folder. The http proxy system
 * properties route the app's plain HTTP requests to that server, and serve writes files into the
 * folder for the server to return under their path. The tests cover the version label and row
 * links, the three outcomes of a manual check (update dialog, latest toast, error toast), the
 * start-up check on the main screen in Chinese, and the installer intent after a finished
 * download.
 */
package com.lanrivel.gimbal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanrivel.gimbal.activity.MainActivity;
import com.lanrivel.gimbal.activity.MoreActivity;
import com.lanrivel.gimbal.activity.WebViewActivity;
import com.lanrivel.gimbal.download.ApkDownloader;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.VendorServerStandIn;

/** The More screen, the web pages and the app update, against the vendor's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndUpdateTest {

    /**
     * A single entry for the app's own device name at version 210. The update tests expect it to
     * be newer than the installed version, and the dialog title carries 210.
     */
    private static final String APP_LIST = "[{\"device\":\"EVO-Gimbal-Remote\",\"version\":210,\"date\":\"2024-05-01\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private VendorServerStandIn server;

    @Before
    public void startServer() throws IOException {
        // ButterKnife's click debounce is process-wide; a click that ended an earlier test leaves it shut.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // The server's files live under the temporary folder, so each test starts with nothing
        // served until it calls serve.
        server = VendorServerStandIn.start(folder.getRoot());
        // The proxy properties send the app's plain HTTP requests, whatever host they name, to the
        // local server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // Cleared after each test so the proxy settings do not reach other tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void moreShowsVersionAndRowsOpenWebPages() {
        // A version code of 105 is shown as "V1.05": the hundreds become the major part and the
        // last two digits the minor part. The same rule turns 210 into "V2.10" in the apk name
        // below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 105;
        MoreActivity more = startMore();
        assertEquals("V1.05", ((TextView) more.findViewById(R.id.version)).getText().toString());
        String site = "https://www.vendor.example/";
        // Each row holds the view to click, the expected Title extra and the expected Url extra.
        Object[][] rows = {{R.id.logo, "HOME", site},
                {R.id.re_tutorial, more.getString(R.string.about_tutorial), site + "pages/videos"},
                {R.id.re_problem, more.getString(R.string.about_question), site + "pages/software-and-user-manual-downloads"},
                {R.id.addr, more.getString(R.string.about_us), site + "pages/about-us"},
                {R.id.feedback, more.getString(R.string.about_feedback), site + "pages/contact-us"}};
        for (Object[] row : rows) {
            more.findViewById((int) row[0]).performClick();
            // Runs main-thread work posted or delayed up to 300 ms, so the click's activity start
            // has happened before it is read.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // getNextStartedActivity consumes the intent, so each row reads only the start that
            // its own click caused.
            Intent page = shadowOf(more).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(row[1], page.getStringExtra("Title"));
            assertEquals(row[2], page.getStringExtra("Url"));
        }
    }

    @Test
    public void checkVersionShowsUpdateDialogWhoseConfirmDownloadsApk() throws IOException {
        MoreActivity more = startMore();
        // Both the version list and the English changelog are served, since the dialog shows both.
        serve("App/AppUpdate.json", APP_LIST);
        serve("App/Assistant-Gimbal/changelog-en.txt", "en changes");
        checkVersion(more);
        // The check's requests finish off the main thread, so the test polls until the dialog
        // appears.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The title is the app name followed by the served version number.
        assertEquals(more.getString(R.string.app_name) + " 210", dialog.getTitleText());
        assertEquals("en changes", dialog.getContentText());
        // Confirming should enqueue exactly one DownloadManager request. Its URI is built from the
        // device name and version 210 written as V2.10.
        dialog.findViewById(R.id.confirm_button).performClick();
        Cursor downloads = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(downloads.getCount() == 1 && downloads.moveToFirst());
        assertEquals("http://www.vendor.example/App/EVO-Gimbal-Remote/EVO-Gimbal-Remote_V2.10.apk",
                downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test
    public void checkVersionAtLatestShowsLatestToast() throws IOException {
        MoreActivity more = startMore();
        // Only the app's own entry counts, and the same version as the installed one is not newer.
        serve("App/AppUpdate.json", "[{\"device\":\"Rider-M\",\"version\":999},{\"device\":\"EVO-Gimbal-Remote\",\"version\":1}]");
        checkVersion(more);
        waitFor("latest toast", () -> more.getString(R.string.about_new_latest).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkVersionShowsErrorToastWhenTheListIsMissing() {
        // With nothing served, the list request fails and the error toast is expected.
        MoreActivity more = startMore();
        checkVersion(more);
        waitFor("error toast", () -> more.getString(R.string.update_json_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webViewShowsTitleLoadsUrlAndBackCloses() {
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("Title", "FAQ").putExtra("Url", "https://www.vendor.example/pages/faq");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("FAQ", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
        assertEquals("https://www.vendor.example/pages/faq", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        // Clicking the back area must finish the activity.
        web.findViewById(R.id.linear_back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void startUpUpdateShowsDialogOnMainWithChangelogInUsersLanguage() throws IOException {
        // Both language files are served, so the assertion shows the changelog is chosen by the zh
        // locale and not by a fixed fallback.
        serve("App/AppUpdate.json", APP_LIST);
        serve("App/Assistant-Gimbal/changelog-zh.txt", "zh changes");
        serve("App/Assistant-Gimbal/changelog-en.txt", "en changes");
        // The network service is only built here and created after the main screen is set up, so
        // its start-up check ends while the main screen is showing.
        ServiceController<NetworkService> network = Robolectric.buildService(NetworkService.class);
        Robolectric.setupService(BluetoothLeService.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        network.create();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("zh changes", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void finishedApkDownloadOpensInstaller() {
        // The id returned by the download call is the key for the shadow request and for the
        // completion broadcast.
        long id = ApkDownloader.download(app, "http://www.vendor.example/App/a.apk", "Gimbal", "update");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // A failed download's completion broadcast must start no activity.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(done);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After switching the same request to successful, the same broadcast should open the
        // installer.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(done);
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the download's content URI: a file:// URI would make the installer's start throw
        assertEquals("content", install.getData().getScheme());
        // The data URI ends in the download id, so it points at this download.
        assertEquals(id, ContentUris.parseId(install.getData()));
    }

    private MoreActivity startMore() {
        // Setting up the network service starts its start-up check.
        Robolectric.setupService(NetworkService.class);
        // The start-up check finds nothing served and ends before the screen opens.
        waitFor("start-up check", () -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        return Robolectric.buildActivity(MoreActivity.class).setup().get();
    }

    private void checkVersion(MoreActivity more) {
        // Reset so that the checking-toast assertion and later toast waits see only this check's
        // toasts.
        ShadowToast.reset();
        more.findViewById(R.id.check_version).performClick();
        // Runs main-thread work up to 300 ms ahead so the checking toast has been shown before it
        // is asserted.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(ShadowToast.showedToast(more.getString(R.string.about_new_ing)));
    }

    private void serve(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates nested folders such as App/Assistant-Gimbal before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
