/*
 * Static getters and setters over the private preferences file "book_shelf", holding the shelf
 * mode, sort order and folder flag. Setters use commit, so each write reaches storage before the
 * call returns. Missing keys fall back to mode 1, sort 2 and folder 0, which means grid view and
 * no folder mode.
 */
package com.obnoren.shelf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 书架配置项；
 */
public class ShelfPreferences {

    public static void setShelfMode(Context context, int mode) {
        SharedPreferences sp = context.getSharedPreferences("book_shelf", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("shelf_mode", mode);
        // commit blocks the calling thread until the write is done, unlike apply.
        edit.commit();
    }

    public static int getShelfMode(Context context) {
        return context.getSharedPreferences("book_shelf", Context.MODE_PRIVATE)
                .getInt("shelf_mode", 1);
    }

    public static void setShelfSort(Context context, int sort) {
        SharedPreferences sp = context.getSharedPreferences("book_shelf", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("shelf_sort", sort);
        edit.commit();
    }

    public static int getShelfSort(Context context) {
        return context.getSharedPreferences("book_shelf", Context.MODE_PRIVATE)
                .getInt("shelf_sort", 2);
    }

    /**
     * No setter for this key exists here; clearPreferences is the only method in this class that
     * changes it.
     */
    public static int getShelfFolder(Context context) {
        return context.getSharedPreferences("book_shelf", Context.MODE_PRIVATE)
                .getInt("shelf_folder", 0);
    }

    public static void clearPreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences("book_shelf", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Removes every key in the file, so each getter returns its default again.
        edit.clear();
        edit.commit();
    }

    public static boolean isFolderMode(Context context) {
        return 1 == getShelfFolder(context);
    }

    public static boolean isListMode(Context context) {
        // Any stored mode other than 2, including the default 1, counts as grid.
        return 2 == getShelfMode(context);
    }
}
