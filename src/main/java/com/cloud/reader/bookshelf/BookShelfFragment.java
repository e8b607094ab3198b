/*
 * Fragment that shows the bookshelf: a strip of recently read books above a grid of books and
 * folders, with folder navigation and back handling. On activity creation it compares the stored
 * init state with the app version code to decide on a rescan. It then builds the history opener
 * and the BookShelfController, loads history and shelf items, and runs the scan on a background
 * thread that posts an adapter refresh back through mHandler. Covers load through the controller,
 * whose callbacks wrap each bitmap in a drawable for the matching shelf or history holder.
 */
package com.cloud.reader.bookshelf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.cloud.logging.InitPrefs;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookshelf.item.BookShelfController;
import com.cloud.reader.bookshelf.item.BookShelfItem;
import com.cloud.reader.bookshelf.item.BookShelfLoader;
import com.cloud.reader.favorite.FavoriteCache;
import com.obnoren.util.AppInfoUtils;
import com.obnoren.broadcast.EventBus;
import com.obnoren.shelf.HistoryHolder;
import com.obnoren.shelf.ShelfFragment;
import com.obnoren.shelf.ShelfHolder;
import com.obnoren.shelf.ShelfModeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BookShelfFragment extends
		ShelfFragment<BookshelfItem, BookShelfItem> {
	protected boolean mNeedToScan = false;
	private BookshelfOpener mHistoryProcessor = null;
	private BookShelfController mBookshelfProcessor = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; it carries the scan thread's
	 * refresh back to that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Starts true so that the first onResume, which follows onActivityCreated's own load, skips
	 * the reload; compareAndSet flips it only once.
	 */
	private final AtomicBoolean mIsFristResume = new AtomicBoolean(true);

	/**
	 * Called by the controller when it is ready; redraws the shelf list.
	 */
	private BookShelfLoader.ReadyListener mBookProcessCallback = new BookShelfLoader.ReadyListener() {
		@Override
		public void onReady() {
			notifyShelfAdapter();
		}
	};

	private BookShelfLoader.BitmapCallback<ShelfHolder<BookShelfItem>> mShelfCoverCallBack = new BookShelfLoader.BitmapCallback<ShelfHolder<BookShelfItem>>() {
		@Override
		public void onBitmapLoaded(BookShelfItem item,
				ShelfHolder<BookShelfItem> holder, Bitmap bitmap) {
			if (holder != null) {
				holder.updateShelfCover(item, new BitmapDrawable(
						getResources(), bitmap));
			}
		}
	};

	/**
	 * The target carries both the history holder and its history item, because the controller
	 * hands back the converted BookShelfItem instead.
	 */
	private BookShelfLoader.BitmapCallback<HistoryCoverTarget> mHistoryCoverCallBack = new BookShelfLoader.BitmapCallback<HistoryCoverTarget>() {
		@Override
		public void onBitmapLoaded(BookShelfItem item,
				HistoryCoverTarget target, Bitmap bitmap) {
			if (target != null && target.item != null) {
				target.item.updateCover(target.book, new BitmapDrawable(getResources(), bitmap));
			}
		}
	};

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A version code that does not match the stored init state is recorded and flags a scan;
		// otherwise BookShelf.reload runs.
		if (!InitPrefs.matchesInitState(AppInfoUtils.getVersionCode(getActivity()))) {
			InitPrefs.setInitState(getActivity(), AppInfoUtils.getVersionCode(getActivity()));
			mNeedToScan = true;
		} else {
			BookShelf.reload();
		}

		mHistoryProcessor = new BookshelfOpener(getActivity());

		Bundle bund = getArguments();
		boolean verguide = false;
		if (bund != null) {
			verguide = bund.getBoolean("code_verguid", false);
		}

		// The opener and controller must exist before the loads below; without them those loads
		// fall back to empty lists.
		mBookshelfProcessor = new BookShelfController(getActivity(), verguide,
				mBookProcessCallback);
		hideHistoryBanner();
		// 加载最近阅读列表
		loadHistoryDatas();
		// 加载书籍列表
		loadShelfDatas(new File(PathUtil.getRootDir()), true);
		// 扫描文件夹是否有新书籍添加
		scanBookShelfIfNeed();
		EventBus.sendEvent(getActivity(), "ACTION_INIT_FINISH", null, true);
	}

	/**
	 * A directory the controller cannot load shows as an empty shelf; the title and banner are
	 * updated either way.
	 */
	private void loadShelfDatas(File dir, boolean resetScroll) {
		if (mBookshelfProcessor != null) {
			ArrayList<BookShelfItem> items = null;
			if (mBookshelfProcessor.loadDirectory(dir)) {
				items = mBookshelfProcessor.getItems();
			} else {
				items = new ArrayList<>();
			}
			fillShelfDatas(items, resetScroll);
		}
		updateShelfInfo(resetScroll);
	}

	private void scanBookShelfIfNeed() {
		new Thread() {

			@Override
			public void run() {
				super.run();
				scanBookShelf();
				postNotifyShelfAdapter();
			}
		}.start();
	}

	/**
	 * Init state 2 is only reset to 1, with no scan. Otherwise a scan with argument 1 runs only
	 * when the default sort is set, whatever mNeedToScan holds. The flag is cleared in every case.
	 */
	private void scanBookShelf() {
		if (BookShelf.getItemInit() == 2) {
			BookShelf.setItemInit(1);
		} else if (mNeedToScan || BookShelf.isSortDefault()) {
			boolean sort = BookShelf.isSortDefault();
			if (sort) {
				BookShelf.scanBookShelf(1);
			}
		}
		mNeedToScan = false;

	}

	private void postNotifyShelfAdapter() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					notifyShelfAdapter();
				}
			});
		}
	}

	private void refreshShelfData() {
		if (mBookshelfProcessor != null) {
			loadShelfDatas(mBookshelfProcessor.getRootDir(), false);
		}
	}

	/**
	 * The history banner is shown only at the root and only when resetScroll is set, so refreshes
	 * keep its current state; any subfolder hides it.
	 */
	private void updateShelfInfo(boolean resetScroll) {
		if (mBookshelfProcessor != null) {
			updateLeftIcon(mBookshelfProcessor.isRootDir(),
					mBookshelfProcessor.getShelfTitle(getActivity()));
			if (mBookshelfProcessor.isRootDir()) {
				if (resetScroll) {
					showHistoryBanner(true);
				}
			} else {
				hideHistoryBanner();
			}
		}
	}

	/**
	 * An empty or null result is passed on as null.
	 */
	private void loadHistoryDatas() {
		ArrayList<BookshelfItem> items = null;
		if (mHistoryProcessor != null) {
			items = mHistoryProcessor.loadRecent(3);
		} else {
			items = new ArrayList<>();
		}
		if (items != null && !items.isEmpty()) {
			fillHistoryDatas(items);
		} else {
			fillHistoryDatas(null);
		}
	}

	@Override
	public boolean hasExternalStorage() {
		return PathUtil.isExternalStorage();
	}

	@Override
	public boolean isAtRootFolder() {
		return mBookshelfProcessor != null && mBookshelfProcessor.isRootDir();
	}

	@Override
	protected void processBookCover(ShelfHolder<BookShelfItem> holder,
			int position, BookShelfItem item, boolean async) {
		if (mBookshelfProcessor != null) {
			// Passes true to loadCover; the bitmap arrives later through mShelfCoverCallBack.
			mBookshelfProcessor.loadCover(item, holder, true,
					mShelfCoverCallBack);
		}
	}

	@Override
	protected void processBookCover(HistoryHolder<BookshelfItem> holder,
			int position, BookshelfItem item) {
		if (mBookshelfProcessor != null) {
			mBookshelfProcessor.loadCover(item.toFileEntry(),
					new HistoryCoverTarget(holder, item), true,
					mHistoryCoverCallBack);
		}
	}

	@Override
	protected void processItemMove(int fromIndex, int toIndex) {
	}

	@Override
	protected void processItemDismiss(int position,
			final ShelfModeListener listener) {
		if (mBookshelfProcessor != null) {
			// After the deletion, history is reloaded and the favorite cache cleared, so both are
			// rebuilt from the new state.
			mBookshelfProcessor.deleteItem(position, new ShelfModeListener() {

				@Override
				public void onModeChanged(int mode) {
					listener.onModeChanged(mode);

					loadHistoryDatas();
					FavoriteCache.getInstance().clear();
				}
			});
		}
	}

	@Override
	protected void reSort() {
		if (mBookshelfProcessor != null) {
			mBookshelfProcessor.sortItems();
		}
		notifyShelfAdapter();
	}

	@Override
	public boolean canGoBack() {
		// Back is consumed while editing or when inside a subfolder.
		return isInEditModel()
				|| (mBookshelfProcessor != null && !mBookshelfProcessor
						.isRootDir());
	}

	@Override
	public void goBack() {
		if (isInEditModel()) {
			exitEditModel(true);
		} else if (mBookshelfProcessor != null
				&& !mBookshelfProcessor.isRootDir()) {
			// Loads the parent of the directory returned by getRootDir, with scroll reset.
			loadShelfDatas(mBookshelfProcessor.getRootDir().getParentFile(),
					true);
		}
	}

	@Override
	public void onClick(HistoryHolder<BookshelfItem> holder, int position,
			BookshelfItem item) {
		if (item != null && mHistoryProcessor != null) {
			mHistoryProcessor.open(item.getItem());
		}
	}

	@Override
	public void onClick(ShelfHolder<BookShelfItem> holder, int position,
			BookShelfItem item) {
		// Taps are ignored in edit mode; folders open in place, and files open as books.
		if (!isInEditModel() && item != null) {
			if (item.getFile().isDirectory()) {
				loadShelfDatas(item.getFile(), true);
			} else if (mBookshelfProcessor != null) {
				mBookshelfProcessor.openBook(item);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		FavoriteCache.getInstance().clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads history and the controller's directory on every resume after the first.
		if (!mIsFristResume.compareAndSet(true, false)) {
			loadHistoryDatas();
			refreshShelfData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBookshelfProcessor != null) {
			mBookshelfProcessor.release();
		}
	}

	/**
	 * Pairs a history row with the item it shows, so the cover callback updates the right row.
	 */
	static class HistoryCoverTarget {
		private HistoryHolder<BookshelfItem> item;
		private BookshelfItem book;

		public HistoryCoverTarget(HistoryHolder<BookshelfItem> item,
				BookshelfItem book) {
			this.item = item;
			this.book = book;
		}
	}
}
