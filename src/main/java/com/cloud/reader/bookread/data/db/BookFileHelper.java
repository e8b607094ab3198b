/*
 * Keeps download tasks in one SQLite table so they outlive the process. Every public method is
 * static and synchronized on the class and goes through open(), which builds the single helper on
 * first call. Rows are found by type plus referer, with a null referer matched as the empty string
 * on both sides. Tasks are added once with insertTask and later changed field by field through
 * update(), which never adds a row. state is not set on insert, so a new row reads -1 until
 * updateTask writes one.
 */
package com.cloud.reader.bookread.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cloud.logging.Logger;
import com.cloud.reader.download.DownloadTask;

import java.util.ArrayList;

/**
 * The download-task database: one row per task, keyed by type (DownloadTask.getType) and key
 * (getReferer). state holds DownloadTask.getState (0 running, 1 paused, 2 done, 3 waiting, 4
 * starting, 5 failed, -1 new). Failures are logged and read as "no row".
 */
public class BookFileHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "BookDownload.db";
    private static final String TABLE = "download_task";
    /**
     * IFNULL lets a row stored with a NULL referer match the "" that key() sends for null; e.g.
     * type 2 with a null referer gives the arguments "2" and "" and finds that row.
     */
    private static final String WHERE_KEY = "type = ? AND IFNULL(referer, '') = ?";

    /**
     * Built lazily in open() under the class lock; every later call reuses it and its open
     * database.
     */
    private static BookFileHelper instance;

    private BookFileHelper(Context context) {
        // The application context is taken so the shared helper holds no activity; the schema
        // version is 1.
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    /**
     * Synchronized on the class like the public methods, so they can call it while already holding
     * the lock.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        if (instance == null) {
            instance = new BookFileHelper(context);
        }
        return instance.getWritableDatabase();
    }

    /**
     * Opens the database, creating it on first use.
     */
    public static void prepare(Context context) {
        try {
            open(context);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // time, name and the byte counts are TEXT, so the "time" ordering in loadTasks compares
        // text, not numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (type INTEGER, referer TEXT, path TEXT, url TEXT,"
                + " md5 TEXT, offset TEXT, size TEXT, time TEXT, name TEXT, mime TEXT, etag TEXT, retry INTEGER,"
                + " flags INTEGER, extra TEXT, state INTEGER DEFAULT -1, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String[] key(int type, String referer) {
        return new String[]{String.valueOf(type), referer == null ? "" : referer};
    }

    public static synchronized ArrayList<DownloadTask> loadTasks(Context context) {
        ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
        Cursor c = null;
        try {
            // Rows come back oldest first by the time column. time and status are not copied into
            // the task.
            c = open(context).query(TABLE, null, null, null, null, null, "time");
            while (c.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.setType(c.getInt(c.getColumnIndex("type")));
                task.setReferer(c.getString(c.getColumnIndex("referer")));
                task.setLocalPath(c.getString(c.getColumnIndex("path")));
                task.setLink(c.getString(c.getColumnIndex("url")));
                // The md5 column carries the task's final URL, both here and in updateTask.
                task.setFinalUrl(c.getString(c.getColumnIndex("md5")));
                task.setByteOffset(c.getString(c.getColumnIndex("offset")));
                task.setByteCount(c.getString(c.getColumnIndex("size")));
                task.setName(c.getString(c.getColumnIndex("name")));
                task.setMimeType(c.getString(c.getColumnIndex("mime")));
                task.setEtag(c.getString(c.getColumnIndex("etag")));
                task.setRetryCount(c.getInt(c.getColumnIndex("retry")));
                task.setExtraFlags(c.getInt(c.getColumnIndex("flags")));
                task.setExtraData(c.getString(c.getColumnIndex("extra")));
                task.setState(c.getInt(c.getColumnIndex("state")));
                tasks.add(task);
            }
        } catch (Exception e) {
            // On a failure the tasks read so far are still returned, possibly none.
            Logger.error(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tasks;
    }

    public static synchronized void insertTask(Context context, int type, String referer, String path, String url,
            String md5, String offset, String size, String time, String name, String mimeType, String etag,
            int retryCount, int extraFlags, String extraData) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        // referer is stored as given, so null becomes NULL; WHERE_KEY still matches it as "".
        values.put("referer", referer);
        values.put("path", path);
        values.put("url", url);
        values.put("md5", md5);
        values.put("offset", offset);
        values.put("size", size);
        values.put("time", time);
        values.put("name", name);
        values.put("mime", mimeType);
        values.put("etag", etag);
        values.put("retry", retryCount);
        values.put("flags", extraFlags);
        values.put("extra", extraData);
        try {
            // No uniqueness is enforced, so inserting the same type and referer twice leaves two
            // rows, and updates and deletes then affect both.
            open(context).insert(TABLE, null, values);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Saves the task's path, state, byte counts and names under its type and key.
     */
    public static synchronized void updateTask(Context context, DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("path", task.getLocalPath());
        values.put("url", task.getLink());
        values.put("md5", task.getFinalUrl());
        values.put("offset", task.getByteOffset());
        values.put("size", task.getByteCount());
        values.put("name", task.getName());
        values.put("mime", task.getMimeType());
        values.put("etag", task.getEtag());
        values.put("retry", task.getRetryCount());
        values.put("flags", task.getExtraFlags());
        values.put("extra", task.getExtraData());
        values.put("state", task.getState());
        // type and referer are the row's key and are not rewritten; time and status keep their
        // stored values.
        update(context, task.getType(), task.getReferer(), values);
    }

    public static synchronized void updatePath(Context context, int type, String referer, String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        update(context, type, referer, values);
    }

    public static synchronized void updateStatusText(Context context, int type, String referer, String text) {
        ContentValues values = new ContentValues();
        values.put("status", text);
        update(context, type, referer, values);
    }

    private static void update(Context context, int type, String referer, ContentValues values) {
        try {
            // When no row matches, nothing is written and no row is added.
            open(context).update(TABLE, values, WHERE_KEY, key(type, referer));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Removes the task of this type and key (path is the file it was saved to, left on disk).
     */
    public static synchronized void deleteTask(Context context, int type, String referer, String path) {
        try {
            open(context).delete(TABLE, WHERE_KEY, key(type, referer));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Removes every task saved to path (a book taken off the reading history); the file stays on
     * disk.
     */
    public static synchronized void deleteFile(Context context, String path) {
        try {
            // A null path is compared as "", which matches only rows whose path is empty text, not
            // rows where it is NULL.
            open(context).delete(TABLE, "path = ?", new String[]{path == null ? "" : path});
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The path stored for the task, or null.
     */
    public static synchronized String findFilePath(Context context, int type, String referer) {
        String path = null;
        Cursor c = null;
        try {
            // With duplicate rows the first one the query returns gives the path.
            c = open(context).query(TABLE, new String[]{"path"}, WHERE_KEY, key(type, referer), null, null, null);
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    /**
     * The stored state of the task saved to path, or -1 when there is none.
     */
    public static synchronized int getDownloadState(Context context, int type, String referer, String path) {
        int state = -1;
        Cursor c = null;
        try {
            // All three of type, referer and path must match; a task stored under another path
            // reads as -1, the same value as a new row.
            c = open(context).query(TABLE, new String[]{"state"}, WHERE_KEY + " AND path = ?",
                    new String[]{String.valueOf(type), referer == null ? "" : referer, path == null ? "" : path},
                    null, null, null);
            if (c.moveToFirst()) {
                state = c.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return state;
    }
}
