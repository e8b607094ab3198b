/*
 * Wraps one SQLite database of per-file, per-chapter records: chapter marks, chapter split state,
 * online book info and a hint table. open must succeed first, because most methods return false or
 * null while db is null. Writes return false on any thrown error, and queries return a cursor or
 * null that the caller must close. Text is escaped with SqlEscape into the SQL, and some values
 * are bound as parameters. Split state 2 also removes a chapter's book info row when its
 * chapterindex is -1.
 */
package com.cloud.reader.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cloud.logging.Logger;

public class ChapterDatabase {
	
	private final String dbName;
	/**
	 * Null until open succeeds; close does not set it back to null.
	 */
	public SQLiteDatabase db = null;
	private final String chapterTable;
	private final String splitStateTable;
	private final String bookInfoTable;
	private final String hintTable;
	/**
	 * Reused by insertChapter and emptied at the start of each call.
	 */
	private StringBuffer sqlBuilder = new StringBuffer(1024);
	/**
	 * Only one transaction level is tracked; a second beginTransaction while one is open does
	 * nothing.
	 */
	private boolean inTransaction = false;
	
	public ChapterDatabase()
	{
		this.dbName = "myChapterDB";
		this.chapterTable = "chapter";
		this.splitStateTable = "chaptersplitstate";
		this.bookInfoTable = "book_info_online";
		this.hintTable = "ro_book_is_hint";
	}
	
