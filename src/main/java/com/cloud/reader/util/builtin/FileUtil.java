/*
 * Creates the app's root folder tree and, when asked, copies builtin books from assets into it.
 * The copied books are then recorded on the bookshelf and in BuiltinBookStore. TaskRunner is a
 * one-shot queue of Runnables that run in order on a new thread after a delay.
 */
package com.cloud.reader.util.builtin;

import android.content.res.TypedArray;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.BookShelf.BookItem;
import com.cloud.reader.util.FileUtils;
import com.toutiao.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileUtil {

	public static boolean isCoversDirMissing() {
		String coverPath = PathUtil.resolvePath("covers");
		// Counts as missing when the path resolves to empty or the folder does not exist.
		return TextUtils.isEmpty(coverPath) || !new File(coverPath).exists();
	}

	/**
	 * Always returns true; with an empty root path nothing is created or imported.
	 */
	public static boolean initBuiltinBooks(boolean importDefaultBooks, int defaultBooks) {

		String bookPath = PathUtil.getRootDir();
		if (!TextUtils.isEmpty(bookPath)) {
			// Load builtin books.
			createBuiltinFiles(bookPath, importDefaultBooks, defaultBooks);
		}

		return true;
	}

	/**
	 * 创建根目录及子目录，需要时将内置书籍复制到根目录并加入书架
	 */
	private static boolean createBuiltinFiles(String rootPath,
			boolean importDefaultBooks, int defaultBooks) {
		if (!TextUtils.isEmpty(rootPath)) {
			File[] targetFiles = new File[] { new File(rootPath),
					new File(rootPath, "download"),
					new File(rootPath, "temp"),
					new File(rootPath, "covers"),
					new File(rootPath, "Images") };

			Logger.info("create createFile");
			try {
				// The root uses mkdir and the subfolders use mkdirs; neither result is checked.
				if (!targetFiles[0].exists()) {
					targetFiles[0].mkdir();
				}
				for (int i = 1; i < targetFiles.length; i++) {
					final File targetFile = targetFiles[i];
					if (!targetFile.exists()) {
						targetFile.mkdirs();
					}
				}
				
				if(TextUtils.equals("xiaoshuotoutiao", "omg")){// omg不在这里导入内置书籍
					importDefaultBooks=false;
				}
				// 拷贝内置小说到根目录下
				if (importDefaultBooks) {
					// Each new book takes the current time and then decrements it, so three books
					// get t, t-1 and t-2 in array order.
					long time = System.currentTimeMillis();

					ArrayList<BookItem> listAddBook = new ArrayList<BookItem>();
					List<String> lsBookName = new ArrayList<String>();
					// Each entry of tag_default names a string array: index 0 is the asset path, 1
					// the file name, 2 the full title, 3 the author. Only the first defaultBooks
					// entries are used; 0 imports nothing but still replaces the stored names with
					// an empty list.
					TypedArray typedArray = ApplicationInit.appContext
							.getResources().obtainTypedArray(
									R.array.tag_default);
					for (int j = 0; j < typedArray.length(); j++) {

						if (j >= defaultBooks) {
							break;
						}

						File disk_file = null;
						try {
							int bookArrayId = typedArray.getResourceId(j, 0);

							String[] bookArrays = ApplicationInit.appContext
									.getResources().getStringArray(bookArrayId);

							String assetPath = bookArrays[0];
							String bookName = bookArrays[1];
							String bookFullName = bookArrays[2];
							String author = bookArrays[3];

							// Added before the existence check and the copy, so the stored names
							// include books that were already on disk or that failed to copy.
							lsBookName.add(bookName);

							disk_file = new File(rootPath, bookName);
							// A file that already exists is not copied again or re-added to the
							// shelf.
							if (!disk_file.exists()) {
								FileUtils.copyAsset(ApplicationInit.appContext, assetPath, rootPath
										+ File.separator + bookName);
								String real_title = stripTitleSuffix(bookFullName);
								BookShelf.setFileInfo(disk_file, real_title, author,
										false, true);
								BookItem bookItem = new BookItem(
										disk_file.getAbsolutePath());
								bookItem.time = time--;// =時間讓在書架的順序對
								bookItem.state = BookShelf.ItemState.NONE;
								bookItem.title = real_title;
								bookItem.author = author;
								listAddBook.add(bookItem);
							}
						} catch (Exception e) {
							// A failed entry is skipped and a partial copy removed; the other books
							// are still added.
							Logger.error(e);
							if (disk_file != null) {
								disk_file.delete();
							}
						}
					}
					typedArray.recycle();

					// Clearing first also drops BuiltinBookStore's cache, so the next load sees
					// the new list.
					BuiltinBookStore.clearBookNames(ApplicationInit.appContext);
					BuiltinBookStore
							.saveBookNames(ApplicationInit.appContext, lsBookName);
					BookShelf.saveAll(listAddBook);
					for (BookItem item : listAddBook) {
						// States are set only after saveAll has stored the items.
						BookShelf.setState(item.path, item.state);
					}
					BookShelf.setItemInit(2);// 復值畢才算init完成
					listAddBook.clear();
				}

			} catch (Exception e) {
				// Any other failure is only logged. Folders and copies already made stay.
				Logger.error(e);
			}
		}
		return true;
	}

	/**
	 * 去掉标题中第一个下划线及其之后的部分
	 */
	private static String stripTitleSuffix(String bookFullName) {
		if (!TextUtils.isEmpty(bookFullName)) {
			final int idx = bookFullName.indexOf("_");
			// idx > 0 leaves a title that starts with "_" untouched; for example "Book_v2_x"
			// becomes "Book".
			if (idx > 0) {
				bookFullName = bookFullName.substring(0, idx);
			}
		}
		return bookFullName;
	}

	/*
	 * 只能启动一次的任务队列，延迟一段时间后在新线程中依次执行
	 */
	public static class TaskRunner {

		private long delayMillis;
		/**
		 * Set to null by release() once the queue has been drained.
		 */
		private LinkedList<Runnable> queue;

		private int state = 0;// 0: not started, 1: running, 2: finished

		public TaskRunner(long delayMillis) {
			this.delayMillis = delayMillis;
			this.queue = new LinkedList<Runnable>();
		}

		/**
		 * A null task is ignored; a task enqueued after start() throws.
		 */
		public void enqueue(Runnable act) {
			if (act != null) {
				checkNotStarted();
				queue.offer(act);
			}
		}

		public void start() {
			// A second start() throws, because state is no longer 0.
			checkNotStarted();
			state = 1;

			new Thread(new Runnable() {

				@Override
				public void run() {
					sleepBeforeRun();

					// The lock is on the class, so queues of different runners are drained one at
					// a time. Tasks run in FIFO order.
					synchronized (TaskRunner.class) {
						while (!queue.isEmpty()) {
							Runnable act = queue.poll();
							if (act != null) {
								act.run();
							}
						}
					}

					state = 2;
					// After release the queue is null; any later enqueue still throws first,
					// because state is 2.
					release();
				}
			}).start();
		}

		public void checkNotStarted() {
			if (state != 0) {
				throw new RuntimeException("taskExecutor runned!");
			}
		}

		public void release() {
			queue.clear();
			queue = null;
		}

		private void sleepBeforeRun() {
			try {
				// An interrupted sleep is logged, and the tasks run early.
				Thread.sleep(delayMillis);
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		/**
		 * With no runner, the task starts on its own thread immediately, with no delay. With a
		 * runner, it is queued, which throws once that runner has started.
		 */
		public static void execute(TaskRunner runner, Runnable act) {
			if (act != null) {
				if (runner == null) {
					// execute act directly
					new Thread(act).start();
				} else {
					runner.enqueue(act);
				}
			}
		}
	}

}
