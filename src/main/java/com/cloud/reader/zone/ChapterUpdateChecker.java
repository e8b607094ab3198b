/*
 * Finds which followed books have new chapters on the server and records them in the book info
 * database. checkUpdate runs on a new thread. It reads reading history (all of it, or the given
 * ids) and the matching local book records through queryLocalChapters, then posts the ids to a
 * configured push URL in fetchRemoteChapters. mergeUpdates then walks both lists sorted by book
 * id, writes each newer server entry through saveChapter, and the optional callback is called. The
 * three in-memory maps are filled only by loadCache from the saved notify records and are read by
 * the getters; the check itself writes to the database, not to the maps.
 */
package com.cloud.reader.zone;

import android.database.Cursor;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookInfoDatabase;
import com.cloud.reader.bookread.bookinfo.BookRecord;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.NumberUtils;
import com.obnoren.protocol.binary.NdChapterUpdateData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * 追更检测
 */
public class ChapterUpdateChecker {
	/**
	 * Per-book values from the last loadCache, keyed by book id; ids that are absent make the
	 * getters return 0 or an empty string.
	 */
	private HashMap<String, Integer> chapterIndexes = new HashMap<String, Integer>(); //章节索引
	private HashMap<String, Long> updateTimes = new HashMap<String, Long>(); //更新时间
	private HashMap<String, String> lastChapters = new HashMap<String, String>(); //上次更新的章节
	
	//~Getters
	
	public int getChapterIndex(String bookId) {
		// Empty ids and ids not yet cached give 0 instead of unboxing a missing value.
		if (!TextUtils.isEmpty(bookId) && chapterIndexes.containsKey(bookId)) {
			return chapterIndexes.get(bookId);
		} else {
			return 0;
		}
	}
	
	public String getLastChapter(String bookId) {
		if (TextUtils.isEmpty(bookId)) {
			return "";
		}
		// Presence is decided by the chapter index map, so a last chapter is returned only for
		// books loadCache put in that map.
		if (chapterIndexes.containsKey(bookId)) {
			return lastChapters.get(bookId);
		} else {
			return "";
		}
	}
	
	public long getUpdateTime(String bookId) {
		if (!TextUtils.isEmpty(bookId) && updateTimes.containsKey(bookId)) {
			return updateTimes.get(bookId);
		} else {
			return 0;
		}
	}
	
	//~end
	
	/**
	 * 删除指定的图书
	 */
	public void removeBook(String bookId) {
		chapterIndexes.remove(bookId);
		updateTimes.remove(bookId);
	}
	
	/**
	 * 加载通知cache
	 */
	public boolean loadCache() {
		// Returns false if creating, opening, querying or reading the database throws; the maps
		// may then be partly filled.
		boolean isSuc = true;
		Cursor cursor = null;
		try {
			BookInfoDatabase library = new BookInfoDatabase(ApplicationInit.appContext);
			try {
				library.openDatabase();			
				cursor = library.queryNotifyBooks();
				// The index and time maps are emptied before refilling, so books no longer in the
				// notify query drop out. Rows are keyed by column 1, with the index from column 8,
				// the time from column 4 and the last chapter name from column 9.
				chapterIndexes.clear();
				updateTimes.clear();
				if (cursor != null) {
					int count = cursor.getCount();
					if (count > 0) {
						cursor.moveToFirst();
						int index = 0;
						while (index < count) {
							chapterIndexes.put(cursor.getString(1), cursor.getInt(8));
							updateTimes.put(cursor.getString(1), cursor.getLong(4));
							lastChapters.put(cursor.getString(1), cursor.getString(9));
							cursor.moveToNext();
							index ++;
						}
					}
				}
			} catch (Exception e) {
				Logger.debug(e);
				isSuc = false;
			} finally {
				library.closeCursor(cursor);
				library.closeDatabase();
			}
		} catch (Exception e) {
			// This outer catch covers a failure while constructing the database helper, before the
			// inner finally is in place.
			Logger.debug(e);
			isSuc = false;
		}
		
		return isSuc;
	}
	
