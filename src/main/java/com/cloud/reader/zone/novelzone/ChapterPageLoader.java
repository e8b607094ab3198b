/*
 * Pages a book's chapter list from a remote service in blocks of 20, keeps the latest block in
 * pages, and gives readers chapter items and loaded chapter content. create sets one shared
 * instance that getInstance returns. getPageAt and loadChapter map a chapter index to page
 * index/20+1 and slot index%20, fetch that page through requestLoad and fetchPage when it isn't
 * loaded or is stale, then renumber the block. loadChapter also cancels any running prefetch
 * thread and may start a new one that reads the same pages, pageIndex and totalCount fields.
 * Static helpers open the text or image reader for a local file, resolve download paths, build
 * paged list URLs and unpack zipped chapters.
 */
package com.cloud.reader.zone.novelzone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.download.DownloadBookInfo;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.download.ChapterContentLoader;
import com.cloud.reader.download.ReaderCallback;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ReadPolicy;
import com.cloud.reader.zone.ResTypeParser;

import java.io.File;
import java.util.Set;

public class ChapterPageLoader {

	/**
	 * A zero-length array used only as a monitor; it guards replacing and cancelling the static
	 * loaderThread.
	 */
	private static byte[] LOCK = new byte[0];

	/**
	 * Chapter items of the loaded block, at most one page of 20; fetchPage replaces it and the
	 * prefetch thread reads it.
	 */
	ChapterItem[] pages = null;

	/**
	 * Page number, counted from 1, of the block held in pages; fetchPage sets it only when a fetch
	 * returns a non-null array.
	 */
	int pageIndex;

	private ChapterInfo2[] cachedItems = null;

	/**
	 * Set by requestLoad and cleared by fetchPage, so a nested requestLoad made while a fetch is
	 * running does nothing.
	 */
	private boolean loading = false;

	private static ChapterPageLoader instance = null;

	String url;

	String bookId;

	String siteId;

	String sourceType;

	/**
	 * Chapter total reported by the service. While it is 0, the past-the-end checks in getPageAt,
	 * needsRefresh and loadChapter are skipped.
	 */
	int totalCount;

	/**
	 * Loaded lazily by loadFavoriteKeys; it stays null when loading throws, so the next call tries
	 * again.
	 */
	private Set<String> favoriteKeys;

	private boolean completed;

	/**
	 * primaryCache backs the foreground page; the prefetch thread reads the following page through
	 * secondaryCache.
	 */
	ChapterCache primaryCache;
	ChapterCache secondaryCache;

	/**
	 * Chapter index the reader last asked for; it is the base for the refresh check and for the
	 * prefetch start.
	 */
	private int currentIndex;

	/**
	 * Time in ms of the last requestLoad, 0 before the first one; loadChapter reloads when the
	 * cache was written after it.
	 */
	private long lastLoadTime = 0;

	/**
	 * URL of the last loaded chapter whose status was 6 and which started a prefetch; every other
	 * outcome clears it.
	 */
	private String pendingUrl;

	private static StoppableThread loaderThread;

	private ChapterPageLoader(String bookId, String url, String sourceType,
			String seriesId) {
		this.bookId = bookId;
		this.url = url;
		this.sourceType = sourceType;
		this.siteId = seriesId;
		primaryCache = new ChapterCache();
		secondaryCache = new ChapterCache();
		totalCount = 0;
	}

	public static ChapterPageLoader create(String bookId, String url,
			String sourceType, String seriesId) {

		ChapterPageLoader ins = new ChapterPageLoader(bookId, url, sourceType,
				seriesId);

		// Each call replaces the shared instance, so getInstance returns only the newest loader.
		ChapterPageLoader.instance = ins;

		return ins;
	}

	public static ChapterPageLoader getInstance() {
		return instance != null ? instance : null;
	}
	
