/*
 * Shows the table of contents of a CHM book as a list paged 20 entries at a time, then opens or
 * returns the chosen chapter. onCreate reads the file path and the current chapter from the intent
 * and gets the shared chapter list from ChmAdapterCache. If that list is missing or has at most
 * one entry, it toasts and finishes. Otherwise notifyActivity posts a message whose handler wraps
 * the list in the nested PagingAdapter. That adapter holds the current page and maps page rows to
 * absolute chapter indexes. Previous, next and typed jumps move the page, and a click sends the
 * absolute index onward before finishing.
 */
package com.cloud.reader.bookread.chm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.chm.loader.ChmAdapterCache;
import com.cloud.reader.bookread.chm.loader.adapter.ChapterAdapter;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.content.ContentActivity;
import com.cloud.chm.ChmParser;
import com.cloud.chm.TocEntry;
import com.cloud.logging.Logger;
import com.toutiao.reader.R;

/**
 * 目录
 */

public class CHMIndex2Activity extends ContentActivity {

	/**
	 * Full chapter list for the file, set in initData from ChmAdapterCache; PagingAdapter reads it
	 * as its source.
	 */
	private ChapterAdapter adapter;

	/**
	 * Page view over adapter, built in the handler; it is null until that message has been
	 * handled.
	 */
	private PagingAdapter pagingAdapter;

	private String fileName;

	/**
	 * Chapter supplied by the caller, -1 when the extra is absent; it picks the page the list
	 * opens on and the highlight set on resume.
	 */
	private int chapterIndex = -1;

	/**
	 * Shows one PAGE_SIZE slice of source at a time. count is taken from source once in the
	 * constructor, and selectedIndex here is page-relative, because getView compares it with the
	 * row position.
	 */
	private static class PagingAdapter extends ChapterAdapter {
		private ChapterAdapter source;

		private int count;

		private int pageIndex;

		private int initialPosition;

		public PagingAdapter(ChapterAdapter source) {
			this.source = source;
			this.count = source.getCount();
			// Moves to the page of source's selected entry and records its row there; the handler
			// later scrolls to that row.
			this.initialPosition = positionForIndex(source.getSelectedIndex());
		}

		/**
		 * Sets pageIndex to the page holding the absolute index and returns the row within it. The
		 * highlight is kept only if that index is source's selected one. Index 47 gives page 2,
		 * row 7; -1 gives page 0, row -1, since Java division truncates toward zero.
		 */
		public int positionForIndex(int index) {

			this.pageIndex = index / PAGE_SIZE;
			int position = index % PAGE_SIZE;
			if (index == source.getSelectedIndex())
				selectedIndex = position; // 选中
			else {
				selectedIndex = -1; // 不选中
			}

			return position;
		}

		public int getInitialPosition() {
			return initialPosition;
		}

		public int getPageIndex() {
			return pageIndex;
		}

		public int getPageCount() {
			// Ceiling division: 45 entries give (45 + 19) / 20 = 3 pages, 40 give 2.
			return count <= 0 ? 0 : ((count + PAGE_SIZE - 1) / PAGE_SIZE);
		}

		public int toAbsolutePosition(int position) {
			return pageIndex * PAGE_SIZE + position;
		}

		public boolean hasNextPage() {
			// The last page index is count/PAGE_SIZE - 1 when count is a multiple of PAGE_SIZE,
			// else count/PAGE_SIZE. With 40 entries only page 0 has a next page; with 45, pages 0
			// and 1 do.
			int extra = count % PAGE_SIZE == 0 ? 1 : 0;
			return pageIndex < count / PAGE_SIZE - extra;
		}

		public boolean hasPrevPage() {
			return pageIndex > 0;
		}

		public boolean nextPage() {
			boolean result = hasNextPage();
			if (result) {
				// Landing on a page's first index drops the highlight unless that index is the
				// selected one.
				positionForIndex((pageIndex + 1) * PAGE_SIZE);
			}
			return result;
		}

		public boolean prevPage() {
			boolean result = hasPrevPage();
			if (result) {
				positionForIndex((pageIndex - 1) * PAGE_SIZE);
			}
			return result;
		}

		public boolean jumpToPage(int idx) {
			boolean result = idx >= 0 && idx < getPageCount();
			if (result) {
				positionForIndex(idx * PAGE_SIZE);
			}
			return result;
		}

		@Override
		public TocEntry getItemAt(int position) {
			return source.getItemAt(pageIndex * PAGE_SIZE + position);
		}

