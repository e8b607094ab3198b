/*
 * Stores search keywords in a SQLite table with an auto-assigned id, the keyword text and the time
 * it was last saved. openDatabase must run before any other call: it opens a private database file
 * and creates the table if it is missing. Saving a keyword that is already stored updates its row
 * instead of inserting another. Every public method is synchronized on the instance and prints and
 * swallows exceptions, returning 0 or null instead.
 */
package com.obnoren.search.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class SearchHistoryDb {

    /**
     * These names are fixed in the constructor and spliced straight into SQL text; only keyword
     * values go through bound arguments.
     */
    private final String tableName;
    private final String idColumn;
    private final String contentColumn;
    private final String dateColumn;

    /**
     * Null until openDatabase succeeds; calls made before then fail inside their try blocks and
     * return their defaults.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * 创建数据库实例
     */
    public SearchHistoryDb(Context context) {
        this.tableName = "search_history_info";
        this.idColumn = "id";
        this.contentColumn = "content";
        this.dateColumn = "date";
        // Keeping the application context avoids holding a shorter-lived context, such as an
        // activity, for the life of this object.
        this.context = context.getApplicationContext();
    }

    public synchronized void openDatabase() {
        try {
            // The table name doubles as the database file name, and MODE_PRIVATE keeps the file to
            // this app.
            this.database = this.context.openOrCreateDatabase(
                    this.tableName, Context.MODE_PRIVATE, null);
            StringBuffer sb = new StringBuffer();
            sb.append("create table if not exists ").append(this.tableName)
                    .append("(").append(this.idColumn).append(" integer primary key,")
                    .append(this.contentColumn).append(" varchar,")
                    .append(this.dateColumn).append(" long);");
            // The "if not exists" clause lets this run on every open without failing once the
            // table exists.
            this.database.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void closeDatabase() {
        try {
            if (this.database != null && this.database.isOpen()) {
                this.database.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void closeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts stored keywords; fuzzy uses a LIKE match, otherwise an exact match.
     */
    public synchronized int countKeyword(String keyword, boolean fuzzy) {
        int result = 0;
        Cursor cursor = null;
        try {
            // A null or empty keyword drops both the where clause and the bound argument, so the
            // count covers every row.
            boolean emptyKeyword = TextUtils.isEmpty(keyword);
            // With keyword "shoe" and fuzzy true this builds "select count(search_history_info.id)
            // from search_history_info where search_history_info.content like ?" bound to
            // "%shoe%"; with fuzzy false the clause becomes "content=?" bound to "shoe".
            String sql = "select count($0.$1) from $0 $2".replace("$0", this.tableName)
                    .replace("$1", this.idColumn).replace("$2", emptyKeyword ? "" :
                            "where $0.$1$2".replace("$0",
                                    this.tableName).replace("$1",
                                    this.contentColumn).replace("$2",
                                    fuzzy ? " like ?" : "=?"));
            String[] arg = (emptyKeyword ? (String[]) null : new String[]{fuzzy ? "%" + keyword + "%" : keyword});
            cursor = this.database.rawQuery(sql, arg);
            if (cursor != null) {
                // A count query returns exactly one row, so column 0 of the first row is the
                // total.
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public synchronized String[] queryKeywords(String keyword) {
        String[] result = null;
        Cursor cursor = null;
        try {
            // A keyword gives substring matches in alphabetical order; no keyword gives every
            // stored entry, most recently saved first.
            if (!TextUtils.isEmpty(keyword)) {
                cursor = this.database.query(this.tableName, new String[]{this.contentColumn},
                        "$2 like ?".replace("$2", this.contentColumn),
                        new String[]{"%" + keyword + "%"}, null, null,
                        this.contentColumn.concat(" ").concat("asc"));
            } else {
                cursor = this.database.query(this.tableName, new String[]{this.contentColumn}, null, null, null, null,
                        this.dateColumn.concat(" ").concat("desc"));
            }
            if (cursor != null) {
                int len = cursor.getCount();
                // The array is sized from the cursor count, so an empty table yields an empty
                // array, while a failed query leaves the result null.
                result = new String[len];
                int i = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result[i] = cursor.getString(0);
                    cursor.moveToNext();
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public synchronized int saveKeyword(String keyword) {
        int result = 0;
        if (!TextUtils.isEmpty(keyword)) {
            try {
                ContentValues values = new ContentValues();
                values.put(this.contentColumn, keyword);
                values.put(this.dateColumn, System.currentTimeMillis());
                // Exact rather than fuzzy matching decides between insert and update, so "shoe"
                // and "shoes" stay separate rows.
                if (countKeyword(keyword, false) == 0) {
                    this.database.insert(this.tableName, null, values);
                    result = 1;
                } else {
                    // Re-saving only refreshes the date, which moves the keyword to the front of
                    // the unfiltered history list; the result is the number of rows updated.
                    result = this.database.update(this.tableName, values, "$0=?".replace("$0", this.contentColumn), new String[]{keyword});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public synchronized int deleteAll() {
        int result = 0;
        try {
            // A null where clause removes every row of the table.
            result = this.database.delete(this.tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