	private Set<String> loadFavoriteKeys() {

		if (this.favoriteKeys == null) {
			try {
				this.favoriteKeys = PurchaseHelper.loadChapterIds(null, this.bookId, this.sourceType, ResTypeParser.parseResType(url), false);
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		return favoriteKeys;
	}
	
	/**
	 * True when either the chapter id or the item id is in the loaded set; false for a null item
	 * or when the set could not be loaded.
	 */
	public boolean isFavorite(ChapterItem ci) {
		
		Set<String> favoriteKeys = loadFavoriteKeys();
		return ci != null && favoriteKeys != null
				&& (favoriteKeys.contains(ci.getChapterId()) || favoriteKeys.contains(ci.getItemId()));
		
	}

	/**
	 * The file suffix picks the reader: .txt opens the text viewer and .gif opens the image
	 * viewer. Any other suffix starts nothing.
	 */
	public static void openReader(Activity context, String fileName, int index,
			String siteId, String bookId, String from) {

		Bundle b = new Bundle();

		if (fileName.endsWith(".txt")) {

			Intent intent = new Intent(context,
					TextViewerActivity.class);
			b.putString("absolutePath", fileName);

			// The saved location and section offset come from columns 2 and 3 of the first
			// matching history row; when there is no row these extras are left out.
			HistoryDatabase ds = new HistoryDatabase();
			ds.openDatabase();
			Cursor cursor = ds.queryHistoryByPath(fileName);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				b.putLong("location", cursor.getLong(2));
				b.putInt("sectOffset", cursor.getInt(3));
			}
			if (cursor != null) {
				cursor.close();
			}

			ds.close();

			b.putString("from", from);
			b.putInt("chapterIndex", index);
			b.putString("siteID", siteId);
			b.putString("bookID", bookId);
			intent.putExtra("siteFlag", 1);
			intent.putExtra("ro", true);
			intent.putExtras(b);

			context.startActivity(intent);

		} else if (fileName.endsWith(".gif")) {

			Intent intent = new Intent(context, VipImage.class);
			intent.putExtra("absolutePath", fileName);
			intent.putExtra("from", from);
			intent.putExtra("ro", true);

			b.putInt("chapterIndex", index);
			b.putString("siteID", siteId);
			b.putString("bookID", bookId);
			intent.putExtra("siteFlag", 1);
			intent.putExtras(b);

			context.startActivity(intent);
		}
	}
	
	/**
	 * Same as openReader but without the history lookup. It adds auto-scroll, playback flag,
	 * source URL, jump state and a return message. When the caller already is the text viewer, the
	 * intent goes to onNewStart instead of starting a new activity.
	 */
	public static void openReaderWithAutoScroll(Activity context, String fileName, int index,
			String siteId, String bookId, String from, String url, String str, boolean scroll, int playbookflag, int state) {

		Bundle b = new Bundle();

		if (fileName.endsWith(".txt")) {

			Intent intent = new Intent(context,
					TextViewerActivity.class);
			b.putString("absolutePath", fileName);

			b.putBoolean("key_auto_scroll", scroll);
			b.putInt("key_auto_playbook", playbookflag);

			b.putString("from", from);
			b.putInt("chapterIndex", index);
			b.putString("siteID", siteId);
			b.putString("bookID", bookId);
			b.putString("key_primeval_url", url);
			b.putInt("key_jump_state", state);
			intent.putExtra("siteFlag", 1);
			intent.putExtra("ro", true);
			intent.putExtra("returnMsg", str);
			intent.putExtras(b);

			if (context != null && context instanceof TextViewerActivity) {
				((TextViewerActivity) context)
						.onNewStart(null, intent);
			} else {
				context.startActivity(intent);
			}

		} else if (fileName.endsWith(".gif")) {

			Intent intent = new Intent(context, VipImage.class);
			intent.putExtra("absolutePath", fileName);
			intent.putExtra("from", from);
			intent.putExtra("ro", true);

			b.putInt("chapterIndex", index);
			b.putString("siteID", siteId);
			b.putString("bookID", bookId);
			b.putString("key_primeval_url", url);
			intent.putExtra("siteFlag", 1);
			intent.putExtras(b);

			context.startActivity(intent);
		}
	}
	
	/**
	 * Also sends .NDE files to the text viewer. Whether the current activity is reused is decided
	 * by AppUtils.isTextViewerActivity with the playback flag, not by an instanceof test.
	 */
	public static void openReaderWithJump(Activity context, String fileName, int index,
			String siteId, String bookId, String from, String url, boolean scroll, int state, int playbookflag) {

		Bundle b = new Bundle();

		if (fileName.endsWith(".txt") || fileName.endsWith(".NDE")) {

			Intent intent = new Intent(context,
					TextViewerActivity.class);
			b.putString("absolutePath", fileName);

			b.putBoolean("key_auto_scroll", scroll);
			b.putInt("key_auto_playbook", playbookflag);

			b.putInt("key_jump_state", state);
			b.putString("from", from);
			b.putInt("chapterIndex", index);
			b.putString("siteID", siteId);
			b.putString("bookID", bookId);
			b.putString("key_primeval_url", url);
			intent.putExtra("siteFlag", 1);
			intent.putExtra("ro", true);
			intent.putExtras(b);

			if (AppUtils.isTextViewerActivity(context, playbookflag)) {
				((TextViewerActivity) context)
						.onNewStart(null, intent);
			} else {
				context.startActivity(intent);
			}

		} else if (fileName.endsWith(".gif")) {

			Intent intent = new Intent(context, VipImage.class);
			intent.putExtra("absolutePath", fileName);
			intent.putExtra("from", from);
			intent.putExtra("ro", true);

			b.putInt("chapterIndex", index);
			b.putString("siteID", siteId);
			b.putString("bookID", bookId);
			b.putString("key_primeval_url", url);
			intent.putExtra("siteFlag", 1);
			intent.putExtras(b);

			context.startActivity(intent);
		}
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Runs the fetch synchronously on the caller's thread. pageSize is passed on as fetchPage's
	 * level, and every call in this class passes 1. lastLoadTime is taken after the fetch ends.
	 */
	public void requestLoad(int index, int pageSize, boolean forceFlush) {
		if (!this.loading) {

			this.loading = true;

			fetchPage(index, pageSize, forceFlush);
			lastLoadTime = System.currentTimeMillis();
		}
	}
	
	// 当前位置超出已加载页且缓存已超过一分钟时需要刷新
	private boolean needsRefresh(int index) {
		// The page URL uses the same index/20+1 page number as the loaders, so the cache time is
		// read under the key that page would be stored with.
		String pageUrl = resolvePageUrl(url, null, bookId, siteId,
				sourceType, index / 20 + 1, 20);
		
		// Beyond the end when currentIndex is past the known total, no block is loaded, or its
		// slot is missing. Example: currentIndex 47 with a 5-item block gives slot 7 > 4.
		boolean condition1 = totalCount != 0
				&& (currentIndex >= totalCount || pages == null || currentIndex
						% 20 > (pages.length - 1));

		boolean condition2 = (System.currentTimeMillis() - primaryCache.getCacheTime(
				pageUrl, bookId, siteId)) > 60000;

		return condition1 && condition2;
	}

	/**
	 * Example: index 47 maps to page 3, slot 7.
	 */
	public synchronized ChapterItem getPageAt(int index) {
		
		ChapterItem ci = null;

		int p = index / 20 + 1;

		int id = index % 20;

		if (p != pageIndex) {
			// Past the known total, the current page is reloaded to refresh totalCount, and null
			// is returned if the index is still past the end.
			if (p != pageIndex && totalCount != 0 && index >= totalCount) {

				requestLoad(this.pageIndex, 1, false);
				if (totalCount != 0 && index >= totalCount) {
					return ci;
				}
			} else {
				requestLoad(p, 1, false);
			}
		}

		if (pages != null) {

			applyPageInfo(pages, p, id);

			// The scan returns null at the first special item, even when a later item has the
			// requested index.
			for (ChapterItem m : pages) {
				if (m.isSpecialItem()) {
					return ci;
				} else if (m.getChapterIndex() == index) {
					return m;
				}
			}
		}

		return ci;

	}

	private void applyPageInfo(ChapterItem[] pages, int p, int id) {
		if (pages != null) {
			// Both branches reduce to (p - 1) * 20 + i. The source type goes into the site-id slot
			// and siteId into the book-name slot, which getLocalPath later uses as the folder
			// name.
			for (int i = 0; i <= pages.length - 1; i++) {
				pages[i].setBookId(this.bookId);
				pages[i].setSiteId(this.sourceType);
				pages[i].setBookName(siteId);
				pages[i].setPageIndex(p);
				if (i <= id) {
					// Renumbers the page around the requested chapter, which sits at slot id of
					// page p. With p 3 and id 5, pages[0] becomes 40 and pages[7] becomes 47.
					pages[i].setChapterIndex(((p - 1) * 20 + id) - (id - i));
				} else {
					pages[i].setChapterIndex(((p - 1) * 20 + id) + (i - id));
				}
			}
		}
	}

	/**
	 * @param taskNeedNext
	 *            任务判断是否是下一章
	 * @param notForBatchDown
	 *            不是批量下载
	 */
	public synchronized com.cloud.reader.data.ChapterInfo2 loadChapter(Activity act,
			ReaderCallback callback, int index, boolean preferNext,
			int findLevel, boolean flush, boolean redirect,
			boolean taskNeedNext, boolean notForBatchDown, boolean needDown) {

		// With flush false the method only reloads and renumbers the block, may start a prefetch,
		// and returns null. With flush true it loads the chapter content and returns the loader's
		// result.
		int p = index / 20 + 1;

		int id = index % 20;

		boolean ifFind = false;

		// An older prefetch stops at its next loop check, so it doesn't keep loading from an
		// outdated start index.
		synchronized (LOCK) {
			if (loaderThread != null) {
				loaderThread.setCancelled(true);
				loaderThread = null;
			}
		}

		// With preferNext, currentIndex keeps its earlier value, so prefetch and the refresh check
		// still use the previous position.
		if (!preferNext) {
			this.currentIndex = index;
		}

		boolean flushed = needsRefresh(index);

		// 刷新的话一定重新下载
		if (p != pageIndex || flushed) {

			// Past the known end, the current page is reloaded with flush forced to update
			// totalCount. If the index is still past the end the call ends with null.
			if (p != pageIndex && totalCount != 0 && index >= totalCount) {

				if (totalCount != 0 && index >= totalCount) {
					requestLoad(this.pageIndex, 1, true);
				} else {
					requestLoad(this.pageIndex, 1, flushed);
				}

				if (totalCount != 0 && index >= totalCount) {
					pendingUrl = null;

					return null;
				}

			}
			// loading was cleared by the fetch above, so this second request still runs.
			requestLoad(p, 1, flushed);
		} else {
			String pageUrl = resolvePageUrl(url, null, bookId, siteId,
					sourceType, index / 20 + 1, 20);
			// On the first call the baseline is set to now, so only cache writes made after this
			// point trigger a reload.
			if (lastLoadTime == 0) {
				lastLoadTime = System.currentTimeMillis();
			}
			// Same page as loaded: reload only when the cache was written after our last fetch,
			// for example by another loader.
			if (primaryCache.getCacheTime(pageUrl, bookId, siteId) > lastLoadTime) {
				requestLoad(p, 1, false);
			}
		}

		com.cloud.reader.common.log.Logger.log("chapterIndex=" + index);
		com.cloud.reader.common.log.Logger.log("currentRead=" + id);

		if (pages != null) {

			com.cloud.reader.common.log.Logger.log("RObc.length=" + pages.length);

			for (int i = 0; i <= pages.length - 1; i++) {

				// A special item redirects the request. Its slot becomes the chapter index and
				// current position, pageIndex is taken from it, and the result is marked found.
				if (pages[i].isSpecialItem()) {

					if (index > 0 && !flushed) {
						requestLoad(i, 1, !flushed);
					}

					p = i / 20 + 1;

					id = i % 20;

					this.currentIndex = i;
					pageIndex = pages[i].getPageIndex();
					ifFind = true;
					index = i;

					break;
				}
			}

		}

		if (!flush) {
			if (pages != null) {
				for (int i = 0; i <= pages.length - 1; i++) {
					pages[i].setBookId(this.bookId);
					pages[i].setSiteId(this.sourceType);
					pages[i].setBookName(siteId);
					pages[i].setPageIndex(p);
					// Example: index 47 with slot 7 numbers slot 0 as 40 and slot 9 as 49.
					if (i <= id) {
						pages[i].setChapterIndex(index - (id - i));
					} else {
						pages[i].setChapterIndex(index + (i - id));
					}
				}

				// Prefetch needs the requested slot to be in the block. The thread loads from
				// startIndex+1, so taskNeedNext starts it after currentIndex and otherwise at
				// currentIndex.
				if (id < pages.length) {

					ChapterContentLoader loader = new ChapterContentLoader(
							ResTypeParser.parseResType(url));

					if (notForBatchDown || needDown) {
						startPrefetch(loader, redirect,
								taskNeedNext ? this.currentIndex
										: this.currentIndex - 1);
					}
				}
			}

			return null;

		} else {
			if (pages != null) {

				for (int i = 0; i <= pages.length - 1; i++) {
					pages[i].setBookId(this.bookId);
					pages[i].setSiteId(this.sourceType);
					pages[i].setBookName(siteId);
					pages[i].setPageIndex(p);
					if (i <= id) {
						pages[i].setChapterIndex(index - (id - i));
					} else {
						pages[i].setChapterIndex(index + (i - id));
					}
				}

				// The requested slot is beyond a short block, so there is no chapter to load.
				if (id > pages.length - 1) {
					pendingUrl = null;
					return null;
				}

				ChapterContentLoader loader = new ChapterContentLoader(
						ResTypeParser.parseResType(url));

				com.cloud.reader.data.ChapterInfo2 success = loader.loadChapter(
						act, callback, primaryCache, pages, index,
						redirect);

				success.setNeedDown(needDown);

				// Only status 6, with one of the two flags set, records the URL and starts a
				// prefetch after currentIndex.
				if (success.getStatus() == 6
						&& (notForBatchDown || needDown)) {
					pendingUrl = success.getUrl();
					startPrefetch(loader, redirect, this.currentIndex);
				} else {
					pendingUrl = null;
				}

				if (ifFind) {
					success.setFound(true);
				}

				return success;
			}
		}

		return null;

	}

	private void startPrefetch(final ChapterContentLoader loader,
			final boolean redirect, final int startIndex) {

		// Nothing starts when LoaderFacade turns prefetch off for this source type. The thread
		// waits 500 ms, then loads up to ReadPolicy.getDefaultResType() chapters after startIndex.
		// It stops at totalCount or on cancellation.
		if (!LoaderFacade.isPrefetchDisabled(this.getSourceType())) {

			synchronized (LOCK) {

				loaderThread = new StoppableThread() {

					@Override
					public void run() {

						try {
							Thread.sleep(500);
						} catch (InterruptedException ie) {
							Logger.debug(ie);
						}

						int chapterIndex = startIndex;

						// A snapshot of the array and of pageIndex, so a concurrent fetchPage
						// replacing pages doesn't change the array during the loop.
						final ChapterItem[] prefetchPages = pages;
						if (prefetchPages == null) {
							return;
						}
						final int pageLength = prefetchPages.length;
						final int pIndex = pageIndex + 1;
						int maxCount = ReadPolicy.getDefaultResType();

						for (int i = 0; i < maxCount && !isCancelled(); i++) {

							ChapterItem page = null;

							int index = chapterIndex + i + 1;

							if (index >= totalCount) {
								break;
							}

							// Chapters numbered up to the block's last slot are looked up in the
							// snapshot; later ones come from the next page.
							if (index <= prefetchPages[prefetchPages.length - 1]
									.getChapterIndex()) {

								for (ChapterItem m : prefetchPages) {
									if (m.getChapterIndex() == index) {
										page = m;
										break;
									}
								}

								// Only free chapters, chapters in the favourite set, or chapters
								// that ReadPolicy allows for loop step i are loaded.
								if (page != null
										&& (!page.isCharge()
												|| isFavorite(page) || ReadPolicy.isAllowed(
												page.getSiteId(),
												page.getBookId(),
												i))) {
									
									loader.loadChapter(
											null,
											null,
											primaryCache,
											prefetchPages, index,
											redirect);
								}
							} else {

								// This request runs again for every chapter past the block. With
								// flush false it can be answered from secondaryCache. A failure is
								// logged and that chapter is skipped.
								String pageUrl = resolvePageUrl(url, null,
										bookId, siteId, sourceType, pIndex, 20);

								ChapterItem[] ris = null;

								try {

									ris = LoaderFacade.fetchChapters(
											secondaryCache, pageUrl, bookId,
											siteId, pIndex, sourceType, false);

								} catch (Exception e) {
									Logger.error(e);
								}

								ChapterItem page_ = null;

								if (ris != null) {

									for (int j = 0; j <= ris.length - 1; j++) {
										// Empty slots get blank items so the numbering and search
										// below don't meet null.
										if (ris[j] == null) {
											ris[j] = new ChapterItem();
										}
										ris[j].setBookId(bookId);
										ris[j].setSiteId(sourceType);
										ris[j].setBookName(siteId);
										ris[j].setPageIndex(pIndex);
										// pageIndex*20+j equals (pIndex-1)*20+j. Example: with
										// pageIndex 3 the next page is numbered 60 to 79.
										ris[j]
												.setChapterIndex(pageIndex * 20
														+ j);
									}

									for (ChapterItem r : ris) {
										if (r.getChapterIndex() == index) {
											page_ = r;
											break;
										}
									}
								}
								
								if (page_ != null
										&& (!page_.isCharge()
												|| isFavorite(page_) || ReadPolicy.isAllowed(
												page_.getSiteId(),
												page_.getBookId(), i))) {
									
									loader.loadChapter(
											null,
											null,
											secondaryCache,
											ris, index,
											redirect);
								}

							}

						}

					}
				};

				loaderThread.start();
			}

		}

	}

	private void fetchPage(int index, int level, boolean flush) {

		// Level 0 queries the resource service with bookid, pageindex and pagesize 20, stores that
		// URL in this.url, and fills cachedItems and totalCount. Level 1 loads the binary chapter
		// page into pages.
		switch(level) {
			case 0:
				String url = "http://content.reader.example/Service/GetResourceData.aspx"
				+ "?mt=4&qt=1404";
				url += "&bookid=" + bookId;
				
				url += "&pageindex=";
				url += index;
				url += "&pagesize=";
				url += "20";

					String ur = AppUtils.appendSessionParams(url);
	
					this.url = ur;
	
					ChapterListParser parser = new ChapterListParser();
					parser.setRequestId(ur);
	
					cachedItems = parser.fetchChapters();
	
					String totalCount_ = parser.getRecordCount();
	
					if (totalCount_ != null) {
						totalCount = Integer.parseInt(totalCount_);
					}
	
					if (cachedItems == null) {
						loading = false;
						return;
					}
					
				break;
				
			case 1:		
	
				//url为空或类型为11时只能自己拼接
				if(TextUtils.isEmpty(this.url) || "11".equals(this.sourceType)) {
					this.url = PayUrlBuilder.buildVipShowUrl(bookId, siteId, sourceType, index, 20);
				}
				
				StringBuffer buffer = new StringBuffer(this.url);
				
				// pi and ps already in the URL are kept, so index and size only apply to a URL
				// without them. The extended buffer isn't stored back, so show=binary is added
				// once per request.
				if(buffer.indexOf("&pi=") < 0 && buffer.indexOf("?pi=") < 0) {
					UrlUtils.appendParam(buffer, "pi", new String[] {""+index});
				}
				
				if(buffer.indexOf("&ps=") < 0 && buffer.indexOf("?ps=") < 0) {
					UrlUtils.appendParam(buffer, "ps", new String[] {"20"});
				}
				
				UrlUtils.appendParam(buffer, "show", new String[] {"binary"});
				
				String ul = buffer.toString();
	
				try {
					pages = LoaderFacade.fetchChapters(primaryCache, ul, bookId,
							siteId, index, sourceType, flush);
				} catch (Exception e) {
					Logger.error(e);
				}
				
				// pageIndex changes only on a successful fetch, but totalCount and completed are
				// always copied from primaryCache.
				if (pages != null) {
					pageIndex = index;
				}
				
				totalCount = primaryCache.getTotalChapters();
				completed = primaryCache.isVipOnly();
	
				break;
		}
		
		loading = false;
		
	}

	public ChapterItem[] getPages() {
		return pages;
	}

	public int getPageIndex() {
		return this.pageIndex;
	}
	
	public String getSiteId() {
		return this.siteId;
	}
	
	public String getBookId() {
		return this.bookId;
	}
	
	public String getSourceType() {
		return this.sourceType;
	}
	
	public int getTotalCount() {
		return this.totalCount;
	}
	
	public boolean isCompleted() {
		return this.completed;
	}
	
	public void setCurrentIndex(int current) {
		this.currentIndex = current;
	}
	

	public String getUrl() {
		return url;
	}
	
	/**
	 * 实际查找本地存储路径
	 * @param ci
	 * @return
	 */
	public static synchronized String getLocalPath(ChapterItem ci) {

		// Builds /download/<book name, or book id when the name is empty, with illegal characters
		// stripped>/<chapter name plus file ending>. The ending is not added to .gif names.
		// Example: name Tale, chapter Ch1, ending .zip gives /download/Tale/Ch1.zip, and
		// resolveLocalFile then checks Ch1.txt and then Ch1.gif.
		String str = null;

		if (ci != null) {

			String bookId = ci.getBookId();
			String bookName = ci.getBookName();

			String SITE = AppUtils.stripIllegalChars(TextUtils.isEmpty(bookName)?bookId:bookName);

			StringBuilder builder = new StringBuilder("/download/");
			builder.append(SITE);
			String tempName = ci.getChapterName();
			
			if (!tempName.endsWith(".gif")) {
				tempName = tempName + ci.getFileEnding();
			}
			
			builder.append(File.separator).append(tempName);
			
			String fileName = builder.toString();

			str = resolveLocalFile(fileName);
		}

		return str;
	}
	
	
	public static synchronized String resolveLocalFile(String file) {
		
		String localFile = null;
		
		// For a zip name, replace changes every occurrence of .zip. The extracted .txt is
		// preferred, then .gif, and null is returned when neither exists. Other names come back
		// only when that exact file exists.
		if (file.endsWith(".zip")) {
			localFile = file.replace(".zip", ".txt");
			boolean isCacheText = (new File(PathUtil.resolvePath(localFile))).exists();
					
			if (!isCacheText) {
				localFile = file.replace(".zip", ".gif");
				boolean isCacheImg = (new File(PathUtil
						.resolvePath(localFile)))
						.exists();

				if (!isCacheImg) {
					localFile = null;
				}
			}
		} else {
			if ((new File(PathUtil.resolvePath(file)))
					.exists()) {
				localFile = file;
			}
		}

		return localFile;
	}
	
	
	
	public static String resolvePageUrl(String primaryUrl, DownloadBookInfo ci, String bookId, String seriesId, String sourceType, int pageIndex, int pageSize) {
		
		String url = primaryUrl;
		
		// An empty URL or source type "11" gets a built show URL, which is also stored as the
		// given download info's local path. Any other URL gets paging parameters added.
		if(TextUtils.isEmpty(primaryUrl) || "11".equals(sourceType) ) {
			url = PayUrlBuilder.buildVipShowUrl(bookId, seriesId, sourceType, pageIndex, pageSize);
			
			if(ci != null) {
				ci.setLocalPath(url);
			}
		} else {
			url = buildPageUrl(primaryUrl, pageIndex, pageSize);
		}
		
		return url;
		
	}
	
	public static String buildPageUrl(String primaryUrl, int pageIndex, int pageSize) {
		
		String url = primaryUrl;
		
		StringBuffer buffer = new StringBuffer(url);
		
		// pi and ps are added only when absent; show=binary is always added.
		if(buffer.indexOf("&pi=") < 0 && buffer.indexOf("?pi=") < 0) {
			UrlUtils.appendParam(buffer, "pi", new String[]{""+pageIndex});
		}
		
		if(buffer.indexOf("&ps=") < 0 && buffer.indexOf("?ps=") < 0) {
			UrlUtils.appendParam(buffer, "ps", new String[]{""+pageSize});
		}
		
		UrlUtils.appendParam(buffer, "show", new String[]{"binary"});
		
		url = buffer.toString();
		
		return url;
	}

	public static String decompressZip(String localFile, String fileName) {

		String result = localFile;
		FileCheckResult fr;
		String filePath;
		String outFileName;
		
		// Non-zip names come back unchanged. A zip is opened from the primary location if it
		// exists there, otherwise from the secondary one.
		if (localFile.endsWith(".zip")) {

			fr = PathUtil.checkFile(
					AppUtils.stripIllegalChars(localFile), 0L);
			
			String unPackPath = null;
			
			if (fr.existsInPrimary()) {
				unPackPath = fr.getPrimaryPath();
			} else {
				unPackPath = fr.getSecondaryPath();
			}

			ZipCompressFile zipCompressFile = new ZipCompressFile(
					unPackPath);
			try {
				// The first entry's extension, from its first dot, is put on fileName in the zip's
				// directory. Example: entry a.txt, fileName Ch1, zip /x/b.zip gives /x/Ch1.txt. A
				// .gif entry is written next to the zip under its name with .gif.
				String fname = zipCompressFile.getFileNames()
						.get(0);
				fname = fname.substring(fname.indexOf("."));
				fname = fileName + fname;

				filePath = unPackPath.substring(0, unPackPath
						.lastIndexOf("/"))
						+ "/" + fname;

				outFileName = filePath;
				if (filePath.endsWith(".gif")) {
					outFileName = unPackPath.replace(".zip", ".gif");
				}
			} catch (Exception e) {
				// A failure reading entry names returns an empty string instead of a path.
				Logger.error("deCompressZip error @@@@@@@@@");
				return "";
			}

			result = zipCompressFile.extractFirstEntry(
					outFileName, true);
		}
		return result;
	}
	
	/**
	 * Cancellation works only through the flag, which the prefetch loop checks before each
	 * chapter; the initial 500 ms sleep isn't cut short.
	 */
	class StoppableThread extends Thread {
		public boolean cancelled = false;
		
		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}
		
		public boolean isCancelled() {
			return cancelled;
		}
	}

}
