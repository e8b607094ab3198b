/*
 * Shows an EPUB's table of contents in pages of PAGESIZE top-level chapters plus their
 * subchapters. After onCreate reads the path and last-read index, a background thread opens the
 * book and posts INFO; the handler then counts top-level chapters, records each page's start
 * index, picks the last-read chapter's page from reading history and builds the list. Paging
 * methods change current_page, refresh the page label and rebuild the adapter. Tapping a chapter
 * without subchapters opens it; tapping others expands or collapses them.
 */
package com.cloud.reader.bookread.epub;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.content.ContentActivity;
import com.cloud.reader.favorite.HistoryDatabase;

import java.util.ArrayList;

public class EpubInfoActivity extends ContentActivity {

	public static final int INFO = 0;
	public static final int CONTENTS = 1;
	public static final int PAGESIZE = 20;
	public static final String CODE_REQUEST_INFO_CONTENT = "code_request_info_content";
	private EpubBook book = null;
	private int current_page = 1;
	private int totalChapters = 0;
	private ChapterListAdapter chapterAdapter = null;
	private String path = null;
	private int lastReadIndex = -1;
	/**
	 * List index of each page's first top-level chapter, filled by the handler.
	 */
	private ArrayList<Integer> pageStarIndex = new ArrayList<Integer>();

	@Override
	public BaseActivity.ActivityType getActivityType() {

		return BaseActivity.ActivityType.epub_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		notifyActivity();
	}