		@Override
		public int getCount() {
			// Full pages report PAGE_SIZE and the last partial page the remainder, so 45 entries
			// give 5 rows on page 2. With an exact multiple, every page index stays below
			// count/PAGE_SIZE, so every page is full.
			return pageIndex < count / PAGE_SIZE ? PAGE_SIZE : count % PAGE_SIZE;
		}
	}

	/**
	 * 每页目录数目
	 */
	public static final int PAGE_SIZE = 20;

	/**
	 * The handler runs on the thread that created it, the activity's main thread. Both branches
	 * open a PagingAdapter on chapterIndex's page. The scroll row comes from source's selected
	 * index at construction, while the page comes from chapterIndex. With more than one page the
	 * jump text shows "page/total"; otherwise the floor bar is hidden.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (adapter.getCount() > PAGE_SIZE) {
				pagingAdapter = new PagingAdapter(adapter);
				pagingAdapter.positionForIndex(chapterIndex);
				listView.setAdapter(pagingAdapter);
				listView.setSelection(pagingAdapter.getInitialPosition());
				listView.requestFocus();

				skipToTab(0);
				skipContentToTab(0);
				text_jump.setText(String.valueOf(pagingAdapter.getPageIndex() + 1) + "/" + pagingAdapter.getPageCount());
			} else {
				pagingAdapter = new PagingAdapter(adapter);
				pagingAdapter.positionForIndex(chapterIndex);
				listView.setAdapter(pagingAdapter);
				listView.setSelection(pagingAdapter.getInitialPosition());
				listView.requestFocus();

				skipToTab(0);
				skipContentToTab(0);
				layout_floor.setVisibility(View.GONE);
			}
			updatePageInfo(pagingAdapter.getPageIndex() + 1, pagingAdapter.getPageCount());
		}
	};

	@Override
	public BaseActivity.ActivityType getActivityType() {
		return BaseActivity.ActivityType.chm_index2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initData may call finish(), and checking isFinishing keeps the list setup from being
		// posted in that case.
		initData();
		if (!isFinishing()) {
			notifyActivity();
		}
	}

	private void initData() {
		fileName = getIntent().getStringExtra("absolutePath");
		chapterIndex = getIntent().getIntExtra("chapterIndex", -1);

		ChmParser source = ChmParser.parse(fileName);
		adapter = ChmAdapterCache.getAdapter(source);

		// A missing adapter, or a list of at most one entry, counts as a failed load.
		if (adapter == null || adapter.getCount() <= 1) {
			Toast.makeText(this, R.string.unzip_fail, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Clamps idx into 0..pageCount-1, then shows that page from its top. Invalidation is needed
	 * because getCount changes with the page.
	 */
	public void jumpPage(int idx) {
		if (idx < 0) {
			idx = 0;
		} else if (idx >= pagingAdapter.getPageCount()) {
			idx = pagingAdapter.getPageCount() - 1;
		}

		pagingAdapter.jumpToPage(idx);
		listView.setSelection(0);
		pagingAdapter.notifyDataSetInvalidated();

		updatePageInfo(pagingAdapter.getPageIndex() + 1, pagingAdapter.getPageCount());
	}

	@Override
	protected void initLayoutContent() {
		super.initLayoutContent();
	}

