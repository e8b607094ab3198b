package com.cloud.reader.bookread.data.download;

import android.content.Context;

import com.cloud.reader.bookread.data.db.BookFileHelper;

/**
 * Readies the download-task database before it is read: called at start-up on a background
 * thread and again right before a download action queries it.
 */
public class BookDownloadHelper {

    public static void preload(Context context) {
        BookFileHelper.prepare(context);
    }
}
