/*
 * Keeps reader bookmarks in one SQLite table, one row per bookmark, keyed by a file name or a
 * BookId plus a chapter and a position. openDatabase must run first: it sets the shared database
 * handle and brings the table's columns up to date by schema version, and the methods that touch
 * the table use that handle. Rows with an empty url are looked up by normalized file name, and
 * rows with a non-empty url by BookId. Most removals only set deleteFlag to 1 and stamp
 * LastReadTime, so lookups filter on deleteFlag = 0, while removeLocalBookmarkAt and
 * removeOnlineBookmark delete rows outright; addBookmark calls the former before each insert so
 * one position holds one row. Query methods hand back open cursors that the caller must close, for
 * example with closeCursor.
 */
package com.cloud.reader.favorite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.db.SqlEscape;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.util.AppUtils;

import java.util.Locale;

public class BookmarkDb {

    /**
     * Shared handle, null until openDatabase succeeds and left in place after closeDatabase.
     * queryLocalBookmarks and queryOnlineBookmarks have no try block, so a null or closed handle
     * makes them throw, while the other table methods catch the failure, log it and return false,
     * null or nothing.
     */
    public SQLiteDatabase database = null;

    /**
     * Returns true only when the open, the table creation and every migration step needed ran
     * without throwing; any exception is logged and the method returns false.
     */
    public boolean openDatabase() {
        boolean result = false;
        try {
            // Uses the application-wide context held by ApplicationInit, so the handle does not
            // depend on any caller's context; MODE_PRIVATE keeps the file private to the app.
            database = ApplicationInit.appContext.openOrCreateDatabase("myCoolUserDB",
                    Context.MODE_PRIVATE, null);

            // Creates only the four original columns; IF NOT EXISTS lets this run on every open,
            // and the version steps below add every later column.
            database.execSQL("CREATE TABLE IF NOT EXISTS t_Users"
                    + " (AbsoluteFileName VARCHAR, MarkPlace VARCHAR,MarkExcursion long,SectOffset int);");
            // The version checks are separate ifs, not else-ifs, so one call can climb the whole
            // chain. A new database at version 0 runs every step in order, 0 to 2, 2 to 3, 3 to 4,
            // 4 to 5, while one already at version 3 runs only the last two. Version 1 is never
            // set.
            if (database.getVersion() == 0) {

                database.execSQL("alter table t_Users add ReadTime long");
                database.execSQL("alter table t_Users add ReadNum int");
                database.execSQL("alter table t_Users add Percentum int");
                database.execSQL("alter table t_Users add ChapterName VARCHAR");
                // Each step sets the version right after its ALTER statements, so a later open
                // skips columns that already exist instead of adding them again.
                database.setVersion(2);
            }
            if (database.getVersion() == 2) {
                database.execSQL("alter table t_Users add ChapterIndex int");
                database.setVersion(3);
            }
            if (database.getVersion() == 3) {
                database.execSQL("alter table t_Users add NewUpDate int");
                database.execSQL("alter table t_Users add BookID VARCHAR");
                // LastReadTime is also written by every soft delete in this class and by
                // addBookmark, so it records the last change to a row, not only a reading time.
                database.execSQL("alter table t_Users add LastReadTime DateTime");
                database.execSQL("alter table t_Users add url VARCHAR");
                database.execSQL("alter table t_Users add offset int");
                database.execSQL("alter table t_Users add type int");
                database.setVersion(4);
            }
            if (database.getVersion() == 4) {
                // DEFAULT 0 gives existing rows, and new rows that leave the column out, the value
                // that every lookup's deleteFlag = 0 filter accepts.
                database.execSQL("alter table t_Users add deleteFlag int DEFAULT 0");
                database.setVersion(5);
            }
            result = true;
        } catch (Exception e) {
            Logger.error(e);
        }

        return result;
    }