	/**
	 * Creates any missing tables and sets the version to 0 on every open. A failure returns false,
	 * but db may already hold an open handle.
	 */
	public synchronized boolean open(Context context) {	
		try 
		{
			db = context.openOrCreateDatabase(dbName, 0, null);
			
			db.execSQL("CREATE TABLE IF NOT EXISTS chapter (" +
					"AbsoluteFileName VARCHAR, " +
					"MarkPlace VARCHAR," +
					"MarkExcursion long," +
					"SectOffset int," +
					"ChapterName VARCHAR,"+
					"Percentum int);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS chaptersplitstate (" +
					"AbsoluteFileName VARCHAR," +
					"ChapterName VARCHAR," +
					"State int," +
					"SplitNum int);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS book_info_online (" +
					"AbsoluteFileName VARCHAR," +
					"ChapterName VARCHAR," +
					"bookid VARCHAR," +
					"bookname VARCHAR," +
					"chapterindex int);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS ro_book_is_hint (" +
					"AbsoluteFileName VARCHAR," +
					"bookid VARCHAR, " +
					"isHint int, " +
					"Reserved_1 int, " +
					"Reserved_2 VARCHAR);");
			
			db.setVersion(0);
			Logger.info( "dbversion=" + db.getVersion());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public void beginTransaction()
	{
		if (db != null && !inTransaction)
		{
			db.beginTransaction();
			inTransaction = true;
		}
	}
	public void endTransaction()
	{
		if (db != null && inTransaction)
		{
			db.endTransaction();
			inTransaction = false;
		}
	}
	/**
	 * Only marks the open transaction as successful; endTransaction then commits or rolls it back.
	 */
	public void setTransactionSuccessful()
	{
		if (db != null && inTransaction)
		{
			db.setTransactionSuccessful();
		}
	}
	
	/**
	 * State is always written. SplitNum is written only when state is 1. When state is 2, a book
	 * info row with chapterindex -1 is deleted. Matching no row still returns true, and errors in
	 * the state-2 step are logged without changing the result.
	 */
	public boolean updateSplitState(String fileName, String chapterName, int state, int splitNum) {
		if (db == null)
			return false;
		try {
			
			db.execSQL("update " + splitStateTable + " set " + "State=" +
					state + " where AbsoluteFileName='" + SqlEscape.escape(fileName) + "' and ChapterName='" + SqlEscape.escape(chapterName) + "';");
			
			if (state == 1)
			{
				db.execSQL("update " + splitStateTable + " set " + "SplitNum=" +
						splitNum + " where AbsoluteFileName='" + SqlEscape.escape(fileName) + "' and ChapterName='" + SqlEscape.escape(chapterName) + "';");
			}
			
			if (state == 2)
			{
				Cursor cursor = null;
				try{
					cursor = queryBookInfo(fileName, chapterName);
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						// Column 4 is chapterindex, by the table's creation order.
						int index = cursor.getInt(4);
						
						if (index == -1)
						{
							deleteBookInfo(fileName, chapterName);
						}
	
					}
				}
				catch (Exception e) {
					Logger.error( e);
				}
				finally{
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}

			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Column 3 is SplitNum.
	 */
	public int getSplitNum(String fileName, String chapterName) {
	    // Returns -1 when the cursor is null or no row matches. Column 3 is SplitNum.
	    int splitNum = -1;
		Cursor cursor = db.rawQuery("select * from " + splitStateTable + " where AbsoluteFileName='"  + SqlEscape.escape(fileName) + "'" +
				" and ChapterName='" + SqlEscape.escape(chapterName) + "';", null);
		if(cursor != null) 
		{
			if (cursor.moveToFirst())
				splitNum = cursor.getInt(3);
			cursor.close();
		}
		return splitNum;
	}	
	/**
	 * Column 2 is State; -1 means no row matched or the query failed.
	 */
	public int getSplitState(String fileName, String chapterName) {
	    int state = -1;
	    Cursor cursor = null;
	    try
	    {
	    	cursor = db.rawQuery("select * from " + splitStateTable + " where AbsoluteFileName='"  + SqlEscape.escape(fileName) + "'" +
					" and ChapterName='" + SqlEscape.escape(chapterName) + "';", null);
	    	 if(cursor != null && cursor.getCount() > 0) 
			 {
				cursor.moveToFirst();
				state = cursor.getInt(2);
			 }
	    }
		catch (Exception e) {
			Logger.error( e);
		}
		finally{
			if (cursor != null)
				cursor.close();
		}

		return state;
	}
	
	/**
	 * No existing row is checked, so repeat calls add duplicate rows; getSplitState reads the
	 * first one. SplitNum stays null until updateSplitState writes it with state 1.
	 */
	public boolean insertSplitState(String fileName, String chapterName, int state) {
		if (db == null)
			return false;

		try {
			db.execSQL("insert into " + splitStateTable + "(" + "AbsoluteFileName"
					+ "," + "ChapterName" + "," + "State" + ")values('" + SqlEscape.escape(fileName) + "','"
					+  SqlEscape.escape(chapterName) + "','" + state + "');");
			
			if (state == 2)
			{
				Cursor cursor = queryBookInfo(fileName, chapterName);
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					int index = cursor.getInt(4);
					
					if (index == -1)
					{
						// The cursor is closed before the delete; the isClosed check below
						// prevents a second close.
						cursor.close();
						deleteBookInfo(fileName, chapterName);
					}

				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * The insert lists Percentum before ChapterName, unlike the table's column order, so the
	 * appended values follow that list.
	 */
	public boolean insertChapter(String fileName, String markPlace,
			long markExcursion, int sectOffset,String chapterName, int percentum) {
		if (db == null)
			return false;
		
		
		try {
			sqlBuilder.delete(0, sqlBuilder.length());
			sqlBuilder.append("insert into "); 
			sqlBuilder.append(chapterTable);
			sqlBuilder.append("(AbsoluteFileName, MarkPlace,MarkExcursion,SectOffset,Percentum,ChapterName)");
			sqlBuilder.append("values('");
			sqlBuilder.append(SqlEscape.escape(fileName));
			sqlBuilder.append("',");
			// mark place is bound as a parameter
			sqlBuilder.append("?");
			sqlBuilder.append(",");
			sqlBuilder.append(markExcursion);
			sqlBuilder.append(",");
			sqlBuilder.append(sectOffset);
			sqlBuilder.append(",");
			sqlBuilder.append(percentum);
			sqlBuilder.append(",'");
			sqlBuilder.append(SqlEscape.escape(chapterName));			
			sqlBuilder.append("');");
			db.execSQL(sqlBuilder.toString(), new Object[] { markPlace });

			
		} catch (Exception e) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Removes every chapter row for the file, whatever its chapter name.
	 */
	public boolean deleteChapters(String fileName) {
		if (db == null)
			return false;
		try {
			db.execSQL("delete  from " + chapterTable + " where " +
					"AbsoluteFileName='" + SqlEscape.escape(fileName) + "';");
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	
	/**
	 * Errors are logged, and db keeps its reference afterwards.
	 */
	public void close() {
		if (db != null && db.isOpen())
		{
			try {
				db.close();
			}
			catch (Exception e) {
				Logger.error( e);
			}
		}
	}
	
	/**
	 * A null chapterName returns every row for the file. Null comes back when db is null or the
	 * query throws.
	 */
	public Cursor queryChapters(String fileName, String chapterName) {
		 Cursor cursor = null;
	      if (db != null)
	      {	      
	          try
	          {
	        	  String sql = "select * from "+ chapterTable +" where AbsoluteFileName='"
		                  + SqlEscape.escape(fileName) + "'";
	
	        	  if (chapterName != null)
	        		  sql += "and ChapterName='" +  SqlEscape.escape(chapterName) + "'";
		          
		          cursor = db.rawQuery(sql, null);
	          } 
	          catch(Exception e)
	          {
	        	  e.printStackTrace();
	          }
	      }
	      return cursor;
	}
	
	/**
	 * Storing -1 as index marks the row for removal once the chapter's split state becomes 2.
	 */
	public boolean insertBookInfo(String fileName, String chapterName, String bookId, String bookName, int index) {
		if (db == null)
			return false;

		try {
			// book id and name are bound as parameters
			db.execSQL("insert into " + bookInfoTable + "(" + "AbsoluteFileName"
					+ "," + "ChapterName" + "," + "bookid" + "," + "bookname" + "," + "chapterindex" + ")values('" + SqlEscape.escape(fileName) + "','"
					+  SqlEscape.escape(chapterName) + "',?,?," + index + ");", new Object[] { bookId, bookName });
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public Cursor queryBookInfo(String fileName, String chapterName) {
		 Cursor cursor = null;
	      if (db != null)
	      {	      
	          try
	          {
	        	  String sql = "select * from "+ bookInfoTable +" where AbsoluteFileName='"
		                  + SqlEscape.escape(fileName) + "'";
	
	        	  if (chapterName != null)
	        		  sql += "and ChapterName='" +  SqlEscape.escape(chapterName) + "'";
		          
		          cursor = db.rawQuery(sql, null);
	          } 
	          catch(Exception e)
	          {
	        	  e.printStackTrace();
	          }
	      }
	      return cursor;
	}
	
	/**
	 * A null chapterName deletes every book info row for the file.
	 */
	public boolean deleteBookInfo(String fileName, String chapterName)
	{
		if (db == null)
			return false;
		try {
			if (chapterName != null)
			{
				db.execSQL("delete  from " + bookInfoTable + " where " +
						"AbsoluteFileName='" + SqlEscape.escape(fileName) + "' and ChapterName='" +  SqlEscape.escape(chapterName) + "';");
			}
			else
			{
				db.execSQL("delete  from " + bookInfoTable + " where " +
						"AbsoluteFileName='" + SqlEscape.escape(fileName) + "';");
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
