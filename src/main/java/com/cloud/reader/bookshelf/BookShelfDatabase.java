/*
 * Stores one SQLite row per book, keyed by the md5 of its lower-cased path, holding a BookInfo's
 * fields, and keeps a static in-memory map from that hash to cover type and cover value. readCover
 * loads a row into a BookInfo, while prepareCover fills in content hash, size and timestamp, then
 * replaces the row (delete then insert) and updates the map. markDeleted rewrites the row with
 * delete flag 1 and drops it from the map. getCachedCover builds the map from all undeleted rows
 * on its first call, and until then cacheCover and removeFromCache do nothing. Each read or write
 * opens the database and closes it afterwards.
 */
package com.cloud.reader.bookshelf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;
import com.cloud.base.util.digest.DigestHelper;
import com.cloud.base.util.file.PathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BookShelfDatabase extends SQLiteOpenHelper {
	/**
	 * Static, so it is shared by every instance; it stays null until getCachedCover first runs.
	 */
	private static HashMap<String,CoverCacheEntry> coverCache;
	public BookShelfDatabase(Context context) {
		// Version 2; an existing version 1 file goes through onUpgrade.
		super(context, "BookShelf.db", null, 2);
	}
	
	private SQLiteDatabase database;
	private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS CoversTable" +
			" (_id integer primary key autoincrement, filename_md5 text, " +
			"type int, cover_path text, short_path text, file_size long, content_md5 text, last_modify_time long, " +
			"upload_state int, lib_root text, delete_flag int) ";
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the handle from onCreate so close() can also close it.
		database = db;
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * Used both to write last_modify_time text and to parse it back in parseTime, so the two must
	 * keep this pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());  
	private void insertValues(ContentValues values){
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			if(db != null)
			{
				db.insert("CoversTable", null, values);
			}
		} catch (Exception e) {
			Logger.error( "BookShelfDataBase Error" + e.toString());
		}finally{
			try {
				db.close();
			} catch (Exception e) {
				Logger.error( "BookShelfDataBase Error" + e.toString());
			}
		}
	}
	/**
	 * Each column is filled from a BookInfo field in a fixed pairing (filename_md5 from path,
	 * cover_path from name, file_size from lastModified, last_modify_time from note, and so on),
	 * and readCover reads them back with the same pairing, so both must change together;
	 * upload_state is written but never read back here.
	 */
	private void saveCover(BookInfo info) {
		ContentValues values = new ContentValues();
		values.put("filename_md5", info.path);
		values.put("type", info.type);
		values.put("cover_path", info.name);
		values.put("short_path", info.source);
		values.put("file_size", info.lastModified);
		values.put("content_md5", info.summary);
		values.put("last_modify_time", info.note);
		values.put("upload_state", info.progress);
		values.put("lib_root", info.coverUrl);
		values.put("delete_flag", info.readStatus);
		insertValues(values);
	}	
	@Override
	public synchronized void close() {
		super.close();
		
		if(database != null){
			database.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1 to 2 step is handled; the added columns are NULL in old rows, which is why
		// queries wrap delete_flag in ifnull, and any failure is only logged.
		if(oldVersion==1){
			try {
				db.execSQL("alter table CoversTable add short_path text");
				db.execSQL("alter table CoversTable add file_size long");
				db.execSQL("alter table CoversTable add content_md5 text");
				db.execSQL("alter table CoversTable add last_modify_time long");
				db.execSQL("alter table CoversTable add upload_state int");
				db.execSQL("alter table CoversTable add lib_root text");
				db.execSQL("alter table CoversTable add delete_flag int");
				db.setVersion(newVersion);
			} catch (Exception e) {
				Logger.error( "BookShelfCoversDBHelper Error:" + e.toString());
			}
		}
	}

	/**
	 * Returns epoch milliseconds, or -1 when the text is empty or does not match the format.
	 */
	public long parseTime(String time){
		long r = -1;
		if(TextUtils.isEmpty(time) == false)
		{
			try {
				r = dateFormat.parse(time).getTime();
			} catch (Exception e) {
				Logger.debug(" error time format "  + time);
				Logger.debug(e);
			}
		}
		return r;
	}
	/**
	 * Reads the stored row without the cover shift, so the cover value is saved back unchanged,
	 * with the timestamp moved forward.
	 */
	public void registerFile(String path)
	{
		BookInfo info = new BookInfo();
		readCover(path,info,false);
		prepareCover(info,path,true);
	}
	
	/**
	 * When saveToLocalFile is true the saved timestamp is always set to now or later; when false,
	 * an empty one is taken from the file's modification time.
	 */
	public void prepareCover(BookInfo info,String path,boolean saveToLocalFile)
	{
		if(info != null)
		{
			File f = new File(path);
			if(f.exists())
			{
				// The content hash is computed only once; directories keep none.
				if(TextUtils.isEmpty(info.summary) == true)
				{
					if(f.isFile())
						info.summary = new DigestHelper().md5OfFile(path);
					else
						info.summary = null;
				}
				
				if (saveToLocalFile == false
					&& TextUtils.isEmpty(info.note) == true) {
					Date date = new Date(f.lastModified());
					info.note = dateFormat.format(date);
				}
				// lastModified carries the byte size here (stored as file_size), 0 for
				// directories.
				if(f.isFile()){
					info.lastModified = f.length();
				}else{
					info.lastModified = 0;
				}
			}
			// parseTime gives -1 for an empty note, which is always below now, so the current time
			// is used; a later stored time is kept increasing, e.g. a time 5 seconds ahead is
			// saved as 6 seconds ahead.
			if(saveToLocalFile == true || TextUtils.isEmpty(info.note) == true)
			{
				Date currentDate = new Date();
			    long time = parseTime(info.note);
				if (time <= currentDate.getTime())
					info.note = dateFormat.format(currentDate);
				else {
					// a stored time in the future is moved one second further
					Date date = new Date(time + 1000L);
					info.note = dateFormat.format(date);
				}
			}
			// Any non-empty cover value forces type 2.
			if(TextUtils.isEmpty(info.name) == false)
				info.type = 2;
			info.source = PathUtil.encode(path);
			// readCover always sets path, so this hash is only computed for a BookInfo built
			// elsewhere.
			if(TextUtils.isEmpty(info.path))
				info.path = StringUtils.md5(path.toLowerCase(Locale.getDefault()));
			// Deleting first keeps one row per hash; deleteCover also drops the map entry, and
			// cacheCover puts the new one back.
			deleteCover(info.path);
			saveCover(info);
			cacheCover(info.path,info.type,info.name);
		}
	}
	
	private void cacheCover(String fileHash,int type,String name)
	{
		// When the map has not been loaded yet, nothing is stored; the next getCachedCover reads
		// the row from the table instead.
		if(coverCache != null)
		{
			CoverCacheEntry entry = new CoverCacheEntry();
			entry.coverPath = name;
			entry.type = type;
			
			coverCache.put(fileHash, entry);
		}
	}
	public void removeFromCache(String fileHash)
	{
		if(coverCache != null)
		{
			coverCache.remove(fileHash);
		}
	}
	
	
	public void markDeleted(String pathFile)
	{
		BookInfo info = new BookInfo();
		readCover(pathFile,info);
		// Saved as delete_flag = 1. readCover and the cache load only see rows with delete_flag 0
		// (or NULL, which the version 1 upgrade leaves).
		info.readStatus = 1;
		prepareCover(info,pathFile,true);
		// prepareCover re-adds the entry through cacheCover, so this removal is what keeps the
		// deleted book out of the map.
		removeFromCache(StringUtils.md5(pathFile.toLowerCase(Locale.getDefault())));
	}
	
	/**
	 * Removes every row with this hash, then its map entry.
	 */
	public void deleteCover(String fileHash) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.delete("CoversTable", "filename_md5=?", new String[] { String.valueOf(fileHash) });
			removeFromCache(fileHash);
			
		} catch (Exception e) {
			Logger.error( "BookShelfDataBase Error" + e.toString());
		}finally {
			try {
				db.close();
			} catch (Exception e) {
				Logger.error( "BookShelfDataBase Error" + e.toString());
			}
		}
	}

	/**
	 * The map is assigned before loading, so a load that fails returns false once and is not
	 * retried; later calls look up whatever was loaded.
	 */
	public synchronized boolean getCachedCover(String path, CoverCacheEntry entry) {
		if (coverCache == null) {
			coverCache = new HashMap<String,CoverCacheEntry>();
			
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = getReadableDatabase();
				cursor = db.query("CoversTable", new String[] {"filename_md5","type", "cover_path"},
						"ifnull(delete_flag, 0) = 0", null, null, null, null);

				if (cursor != null) {
					int count = cursor.getCount();
					if (count > 0) {
						cursor.moveToFirst();
						for(int i = 0;i < count; i++){
							CoverCacheEntry book = new CoverCacheEntry();
							// The type column is read as text and parsed back to an int.
							book.type = Integer.parseInt(cursor.getString(1));
							book.coverPath = cursor.getString(2);
							String fileHash = cursor.getString(0);
							coverCache.put(fileHash, book);
							cursor.moveToNext();
						}
					}
				}
			} catch (Exception e) {
				Logger.error( "BookShelfDataBase Error" + e.toString());
				return false;
			}finally {
				try {
					if (db != null && db.isOpen()) {
						db.close();
					}
				}catch (Exception e) {
					Logger.error( "BookShelfDataBase Error" + e.toString());
					return false;
				}
				try {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}catch(Exception e){
					Logger.error(e);
					return false;
				}
			}
		}
		
		// Same key as prepareCover and readCover; entry is only filled on a hit.
		String fileHash = StringUtils.md5(path.toLowerCase(Locale.getDefault()));
		CoverCacheEntry book = coverCache.get(fileHash);
		if(book != null)
		{
			entry.type = book.type;
			entry.coverPath = book.coverPath;
		}
		return book != null;
	}
	public synchronized boolean readCover(String path, BookInfo info) {
		return readCover(path, info, true);
	}
	/**
	 * Reads the single undeleted row for the path's hash into info and returns true; on a miss or
	 * error it sets path to the hash, type 0 and name "" and returns false, leaving the other
	 * fields as they were.
	 */
	private synchronized boolean readCover(String path, BookInfo info, boolean shiftCover) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String fileHash = StringUtils.md5(path.toLowerCase(Locale.getDefault()));
		try {
			db = getReadableDatabase();
			cursor = db.query("CoversTable", new String[] { "type", "cover_path",
					"file_size","content_md5","short_path","last_modify_time","lib_root","delete_flag" }, "ifnull(delete_flag, 0) = 0 And filename_md5=?", new String[] { String.valueOf(fileHash) },
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				info.path = fileHash;
				info.type = Integer.parseInt(cursor.getString(0));
				info.name = cursor.getString(1);
				info.lastModified = cursor.getLong(2);
				info.summary =  cursor.getString(3);
				info.source = cursor.getString(4);
				info.note =  cursor.getString(5);
				info.coverUrl =  cursor.getString(6);
				info.readStatus =  cursor.getInt(7);
				// For example a stored "14" comes back as "11"; a non-numeric cover value throws,
				// and the catch then turns the read into the not-found result.
				if(TextUtils.isEmpty(info.name) == false){
					// numeric cover values above 10 are shifted down by 3
					if(Integer.parseInt(info.name) > 10 && shiftCover){
						info.name = "" + (Integer.parseInt(info.name) - 3);
					}
				}
				
				return true;
			}
		} catch (Exception e) {
			Logger.error( "BookShelfDataBase Error" + e.toString());
		}finally {
			try {
				if(db != null && db.isOpen()){
					db.close();
				}
			} catch (Exception e) {
				Logger.error( "BookShelfDataBase Error" + e.toString());
			}
			
			try {
				if((cursor != null) && (!cursor.isClosed())){
					cursor.close();
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		info.path = fileHash;
		info.type = 0;
		info.name = "";
		return false;
	}
}