	/**
	 * 检测更新
	 * @param bookIds book id
	 * @param callback {@link UpdateCallback callback}. can be null
	 */
	public void checkUpdate(final String bookIds, final UpdateCallback callback) {
		// The work runs on a new background thread, so this returns at once and
		// callback.onComplete is invoked from that thread.
		new Thread() {
			@Override
			public void run() {
				StringBuffer sbIds = null;
				StringBuffer sbBookIds = null;
				String bookids = bookIds;
				String bookIdsSql = null;
				HashMap<String, ChapterItem> books = null;
				ChapterItem chapterItem = null;
				Cursor cursor = null;
				String bookId = null;
				String name = null;
				String href = null;
				int count = 0;
				int index = 0;
				
				ArrayList<ChapterItem> localItems = null;
				ArrayList<ChapterItem> serverItems = null;
				HistoryDatabase database = null;
				
				// With no ids given, every online history row is used: bookids becomes the server
				// key list and bookIdsSql the quoted SQL list, both built from the same rows.
				if (TextUtils.isEmpty(bookids)) {
					database = new HistoryDatabase();
					try {
						database.openDatabase();
						cursor = database.queryOnlineHistory(null);
						if (cursor != null) {
							count = cursor.getCount();
							if (count > 0) {
								books = new HashMap<String, ChapterItem>();
								sbIds = new StringBuffer();
								sbBookIds = new StringBuffer();
								
								cursor.moveToFirst();
								// The first row is written without a leading comma; later rows
								// prepend one.
								appendChapterKey(sbIds, cursor);
								// Column 11 holds the book id and column 14 the page address the
								// book name is derived from.
								bookId = cursor.getString(11);
								sbBookIds.append("'");
								sbBookIds.append(bookId);
								sbBookIds.append("'");
								href = cursor.getString(14);
								name = AppUtils.getBookName(href);
								chapterItem = new ChapterItem(bookId, 0, null, false, name, href);
								// Later rows with the same book id replace this entry.
								books.put(bookId, chapterItem);
								cursor.moveToNext();
								
								index = 1;
								while (index < count) {
									bookId = cursor.getString(11);
									sbIds.append(',');
									appendChapterKey(sbIds, cursor);
									sbBookIds.append(",");
									sbBookIds.append("'");
									sbBookIds.append(bookId);
									sbBookIds.append("'");
									href = cursor.getString(14);
									name = AppUtils.getBookName(href);
									chapterItem = new ChapterItem(bookId, 0, null, false, name, href);
									books.put(bookId, chapterItem);
									cursor.moveToNext();
									index ++;
								}
							}
						}
					} catch (Exception e) {
						Logger.debug(e);
					} finally {
						try {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						} catch (Exception e) {
							Logger.debug(e);
						}
						database.close();
					}
					
					// With no history rows both builders stay null, so bookids stays empty and
					// fetchRemoteChapters makes no request.
					if (sbIds != null) {
						bookids = sbIds.toString();
					}
					if (sbBookIds != null) {
						bookIdsSql = sbBookIds.toString();
					}
					
				} else {					
					//处理bookids
					sbBookIds = new StringBuffer();
					// Each comma-separated id is quoted for the SQL list, so 12,34 becomes
					// '12','34'. The raw input, not keys built by appendChapterKey, is what is
					// sent to the server.
					String[] bookChapterIds = bookIds.split(",");
					index = 0;
					while (index < bookChapterIds.length) {
						sbBookIds.append(",'");
						// 转义单引号，避免拼接出的 SQL 被破坏
						sbBookIds.append(bookChapterIds[index].replace("'", "''"));
						sbBookIds.append("'");
						index ++;
					}
					// Drops the leading comma added before the first id.
					sbBookIds.deleteCharAt(0);
					bookIdsSql = sbBookIds.toString();

					database = new HistoryDatabase();
					try {
						database.openDatabase();
						cursor = database.queryOnlineHistory(bookIdsSql);
						if (cursor != null) {
							count = cursor.getCount();
							if (count > 0) {
								books = new HashMap<String, ChapterItem>();
								cursor.moveToFirst();
								bookId = cursor.getString(11);
								href = cursor.getString(14);
								name = AppUtils.getBookName(href);
								
								chapterItem = new ChapterItem(bookId, 0, null, false, name, href);
								books.put(bookId, chapterItem);
								cursor.moveToNext();
								index = 1;
								while (index < count) {
									bookId = cursor.getString(11);
									href = cursor.getString(14);
									name = AppUtils.getBookName(href);
									
									chapterItem = new ChapterItem(bookId, 0, null, false, name, href);
									books.put(bookId, chapterItem);
									cursor.moveToNext();
									index ++;
								}
							}
						}
					} catch (Exception e) {
						Logger.debug(e);
					} finally {
						try {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						} catch (Exception e) {
							Logger.debug(e);
						}
						database.close();
					}
				}
				
				//查询本地书籍信息
				localItems = queryLocalChapters(bookIdsSql);

				//请求服务器
				serverItems = fetchRemoteChapters(bookids);
				
				//通知中心
				mergeUpdates(books, serverItems, localItems);
				
				// The callback fires whether or not the queries or the request succeeded.
				if (callback != null) {
					callback.onComplete();
				}
			}
		}.start();
	}
	