	private void initData() {
		path = this.getIntent().getStringExtra("absolutePath");
		lastReadIndex = getIntent().getIntExtra("chapterIndex", -1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 页面跳转
	 */
	public void jumpPage(int page) {
		// Clamps page to [1, last page]: with 45 top-level chapters page 5 becomes 3, with 40 page
		// 3 becomes 2.
		if (page <= 0) {
			page = 1;
		}
		if (page >= totalChapters / PAGESIZE + 1) {
			if (totalChapters % PAGESIZE == 0) {
				page = totalChapters / PAGESIZE;
			} else {
				page = totalChapters / PAGESIZE + 1;
			}
		}
		if (page == current_page) {
			return;
		}
		current_page = page;
		changPage(current_page);
		setChapterList(false);
	}

	/**
	 * 分章节
	 */
	private void setChapterList(boolean seek) {

		// Find the list index of the page's first top-level chapter, e.g. the 21st on page 2; page
		// 1 starts at index 0.
		chapterAdapter = new ChapterListAdapter(this);
		int expandIndex = PAGESIZE * (current_page - 1);
		int start2Index = expandIndex;
		if (current_page > 1) {
			int beginindex = 0;
			for (int i = 0; i < book.getChapters().size(); i++) {
				if (book.getChapters().get(i).getLevel() == 1) {
					if (beginindex == expandIndex) {
						start2Index = i;
						break;
					}
					beginindex += 1;
				}
			}
		}

		int selectIndex = -1;
		int level2index = start2Index;
		int j = 0;
		// 前面部分
		for (int i = 0; i < PAGESIZE; i++, ++level2index) {
			if (level2index + 1 > book.getChapters().size()) {
				break;
			}
			EpubChapter chapter = book.getChapters().get(level2index);
			Logger.debug(chapter.getLevel());
			// Subchapters step i back so only top-level chapters count toward PAGESIZE; those are
			// collapsed and counted in j, the adapter's starting row count.
			if (chapter.getLevel() > 1) {
				--i;
			} else {
				chapter.setExpanded(false);
				++j;
			}
			chapterAdapter.addChapter(chapter);
			// The last-read chapter's offset from the page start, which is its adapter index, or
			// -1 when it is not on this page.
			selectIndex = (level2index == lastReadIndex ? level2index - start2Index : selectIndex);
		}

		// 本页最后一章的子章节
		for (int i = level2index; i < book.getChapters().size(); ++i) {
			EpubChapter chapter = book.getChapters().get(i);
			// Adds the last top-level chapter's subchapters, up to the next top-level one.
			if (chapter.getLevel() > 1) {
				chapterAdapter.addChapter(chapter);
				selectIndex = (i == lastReadIndex ? i - start2Index : selectIndex);
			}
			if (chapter.getLevel() <= 1) {
				break;
			}
		}
		chapterAdapter.setCount(j);
		// Expands the last-read chapter's ancestors and returns the row that seek scrolls to.
		selectIndex = chapterAdapter.selectPosition(selectIndex);
		listView.setAdapter(chapterAdapter);
		if (seek) {
			listView.setSelection(selectIndex);
			listView.requestFocus();
		}
	}

	/**
	 * 改变页码
	 */
	private void changPage(int page) {
		// Page total is totalChapters / PAGESIZE rounded up: 45 gives 3.
		if (totalChapters % PAGESIZE == 0) {
			updatePageInfo(page, totalChapters / PAGESIZE);
		} else {
			updatePageInfo(page, totalChapters / PAGESIZE + 1);
		}
	}

	@Override
	protected void initLayoutContent() {
		super.initLayoutContent();
	}

	@Override
	protected void notifyActivity() {
		super.notifyActivity();
		// The book is opened off the main thread; book is read only once INFO reaches the handler.
		new Thread() {
			public void run() {
				EpubBook2 epubBook = EpubBook2.open(path);
				epubBook.setChapterIndex(lastReadIndex);
				book = epubBook.getBook();
				handler.sendEmptyMessage(INFO);
			}

		}.start();
	}

	/**
	 * 处理消息
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			totalChapters = 0;
			int tempNum = book.getChapters().size();
			for (int i = 0; i < tempNum; i++) {
				if (book.getChapters().get(i).getLevel() == 1) {
					// Checked before counting, so the 1st, 21st, 41st and so on top-level chapters
					// start pages.
					if (totalChapters % PAGESIZE == 0) {
						pageStarIndex.add(i);
					}
					totalChapters += 1;
				}
			}
			if (totalChapters > PAGESIZE) {
				layout_floor.setVisibility(View.VISIBLE);
			} else {
				layout_floor.setVisibility(View.GONE);
			}

			HistoryDatabase database = null;
			Cursor c = null;
			try {
				database = new HistoryDatabase();
				database.openDatabase();
				c = database.queryHistoryByPath(book.getFilePath());

				if (c != null && c.getCount() >= 1) {
					c.moveToFirst();
					// Column 8 is cut after its last '/'; a chapter counts as last read only if
					// its title ends with that text and its index equals column 9.
					String pathname = c.getString(8);
					pathname = pathname.substring(pathname.lastIndexOf('/') + 1);
					int index = c.getInt(9);
					for (int i = 0; i < book.getChapters().size(); i++) {
						if (book.getChapters().get(i).getTitle().endsWith(pathname)) {
							if (i == index) {
								lastReadIndex = i;
								if (pageStarIndex.size() > 1) {
									current_page = pageStarIndex.size() - 1; // 最后一页
									// Walks back to the last page whose start is at or before
									// lastReadIndex, then adds 1 for 1-based pages: starts [0, 35,
									// 70] and index 50 give page 2.
									while (current_page > 0
											&& lastReadIndex < pageStarIndex.get(current_page)) {
										current_page--;
									}
									current_page += 1;
								}
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// A failed lookup keeps the default page and selection; cursor and database are
				// closed either way.
				Logger.error(e);
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				if (database != null && database.isOpen()) {
					database.close();
				}
			}

			changPage(current_page);
			// Only the initial load passes seek, scrolling to the last-read chapter.
			setChapterList(true);
			skipToTab(INFO);
			skipContentToTab(INFO);
		}
	};

	@Override
	protected boolean keyBack() {
		setResult(getIntent().getIntExtra("key_end_content_list", INFO));
		finish();
		return true;
	}

	@Override
	protected void btnBack() { // 返回按钮
		super.btnBack();
		setResult(getIntent().getIntExtra("key_end_content_list", INFO));
		finish();
	}

	@Override
	protected void pagePre(View v) {
		super.pagePre(v);
		if (current_page > 1) {
			current_page--;
			changPage(current_page);
			setChapterList(false);
		} else {
			current_page = totalChapters / PAGESIZE;
			if (totalChapters % PAGESIZE != 0) {
				current_page++;
			}
			changPage(current_page);
			setChapterList(false);
		}
	}

	@Override
	protected void pageNext(View v) {
		super.pageNext(v);
		// With 45 top-level chapters page 2 moves on since 40 < 45, and page 3 wraps to page 1.
		if (current_page * PAGESIZE < totalChapters) {
			current_page++;
			changPage(current_page);
			setChapterList(false);
		} else {
			current_page = 1;
			changPage(current_page);
			setChapterList(false);
		}

	}

	@Override
	protected void pageJump(String text) {
		super.pageJump(text);
		if (!text.equals("")) {
			// Non-empty text must parse as an int, or parseInt throws.
			jumpPage(Integer.parseInt(text));
		}
	}

	@Override
	protected void itemClick(AdapterView<?> parent, View v, int position, long id) { // 点击事件
		super.itemClick(parent, v, position, id);
		chapterAdapter.selectPosition(pageStarIndex.get(current_page - 1) + chapterAdapter.positionToIndex(position));
		chapterAdapter.notifyDataSetChanged();
		// toggleAtPosition returns false for an unexpanded chapter without subchapters; that one
		// is opened in a new TextViewerActivity when launched from outside, or else returned to
		// the caller with RESULT_OK.
		if (!chapterAdapter.toggleAtPosition(position)) {
			// Page start plus adapter index gives the chapter's index in the whole book.
			int index = pageStarIndex.get(current_page - 1) + chapterAdapter.positionToIndex(position);
			if (getIntent().getBooleanExtra("isFromExternal", false)) {
				Intent intent = new Intent(this, TextViewerActivity.class);
				intent.putExtra("chapterIndex", index);
				intent.putExtra("absolutePath", path);
				intent.putExtra("from", "filebrowser");
				intent.putExtra("sectOffset", 0);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra("chapterIndex", index);
				intent.putExtra("absolutePath", path);
				this.setResult(RESULT_OK, intent);
			}
			this.finish();
		}
	}

	@Override
	protected void itemLongClick(AdapterView<?> adapter, View container, int positon,
			long id) { // 长按事件
		super.itemLongClick(adapter, container, positon, id);
	}

	@Override
	protected void scrollStateChanged(AbsListView view, int scrollState) {
		super.scrollStateChanged(view, scrollState);
	}

	@Override
	protected void onContentResume() {
		super.onContentResume();
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Bundle getBookMarkData() {
		Bundle datas = new Bundle();
		datas.putInt("type", 1);
		datas.putString("bookName", getIntent().getStringExtra("filepath"));
		datas.putString("bookID", getIntent().getStringExtra("markBookId"));
		datas.putString("url", getIntent().getStringExtra("key_primeval_url"));
		datas.putInt("chapterIndex", getIntent().getIntExtra("chapterIndex", -1));
		datas.putString("chapterName", getIntent().getStringExtra("chapterName"));
		return datas;
	}

	@Override
	protected Bundle getBookNoteData() {
		Bundle datas = new Bundle();
		String bookName = getIntent().getStringExtra("filepath");
		String bid = getIntent().getStringExtra("markBookId");
		String url = getIntent().getStringExtra("key_primeval_url");
		int chapterIndex = getIntent().getIntExtra("chapterIndex", -1);
		String chapterTitle = getIntent().getStringExtra("chapterName");

		// Type 1 with book details when the filepath extra is present, else type 0 with
		// booknoteids.
		if (!TextUtils.isEmpty(bookName)) {
			datas.putInt("type", 1);
			datas.putString("bookName", bookName);
			datas.putString("bookID", bid);
			datas.putString("url", url);
			datas.putInt("chapterIndex", chapterIndex);
			datas.putString("chapterName", chapterTitle);
		} else {
			datas.putInt("type", 0);
			datas.putString("bookName", getIntent().getStringExtra("booknoteids"));
		}
		return datas;
	}
}
