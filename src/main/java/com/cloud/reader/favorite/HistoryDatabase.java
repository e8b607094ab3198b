/*
 * Keeps a reader's reading history, per-chapter reading records and book notes in a private SQLite
 * database named "myHistroyDB", in the tables histroy, chapterRecord and BookNote. openDatabase
 * must run first: it creates the tables, brings older schema versions up to version 5 inside one
 * transaction, and stores the handle in the public database field that all other methods use. Save
 * methods keep one row per key by deleting the matching rows before inserting. Removals from
 * histroy and BookNote mostly set deleteFlag = 1 and refresh LastReadTime, and the queries filter
 * on deleteFlag = 0. Methods that return a Cursor leave it open for the caller to close, while the
 * lookup helpers close their own.
 */
package com.cloud.reader.favorite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cloud.reader.bookmark.Bookmark;
import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.toutiao.reader.R;
import com.cloud.reader.common.db.SqlEscape;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.AppUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * 历史书籍
 *
 */
public class HistoryDatabase
{
    /**
     * Null until openDatabase first runs. Most methods only test it against null, while isOpen()
     * also reports whether the handle is still open. close() keeps the reference after closing it.
     */
    public SQLiteDatabase database = null;

    /**
     * Opens nothing; openDatabase must be called before any read or write succeeds.
     */
    public HistoryDatabase()
    {

    }

    /**
     * Synchronized, so two threads cannot both create the tables or run a migration on the same
     * instance. Returns true when a usable handle exists afterwards, and false after logging the
     * exception when any step fails.
     */
    public synchronized boolean openDatabase()
    {
        // Reusing an open handle means repeated calls neither reopen the file nor re-run the
        // version checks below.
        if (database != null && database.isOpen())
        {
            return true;
        }
        // Becomes true only after setTransactionSuccessful; the finally block reads it to decide
        // whether to close the handle.
        boolean upgraded = false;
        try
        {
            // MODE_PRIVATE keeps the file private to the app; the application-wide context from
            // ApplicationInit is used, so no caller context is needed.
            database = ApplicationInit.appContext.openOrCreateDatabase("myHistroyDB", Context.MODE_PRIVATE, null);
            // Table creation, ALTER statements and setVersion all run in this one transaction, so
            // a step that throws rolls the table changes back together instead of leaving a
            // half-migrated schema.
            database.beginTransaction();

            // One row per book: the save methods delete the old row for the same key before
            // inserting. deleteFlag defaults to 0, so newly inserted rows are visible to the
            // queries.
            database
                    .execSQL("CREATE TABLE IF NOT EXISTS histroy (AbsoluteFileName VARCHAR, MarkPlace VARCHAR,MarkExcursion long,SectOffset int, "
                            + "NewUpDate int, ReadTime long, ReadNum int, Percentum int, ChapterName VARCHAR, "
                                     + "ChapterIndex int, SiteID VARCHAR, BookID VARCHAR, SiteFlag int, LastReadTime DateTime, "
                                     + "url VARCHAR, offset int, type int, deleteFlag int DEFAULT 0);");

            // Unlike the other two tables, chapterRecord has no deleteFlag, so its rows are
            // removed with a real DELETE in deleteChapterRecords.
            database
                    .execSQL("CREATE TABLE IF NOT EXISTS chapterRecord (AbsoluteFileName VARCHAR, MarkPlace VARCHAR,MarkExcursion long,SectOffset int,  "
                            + "NewUpDate int, ReadTime long, ReadNum int, Percentum int, ChapterName VARCHAR, "
                                     + " ChapterIndex int, SiteID VARCHAR, BookID VARCHAR, SiteFlag int, LastReadTime DateTime, "
                                     + "url VARCHAR, offset int, type int);");

            // The autoincrement id is the key used by deleteNote, updateNoteContent,
            // updateNoteColor and queryNotesByIds. A note re-saved through saveNote gets a new id.
            database
                    .execSQL("CREATE TABLE IF NOT EXISTS BookNote (id\tinteger primary key autoincrement, AbsoluteFileName VARCHAR, MarkPlace VARCHAR,MarkExcursion long,SectOffset int,  "
                            + "NewUpDate int, ReadTime long, ReadNum int, Percentum int, ChapterName VARCHAR, "
                                     + " ChapterIndex int, SiteID VARCHAR, BookID VARCHAR, SiteFlag int, LastReadTime DateTime, "
                                     + " url VARCHAR, offset int, noteBeginLocation long, noteEndLocation long, color int, "
                                     + " noteContent VARCHAR, type int, deleteFlag int DEFAULT 0);");

            // Version 0 is a database file that has just been created. The CREATE statements above
            // already produced every column, so the version is only stamped as 5 and no ALTER
            // runs.
            if (database.getVersion() == 0)
            {
                database.setVersion(5);
            }
            else if (database.getVersion() == 1)
            {
                // Version 1 histroy tables hold only AbsoluteFileName, MarkPlace, MarkExcursion,
                // SectOffset and NewUpDate, so every later column is added here in the order of
                // the current CREATE statement.
                database.execSQL("alter table histroy add ReadTime long");
                database.execSQL("alter table histroy add ReadNum int");
                database.execSQL("alter table histroy add Percentum int");
                database.execSQL("alter table histroy add ChapterName VARCHAR");

                database.execSQL("alter table histroy add ChapterIndex int");
                database.execSQL("alter table histroy add SiteID VARCHAR");
                database.execSQL("alter table histroy add BookID VARCHAR");
                database.execSQL("alter table histroy add SiteFlag int");
                database.execSQL("alter table histroy add LastReadTime DateTime");
                database.execSQL("alter table histroy add url VARCHAR");
                database.execSQL("alter table histroy add offset int");
                database.execSQL("alter table histroy add type int");

                // The chapterRecord columns added by later versions are appended for every
                // starting version from 1 to 3.
                database.execSQL("alter table chapterRecord add LastReadTime DateTime");
                database.execSQL("alter table chapterRecord add url VARCHAR");
                database.execSQL("alter table chapterRecord add offset int");
                database.execSQL("alter table chapterRecord add type int");

                // deleteFlag comes last in every migration path because versions 1 to 4 all lack
                // it.
                database.execSQL("alter table histroy add deleteFlag int DEFAULT 0");
                database.execSQL("alter table BookNote add deleteFlag int DEFAULT 0");

                database.setVersion(5);
            }
            else if (database.getVersion() == 2)
            {
                // The column count decides which histroy columns version 2 is missing. The count
                // is available from the cursor even when the table has no rows.
                Cursor cursor = database.rawQuery("SELECT * From histroy Limit 1 ", null);
                // Stays -1 when rawQuery returns no cursor, which sends the code to the shorter
                // else branch.
                int column = -1;
                if (cursor != null)
                {
                    column = cursor.getColumnCount();
                    cursor.close();
                }

                // Worked example: a table with the five base columns plus ReadTime, ReadNum,
                // Percentum and ChapterName has 9 columns (below 10) and gets ChapterIndex through
                // type. With 13 or more columns, ChapterIndex through SiteFlag are taken as
                // present, and only LastReadTime, url, offset and type are added.
                if (column != -1 && column < 10)
                {
                    database.execSQL("alter table histroy add ChapterIndex int");
                    database.execSQL("alter table histroy add SiteID VARCHAR");
                    database.execSQL("alter table histroy add BookID VARCHAR");
                    database.execSQL("alter table histroy add SiteFlag int");
                    database.execSQL("alter table histroy add LastReadTime DateTime");
                    database.execSQL("alter table histroy add url VARCHAR");
                    database.execSQL("alter table histroy add offset int");
                    database.execSQL("alter table histroy add type int");
                }
                else
                {
                    database.execSQL("alter table histroy add LastReadTime DateTime");
                    database.execSQL("alter table histroy add url VARCHAR");
                    database.execSQL("alter table histroy add offset int");
                    database.execSQL("alter table histroy add type int");
                }

                database.execSQL("alter table chapterRecord add LastReadTime DateTime");
                database.execSQL("alter table chapterRecord add url VARCHAR");
                database.execSQL("alter table chapterRecord add offset int");
                database.execSQL("alter table chapterRecord add type int");

                database.execSQL("alter table histroy add deleteFlag int DEFAULT 0");
                database.execSQL("alter table BookNote add deleteFlag int DEFAULT 0");

                database.setVersion(5);
            }
            else if (database.getVersion() == 3)
            {
                // At version 3, histroy already has ChapterIndex through SiteFlag and lacks only
                // the four newest columns plus deleteFlag.
                database.execSQL("alter table histroy add LastReadTime DateTime");
                database.execSQL("alter table histroy add url VARCHAR");
                database.execSQL("alter table histroy add offset int");
                database.execSQL("alter table histroy add type int");

                database.execSQL("alter table chapterRecord add LastReadTime DateTime");
                database.execSQL("alter table chapterRecord add url VARCHAR");
                database.execSQL("alter table chapterRecord add offset int");
                database.execSQL("alter table chapterRecord add type int");

                database.execSQL("alter table histroy add deleteFlag int DEFAULT 0");
                database.execSQL("alter table BookNote add deleteFlag int DEFAULT 0");
                database.setVersion(5);
            }
            else if (database.getVersion() == 4)
            {
                // Version 4 differs from the current layout only by the soft-delete flag on
                // histroy and BookNote.
                database.execSQL("alter table histroy add deleteFlag int DEFAULT 0");
                database.execSQL("alter table BookNote add deleteFlag int DEFAULT 0");
                database.setVersion(5);
            }
            // A version of 5 or any other value skips every branch and commits only the CREATE IF
            // NOT EXISTS statements.
            database.setTransactionSuccessful();
            upgraded = true;
        }
        catch (Exception e)
        {
            // The return here still runs the finally block, which rolls back and closes the handle
            // before false reaches the caller.
            Logger.error(e);
            return false;
        }
        finally
        {
            // Skips the cleanup when database is still null, as happens when openOrCreateDatabase
            // throws on the first call.
            if (database != null)
            {
                // Commits only when setTransactionSuccessful ran; otherwise the transaction's
                // changes are rolled back.
                database.endTransaction();
                // A handle left open after a failed open would pass the isOpen() check at the top
                // of this method and skip the migrations on the next call, so it is closed here.
                if (!upgraded)
                {
                    database.close();
                }
            }
        }
        return true;
    }