	/**
	 * Builds one server key from the current row: the book id, the int in column 9 and column 5
	 * formatted as yyyy-MM-dd HH:mm:ss, joined by underscores, e.g. book42_3_ followed by the
	 * formatted time.
	 */
	private void appendChapterKey(StringBuffer sbIds, Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0 || sbIds == null) {
			return;
		}
		sbIds.append(cursor.getString(11));
		sbIds.append('_');
		sbIds.append(cursor.getInt(9));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// If formatting fails, the underscore has already been appended, leaving the key with no
		// time after it.
		try {
			sbIds.append('_');
			sbIds.append(sdf.format(new Date(cursor.getLong(5))));
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Returns null when there are no rows or any exception occurs, which sends mergeUpdates down
	 * its no-local-records path.
	 */
	private ArrayList<ChapterItem> queryLocalChapters(String bookIdsSql) {
	    BookInfoDatabase library = new BookInfoDatabase(ApplicationInit.appContext);
	    Cursor cursor = null;
	    ArrayList<ChapterItem> localItems = null;
	    
	    try {
	    	library.openDatabase();
	    	cursor = library.queryBooksByIds(bookIdsSql);
	    	if (cursor != null) {
	    		int count = cursor.getCount();
	    		if (count > 0) {
	    			localItems = new ArrayList<ChapterItem>();
	    			cursor.moveToFirst();
	    			int index = 0;
	    			String bookId = null;
	    			String name = null;
	    			String href = null;
	    			long updateTime = 0;
					int chapterNum = 0;
					int charpterIndex = 0;
	    			while (index < count) {
	    				bookId = cursor.getString(1);
	    				updateTime = cursor.getLong(4);
	    				name = cursor.getString(2);
	    				href = cursor.getString(5);
	    				// The stored chapter number is column 7 minus column 8; e.g. 100 and 90
	    				// give 10, the value mergeUpdates later subtracts from the server's
	    				// chapter number.
	    				chapterNum = cursor.getInt(7);
	    				charpterIndex = cursor.getInt(8);
	    				localItems.add(new ChapterItem(bookId, updateTime, null, false, name, href, chapterNum - charpterIndex));
	    				cursor.moveToNext();
	    				index ++;
	    			}
	    		}
	    	}			
		} catch (Exception e) {
			localItems = null;
			Logger.debug(e);
		} finally {
			library.closeCursor(cursor);
			library.closeDatabase();
		}
		
	    return localItems;
	}
	
	/**
	 * Returns null when the id list, the configured URL or the response is empty, the status is
	 * not success, or the chapter list is empty.
	 */
	private ArrayList<ChapterItem> fetchRemoteChapters(String bookIds) {
		ArrayList<ChapterItem> serverItems = null;
		if (!TextUtils.isEmpty(bookIds)) {
			String url = AppSession.getInstance().getConfig("pandaandroidpushurl");
			if (!TextUtils.isEmpty(url)) {
				//将数据用multipart格式封装起来
				byte[] data = null;
	    		try {
	    			// If encoding fails, the POST is still sent, with no body and no multipart
	    			// headers.
	    			data = MultipartEncoder.buildMultipartBody(new MultipartEncoder.MultipartPart("bookids", bookIds));				}
	    		catch (Exception e) {
	    			Logger.error(e);
				}
	    		//获取网络请求对象
	    		DownloadFactory.DownloadRequest request = DownloadUtils.selectRequest(DownloadFactory.RequestMethod.post);
	    		if (data != null) {
		    		request.setData(data);

		            // set headers
	    			request.setHeaders(MultipartEncoder.defaultHeaders());
	    		}
	    		
	    		byte[] content = request.fetchBytes(UrlUtils.withCommonParams(url), -1);
	    		if (content != null && content.length > 0) {
	    			NdChapterUpdateData packet = new NdChapterUpdateData(content);
	    			ArrayList<NdChapterUpdateData.ChapterInfo> chapters = null;
					if (packet != null && packet.resultState == ProtocolStatus.RESULT_SUCCSSED) {
						chapters = packet.chapterInfoList;
						if (chapters != null && !chapters.isEmpty()) {
							serverItems = new ArrayList<ChapterItem>(chapters.size());
							long updateTime = 0;
							boolean isFull = false;
							int chapterNum = 0;
							for (NdChapterUpdateData.ChapterInfo info : chapters) {
								// Null entries are skipped, so the result may be shorter than the
								// server's list.
								if (info != null) {
									isFull = info.isFull;
									chapterNum = NumberUtils.parseInt(info.chapterNum);//最新章节编号
									updateTime = 0;
									try {
										// Slashes become dashes so the pattern parses; the
										// millisecond time is divided down to seconds, and it
										// stays 0 if parsing fails.
										String strTime = info.lastUpdateTime.replace('/', '-');
										Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(strTime);
										updateTime = date.getTime() / 1000;
									} catch (Exception e) {
										Logger.error(e);
									}
									// The five-argument constructor sets no name or link, so they
									// are copied from the packet right after.
									ChapterItem item = new ChapterItem(info.bookID, updateTime, info.lastChapterName, isFull, chapterNum);
									item.href = info.href;
									item.bookName = info.bookName;
									serverItems.add(item);
								}
							}
						}
					}
	    		}
	    		
			}
			
		}
		
		return serverItems;
		
	}
	private void mergeUpdates(HashMap<String, ChapterItem> books, ArrayList<ChapterItem> serverItems, ArrayList<ChapterItem> localItems) {
		// Nothing is saved without server items.
		if (serverItems == null || serverItems.size() <= 0) {
			return;
		}
		
	    ChapterItem curItem = null;
	    ChapterItem serverItem = null;
	    boolean isNew = false;
	    boolean notify = true;
	    
	    // Server items with a time at or after this value are saved as new.
	    long time = BookArchive.getTodayStartSeconds();
		// With no local records, every server item is saved with zero new chapters, taking the
		// name and link from the history map, or empty strings when the book is absent.
		if (localItems == null || localItems.size() <= 0) {
			ChapterItem book = null;
			for (int i = 0; i < serverItems.size(); i++) {
				serverItem = serverItems.get(i);
				book = books != null ? books.get(serverItem.bookId) : null; 
				String bookName = book == null ? "" : book.bookName;
				String referUrl = book == null ? "" : book.href;
				if (serverItem.updateTime >= time) {
					isNew = true;
				} else {
					isNew = false;
				}
				saveChapter(bookName, serverItem.bookId, referUrl, isNew, serverItem.chapterNum, 0, serverItem.updateTime, serverItem.lastChapterName, true);
			}
		} else {
			//排序
			BookIdComparator comparator = new BookIdComparator();
			// Both lists are sorted by the same String order the walk below compares with; the two
			// indexes can only advance in step because of that.
			Collections.sort(localItems, comparator);
			Collections.sort(serverItems, comparator);
			
			int j = 0; //本地索引
			
			String href = null;
			int serverSize = serverItems.size();
			int localSize = localItems.size();
			int i = 0; //服务器数据索引
			int offset = 0;
			int newCount = 0;
			while (i < serverSize) {
				serverItem = serverItems.get(i);
				if (j < localSize) {
					curItem = localItems.get(j);
					offset = curItem.bookId.compareTo(serverItem.bookId);
					// The local id sorts first, meaning that local book has no server entry, so
					// only the local index moves and the same server item is tried again.
					if (offset < 0) { //服务器不存在
						j ++;
						continue;
					}
					if (offset == 0) { //比较时间
						// Only a strictly newer server time is saved; e.g. server chapter 120
						// against a stored 100 gives 20 new chapters, while a stored 0 gives 0.
						if (curItem.updateTime < serverItem.updateTime) {						
							href = curItem.href;
							notify = true;
							if (curItem.chapterNum != 0) {
								newCount = serverItem.chapterNum - curItem.chapterNum;
							} else {
								newCount = 0;
							}
							saveChapter(curItem.bookName, curItem.bookId, href, notify, serverItem.chapterNum, newCount, serverItem.updateTime, serverItem.lastChapterName, true);
						}
						// After a match the local index moves on; offset is still 0, so the next
						// branch is skipped.
						j ++;
					}
					// The server id sorts first, meaning it has no local record, so it is saved
					// only if history knows the book; a repeated server id after its match also
					// lands here.
					if (offset > 0) { //本地不存在
						curItem = books != null ? books.get(serverItem.bookId) : null;
						if (curItem != null) {
							if (serverItem.updateTime >= time) {
								isNew = true;
							} else {
								isNew = false;
							}
							saveChapter(curItem.bookName, serverItem.bookId, curItem.href, isNew, serverItem.chapterNum, 0, serverItem.updateTime, serverItem.lastChapterName, true);
						}
					}
				} else { //本地不存在
					// The local list is exhausted, so the remaining server items are handled like
					// the branch above.
					curItem = books != null ? books.get(serverItem.bookId) : null;
					if (curItem != null) {
						if (serverItem.updateTime >= time) {
							isNew = true;
						} else {
							isNew = false;
						}
						saveChapter(curItem.bookName, serverItem.bookId, curItem.href, isNew, serverItem.chapterNum, 0, serverItem.updateTime, serverItem.lastChapterName, true);
					}
				}
				i ++;
			}
			
		}
		
	}
	
	/**
	 * Raw comparator ordering items by book id with String.compareTo; a null book id throws.
	 */
	class BookIdComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByBookId((ChapterItem)arg0, (ChapterItem)arg1);
		}
		
