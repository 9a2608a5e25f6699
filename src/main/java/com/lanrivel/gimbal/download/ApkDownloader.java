/*
 * Queues an APK download with the system DownloadManager and returns at once with the download id,
 * which is the same id DownloadManager puts in its completion broadcast.
 */
package com.lanrivel.gimbal.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/** Downloads the app's new APK through the system's DownloadManager. */
public class ApkDownloader {

    public static final String APK_NAME = "update.apk";

    public static long download(Context context, String url, String title, String description) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(description)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue only schedules the download; the returned id identifies it in later
        // DownloadManager queries.
        return manager.enqueue(request);
    }
}