    /**
     * 保存历史记录
     * @param path 文件或者页面路径
     * @param summary 摘要
     * @param markExcursion 标签
     * @param sectOffset textview用
     * @param time 时间
     * @param readNum 阅读次数
     * @param percentum 百分比
     * @param chapterName 章节名
     * @return true是成功
     */
    public boolean saveHistory(String path, String summary, long markExcursion, int sectOffset, long time, int readNum, int percentum, String chapterName)
    {
        // Returns false when the database was never opened or when any statement throws; the
        // exception is dropped without logging.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Bookmark book = new Bookmark(path);
                // Paths that Bookmark does not accept as a valid type are stored PathUtil-encoded.
                // updateReadTime, markHistoryDeleted and queryNotes apply the same test, so their
                // lookups match the stored form.
                if (!book.isValidType())
                {
                    path = PathUtil.encode(path);
                }
                // Deleting first keeps one histroy row per path. It also replaces a row already
                // flagged deleted with a fresh one whose deleteFlag defaults to 0, so a re-read
                // book reappears in history.
                database.execSQL("Delete From histroy Where AbsoluteFileName = '" + SqlEscape.escape(path).trim() + "';");
                // Columns not listed, such as ChapterIndex, BookID, url and type, are stored as
                // NULL. Such rows therefore never match queries that filter on type, like
                // queryOnlineHistory or queryHistoryByType. NewUpDate is always 1 and LastReadTime
                // is set to local now.
                database.execSQL("insert into histroy(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,ReadTime,ReadNum,Percentum,ChapterName,NewUpDate,LastReadTime)values('"
                    + SqlEscape.escape(path).trim() + "','" + SqlEscape.escape(summary).trim() + "'," + markExcursion + ","
                    + sectOffset + "," + time + "," + readNum + "," + percentum + ",'" + SqlEscape.escape(chapterName) + "',"
                    + 1 + ", datetime('now', 'localtime') );");
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;

    }
 
