/*
 * Keeps two small SQLite databases: one holding saved user sessions and one holding remembered
 * login ids. Each public method opens its database through a private opener that creates or
 * upgrades the table, does its work and closes it again, so no handle is kept between calls. The
 * session database is mirrored to a file on external storage: opening first restores a missing
 * local file from that copy, and each save copies the local file back out. Failures are mostly
 * logged and turned into empty lists, null or a skipped step.
 */
package com.cloud.reader.zone.session;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SessionDao {
    /**
     * These names match the literal strings passed to openOrCreateDatabase and getDatabasePath and
     * written into the SQL below, so renaming a database or table means changing those literals
     * too.
     */
    private final String loginAccountDbName = "loginAccountDB";
    private final String loginAccountTable = "loginAccount";
    private final String userSessionDbName = "userSessionInfoDB";
    private final String userSessionTable = "userSessionInfo";

    // Opens the session database, restoring it from backup first and upgrading the schema step by step.
    private SQLiteDatabase openUserSessionDb(Context context) {
        // Stays null if openOrCreateDatabase throws; saveUserSession, getUserSessions and
        // getLoggedInUser all check for null before querying.
        SQLiteDatabase db = null;
        // The restore must come before opening, because opening creates an empty database file and
        // a restore only happens while the file is absent.
        restoreUserSessionDb(context);
        try {
            db = context.openOrCreateDatabase("userSessionInfoDB", 0, null);
            // The version checks run one after another, so a brand-new file climbs from 0 to 1 to
            // 2 to 3 within a single call, while an existing version-2 file only gets the last
            // block.
            if (db.getVersion() < 1) {
                db.execSQL("CREATE TABLE IF NOT EXISTS userSessionInfo (userId VARCHAR, password VARCHAR,autoLogin int,remember int,login int);");
                db.setVersion(1);
            }
            if (db.getVersion() == 1) {
                // A failed ALTER, such as one adding a column that already exists, is logged and
                // the version still moves on to 2.
                try {
                    db.execSQL("alter table userSessionInfo add flag int");
                } catch (Exception e) {
                    Logger.error(e);
                }
                db.setVersion(2);
            }
            if (db.getVersion() == 2) {
                try {
                    // The column order built here, after userId, password, autoLogin, remember,
                    // login and flag, is what the index-based reads in getUserSessions and
                    // getLoggedInUser rely on: lastupdatetime is column 6 and account91 is column
                    // 15.
                    db.execSQL("alter table userSessionInfo add lastupdatetime long");
                    db.execSQL("alter table userSessionInfo add nickname VARCHAR");
                    db.execSQL("alter table userSessionInfo add logintoken VARCHAR");
                    db.execSQL("alter table userSessionInfo add hassetpsw int");
                    db.execSQL("alter table userSessionInfo add mobilephone VARCHAR");
                    db.execSQL("alter table userSessionInfo add logintype int");
                    db.execSQL("alter table userSessionInfo add accounttype int");
                    db.execSQL("alter table userSessionInfo add sessionid VARCHAR");
                    db.execSQL("alter table userSessionInfo add token VARCHAR");
                    db.execSQL("alter table userSessionInfo add account91 VARCHAR");
                } catch (Exception e2) {
                    Logger.error(e2);
                }
                db.setVersion(3);
            }
        } catch (Exception e3) {
            Logger.error(e3);
        }
        return db;
    }

    // Marks every stored user as logged out, then inserts or updates the given user and backs up the database.
    public void saveUserSession(UserInfo2 user, Context context) {
        SQLiteDatabase db = openUserSessionDb(context);
        if (db != null) {
            // Clearing autoLogin and login on every row first means that after this save only this
            // user's row can have login=1, which is the row getLoggedInUser picks up.
            db.execSQL("UPDATE userSessionInfo SET autoLogin=0,login=0");
            // The row count for this userId decides between insert and update; the id is matched
            // as text.
            Cursor cursor = db.rawQuery("SELECT userId FROM userSessionInfo WHERE userId=?;", new String[]{String.valueOf(user.getUserId())});
            if (cursor.getCount() == 0) {
                // New row: lastupdatetime is stamped with the current time in milliseconds, and
                // passwordSet is stored as 1 or 0 in hassetpsw.
                db.execSQL("INSERT INTO userSessionInfo (userId,password,autoLogin,remember,login,flag,lastupdatetime,nickname,logintoken,hassetpsw,mobilephone,logintype,accounttype,sessionid,token,account91)" + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                        new Object[]{String.valueOf(user.getUserId()), String.valueOf(user.getPassword()), user.getAutoLogin(), user.getRemember(), user.getLogin(), user.getFlag(),
                                System.currentTimeMillis(), String.valueOf(user.getNickname()), String.valueOf(user.getLoginToken()), (user.isPasswordSet() ? 1 : 0), String.valueOf(user.getMobilePhone()),
                                user.getLoginType(), user.getAccountType(), String.valueOf(user.getSessionId()),
                                String.valueOf(user.getToken()), String.valueOf(user.getAccount91())});
            } else {
                // Existing row: every column except userId is overwritten, so any field still at
                // its default in user replaces what was stored.
                db.execSQL("UPDATE userSessionInfo SET password=?,autoLogin=?,remember=?,login=?,flag=?,lastupdatetime=?"
                        + ",nickname=?,logintoken=?,hassetpsw=?,mobilephone=?,logintype=?,accounttype=?"
                        + ",sessionid=?,token=?,account91=? WHERE userId=?;",
                        new Object[]{String.valueOf(user.getPassword()), user.getAutoLogin(), user.getRemember(), user.getLogin(), user.getFlag(), System.currentTimeMillis(),
                                String.valueOf(user.getNickname()), String.valueOf(user.getLoginToken()), (user.isPasswordSet() ? 1 : 0), String.valueOf(user.getMobilePhone()), user.getLoginType(),
                                user.getAccountType(), String.valueOf(user.getSessionId()), String.valueOf(user.getToken()), String.valueOf(user.getAccount91()), String.valueOf(user.getUserId())});
            }
            cursor.close();
            db.close();
        }
        // The backup copy is taken after the database is closed, and it is attempted even when
        // opening returned null.
        backupUserSessionDb(context);
    }

    /** saveUserSession writes a null field as the text "null", which reads back as null. */
    private static String storedText(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return "null".equals(value) ? null : value;
    }

    /**
     * Returns every stored session row in table order, or an empty list when opening or reading
     * fails; the returned list is never null.
     */
    public List<UserInfo2> getUserSessions(Context context) {
        Cursor cursor = null;
        List<UserInfo2> list = new ArrayList();
        SQLiteDatabase db = null;
        try {
            db = openUserSessionDb(context);
            if (db != null) {
                cursor = db.rawQuery("SELECT * FROM userSessionInfo", null);
                while (cursor.moveToNext()) {
                    UserInfo2 user = new UserInfo2();
                    // Columns are read by position in the order built by openUserSessionDb; column
                    // 6, lastupdatetime, is skipped, so lastUpdateTime keeps its default. userId
                    // is read with getString directly, so an id that was saved as the text "null"
                    // comes back as that text.
                    user.setUserId(cursor.getString(0));
                    user.setPassword(storedText(cursor, 1));
                    user.setAutoLogin(cursor.getInt(2));
                    user.setRemember(cursor.getInt(3));
                    user.setLogin(cursor.getInt(4));
                    user.setFlag(cursor.getInt(5));
                    user.setNickname(storedText(cursor, 7));
                    user.setLoginToken(storedText(cursor, 8));
                    user.setPasswordSet(cursor.getInt(9) != 0);
                    user.setMobilePhone(storedText(cursor, 10));
                    user.setLoginType(cursor.getInt(11));
                    user.setAccountType(cursor.getInt(12));
                    user.setSessionId(storedText(cursor, 13));
                    user.setToken(storedText(cursor, 14));
                    user.setAccount91(storedText(cursor, 15));
                    list.add(user);
                }
            }
        } catch (Exception e3) {
            Logger.error(e3);
        } finally {
            // Each close is guarded and any failure is only logged, so a failure closing the
            // cursor still lets the database close.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.verbose(e);
                }
            }
            if (db != null && db.isOpen()) {
                try {
                    db.close();
                } catch (Exception e2) {
                    Logger.verbose(e2);
                }
            }
        }
        return list;
    }

    /**
     * Returns the first row with login=1, or null when there is no such row or the read fails.
     */
    public UserInfo2 getLoggedInUser(Context context) {
        Cursor cursor = null;
        UserInfo2 user = null;
        SQLiteDatabase db = null;
        try {
            db = openUserSessionDb(context);
            if (db != null) {
                cursor = db.rawQuery("SELECT * FROM userSessionInfo where login=1", null);
                if (cursor.moveToNext()) {
                    user = new UserInfo2();
                    user.setUserId(cursor.getString(0));
                    user.setPassword(storedText(cursor, 1));
                    user.setAutoLogin(cursor.getInt(2));
                    user.setRemember(cursor.getInt(3));
                    user.setLogin(cursor.getInt(4));
                    user.setFlag(cursor.getInt(5));
                    user.setNickname(storedText(cursor, 7));
                    user.setLoginToken(storedText(cursor, 8));
                    user.setPasswordSet(cursor.getInt(9) != 0);
                    user.setMobilePhone(storedText(cursor, 10));
                    user.setLoginType(cursor.getInt(11));
                    user.setAccountType(cursor.getInt(12));
                    user.setSessionId(storedText(cursor, 13));
                    user.setToken(storedText(cursor, 14));
                    user.setAccount91(storedText(cursor, 15));
                }
            }
        } catch (Exception e3) {
            Logger.error(e3);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.verbose(e);
                }
            }
            if (db != null && db.isOpen()) {
                try {
                    db.close();
                } catch (Exception e2) {
                    Logger.verbose(e2);
                }
            }
        }
        return user;
    }

    /**
     * Builds the backup file path and creates its directory as a side effect. readerdir is
     * appended right after "databases", so it must bring its own leading slash: for "/CloudReader"
     * the result is the external root followed by
     * /Android/backup_db/databases/CloudReader/userSessionInfoDB.db.
     */
    public String getBackupPath(String readerdir) {
        String path = PathUtil.getExternalRoot() + "/Android/backup_db/databases" + readerdir + "/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "userSessionInfoDB.db").getAbsolutePath();
    }

    // Copies the local session database to external storage.
    public void backupUserSessionDb(Context context) {
        // getDatabasePath with the same name that openOrCreateDatabase uses points at the file
        // that call creates.
        File srcfile = context.getDatabasePath("userSessionInfoDB");
        if (srcfile.exists() && srcfile.isFile()) {
            String readerdir = PathUtil.getReaderDir();
            String backupPath = getBackupPath(readerdir);
            File descfile = new File(backupPath);
            // Any earlier backup is deleted first so the copy starts from a fresh file.
            if (descfile.exists() && descfile.isFile()) {
                descfile.delete();
            }
            if (descfile.getParentFile() != null) {
                descfile.getParentFile().mkdirs();
            }
            FileUtils.copyFile(srcfile.getAbsolutePath(), descfile.getAbsolutePath());
        }
    }

    // Restores a missing local session database from the current backup, falling back to the "/CloudReader" backup.
    public void restoreUserSessionDb(Context context) {
        File destfile = context.getDatabasePath("userSessionInfoDB");
        // Only a missing local file triggers a restore; an existing one, even an empty one, is
        // never overwritten.
        if (!destfile.exists() || !destfile.isFile()) {
            String backupPath = getBackupPath(PathUtil.getReaderDir());
            File srcfile = new File(backupPath);
            if (srcfile.exists() && srcfile.isFile()) {
                FileUtils.copyFile(srcfile.getAbsolutePath(), destfile.getAbsolutePath());
            } else if (!TextUtils.equals(PathUtil.getReaderDir(), "/CloudReader")) {
                String oldPath = getBackupPath("/CloudReader");
                File oldSrcFile = new File(oldPath);
                if (oldSrcFile.exists() && oldSrcFile.isFile()) {
                    FileUtils.copyFile(oldSrcFile.getAbsolutePath(), destfile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Uses the same stepwise upgrade as the session database, here for the remembered-login table:
     * version 0 creates it and version 1 adds logintype. Unlike the session database, it has no
     * backup or restore.
     */
    private SQLiteDatabase openLoginAccountDb(Context context) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("loginAccountDB", 0, null);
            if (db.getVersion() < 1) {
                db.execSQL("CREATE TABLE IF NOT EXISTS loginAccount (loginId VARCHAR, lastupdatetime long);");
                db.setVersion(1);
            }
            if (db.getVersion() == 1) {
                try {
                    db.execSQL("alter table loginAccount add logintype int");
                } catch (Exception e) {
                    Logger.error(e);
                }
                db.setVersion(2);
            }
        } catch (Exception e2) {
            Logger.error(e2);
        }
        return db;
    }

    /**
     * Inserts the id or, if it already exists, refreshes its time and login type; the new
     * lastupdatetime moves it to the front of getLoginAccounts for that type.
     */
    public void saveLoginAccount(String loginId, Context context, int loginType) {
        SQLiteDatabase db = openLoginAccountDb(context);
        Cursor cursor = db.rawQuery("SELECT loginId FROM loginAccount WHERE loginId=?;", new String[]{String.valueOf(loginId)});
        if (cursor.getCount() == 0) {
            db.execSQL("INSERT INTO loginAccount (loginId,lastupdatetime,logintype) VALUES (?,?,?);",
                    new Object[]{String.valueOf(loginId), System.currentTimeMillis(), loginType});
        } else {
            db.execSQL("UPDATE loginAccount SET loginId=?,lastupdatetime=?,logintype=? WHERE loginId=?;",
                    new Object[]{String.valueOf(loginId), System.currentTimeMillis(), loginType, String.valueOf(loginId)});
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns login ids of the given type, newest first, or an empty list on failure. Rows written
     * before logintype existed hold NULL there and so match no type.
     */
    public List<String> getLoginAccounts(Context context, int type) {
        Cursor cursor = null;
        List<String> list = new ArrayList();
        SQLiteDatabase db = null;
        try {
            db = openLoginAccountDb(context);
            cursor = db.rawQuery("SELECT * FROM loginAccount  where logintype=" + type + " order by lastupdatetime desc", null);
            while (cursor.moveToNext()) {
                // Column 0 is loginId, the first column the table was created with.
                list.add(cursor.getString(0));
            }
        } catch (Exception e3) {
            Logger.error(e3);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.verbose(e);
                }
            }
            if (db != null && db.isOpen()) {
                try {
                    db.close();
                } catch (Exception e2) {
                    Logger.verbose(e2);
                }
            }
        }
        return list;
    }
}
