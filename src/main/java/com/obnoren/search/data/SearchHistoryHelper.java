/*
 * Runs each history operation on its own short-lived SearchHistoryDb: create it, open it, make one
 * call, then close it in finally. Failures are printed and swallowed, so saveKeyword and
 * clearHistory give callers no sign of whether they took effect.
 */
package com.obnoren.search.data;

import android.content.Context;

/**
 * 搜索关键字存储助手
 */
public class SearchHistoryHelper {

    public static void saveKeyword(Context context, String keyword) {
        SearchHistoryDb db = null;
        try {
            db = new SearchHistoryDb(context);
            db.openDatabase();
            db.saveKeyword(keyword);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.closeDatabase();
            }
        }
    }

    public static String[] queryHistory(final Context context, final String keyword) {
        String[] result = null;
        SearchHistoryDb db = null;
        try {
            db = new SearchHistoryDb(context);
            db.openDatabase();
            // Null if the lookup failed; otherwise substring matches, or the full history newest
            // first when the keyword is empty.
            result = db.queryKeywords(keyword);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.closeDatabase();
            }
        }
        return result;
    }

    public static void clearHistory(Context context) {
        SearchHistoryDb db = null;
        try {
            db = new SearchHistoryDb(context);
            db.openDatabase();
            db.deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.closeDatabase();
            }
        }
    }

}