    /**
     * 保存历史记录
     * @param path 文件路径
     * @param summary 文件内容
     * @param markExcursion 标签
     * @param sectOffset textview用的
     * @param time 时间
     * @param readNum 阅读次数
     * @param percentum 百分比
     * @param index 章节索引 
     * @param chapterName 章节名
     * @return true是成功
     */
    public boolean saveHistoryWithChapterIndex(String path, String summary, long markExcursion, int sectOffset,
        long time, int readNum, int percentum, int index, String chapterName)
    {
        // Same replace-by-path flow as saveHistory, but it also stores ChapterIndex. NewUpDate is
        // not in its column list, so it stays NULL instead of 1.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Bookmark book = new Bookmark(path);
                if (!book.isValidType())
                {
                    path = PathUtil.encode(path);
                }
                database.execSQL("Delete From histroy Where AbsoluteFileName = '" + SqlEscape.escape(path).trim() + "';");
                database.execSQL("insert into histroy(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,ReadTime,ReadNum,Percentum,ChapterIndex,ChapterName,LastReadTime)values('"
                    + SqlEscape.escape(path).trim() + "','" + SqlEscape.escape(summary).trim() + "'," + markExcursion + ","
                    + sectOffset + "," + time + "," + readNum + "," + percentum + "," + index + ",'" + SqlEscape.escape(chapterName)
                    + "', datetime('now', 'localtime') );");
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

 
    /**
     * 保存一个新的书签
     * @param book 阅读记录
     * @return true是成功
     */
    public boolean saveBookmark(ReadHistory book)
    {
        // Replaces a book's histroy row with the full state held in the ReadHistory, including
        // site, BookID, url, offset, type and NewUpDate. Errors are logged and give false.
        boolean res = false;
        if (database != null)
        {
            try
            {
                String path = book.getBookName();
                Bookmark mark = new Bookmark(book.getBookName());
                // A path that is not a valid Bookmark type is encoded as the stored key. A missing
                // BookID is taken from mark.getValue(), so local books still get a BookID.
                if (!mark.isValidType())
                {
                    path = PathUtil.encode(book.getBookName());
					if(book.getBookID() == null || book.getBookID().equals("")){
						// This sets the BookID on the caller's ReadHistory object, so the caller
						// sees the derived id after the call.
						book.setBookID(String.valueOf(mark.getValue()));
					}
					
                }
                
                // With no chapter URL the book is keyed by its path; with one, it is keyed by type
                // plus BookID. An online book whose stored path changes still replaces its old
                // row.
                if (TextUtils.isEmpty(book.getChapterURL()))
                {
                    database.execSQL("Delete From histroy Where AbsoluteFileName = '"
                        + SqlEscape.escape(path).trim() + "';");
                }
                else{
                    // Removes every row with this type and BookID, whatever its path or
                    // deleteFlag, so the insert below leaves exactly one such row.
                    database.execSQL("Delete From histroy Where type = "
                        + book.getType() + " And BookID = '" + SqlEscape.escape(book.getBookID()).trim() +  "';");
                }
				
                // Keeps a supplied LastReadTime as a quoted literal. When it is null or empty, the
                // unquoted SQL expression is placed in the insert so SQLite itself evaluates the
                // current local time.
                String lastUpdateDate = book.getLastReadTime();
                if(TextUtils.isEmpty(lastUpdateDate)){
                	lastUpdateDate = "datetime('now', 'localtime')";
                }
                else{
                	lastUpdateDate = "'" + SqlEscape.escape(lastUpdateDate) + "'";
                }
                // ReadNum is not written here, so it is NULL in rows created by this method.
                database.execSQL("insert into histroy(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,ReadTime,Percentum,ChapterName,ChapterIndex,"
                    + "SiteID,BookID,SiteFlag,LastReadTime,url,offset,type,NewUpDate)values('"
                    + SqlEscape.escape(path).trim() + "','" + SqlEscape.escape(book.getSummary()).trim() + "'," + book.getMarkExcursion()
                    + "," + book.getSectOffset() + "," + book.getTime() + "," + book.getPercentum() + ",'"
                    + SqlEscape.escape(book.getChapterName()) + "'," + book.getChapterIndex()
                    + ",'" + SqlEscape.escape(book.getSiteID()).trim() + "','"
                    + SqlEscape.escape(book.getBookID()).trim() + "'," + book.getSiteFlag() 
                    + "," + lastUpdateDate + ","
                    + "'" +SqlEscape.escape(book.getChapterURL()).trim() + "'," + book.getOffset() + ", "
                    + book.getType() + "," + book.getNewUpdate() + ");");
                Logger.info("add Bookmark success ............................." + book.getSectOffset() + "..........");
                res = true;
            }
            catch (Exception e)
            {
               Logger.error(e);
            }

        }
        return res;
    }

    /**
     * 保存一个NOTE记录
     * @param book 笔记
     * @return true是成功
     */
    public boolean saveNote(BookNote book)
    {
        // Replaces a note identified by book, position and, for some formats, chapter, then
        // inserts it with a new autoincrement id. Any failure is logged at debug level and returns
        // false.
        boolean res = false;
        if (database != null)
        {
            try
            {
                String path = book.getBookName();
                Bookmark mark = new Bookmark(book.getBookName());
                if (!mark.isValidType())
                {
                    path = PathUtil.encode(book.getBookName());
                    if(book.getBookID() == null || book.getBookID().equals("")){
                        book.setBookID(String.valueOf(mark.getValue()));
                    }
                }
                
                // Local notes, those without a chapter URL, are matched only against rows whose
                // url is NULL or empty. Local and online notes that share a path therefore never
                // remove each other.
                if (TextUtils.isEmpty(book.getChapterURL()))
                {
                    // The extension test is case-insensitive, so a path ending in ".RAR" takes
                    // this branch. Notes in these files are told apart by chapter name and begin
                    // location.
                    if(path.toLowerCase(Locale.getDefault()).endsWith(".rar"))
                    {
                        database.execSQL("Delete from BookNote where (url isNull OR url = '') And "
                                        +"AbsoluteFileName='" + SqlEscape.escape(path).trim() + "' And ChapterName = " + "'" + SqlEscape.escape(book.getChapterName()) + "'"
                                        +" And noteBeginLocation = "+ book.getNoteBeginLocation() + ";");
                    }
                    else if(path.toLowerCase(Locale.getDefault()).endsWith(".chm") 
                        || path.toLowerCase(Locale.getDefault()).endsWith(".epub") || path.toLowerCase(Locale.getDefault()).endsWith(".zip"))
                    {
                        database.execSQL("Delete from BookNote where (url isNull OR url = '') And "
                                +"AbsoluteFileName='" + SqlEscape.escape(path).trim() + "' And ChapterIndex = " + book.getChapterIndex() 
                                +" And noteBeginLocation =" + book.getNoteBeginLocation() + ";");
                    }
                    else
                    {
                        // Any other local file is treated as a single stream, so the begin
                        // location alone identifies a note within the path.
                        database.execSQL("Delete from BookNote where (url isNull OR url = '') And "
                                         + "AbsoluteFileName='"+ SqlEscape.escape(path).trim() + "'  and noteBeginLocation = "
                                         + book.getNoteBeginLocation() + ";");   
                    }
                }
                else
                {
                    // Online notes are keyed by BookID, chapter index and begin location, with no
                    // url or path condition.
                    database.execSQL("Delete From BookNote Where BookID = '"
                            + SqlEscape.escape(book.getBookID()).trim() + "' AND ChapterIndex =" + book.getChapterIndex()
                            + " AND noteBeginLocation =" + book.getNoteBeginLocation() + ";");
                }
                
                // Same rule as saveBookmark: a supplied time is stored as a quoted literal,
                // otherwise the current local time.
                String lastUpdateDate = book.getLastReadTime();
                if(TextUtils.isEmpty(lastUpdateDate)){
                    lastUpdateDate = "datetime('now', 'localtime')";
                }
                else{
                    lastUpdateDate = "'" + SqlEscape.escape(lastUpdateDate) + "'";
                }
                // deleteFlag is not listed and takes its default of 0, so a note saved again after
                // a soft delete becomes visible again.
                database.execSQL("insert into BookNote(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,ReadTime,Percentum,ChapterName,ChapterIndex,"
                    + "SiteID,BookID,SiteFlag,LastReadTime,url,offset,noteBeginLocation,noteEndLocation,color,noteContent,type)values('"
                    + SqlEscape.escape(path).trim() + "','" + SqlEscape.escape(book.getSummary()).trim() + "'," + book.getMarkExcursion()
                    + "," + book.getSectOffset() + "," + book.getTime() + "," + book.getPercentum() + ",'"
                    + SqlEscape.escape(book.getChapterName()) + "'," + book.getChapterIndex()
                    + ",'" + SqlEscape.escape(book.getSiteID()).trim() + "','"
                    + SqlEscape.escape(book.getBookID()).trim() + "'," + book.getSiteFlag() 
                    + "," + lastUpdateDate + ","
                    + "'" +SqlEscape.escape(book.getChapterURL()).trim() + "'," 
                    + book.getOffset() + ","
                    + book.getNoteBeginLocation() + ","
                    + book.getNoteEndLocation() + ","
                    + book.getColor() + ","
                    + "'" + SqlEscape.escape(book.getNoteContent()).trim() + "'," 
                    + book.getType() + ");");
                res = true;
            }
            catch (Exception e)
            {
                Logger.debug(e);

            }

        }
        return res;
    }

    
    /**
     * 一章阅读记录
     * @param book 阅读记录
     * @return true是成功
     */
    public boolean saveChapterRecord(ReadHistory book)
    {
        // Always inserts a new row without deleting first, so calling it twice for the same
        // chapter leaves two rows; queryChapterRecords returns all of them. The path is always
        // encoded, with no Bookmark check, and type stays NULL.
        boolean res = false;
        if (database != null)
        {
            try
            {
                String path =  PathUtil.encode(book.getBookName());
                database.execSQL("insert into chapterRecord(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,ReadTime,Percentum,ChapterName,ChapterIndex,"
                    + "SiteID,BookID,SiteFlag,LastReadTime,url,offset)values('"
                    + SqlEscape.escape(path).trim() + "','" + SqlEscape.escape(book.getSummary()).trim() + "'," + book.getMarkExcursion()
                    + "," + book.getSectOffset() + "," + book.getTime() + "," + book.getPercentum() + ",'"
                    + SqlEscape.escape(book.getChapterName()) + "'," + book.getChapterIndex()
                    + ",'" + SqlEscape.escape(book.getSiteID()).trim() + "','"
                    + SqlEscape.escape(book.getBookID()).trim() + "'," + book.getSiteFlag()
                    + ",datetime('now', 'localtime')" + ",'" +SqlEscape.escape(book.getChapterURL()).trim() + "',"
                    + book.getOffset() + ");");

                Logger.info("add ChapterRecord success");
                res = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * 置 历史记录已删除 标识
     */
    public boolean markHistoryDeleted(String path)
    {
        // Soft-deletes the book's histroy row by path. Updating LastReadTime also records when the
        // deletion happened.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Bookmark mark = new Bookmark(path);
                if (!mark.isValidType())
                {
                    path = PathUtil.encode(path);
                }
                database.execSQL("Update histroy Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                                     +"where AbsoluteFileName='" +SqlEscape.escape(path) + "';");
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }
    
    /**
     * 删除一个文件的所有笔记
     */
    public boolean markNotesDeleted(String path)
    {
        // Flags every note of the path as deleted, whatever its chapter or url, and stamps
        // LastReadTime.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Bookmark mark = new Bookmark(path);
                if (!mark.isValidType())
                {
                    path = PathUtil.encode(path);
                }
                database.execSQL("Update BookNote Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                                 +"where AbsoluteFileName='" +SqlEscape.escape(path) + "';");
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

    /**
     * Soft-deletes histroy rows whose type is 0 and whose BookID equals id, and stamps
     * LastReadTime on them.
     */
    public boolean markHistoryDeletedByType(int type, String author, String id){
        boolean res = false;
        if (database != null)
        {
            try
            {

                database.execSQL("Update histroy Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') where type = "
                         +0
                         +" And BookID = '"
                        + SqlEscape.escape(id) +  "';");

                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }
    
    /**
     * Online books, those with a non-empty url, have their notes flagged by BookId. The id comes
     * from the url through AppUtils.getBookId when bookId is empty. Local books are matched by
     * their encoded path instead.
     */
    public boolean markNotesDeletedByBook(String filePath, String bookId, String url, int offset, String siteId)
    {
        boolean res = false;
        if (database != null)
        {
            try
            {
               
                String path = PathUtil.encode(filePath);
                
                if(url != null && !url.equals("")){
                    String str = bookId;
                    if(TextUtils.isEmpty(str)){
                        str = AppUtils.getBookId(url);
                    }
                    // SQLite column names are case-insensitive, so BookId here refers to the
                    // BookID column.
                    database.execSQL("Update BookNote Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                        + "where BookId = '" +SqlEscape.escape(str) + "';");
                }
                else{
                    database.execSQL("Update BookNote Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                        + "where AbsoluteFileName = '" +SqlEscape.escape(path) + "';");
                }
               
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

    /**
     * 删除章节阅读记录
     * @param path 文件路径
     */
    public boolean deleteChapterRecords(String path)
    {
        // Physically removes every chapterRecord row of the file. The path is always
        // PathUtil-encoded, the same way saveChapterRecord stores it.
        boolean res = false;
        if (database != null)
        {
            try
            {
                path = PathUtil.encode(path);
                database.execSQL("Delete From chapterRecord where AbsoluteFileName='" + SqlEscape.escape(path)
                    + "';");
                
               
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

    /**
     * 置 章节阅读记录已删除 标识 - 用于删除章节
     * @param path 文件路径
     * @param id 章节名
     */
    public boolean markChapterHistoryDeleted(String path, String id)
    {
        // A non-null id limits the soft delete to histroy rows whose ChapterName equals it. With
        // null, every row of the encoded path is flagged.
        boolean res = false;
        if (database != null)
        {
            try
            {
               
                path = PathUtil.encode(path);
                if (null != id)
                {
                    database.execSQL("Update histroy Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                                + "where AbsoluteFileName='" + SqlEscape.escape(path) + "' and ChapterName='"
                                + SqlEscape.escape(id) + "';");
                }
                else
                {
                    database.execSQL("Update histroy Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                                    + "where AbsoluteFileName='" + SqlEscape.escape(path) + "';");
                }
                
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

  
    /**
     * 更新指定章节的阅读时间
     * @param path 文件路径
     * @param id 章节名
     */
    public boolean updateReadTime(String path, String id)
    {
        // ReadTime is set to epoch milliseconds, while LastReadTime holds SQLite's local date-time
        // text. loadHistoryMap orders by the first and queryHistory by the second.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Bookmark book = new Bookmark(path);
                if (!book.isValidType())
                {
                    path = PathUtil.encode(path);
                }
                
                if (null != id)
                {
                    database.execSQL("update histroy Set ReadTime = " + System.currentTimeMillis()
                        + " , NewUpDate = 1, LastReadTime = datetime('now', 'localtime')  where AbsoluteFileName='"
                        + SqlEscape.escape(path) + "' and ChapterName='" + SqlEscape.escape(id) + "';");
                }
                else
                {
                    database.execSQL("update histroy Set ReadTime = " + System.currentTimeMillis()
                        + " , NewUpDate = 1, LastReadTime = datetime('now', 'localtime')  where AbsoluteFileName='"
                        + SqlEscape.escape(path) + "';");
                }
                
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

    public boolean updateReadProgress(String path, String id
        , int chapterIdx, int percent)
    {
        // Moves the book's histroy row to a new chapter and percentage, and stamps ReadTime,
        // LastReadTime and NewUpDate = 1. MarkPlace receives the same text as ChapterName.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Bookmark book = new Bookmark(path);
                if (!book.isValidType())
                {
                    path = PathUtil.encode(path);
                }
                
                if (null != id)
                {
                    database.execSQL("update histroy Set ReadTime = " + System.currentTimeMillis() + ", ChapterIndex = "+
                            chapterIdx + ", ChapterName = '" + SqlEscape.escape(id) + "', MarkPlace = '" + SqlEscape.escape(id) +
                            "', NewUpDate = 1 , Percentum = " + percent +
                            ", LastReadTime = datetime('now', 'localtime')  where AbsoluteFileName='"
                        + SqlEscape.escape(path) + "';");
                }
                else
                {
                    database.execSQL("update histroy Set ReadTime = " + System.currentTimeMillis() + ", ChapterIndex = "
                            + chapterIdx + ", ChapterName = '" + SqlEscape.escape(id) + "', MarkPlace = '" + SqlEscape.escape(id) +
                            "', NewUpDate = 1 , Percentum = " + percent +
                            ", LastReadTime = datetime('now', 'localtime')  where AbsoluteFileName='"
                        + SqlEscape.escape(path) + "';");
                }
                
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }
  
    /**
     * 查询阅读历史
     * @param sortDesc：true 时间降序；false 时间升序
     * @return cursor 游标
     */
    public Cursor queryHistory(boolean sortDesc)
    {
        // Has no null check on database: a missing handle raises an exception that is caught, and
        // the method returns null. Callers must close the returned cursor.
        Cursor cursor = null;
        try
        {
            // Text written by datetime('now', 'localtime') has the form YYYY-MM-DD HH:MM:SS, so
            // ordering the strings orders those rows by time. Without DESC the ORDER BY is
            // ascending.
            cursor = database.rawQuery("SELECT * FROM histroy Where deleteFlag = 0 Order By LastReadTime "
                                           + (sortDesc ? " DESC " : ""), null);
        }
        catch (Throwable t)
        {
        }
        return cursor;
    }
    
    
    /**
     * 清空书籍阅读历史
     */
    public boolean clearHistory()
    {
        // Flags every histroy row as deleted, including rows already flagged, and gives them all
        // the same new LastReadTime. A null database ends in the catch block and returns false.
        try
        {
            database.execSQL("Update histroy Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime');");
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * 判断文件是否存在于书籍阅读历史中
     * @param path  filePath
     * @return isNotInHistory
     */
    public boolean isNotInHistory(String path)
    {
        // The result is inverted from a plain lookup: a null database yields true, a failed query
        // yields false, and otherwise it is true only when no non-deleted row matches the encoded
        // path.
        boolean res = false;
        Cursor cursor = null;
        if (database == null)
        {
            res = true;
        }
        else
        {
            try
            {
                String encodedPath = PathUtil.encode(path);
                cursor = database.rawQuery(
                    "select * from histroy where deleteFlag = 0 And AbsoluteFileName='"
                        + SqlEscape.escape(encodedPath) + "';", null);
                res = cursor.getCount() == 0;
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
            finally{
                closeCursor(cursor);
            }
        }
        return res;
    }

    /**
     * 判断文件上次是否以图片方式阅读：历史记录里的章节名是图片文件
     * @param path 文件路径
     * @return true 章节名以 R.array.fileEndingImage 中的后缀结尾
     */
    public boolean isImageMode(String path)
    {
        // True when any non-deleted histroy row for the encoded path has a chapter name ending in
        // one of the suffixes from R.array.fileEndingImage. The loop stops at the first match.
        boolean res = false;
        Cursor cursor = null;
        if (database != null)
        {
            try
            {
                // Binds the path as a parameter instead of quoting it into the SQL text.
                cursor = database.rawQuery(
                    "select ChapterName from histroy where deleteFlag = 0 And AbsoluteFileName=?",
                    new String[] { PathUtil.encode(path) });
                while (!res && cursor.moveToNext())
                {
                    res = AppUtils.endsWithAnySuffix(cursor.getString(0), R.array.fileEndingImage);
                }
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
            finally
            {
                closeCursor(cursor);
            }
        }
        return res;
    }


    /**
     * close
     */
    public void close()
    {
    	// Does not set database to null, so later != null checks still pass. isOpen() then reports
    	// false, and openDatabase reopens the file.
    	if(database != null && database.isOpen())
            try
            {
                database.close();
            }
            catch (Exception e)
            {
                Logger.verbose(e);
            }
    }

    /**
     * Accepts null and already-closed cursors, so finally blocks can call it whatever happened in
     * the try.
     */
    public void closeCursor(Cursor cursor){
        
        if(cursor != null && !cursor.isClosed())
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {
                Logger.verbose(e);
            }
    }
    
    /**
     * 文件阅读记录
     * @param path 文件路径
     * @return cursor
     */
    public Cursor queryHistoryByPath(String path)
    {
        // Returns the non-deleted histroy rows of the encoded path, or null when the database is
        // missing or the query throws. The caller owns the cursor.
        Cursor cursor = null;
        if (database != null)
        {
            try
            {
                String bookName = PathUtil.encode(path);
                cursor = database.rawQuery("select * from histroy where deleteFlag = 0 And  AbsoluteFileName='"
                        + SqlEscape.escape(bookName) + "';", null);
            }
            catch (Exception e)
            {
            	Logger.debug(e);
            }
        }
        return cursor;
    }

    /**
     * 章节阅读记录
     * @param path 文件路径
     * @param chapterName 章节名称
     * @return cursor
     */
    public Cursor queryChapterHistory(String path, String chapterName)
    {
        // A null chapterName falls back to the whole-book lookup, so callers get all of the path's
        // rows rather than none.
        Cursor cursor = null;
        if (database != null)
        {
            try
            {
                if (chapterName == null)
                {
                    return queryHistoryByPath(path);
                }
                
                String bookName = PathUtil.encode(path);
                // The chapter name is trimmed after escaping, so stored names with leading or
                // trailing spaces do not match.
                cursor = database.rawQuery(
                    "select * from histroy where deleteFlag = 0 And AbsoluteFileName='"
                        + SqlEscape.escape(bookName) + "' and ChapterName='"
                        + SqlEscape.escape(chapterName).trim() + "';", null);
            }
            catch (Exception ex)
            {
            }
        }
        return cursor;
    }

    /**
     * 增加收藏列表
     * @param list 收藏列表记录
     * @return true是成功
     */
    public boolean loadHistoryMap(HashMap<String, FavoriteItem> list)
    {
        // Adds entries to the caller's map without clearing it, so existing entries with the same
        // key are replaced. Returns true even when there are no rows, and false when the database
        // is missing or the query fails.
        boolean res = false;
        if (database != null)
        {
            try
            {
                Cursor cursor = database.rawQuery(
                    "select AbsoluteFileName,BookID,ReadTime,ChapterName from histroy Where deleteFlag = 0 Order By ReadTime ASC ",
                    null);
                if (cursor != null)
                {
                    // moveToFirst followed by exactly getCount() iterations reads each row once;
                    // with zero rows the loop body never runs.
                    cursor.moveToFirst();
                    int rowCount = cursor.getCount();
                    for (int i = 0; i < rowCount; i++)
                    {
                        FavoriteItem item = new FavoriteItem();
                        // Fills the FavoriteItem fields from the query columns in order: title
                        // gets AbsoluteFileName, author gets BookID, lastModified gets ReadTime,
                        // and encodedPath gets ChapterName.
                        item.title = cursor.getString(0);
                        item.author = cursor.getString(1); // author 存的是id
                        item.lastModified = cursor.getLong(2);
                        item.encodedPath = cursor.getString(3);
                        cursor.moveToNext();
                        // Rows without a usable BookID, meaning empty or "0", are keyed by
                        // AbsoluteFileName; all other rows are keyed by BookID. Rows arrive in
                        // ReadTime ASC order and put replaces an existing entry. So when two rows
                        // share a key, the row with the newer ReadTime is the one that remains.
                        if (TextUtils.isEmpty(item.author) || item.author.equals("0"))
                        {
                            list.put(item.title, item);
                        }
                        else
                        {
                            list.put(item.author, item);
                        }
                        
                    }
                    cursor.close();
                    res = true;
                }
            }
            catch (Throwable t)
            {
            }
        }
        return res;
    }
    

    /**
     * 最新的历史阅读记录
     * @param id 书ID
     * @return 阅读记录，没有时为null
     */
    public ReadHistory getBookmarkByBookId(String id)
    {
        // Builds a ReadHistory from the first non-deleted histroy row with this BookID. The query
        // has no ORDER BY, so when several rows share the id, SQLite decides which one comes
        // first.
        ReadHistory res = null;
        if (database != null)
        {
            Cursor cursor = null;
            try
            {
                cursor = database
                        .rawQuery("select MarkPlace,MarkExcursion,SectOffset,Percentum,ChapterName,ReadTime, ChapterIndex, offset, AbsoluteFileName from histroy where deleteFlag = 0 And BookID=?",
                        new String[] { id });
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        res = new ReadHistory();
                        // Unlike getBookmarkByPath, the book name is the stored AbsoluteFileName,
                        // which may be in its encoded form.
                        res.setBookName(cursor.getString(8));
                        res.setSummary(cursor.getString(0));
                        res.setMarkExcursion(cursor.getInt(1));
                        res.setSectOffset(cursor.getInt(2));
                        res.setPercentum(cursor.getInt(3));
                        res.setChapterName(cursor.getString(4));
                        res.setTime(cursor.getLong(5 ));
                        res.setChapterIndex(cursor.getInt(6));
                        res.setOffset(cursor.getInt(7));
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure discards a partly filled result, so callers get either a complete
                // record or null.
                Logger.error(e);
                res = null;
            }
            finally
            {
                closeCursor(cursor);
            }
        }
        return res;
    }


    /**
     *  取历史记录的条数
     * @return 记录条数
     */
    public int countHistory()
    {
        // Counts every histroy row, including soft-deleted ones, because there is no deleteFlag
        // filter. Returns 0 when the database is closed or the query fails.
        Cursor cursor = null;
        int index = 0;
        if (database != null && database.isOpen())
        {
            try
            {
                cursor = database.rawQuery("select count(*) from histroy", null);
                if (cursor != null)
                {
                    if (cursor.getCount() == 1)
                    {
                        cursor.moveToFirst();
                        index = cursor.getInt(0);
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.error(e);
            } finally {
                closeCursor(cursor);
            }
        }
        return index;
    }

    /**
     * Looks up the non-deleted histroy row of the encoded path and returns it as a ReadHistory, or
     * null when there is none.
     */
    public ReadHistory getBookmarkByPath(String path)
    {
        ReadHistory res = null;
        if (database != null)
        {
            Cursor cursor = null;
            try
            {
                String bookName = PathUtil.encode(path);
                cursor = database.rawQuery("select MarkPlace,MarkExcursion,SectOffset,Percentum,ChapterName,ReadTime, ChapterIndex, offset from histroy where deleteFlag = 0 And AbsoluteFileName=?",
                                           new String[] { bookName });
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        res = new ReadHistory();
                        // Uses the caller's unencoded path as the book name, not the stored
                        // encoded one.
                        res.setBookName(path);
                        res.setSummary(cursor.getString(0));
                        res.setMarkExcursion(cursor.getInt(1));
                        res.setSectOffset(cursor.getInt(2));
                        res.setPercentum(cursor.getInt(3));
                        res.setChapterName(cursor.getString(4));
                        res.setTime(cursor.getLong(5 ));
                        res.setChapterIndex(cursor.getInt(6));
                        res.setOffset(cursor.getInt(7));
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.error(e);
                res = null;
            }
            finally
            {
                closeCursor(cursor);
            }
        }
        return res;
    }
    /**
     * 查询章节阅读记录
     * @param id 书ID
     * @param index 章节索引
     * @return 游标
     */
    public Cursor queryChapterRecords(String id, int index)
    {
       
        // Returns every chapterRecord row for this BookID and chapter index; there may be several,
        // because saveChapterRecord only appends. Failures return null.
        try
        {
            Cursor ret = null;
            if (database != null)
            {
                ret = database
                    .rawQuery("select * from chapterRecord where BookId='" + SqlEscape.escape(id).trim() + "' and ChapterIndex="
                        + index + ";", null);
            }
            
            return ret;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 查询章节阅读记录
     * @param path 路径
     * @return 游标
     */
    public Cursor queryChapterRecordsByPath(String path)
    {
        
        // Returns every chapterRecord row stored under the encoded path, across all chapters.
        try
        {
            Cursor ret = null;
            if (database != null)
            {
                String bookName = PathUtil.encode(path);
                ret = database.rawQuery(
                    "select * from chapterRecord where AbsoluteFileName='" + SqlEscape.escape(bookName) + "';", null);
            }
            
            return ret;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Returns the non-deleted histroy rows that match both the type and the trimmed BookID; siteId
     * plays no part in the query.
     */
    public Cursor queryHistoryByType(String bookId, String siteId, int type)
    {
        Cursor ret = null;
        if (database != null)
        {
            try
            {
                ret = database.rawQuery("select * from histroy where deleteFlag = 0 "
                    + " And type = " + type + " And BookID = '"
                    + SqlEscape.escape(bookId).trim() + "' ;", null);
                
            }
            catch (Exception ex)
            {
            }
        }
        return ret;
    }

    /**
     * 获取网络记录
     * @param ids 网络id列表
     * @return 游标
     */
    public Cursor queryOnlineHistory(String ids)
    {
        // Online rows are those with a non-null, non-empty url and type 0, newest LastReadTime
        // first. An empty or null ids string drops the BookID filter and returns all of them.
        Cursor ret = null;
        if (database != null)
        {
            try
            {
                ret = database.rawQuery(
                        " Select * from histroy WHERE deleteFlag = 0 And ((not (url isNull)) And (url <> ''))" +
                        " And type = " + 0 +
                        (TextUtils.isEmpty(ids)?"":(" And BookID in (" + toInList(ids) + ")")) +
                        " Order By LastReadTime DESC",
                    null);
            }
            catch (Exception e)
            {
            }
        }
        
        return ret;
    }

    /**
     * 查询笔记
     * @param id 文件路径
     * @param bookId 书ID
     * @param url 书URL
     * @return 笔记相应的游标
     */
    public Cursor queryNotes(String id, String bookId, String url)
    {

        // Uses the same keys as the note writers: online books by BookId, derived from the url
        // when bookId is empty, and local files by path. The path is encoded only when Bookmark
        // rejects it, as saveNote does.
        Cursor ret = null;
        if (database != null)
        {
            try
            {
                if (url != null && !url.equals(""))
                {
                    String str = bookId;
                    if(TextUtils.isEmpty(str)){
                        str = AppUtils.getBookId(url);
                    }
                    
                    ret = database
                        .rawQuery("select * from BookNote where deleteFlag = 0 And BookId = '" 
                                + SqlEscape.escape(str) + "';", null);
                }
                else
                {
                    String bookName = id;
                    Bookmark book = new Bookmark(id);
                    if (!book.isValidType())
                    {
                        bookName = PathUtil.encode(bookName);
                    }
                    
                    ret = database.rawQuery(
                        "select * from BookNote where deleteFlag = 0 And AbsoluteFileName='" + SqlEscape.escape(bookName) + "';", null);
                }
                
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
        }
        
        return ret;
    }


    /**
     * 根据笔记ID删除笔记
     * @param id 笔记ID
     * @return true是成功
     */
    public boolean deleteNote(int id)
    {
        // Soft-deletes a single note by its autoincrement id. An id that matches no row still
        // returns true.
        boolean res = false;
        if (database != null)
        {
            try
            {
                database.execSQL("Update BookNote Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                                  +"where id = "
                                  + id + ";");
                res = true;
                
            }
            catch (Exception e)
            {
            }
        }
        
        return res;
    }


    /**
     * 根据笔记ID更新笔记内容
     * @param noteEdit 笔记的ID和内容
     * @return true是成功
     */
    public boolean updateNoteContent(NoteEdit noteEdit)
    {
        // Replaces the note text and refreshes LastReadTime. A null noteEdit returns false without
        // touching the database.
        boolean res = false;
        if (database != null && noteEdit != null)
        {
            try
            {
                database.execSQL(" Update BookNote Set noteContent = '"
                                     + SqlEscape.escape(noteEdit.getContent())
                                     + "' , LastReadTime = datetime('now', 'localtime') "
                                     +" Where id = "
                                     + noteEdit.getId() + ";");
                res = true;

            }
            catch (Exception e)
            {
            }
        }
        
        return res;
    }


    /**
     * 根据笔记ID更新笔记颜色
     * @param noteEdit 笔记的ID和颜色
     * @return true是成功
     */
    public boolean updateNoteColor(NoteEdit noteEdit)
    {
        // Unlike updateNoteContent, this leaves LastReadTime unchanged when the colour changes.
        boolean res = false;
        if (database != null && noteEdit != null)
        {
            try
            {
                database.execSQL(" Update BookNote Set color = " + noteEdit.getColor()
                                     +" Where id = "
                                     + noteEdit.getId() + ";");
                res = true;

            }
            catch (Exception e)
            {
            }
        }
        
        return res;
    }
    
    


    /**
     * 根据多个笔记ID查询笔记
     * @param ids 笔记Id
     * @return 笔记相应的游标
     */
    public Cursor queryNotesByIds(String ids)
    {

        // No null check on database: a missing handle or a null ids string throws inside the try,
        // and the method logs the exception and returns null.
        Cursor ret = null;
        try
        {

            ret = database.rawQuery(" SELECT * FROM BookNote "
                                            + "where deleteFlag = 0 And " + "id In(" + toInList(ids) + ");", null);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
        
        return ret;
    }

    public boolean markHistoryDeletedByTypeAndBook(int type, String bookId){
        // Soft-deletes histroy rows by the given type and BookID, matched case-insensitively
        // through the bookId column name, and logs failures at debug level.
        boolean res = false;
        if (database != null)
        {
            try
            {
                database.execSQL("Update histroy Set deleteFlag = 1 , LastReadTime = datetime('now', 'localtime') "
                                     +"where type =" + type + " and bookId = '" + SqlEscape.escape(bookId) + "';");
                res = true;
            }
            catch (Exception e)
            {
                Logger.debug(e);
            }
        }
        return res;
    }

	/**
	 * Unlike the != null checks elsewhere, this also returns false for a handle that close() has
	 * already closed.
	 */
	public boolean isOpen() {
		return (database != null && database.isOpen());
	}

    /**
     * Turns a comma-separated id string into a quoted SQL list. Each item is trimmed, one pair of
     * surrounding single quotes is removed with doubled quotes collapsed, and the item is then
     * re-quoted by appendEscapedSQLString. Worked example: "12, 'it''s'" gives the items "12" and
     * "it's", which become '12','it''s'. A comma always separates items, even inside quotes.
     */
    private static String toInList(String ids)
    {
        StringBuilder sb = new StringBuilder();
        // An empty input still yields one empty item, so the result is '' and the IN list never
        // ends up empty.
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            // The length check of at least 2 keeps a lone "'" from being treated as a quoted empty
            // value.
            if (part.length() >= 2 && part.charAt(0) == '\'' && part.charAt(part.length() - 1) == '\'')
            {
                part = part.substring(1, part.length() - 1).replace("''", "'");
            }
            if (i > 0)
            {
                sb.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(sb, part);
        }
        return sb.toString();
    }
}
