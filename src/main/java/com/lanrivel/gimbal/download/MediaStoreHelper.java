/*
 * Gives the DCIM/Camera save directory, and builds a helper whose albumUri points at the image
 * most recently added to the shared image store, or at the whole images collection when none is
 * found.
 */
package com.lanrivel.gimbal.download;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/** Where photos and videos are saved, and the newest picture of the album. */
public class MediaStoreHelper {

    /**
     * Set by getInstance: either the images collection URI or a single image's URI with its _ID
     * appended.
     */
    public Uri albumUri;

    public static String getSavePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
    }

    public static MediaStoreHelper getInstance(Context context) {
        MediaStoreHelper helper = new MediaStoreHelper();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        helper.albumUri = images;
        // Sorting by DATE_ADDED descending makes the first row the newest image; only _ID is
        // fetched, since that is all the URI needs.
        Cursor cursor = context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query can return null; in that case, and when the store has no images, albumUri stays
        // the collection URI.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                helper.albumUri = ContentUris.withAppendedId(images, cursor.getLong(0));
            }
            cursor.close();
        }
        return helper;
    }
}
