/*
 * Handles a DownloadManager broadcast by looking up the download whose id the broadcast carries.
 * If that download finished successfully and its local file name ends in .apk, it launches the
 * package installer on the downloaded file.
 */
package com.lanrivel.gimbal.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/** Opens the installer once DownloadManager has finished the APK. */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of -1 is used when the extra is absent; a query for that id finds no row, so
        // moveToFirst fails and nothing is launched.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        // The checks short-circuit in order, so the column reads only run on an existing row.
        if (cursor.moveToFirst()
                && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                && cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith(".apk")) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(manager.getUriForDownloadedFile(id), "application/vnd.android.package-archive");
            // NEW_TASK is needed because a receiver's context is not an activity; the read grant
            // lets the installer open the content URI that getUriForDownloadedFile returns.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        }
        cursor.close();
    }
}