	@Override
	protected void notifyActivity() {
		super.notifyActivity();

		// The message is sent from a new thread but handled by handler on the main thread.
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(0);
			};
		}.start();
	}

	@Override
	protected boolean keyBack() {
		// Hands back the result code the caller put in key_end_content_list, 0 by default.
		setResult(getIntent().getIntExtra("key_end_content_list", 0));
		finish();
		return true;
	}

	@Override
	protected void btnBack() {
		super.btnBack();
		finish();
	}

	@Override
	protected void pagePre(View v) {
		super.pagePre(v);

		// The first page has no previous page, so the request wraps: jumpPage clamps pageCount
		// down to the last page.
		if (pagingAdapter.prevPage()) {
			listView.setSelection(0);
			pagingAdapter.notifyDataSetInvalidated();
			// After moving back, a next page exists again.
			btn_page_next.setEnabled(true);
			updatePageInfo(pagingAdapter.getPageIndex() + 1, pagingAdapter.getPageCount());
		} else {
			jumpPage(pagingAdapter.getPageCount());
		}
	}

	@Override
	protected void pageNext(View v) {
		super.pageNext(v);

		if (pagingAdapter.nextPage()) {
			listView.setSelection(0);
			pagingAdapter.notifyDataSetInvalidated();
			btn_page_pre.setEnabled(true);
			updatePageInfo(pagingAdapter.getPageIndex() + 1, pagingAdapter.getPageCount());
		} else {
			// From the last page, next wraps round to page 0.
			jumpPage(0);
		}
	}

	@Override
	protected void pageJump(String content) {
		super.pageJump(content);

		// Input is a 1-based page number. Text that does not parse becomes pageCount and clamps to
		// the last page, while "0" or a negative number clamps to the first. Nothing happens if
		// the result is the current page.
		if (!content.equals("")) {
			int pageIdx = pagingAdapter.getPageIndex();
			try {
				pageIdx = Integer.parseInt(content) - 1;
			} catch (NumberFormatException e) {
				pageIdx = pagingAdapter.getPageCount();
				Logger.debug(e);
			}
			if (pageIdx < 0) {
				pageIdx = 0;
			} else if (pageIdx >= pagingAdapter.getPageCount()) {
				pageIdx = pagingAdapter.getPageCount() - 1;
			}
			if (pageIdx != pagingAdapter.getPageIndex()) {
				jumpPage(pageIdx);
			}
		}
	}

	@Override
	protected void itemClick(AdapterView<?> parent, View view, int position, long id) {
		super.itemClick(parent, view, position, id);

		// position is relative to the shown page; toAbsolutePosition adds pageIndex * PAGE_SIZE,
		// so row 3 on page 2 is chapter 43. Without a paging adapter the row is used unchanged.
		int index = position;
		if (pagingAdapter != null) {
			pagingAdapter.setSelectedIndex(position);
			pagingAdapter.notifyDataSetChanged();
		}
		if (pagingAdapter != null)
			index = pagingAdapter.toAbsolutePosition(position);

		// When launched from outside the reader, this opens the text viewer at the chosen chapter
		// from its start. Otherwise the chapter goes back to the caller as the result.
		if (getIntent().getBooleanExtra("isFromExternal", false)) {
			Intent i = new Intent(this, TextViewerActivity.class);
			i.putExtra("absolutePath", fileName);
			i.putExtra("chapterIndex", index);// 章节索引
			i.putExtra("from", "filebrowser");
			i.putExtra("sectOffset", 0);
			startActivity(i);
		} else {
			// 回传所选章节索引
			Intent intent = new Intent();
			intent.putExtra("absolutePath", fileName);
			intent.putExtra("chapterIndex", index);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	protected void itemLongClick(AdapterView<?> parent, View view, int position, long id) {
		super.itemLongClick(parent, view, position, id);
	}

	@Override
	protected void scrollStateChanged(AbsListView view, int scrollState) {
		super.scrollStateChanged(view, scrollState);
	}

	@Override
	protected void onContentResume() {
		super.onContentResume();

		// Restores the caller's chapter as the highlighted entry in the full list.
		adapter.setSelectedIndex(chapterIndex);
	}

	@Override
	protected void onTabChangeBefore(int i) {
		super.onTabChangeBefore(i);
	}

	@Override
	protected Bundle getBookMarkData() {
		// Every value comes from the launching intent; the local chapterIndex reads the extra
		// again rather than the field.
		Bundle bundle = new Bundle();
		String bookName = getIntent().getStringExtra("filepath");
		String bookID = getIntent().getStringExtra("markBookId");
		String url = getIntent().getStringExtra("key_primeval_url");
		int chapterIndex = getIntent().getIntExtra("chapterIndex", -1);
		String chapterName = getIntent().getStringExtra("chapterName");
		bundle.putInt("type", 1);
		bundle.putString("bookName", bookName);
		bundle.putString("bookID", bookID);
		bundle.putString("url", url);
		bundle.putInt("chapterIndex", chapterIndex);
		bundle.putString("chapterName", chapterName);
		return bundle;
	}

	@Override
	protected Bundle getBookNoteData() {
		Bundle bundle = new Bundle();

		String bookName = getIntent().getStringExtra("filepath");
		String bookID = getIntent().getStringExtra("markBookId");

		String url = getIntent().getStringExtra("key_primeval_url");
		int chapterIndex = getIntent().getIntExtra("chapterIndex", -1);
		String chapterName = getIntent().getStringExtra("chapterName");
		// With a book path the note is tied to the book as type 1. Without one it is type 0, and
		// bookName carries the booknoteids extra.
		if (!TextUtils.isEmpty(bookName)) {
			bundle.putInt("type", 1);
			bundle.putString("bookName", bookName);
			bundle.putString("bookID", bookID);
			bundle.putString("url", url);
			bundle.putInt("chapterIndex", chapterIndex);
			bundle.putString("chapterName", chapterName);
		} else {
			bundle.putInt("type", 0);
			bundle.putString("bookName", getIntent().getStringExtra("booknoteids"));
		}
		return bundle;
	}
}