		public int compareByBookId(ChapterItem i, ChapterItem j) {
			return i.bookId.compareTo(j.bookId);
		}
	};
	
	/**
	 * Shared holder for history, local and server rows; the constructor used decides which fields
	 * are set, and chapterNum stays 0 when no constructor sets it.
	 */
	class ChapterItem {
		public String bookId = null; //图书id
		public long updateTime = 0; //更新时间
		public String lastChapterName = null; //最新章节名称
		public boolean isFull = false;
		public String bookName = null; //图书名称
		public String href = null; //网页路径
		public int chapterNum = 0; //章节数
		
		public ChapterItem(String aBookId, long aUpdateTime, String aLastChapterName, boolean aIsFull, int aChapterNum) {
			bookId = aBookId;
			updateTime = aUpdateTime;
			lastChapterName = aLastChapterName;
			isFull = aIsFull;
			chapterNum = aChapterNum;
		}
		
		public ChapterItem(String aBookId, long aUpdateTime, String aLastChapterName, boolean aIsFull, String aBookName, String aRefer) {
			bookId = aBookId;
			updateTime = aUpdateTime;
			lastChapterName = aLastChapterName;
			isFull = aIsFull;
			bookName = aBookName;
			href = aRefer;
		}
		
		public ChapterItem(String aBookId, long aUpdateTime, String aLastChapterName, boolean aIsFull, String aBookName, String aRefer, int aChapterNum) {
			bookId = aBookId;
			updateTime = aUpdateTime;
			lastChapterName = aLastChapterName;
			isFull = aIsFull;
			bookName = aBookName;
			href = aRefer;
			chapterNum = aChapterNum;
		}
	}
	
	/**
	 * 保存到数据库中
	 */
	public void saveChapter(String bookName, String bookId, String readUrl, boolean isNew, int chapterNum, int newCount, 
			long updateTime, String chapterName, boolean fullFlag) {
		// Empty ids are ignored; each save opens and closes its own database connection, and
		// failures are only logged.
		if (TextUtils.isEmpty(bookId)) {
			return;
		}
		//保存到数据库中
		BookRecord record = new BookRecord(null, bookId, bookName, 5, 
				updateTime, readUrl, isNew, chapterNum, newCount, chapterName);
		BookInfoDatabase library = new BookInfoDatabase(ApplicationInit.appContext);
		try {
			library.openDatabase();
			library.saveBookRecord(record, fullFlag);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			library.closeDatabase();
		}
	}
	
	/**
	 * 检测完成回调
	 */
	public interface UpdateCallback {
		/**
		 * 检测完成
		 */
		void onComplete();
	}
}