    /**
     * Saves one bookmark. Any row at the same position is hard-deleted first, so saving twice at
     * one spot leaves one row. Returns false only when building or running the insert throws;
     * removeLocalBookmarkAt logs its own failures, so the insert still runs if that delete fails.
     */
    public boolean addBookmark(Bookmark bookmark) {
        boolean result = true;
        try {
            String markFileName = bookmark.getBookName();
            com.cloud.reader.bookmark.Bookmark fileType = new com.cloud.reader.bookmark.Bookmark(bookmark.getBookName());
            // Names that the locator parser does not accept are normalized as paths. This must match the
            // normalization in the query methods, or the stored name will not be found again.
            if (!fileType.isValidType()) {// 本地文件.
                markFileName = PathUtil.encode(bookmark.getBookName());
            }

            // The BookID decides the route: a non-empty id other than "0" deletes the matching row
            // that has a url, otherwise the row with no url under the file name, chapter and
            // offset. That delete ignores deleteFlag, so a soft-deleted row at the same spot is
            // purged too.
            removeLocalBookmarkAt(bookmark.getBookID(), bookmark.getBookName(), bookmark.getChapterIndex(),
                    bookmark.getChapterName(), bookmark.getOffset());
            String lastReadTime = bookmark.getLastReadTime();
            // An empty time becomes an unquoted SQL expression that SQLite evaluates when the
            // insert runs. A given time becomes a quoted literal with each single quote doubled,
            // so 12'30 is written as '12''30'.
            if (TextUtils.isEmpty(lastReadTime)) {
                lastReadTime = "datetime('now', 'localtime')";
            } else {
                lastReadTime = "'" + lastReadTime.replace("'", "''") + "'";
            }

            // Numbers are joined in as plain digits, and text goes through SqlEscape inside single
            // quotes. ReadNum and deleteFlag are left out, so deleteFlag takes its default of 0
            // and the new row shows up in lookups at once.
            String strSQL = "insert into t_Users(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,ReadTime,Percentum,ChapterIndex,ChapterName, BookID, LastReadTime, url, offset,type,NewUpDate)"
                    + "values('"
                    + SqlEscape.escape(markFileName)
                    + "','"
                    + SqlEscape.escape(bookmark.getSummary())
                    + "',"
                    + bookmark.getMarkExcursion()
                    + ","
                    + bookmark.getSectOffset()
                    + ","
                    + bookmark.getTime()
                    + ","
                    + bookmark.getPercentum()
                    + ","
                    + bookmark.getChapterIndex()
                    + ", '"
                    + SqlEscape.escape(bookmark.getChapterName())
                    + "', '"
                    + SqlEscape.escape(bookmark.getBookID())
                    + "', "
                    + lastReadTime
                    + ", '"
                    + SqlEscape.escape(bookmark.getChapterURL())
                    + "',"
                    + bookmark.getOffset()
                    + "," + bookmark.getType() + "," + bookmark.getNewUpdate() + ")";
            database.execSQL(strSQL);
            Logger.info("addBookmark success");

        } catch (Exception e) {
            Logger.error(e);
            result = false;
        }
        return result;
    }

