/*
 * Keeps a private SQLite table that pairs download urls with gift links; openDatabase must succeed
 * before queryGiftHref, which otherwise returns null.
 */
package com.cloud.reader.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cloud.logging.Logger;

public class GiftDbHelper {
    Context context;

    public GiftDbHelper(Context context) {
        this.context = context;
    }

    public SQLiteDatabase database = null;

    public synchronized boolean openDatabase() {
        try {
            // Opens the same file on each call and replaces the stored handle; the table is
            // created only if missing.
            database = context.openOrCreateDatabase("DownloadGiftDB", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS DownloadGift (DownloadUrl VARCHAR, GiftHref VARCHAR);");
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    public String queryGiftHref(String downloadUrl) {
        Cursor cursor = null;
        if (database != null) {
            String href = "";
            try {
                // The url is bound as a parameter; with select * the columns come back as
                // DownloadUrl then GiftHref, so index 1 is the link.
                cursor = database.rawQuery("select * from DownloadGift where DownloadUrl = ?;", new String[]{downloadUrl});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    href = cursor.getString(1);
                }
                return href;
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeCursor(cursor);
            }
            // An empty string means no matching row or a failed query; null is kept for an
            // unopened database.
            return href;
        }
        return null;
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                Logger.verbose(e);
            }
        }
    }
}