    /**
     * Soft-deletes one bookmark: it sets deleteFlag to 1 and stamps LastReadTime. The file name
     * here always passes through PathUtil.encode, whatever its type. A row matches when either its
     * MarkExcursion and SectOffset pair or its offset column equals the given values, so rows
     * written with either position scheme are found.
     */
    public boolean removeBookmark(String AbsoluteFileName, String BookID, int ChapterIndex,
                                  String ChapterName, long MarkExcursion, int SectOffset,
                                  int bookmarkOffset) {
        AbsoluteFileName = PathUtil.encode(AbsoluteFileName);
        boolean result = true;
        try {
            // The lowercased extension picks the chapter key. .rar matches on ChapterName, .epub,
            // .chm and .zip match on ChapterIndex, and any other name matches on file name and
            // position alone. Lowercasing lets BOOK.RAR take the .rar branch.
            if (AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".rar")) {
                database.execSQL("Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime') "
                        + " where " + "AbsoluteFileName='"
                        + SqlEscape.escape(AbsoluteFileName).trim() + "'" + " And ChapterName = '"
                        + SqlEscape.escape(ChapterName) + "'" + " And ((MarkExcursion="
                        + MarkExcursion + " And SectOffset = " + SectOffset + ") Or ("
                        + "offset = " + bookmarkOffset + "))" + ";");
            } else if (AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".epub")
                    || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".chm")
                    || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                database.execSQL("Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime') "
                        + " where " + "AbsoluteFileName='"
                        + SqlEscape.escape(AbsoluteFileName).trim() + "'" + " And ChapterIndex = "
                        + ChapterIndex + "" + " And ((MarkExcursion="
                        + MarkExcursion + " And SectOffset = " + SectOffset + ") Or ("
                        + "offset = " + bookmarkOffset + "))" + ";");
            } else {
                // No chapter term in this branch, so a matching position in any chapter of the
                // file is flagged.
                database.execSQL("Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime') "
                        + " where " + "AbsoluteFileName='"
                        + SqlEscape.escape(AbsoluteFileName).trim() + "'" + " And ((MarkExcursion="
                        + MarkExcursion + " And SectOffset = " + SectOffset + ") Or ("
                        + "offset = " + bookmarkOffset + "))" + ";");
            }
        } catch (Exception e) {
            Logger.error(e);
            result = false;
        }

        return result;
    }

    /**
     * Soft-deletes two groups in one statement: rows with no url stored under the normalized file
     * name, and rows with a url whose BookId equals bookID. Each side applies even when the other
     * matches nothing. Returns false if anything throws.
     */
    public boolean removeBookmarksForBook(String absoluteFileName, String bookID) {
        boolean result = true;
        try {
            String markFileName = absoluteFileName;
            com.cloud.reader.bookmark.Bookmark fileType = new com.cloud.reader.bookmark.Bookmark(absoluteFileName);
            if (!fileType.isValidType()) {// 本地文件.
                markFileName = PathUtil.encode(absoluteFileName);
            }
            // In SQLite, url isNull means url IS NULL, so Not url isNull together with url <> ''
            // selects rows that hold a real url.
            database.execSQL("Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime') "
                    + " where (" + "AbsoluteFileName='"
                    + SqlEscape.escape(markFileName).trim() + "'" + " and (url isNull Or url = '')" + ") Or (("
                    + "Not url isNull" + " And url <> '') And BookId = '"
                    + SqlEscape.escape(bookID).trim() + "'" + ");");
        } catch (Exception e) {
            Logger.error(e);
            result = false;
        }


        return result;
    }

    /**
     * Does nothing when the handle was never opened or is already closed. A failure while closing
     * is logged at verbose level and not rethrown. The field keeps the closed handle, so isOpen
     * reports false afterwards.
     */
    public void closeDatabase() {
        if (database != null && database.isOpen()) {
            try {
                database.close();
            } catch (Exception e) {
                Logger.verbose(e);
            }
        }
    }


    /**
     * Skips a null or already closed cursor, so it can sit in a finally block whose query may have
     * thrown before the cursor was assigned.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                Logger.verbose(cursor);
            }
        }
    }


    /**
     * Returns an open cursor of live rows with no url for one file; the caller must close it. The
     * name is normalized the same way as in addBookmark, so a row saved there is found here. No
     * exception is caught.
     */
    public Cursor queryLocalBookmarks(String absoluteFileName) {
        String markFileName = absoluteFileName;

        com.cloud.reader.bookmark.Bookmark fileType = new com.cloud.reader.bookmark.Bookmark(absoluteFileName);
        if (!fileType.isValidType()) {// 本地文件.
            markFileName = PathUtil.encode(absoluteFileName);
        }

        return database
                .rawQuery(
                        "SELECT * FROM t_Users "
                                + "WHERE deleteFlag = 0 And (url isNull Or url = '') And AbsoluteFileName='"
                                + SqlEscape.escape(markFileName) + "'", null);
    }

    /**
     * Live rows that hold a non-empty url under one BookId, as an open cursor for the caller to
     * close. No exception is caught.
     */
    public Cursor queryOnlineBookmarks(String bookId) {
        return database.rawQuery("SELECT * FROM t_Users "
                + "WHERE deleteFlag = 0 And (Not url isNull) And url <> ''"
                + " And BookId = '" + SqlEscape.escape(bookId) + "'", null);
    }

    /**
     * Returns null when all three arguments are empty or when the query throws. A non-empty
     * chapterURL selects by BookId, taking the id from AppUtils.getBookId when none is given.
     * Otherwise the file name, always encoded, is the key. Neither branch filters on url, so every
     * live row under the key is returned.
     */
    public Cursor queryBookmarks(String absFilename, String bookId, String chapterURL) {
        if (TextUtils.isEmpty(absFilename) && TextUtils.isEmpty(bookId)
                && TextUtils.isEmpty(chapterURL)) {
            return null;
        }

        try
        {
            Cursor cursor = null;
            if (chapterURL != null && !chapterURL.equals("")) {
                if (TextUtils.isEmpty(bookId)) {
                    bookId = AppUtils.getBookId(chapterURL);
                }
                cursor = database.rawQuery("select * from t_Users where deleteFlag = 0 And BookId = '"
                        + SqlEscape.escape(bookId) + "';", null);
            } else {
                String markFileName = PathUtil.encode(absFilename);
                cursor = database.rawQuery(
                        "select * from t_Users where deleteFlag = 0 And AbsoluteFileName='"
                                + SqlEscape.escape(markFileName) + "';", null);
            }
            
            return cursor;
        } catch (Exception ex) {
            Logger.error(ex);
        }
        
        return null;
    }
    
    /**
     * Returns live bookmarks between two positions of one chapter as a cursor for the caller to
     * close, or null when both absFilename and bookId are empty or the query throws. A row
     * qualifies when its offset is 0 or less and its MarkExcursion and SectOffset fall in the
     * range, or when its offset lies in [startOffset, endOffset).
     */
    public Cursor queryBookmarksInRange(String absFilename, String bookId, String chapterURL,
                                        int ChapterIndex, String ChapterName, long startExcursion, int startSectOffset,
                                        long endExcursion, int endSectOffset, int startOffset, int endOffset) {
        if (TextUtils.isEmpty(absFilename) && TextUtils.isEmpty(bookId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            absFilename = PathUtil.encode(absFilename);

            String rangeSqlAppend = null;
            // Only one of the four branches differs. When startExcursion equals endExcursion and
            // endOffset exceeds endExcursion, the excursion side also caps SectOffset below
            // endSectOffset. Example: excursions of 100, endOffset 500 and SectOffsets 10 and 40
            // give MarkExcursion = 100 And SectOffset >= 10 And SectOffset < 40. The other three
            // branches build the same clause with no upper bound.
            if (startExcursion == endExcursion) {
                if (endOffset > endExcursion) {
                    rangeSqlAppend = " And (" + "(offset <= 0 And MarkExcursion = "
                            + startExcursion + " And SectOffset >= " + startSectOffset
                            + " And SectOffset < " + endSectOffset + ") " + "  Or (offset >= "
                            + startOffset + " And offset < " + endOffset + ")" + ")";
                } else {
                    rangeSqlAppend = " And (" + "(offset <= 0 And MarkExcursion = "
                            + startExcursion + " And SectOffset >= " + startSectOffset + ") "
                            + "  Or (offset >= " + startOffset + " And offset < " + endOffset + ")"
                            + ")";
                }
            } else {
                if (endOffset > endExcursion) {
                    rangeSqlAppend = " And (" + "(offset <= 0 And MarkExcursion = "
                            + startExcursion + " And SectOffset >= " + startSectOffset + ") "
                            + "  Or (offset >= " + startOffset + " And offset < " + endOffset + ")"
                            + ")";
                } else {
                    rangeSqlAppend = " And (" + "(offset <= 0 And MarkExcursion = "
                            + startExcursion + " And SectOffset >= " + startSectOffset + ") "
                            + "  Or (offset >= " + startOffset + " And offset < " + endOffset + ")"
                            + ")";
                }
            }

            // A non-empty chapterURL selects BookId plus ChapterIndex and is not itself part of
            // the SQL. Otherwise the extension of the encoded name picks ChapterName for .rar,
            // ChapterIndex for .epub, .chm and .zip, or no chapter term.
            if (chapterURL != null && !chapterURL.equals("")) {
                String queryCmd = "select * from t_Users where deleteFlag = 0 And BookId = '"
                        + SqlEscape.escape(bookId)
                        + "' And ChapterIndex = "
                        + ChapterIndex
                        + rangeSqlAppend
                        + ";";
                cursor = database.rawQuery(queryCmd, null);
            } else if (absFilename.toLowerCase(Locale.getDefault()).endsWith(".rar")) {
                String queryCmd = "select * from t_Users where deleteFlag = 0 And AbsoluteFileName='"
                        + SqlEscape.escape(absFilename)
                        + "' And ChapterName = '"
                        + SqlEscape.escape(ChapterName)
                        + "' "
                        + rangeSqlAppend
                        + ";";
                cursor = database.rawQuery(queryCmd, null);
            } else if (absFilename.toLowerCase(Locale.getDefault()).endsWith(".epub")
                    || absFilename.toLowerCase(Locale.getDefault()).endsWith(".chm")
                    || absFilename.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                String queryCmd = "select * from t_Users where deleteFlag = 0 And AbsoluteFileName='"
                        + SqlEscape.escape(absFilename)
                        + "' And ChapterIndex = "
                        + ChapterIndex
                        + rangeSqlAppend + ";";
                cursor = database.rawQuery(queryCmd, null);
            } else {
                String queryCmd = "select * from t_Users where deleteFlag = 0 And AbsoluteFileName='"
                        + SqlEscape.escape(absFilename)
                        + "' "
                        + rangeSqlAppend
                        + ";";
                cursor = database.rawQuery(queryCmd, null);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        return cursor;
    }

    /**
     * Soft-deletes a range with the same keys and branches as queryBookmarksInRange and returns
     * false if anything throws. Unlike the query, the MarkExcursion side has no offset <= 0 term,
     * so a row with a positive offset outside [startOffset, endOffset) is still flagged when its
     * MarkExcursion and SectOffset fall in the range. It has no check for empty arguments.
     */
    public boolean removeBookmarksInRange(String absFilename,
                                          String bookId, String chapterURL,
                                          int ChapterIndex, String ChapterName, long startExcursion, int startSectOffset, long endExcursion,
                                          int endSectOffset, int startOffset, int endOffset) {
        boolean result = true;
        try {
            absFilename = PathUtil.encode(absFilename);

            String rangeSqlAppend = null;
            // As in the query, only equal excursions with endOffset above endExcursion add the
            // upper SectOffset bound; the other three branches build identical text.
            if (startExcursion == endExcursion) {
                if (endOffset > endExcursion) {
                    rangeSqlAppend = " And ("
                            + "(MarkExcursion = " + startExcursion
                            + " And SectOffset >= " + startSectOffset
                            + " And SectOffset < " + endSectOffset + ") "
                            + "  Or (offset >= " + startOffset + " And offset < " + endOffset + ")"
                            + ")";
                } else {
                    rangeSqlAppend = " And ("
                            + "(MarkExcursion = " + startExcursion
                            + " And SectOffset >= " + startSectOffset + ") "
                            + "  Or (offset >= " + startOffset + " And offset < " + endOffset + ")"
                            + ")";
                }
            } else {
                if (endOffset > endExcursion) {
                    rangeSqlAppend = " And (" + "(MarkExcursion = " + startExcursion + " And SectOffset >= "
                            + startSectOffset + ") " + "  Or (offset >= " + startOffset
                            + " And offset < " + endOffset + ")" + ")";
                } else {
                    rangeSqlAppend = " And (" + "(MarkExcursion = " + startExcursion + " And SectOffset >= "
                            + startSectOffset + ") " + "  Or (offset >= " + startOffset
                            + " And offset < " + endOffset + ")" + ")";
                }
            }

            // A chapter URL switches the key to BookId and ChapterIndex, the same key
            // queryBookmarksInRange uses for that case.
            if (chapterURL != null && !chapterURL.equals("")) {
                String queryCmd = "Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime')  where "
                        + "BookId = '"
                        + SqlEscape.escape(bookId)
                        + "' And ChapterIndex = "
                        + ChapterIndex
                        + rangeSqlAppend
                        + ";";
                database.execSQL(queryCmd);
            } else if (absFilename.toLowerCase(Locale.getDefault()).endsWith(".rar")) {
                String queryCmd = "Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime')  where "
                        + "AbsoluteFileName='"
                        + SqlEscape.escape(absFilename)
                        + "' And ChapterName = '"
                        + SqlEscape.escape(ChapterName)
                        + "' "
                        + rangeSqlAppend
                        + ";";
                database.execSQL(queryCmd);
            } else if (absFilename.toLowerCase(Locale.getDefault()).endsWith(".epub")
                    || absFilename.toLowerCase(Locale.getDefault()).endsWith(".chm")
                    || absFilename.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                String queryCmd = "Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime')  where "
                        + "AbsoluteFileName='"
                        + SqlEscape.escape(absFilename)
                        + "' And ChapterIndex = "
                        + ChapterIndex
                        + rangeSqlAppend + ";";
                database.execSQL(queryCmd);
            } else {
                String queryCmd = "Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime')  where "
                        + "AbsoluteFileName='"
                        + SqlEscape.escape(absFilename)
                        + "' "
                        + rangeSqlAppend
                        + ";";
                database.execSQL(queryCmd);
            }
        } catch (Exception ex) {
            Logger.error(ex);
            result = false;
        }

        return result;
    }
    
    /**
     * Reports whether a live row with no url exists at exactly bookmarkOffset in the given file
     * and chapter. The lookup compares the file name, the chapter key chosen by extension and the
     * offset column, and returns false when the query throws.
     */
    public boolean hasLocalBookmark(String AbsoluteFileName,
                                    String BookId, int ChapterIndex, String ChapterName, long MarkExcursion,
                                    int SectOffset, int bookmarkOffset) {

        boolean ret = false;

        Cursor cursor = null;
        try {
            com.cloud.reader.bookmark.Bookmark fileType = new com.cloud.reader.bookmark.Bookmark(AbsoluteFileName);
            // Normalized as in addBookmark, so the name compares equal to the one stored.
            if (!fileType.isValidType()) {// 本地文件.
                AbsoluteFileName = PathUtil.encode(AbsoluteFileName);
            }

            if (AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".rar")) {
                cursor = database.rawQuery("select * from t_Users where deleteFlag = 0 And (url isNull OR url = '') And "
                        + "AbsoluteFileName='"
                        + SqlEscape.escape(AbsoluteFileName).trim()
                        + "'"
                        + " And ChapterName = '"
                        + SqlEscape.escape(ChapterName)
                        + "'" + " And offset ="
                        + bookmarkOffset + ";", null);
            } else if (AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".chm")
                    || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".epub")
                    || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                cursor = database.rawQuery("select * from t_Users where deleteFlag = 0 And (url isNull OR url = '') And "
                        + "AbsoluteFileName='"
                        + SqlEscape.escape(AbsoluteFileName).trim() + "'"
                        + " And ChapterIndex = " + ChapterIndex + ""
                        + " And offset=" + bookmarkOffset + ";", null);
            } else {
                cursor = database.rawQuery("select * from t_Users where deleteFlag = 0 And (url isNull OR url = '') And "
                        + "AbsoluteFileName='"
                        + SqlEscape.escape(AbsoluteFileName).trim() + "'"
                        + "" + "  and offset=" + bookmarkOffset + ";",
                        null);
            }

            if (cursor == null) {
                return ret;
            }

            if (cursor.getCount() > 0) {
                ret = true;
            }

        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // Closes the cursor even when counting throws; only the boolean leaves the method.
            closeCursor(cursor);
        }

        return ret;
    }

    /**
     * Hard-deletes the row at one position and is the step addBookmark runs before inserting.
     * Failures are logged and swallowed, so the caller cannot tell whether a row was removed.
     */
    public void removeLocalBookmarkAt(String BookId, String AbsoluteFileName, int ChapterIndex,
                                      String ChapterName, int bookmarkOffset) {
        try {
            // An id of "0" counts as no id, so such bookmarks go through the file-name branch.
            if (!TextUtils.isEmpty(BookId) && !BookId.equals("0")) {
                removeOnlineBookmark(BookId, ChapterIndex, bookmarkOffset);
            } else {
                com.cloud.reader.bookmark.Bookmark fileType = new com.cloud.reader.bookmark.Bookmark(AbsoluteFileName);
                if (!fileType.isValidType()) {// 本地文件.
                    AbsoluteFileName = PathUtil.encode(AbsoluteFileName);
                }

                // In this method .pdf joins the ChapterIndex group, while hasLocalBookmark and the
                // removal and range methods send .pdf names to the branch with no chapter term.
                // These deletes ignore deleteFlag, so flagged rows go too.
                if (AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".rar")) {
                    database.execSQL("Delete from t_Users where " + "(url isNull OR url = '') And "
                            + "AbsoluteFileName='"
                            + SqlEscape.escape(AbsoluteFileName).trim() + "'"
                            + " And ChapterName = '"
                            + SqlEscape.escape(ChapterName)
                            + "'" + " And offset ="
                            + bookmarkOffset + ";");
                } else if (AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".chm")
                        || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".epub")
                        || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".zip")
                        || AbsoluteFileName.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                    database.execSQL("Delete from t_Users where " + "(url isNull OR url = '') And "
                            + "AbsoluteFileName='"
                            + SqlEscape.escape(AbsoluteFileName).trim() + "'"
                            + " And ChapterIndex = " + ChapterIndex + ""
                            + " And offset=" + bookmarkOffset + ";");
                } else {
                    database.execSQL("Delete from t_Users where " + "(url isNull OR url = '') And "
                            + "AbsoluteFileName='"
                            + SqlEscape.escape(AbsoluteFileName).trim() + "'"
                            + "" + "  and offset=" + bookmarkOffset + ";");
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * True when a live row with a non-empty url matches bookId, ChapterIndex and bookmarkOffset;
     * false when none does or the query throws. The cursor is closed in the finally block.
     */
    public boolean hasOnlineBookmark(String bookId, int ChapterIndex, String ChapterName,
                                     long MarkExcursion, int SectOffset, int bookmarkOffset) {
        boolean ret = false;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from t_Users where deleteFlag = 0 And (Not url isNull) And url <> '' And "
                    + "BookId = '"
                    + SqlEscape.escape(bookId).trim()
                    + "'"
                    + "" + "  and ChapterIndex = " + ChapterIndex + ""
                    + " And offset=" + bookmarkOffset + ";", null);

            if (cursor == null) {
                return ret;
            }

            if (cursor.getCount() > 0) {
                ret = true;
            }

        } catch (Exception e) {
            Logger.error(e);
        } finally {
            closeCursor(cursor);
        }

        return ret;
    }

    /**
     * Hard-deletes rows with a url that match BookId, ChapterIndex and offset, whatever their
     * deleteFlag; failures are logged and not rethrown.
     */
    public void removeOnlineBookmark(String BookId, int ChapterIndex, int bookmarkOffset) {
        try {
            String cmd = "Delete from t_Users where " + "(Not url isNull) And url <> '' And "
                    + "BookId = '"
                    + SqlEscape.escape(BookId).trim() + "'" + "" + "  and ChapterIndex = "
                    + ChapterIndex + ""
                    + " And offset=" + bookmarkOffset + ";";
            database.execSQL(cmd);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * 删除某一本的全部书签.
     */
    public boolean removeFileBookmarks(String absoluteFileName) {
        // Soft-deletes every row stored under the normalized file name, with or without a url;
        // unlike removeBookmarksForBook, no BookId is consulted. Returns false if anything throws.
        boolean result = true;
        try {
            String markFileName = absoluteFileName;
            com.cloud.reader.bookmark.Bookmark fileType = new com.cloud.reader.bookmark.Bookmark(absoluteFileName);
            if (!fileType.isValidType()) {// 本地文件.
                markFileName = PathUtil.encode(absoluteFileName);
            }
            database.execSQL("Update t_Users Set deleteFlag = 1  , LastReadTime = datetime('now', 'localtime') "
                    + " where " + "AbsoluteFileName='"
                    + SqlEscape.escape(markFileName).trim() + "'" + ";");
            
        } catch (Exception e) {
            Logger.error(e);
            result = false;
        }
        return result;
    }
    
    /**
     * True only while a handle exists and is still open; after closeDatabase this turns false even
     * though the field still holds the handle.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

}
