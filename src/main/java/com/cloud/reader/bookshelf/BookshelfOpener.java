/*
 * Loads the most recent reading-history records from HistoryDatabase into BookshelfItem wrappers,
 * and reopens a chosen record in the matching viewer. open first files the book on the shelf or
 * resets its shelf state. It then routes by chapter URL, file existence and lowercased file
 * suffix: records with a URL go to ActionDispatcher, images go to VipImage together with their
 * sibling images, text, HTML, CHM and EPUB files go to TextViewerActivity, UMD goes to
 * UMDContents, and archives go through zip-entry listing or CompressFileLauncher. Viewers receive
 * their position and archive context as Intent extras. Opening an image inside a zip, or
 * completing a RAR launch, also updates the record's read time.
 */
package com.cloud.reader.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.umd.UMDContents;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.browser.list.ChapterItem;
import com.cloud.reader.browser.sort.PinyinComparator;
import com.cloud.reader.browser.sort.PinyinNameComparator;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.CompressFileLauncher;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.novelzone.ChapterReader;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BookshelfOpener {
    private Activity activity;
    /**
     * One database helper shared by loadRecent, opened and closed within each call; the archive
     * paths in open use their own local instances instead.
     */
    private HistoryDatabase favorites = new HistoryDatabase();

    /**
     * Constructor.
     */
    public BookshelfOpener(Activity activity) {
        this.activity = activity;
    }

    /**
     * 获取前count本书籍列表.
     *
     * @param count 书本数量
     *
     * @return 书籍列表
     */
    public ArrayList<BookshelfItem> loadRecent(int count) {
        // Rows are read from the cursor's end backwards, so the last rows come first; e.g. 10 rows
        // and a count of 3 give rows 9, 8 and 7. A count of 0 or less, or a database that fails to
        // open, yields an empty list.
        Cursor cursor = null;
        ArrayList<BookshelfItem> items = new ArrayList<BookshelfItem>();

        try {
            if (favorites.openDatabase()) {
                cursor = favorites.queryHistory(false);
                int total = cursor.getCount();
                int i = 0;

                if (total > count) {
                    total = count;
                }

                cursor.moveToLast();

                while (i < total) {
                    ReadHistory item = new ReadHistory();
                    // Stored paths that getReadablePath turns into null are kept exactly as
                    // stored.
                    String path = PathUtil.getReadablePath(cursor.getString(0));

                    if (path == null) {
                        path = cursor.getString(0);
                    }

                    item.setBookName(path);
                    // The column indices are fixed positions in the history query's result, so a
                    // change in that query's column order would silently mix up these fields.
                    item.setPercentum(cursor.getInt(7));
                    item.setTime(cursor.getLong(5));
                    item.setMarkExcursion(cursor.getLong(2));
                    item.setSummary(cursor.getString(1));
                    item.setSectOffset(cursor.getInt(3));
                    item.setOffset(cursor.getInt(15));
                    item.setChapterName(cursor.getString(8));
                    item.setChapterIndex(cursor.getInt(9));
                    item.setLastReadTime(cursor.getString(13));
                    item.setChapterURL(cursor.getString(14));
                    item.setNewUpdate(cursor.getInt(4));
                    item.setBookID(cursor.getString(11));
                    items.add(new BookshelfItem(item));
                    cursor.moveToPrevious();

                    ++i;
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the rows read so far are still returned.
            Logger.error(e);
        } finally {
            // Runs even after an exception, so the cursor and database are released on every path.
            if (favorites != null) {
                favorites.closeCursor(cursor);
                favorites.close();
            }
        }

        return items;
    }

    /**
     * 打开指定的阅读记录.
     *
     * @param history 阅读记录.
     */
    public void open(final ReadHistory history) {

        // With a book id the book is added to the shelf, and otherwise its shelf state is reset;
        // both happen before any viewer is chosen.
        String bookId = history.getBookID();

        if (!TextUtils.isEmpty(bookId)) {
            // 加入书架
            BookShelf.addBookItem(history.getBookName(), bookId);
        } else {
            BookShelf.resetState(history.getBookName());
        }

        // A non-empty chapter URL takes precedence over the local file; existence and suffix are
        // only checked when the URL is absent.
        if (history.getChapterURL() != null && !history.getChapterURL().equals("")) {
            ActionDispatcher.create(activity).dispatchHistory(history);
        } else if (!new File(history.getBookName()).exists()) {
            ToastUtil.showResShort(R.string.common_message_fileNotExist);
        } else {
            final String absolutePath = history.getBookName();
            // The suffix runs from the last dot and is lowercased, e.g. "/sd/Book.TXT" gives
            // ".txt". With no dot, Math.max clamps -1 to 0 and the whole path is used, so no
            // suffix branch below matches.
            final String suffix = absolutePath
                    .substring(Math.max(0, absolutePath.lastIndexOf('.')))
                    .toLowerCase();

            // Images open in VipImage together with every image in the same folder.
            if (AppUtils.endsWithAnySuffix(absolutePath, R.array.fileEndingImage)) { // 图片文件
                Intent intent = new Intent(activity, VipImage.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("absolutePath", history.getBookName());
                mBundle.putString("from", "directory");
                File pf = new File(history.getBookName()).getParentFile();
                // The filter lowercases each name before matching the image endings, so sibling
                // files with upper-case extensions are included.
                File[] mFileList = pf.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        boolean isImageFile = false;

                        if (pathname.getName() != null) {
                            final String[] imageEndings = activity.getResources()
                                    .getStringArray(R.array.fileEndingImage);

                            for (String ending : imageEndings) {
                                if (pathname.getName().toLowerCase().endsWith(ending)) {
                                    isImageFile = true;

                                    break;
                                }
                            }
                        }

                        return isImageFile;
                    }
                });

                // listFiles returns null when the folder cannot be listed, and then only the
                // opened image is passed.
                if (mFileList == null) {
                    mFileList = new File[] { new File(history.getBookName()) };
                }
                Arrays.sort(mFileList, new PinyinComparator());

                ArrayList<String> pathList = new ArrayList<String>();

                for (int i = 0; i < mFileList.length; i++) {
                    pathList.add(mFileList[i].getAbsolutePath());
                }

                mBundle.putStringArrayList("fileList", pathList);
                intent.putExtras(mBundle);
                activity.startActivity(intent);
            } else {
                Bundle bundle = new Bundle();

                // Suffixes are matched exactly, and any suffix not handled below opens nothing.
                if (suffix.equals(".txt")) {
                    Intent intent = new Intent(activity, TextViewerActivity.class);
                    bundle.putString("absolutePath", history.getBookName());
                    bundle.putLong("location", history.getMarkExcursion());
                    bundle.putInt("sectOffset", history.getSectOffset());
                    bundle.putInt("actualOffset", history.getOffset());
                    intent.putExtras(bundle);
                    // The shared chapter reader instance is cleared only on this plain-text path,
                    // before the viewer starts.
                    ChapterReader.clearInstance();
                    activity.startActivity(intent);
                } else if (suffix.equals(".zip")) {
                    CompressFile mCF = CompressFileFactory.createCompressFile(absolutePath);
                    ArrayList<ChapterItem> files = new ArrayList<ChapterItem>();
                    ArrayList<String> pathList = new ArrayList<String>();
                    ArrayList<String> IDList = new ArrayList<String>();
                    ArrayList<String> mRARNames = mCF.getFileNames();
                    ArrayList<String> mRAREntryNames = mCF.getEntryNames();

                    // If either name list is null, nothing is opened for this archive.
                    if ((mRARNames != null) && (mRAREntryNames != null)) {
                        Collections.sort(mRARNames, new PinyinNameComparator(activity));

                        // Only text and HTML entries become chapters, and each one keeps its
                        // original entry index via setSelection.
                        for (int i = 0; i < mRAREntryNames.size(); i++) {
                            boolean isTxtOrHtml = false;
                            String name = mRAREntryNames.get(i);

                            if (AppUtils.endsWithAnySuffix(name, R.array.fileEndingText)) {
                                isTxtOrHtml = true;
                            } else if (AppUtils.endsWithAnySuffix(name, R.array.fileEndingHTML)) {
                                isTxtOrHtml = true;
                            }

                            if (isTxtOrHtml) {
                                ChapterItem item = new ChapterItem(name, name);
                                item.setSelection(i);
                                files.add(item);
                            }
                        }

                        Collections.sort(files, new PinyinNameComparator(activity));

                        // filePosition is the sorted position of the entry whose original index
                        // equals the stored chapter index, or -1 when none matches. E.g. entries
                        // [b.txt, p.jpg, a.txt] keep indices 0 and 2; if the comparator sorts
                        // a.txt first, IDList is ["2","0"] and a chapter index of 0 gives
                        // filePosition 1.
                        int filePosition = -1;

                        for (int i = 0; i < files.size(); i++) {
                            pathList.add(files.get(i).getName());

                            int fileIndex = files.get(i).getSelection();
                            IDList.add(Integer.toString(fileIndex));

                            if (fileIndex == history.getChapterIndex()) {
                                filePosition = i;
                            }
                        }

                        // endsWithAny compares the chapter name case-sensitively, unlike the
                        // lowercased folder filter above; a name that matches none of the three
                        // lists launches nothing.
                        if (endsWithAny(history.getChapterName(),
                                    activity.getResources().getStringArray(R.array.fileEndingImage))) {
                            // The image entry is extracted to the cache before VipImage gets its
                            // path. Image entries are not in files, so filePosition stays -1 on
                            // this branch.
                            ZipCompressFile mRAR = new ZipCompressFile(history.getBookName());

                            try {
                                // A failed extraction is printed, and the viewer is not
                                // started.
                                mRAR.extractIndexedEntryToCache(history.getChapterName(),
                                        history.getChapterName(), history.getChapterIndex());
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }

                            String mRarFileName = history.getChapterName();

                            // Resolves "/temp/" plus the entry name; this is the path handed to
                            // the viewer after extraction.
                            String absoluteName = PathUtil.resolvePath("/temp/" + mRarFileName);

                            Intent intent = new Intent(activity, VipImage.class);
                            bundle.putString("absolutePath", absoluteName);
                            bundle.putInt("chapterIndex", history.getChapterIndex());
                            bundle.putString("chapterName", history.getChapterName());
                            bundle.putString("from", "RARBrowser");
                            bundle.putBoolean("isFromHistory", true);
                            bundle.putStringArrayList("filePathList", pathList);
                            bundle.putStringArrayList("fileList", mRARNames);
                            bundle.putStringArrayList("compressEntryIdList", IDList);
                            bundle.putInt("filePosition", filePosition);
                            bundle.putString("compressFileAbsolutePath", absolutePath);

                            intent.putExtras(bundle);
                            activity.startActivity(intent);

                            // A separate local instance shadows the field, so the field's database
                            // is not touched here. The read time is updated after the viewer
                            // starts, and failures are only logged.
                            HistoryDatabase favorites = null;

                            try {
                                favorites = new HistoryDatabase();
                                favorites.openDatabase();
                                favorites.updateReadTime(history.getBookName(), history.getChapterName());
                            } catch (Exception ex) {
                                Logger.error(ex);
                            } finally {
                                if (favorites != null && favorites.isOpen()) {
                                    favorites.close();
                                }
                            }
                        } else if (endsWithAny(history.getChapterName(),
                                    activity.getResources().getStringArray(R.array.fileEndingText))) {
                            // Text entries open in the text viewer along with the archive's sorted
                            // names, entry indices and the matched position.
                            Intent intent = new Intent(activity, TextViewerActivity.class);
                            bundle.putString("chapterName", history.getChapterName());
                            bundle.putString("absolutePath", history.getBookName());
                            bundle.putLong("location", history.getMarkExcursion());
                            bundle.putInt("sectOffset", history.getSectOffset());
                            bundle.putInt("actualOffset", history.getOffset());
                            bundle.putInt("chapterIndex", history.getChapterIndex());
                            bundle.putString("from", "RARBrowser");
                            bundle.putStringArrayList("filePathList", pathList);
                            bundle.putStringArrayList("fileList", mRARNames);
                            bundle.putStringArrayList("compressEntryIdList", IDList);
                            bundle.putInt("filePosition", filePosition);
                            bundle.putString("compressFileAbsolutePath", absolutePath);

                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } else if (endsWithAny(history.getChapterName(),
                                    activity.getResources().getStringArray(R.array.fileEndingHTML))) {
                            // HTML entries pass the same extras as text entries.
                            Intent intent = new Intent(activity, TextViewerActivity.class);
                            bundle.putString("chapterName", history.getChapterName());
                            bundle.putString("absolutePath", history.getBookName());
                            bundle.putLong("location", history.getMarkExcursion());
                            bundle.putInt("sectOffset", history.getSectOffset());
                            bundle.putInt("actualOffset", history.getOffset());
                            bundle.putInt("chapterIndex", history.getChapterIndex());
                            bundle.putString("from", "RARBrowser");
                            bundle.putStringArrayList("filePathList", pathList);
                            bundle.putStringArrayList("fileList", mRARNames);
                            bundle.putStringArrayList("compressEntryIdList", IDList);
                            bundle.putInt("filePosition", filePosition);
                            bundle.putString("compressFileAbsolutePath", absolutePath);

                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    }
                } else if (suffix.equals(".rar")) {
                    // RAR archives are handed to CompressFileLauncher, and the read time is
                    // updated only from onComplete.
                    CompressFileLauncher.launchFromActivity(activity, history.getBookName(),
                            history.getChapterName(), new CompressFileLauncher.OpenCallback() {
                                @Override
                                public void onComplete() {
                                    HistoryDatabase favorites = null;

                                    try {
                                        favorites = new HistoryDatabase();
                                        favorites.openDatabase();
                                        favorites.updateReadTime(history.getBookName(),
                                                history.getChapterName());
                                    } catch (Exception ex) {
                                        Logger.error(ex);
                                    } finally {
                                        if (favorites != null && favorites.isOpen()) {
                                            favorites.close();
                                        }
                                    }
                                }
                            });

                } else if (suffix.equals(".html") || suffix.equals(".htm")) {
                    // HTML files get the same extras as plain text, without clearing the chapter
                    // reader.
                    Intent intent = new Intent(activity, TextViewerActivity.class);
                    bundle.putString("absolutePath", history.getBookName());
                    bundle.putLong("location", history.getMarkExcursion());
                    bundle.putInt("sectOffset", history.getSectOffset());
                    bundle.putInt("actualOffset", history.getOffset());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } else if (suffix.equals(".chm")) { // chm文档
                    // Same extras as HTML, plus the stored chapter index.
                    Intent intent = new Intent(activity, TextViewerActivity.class);
                    bundle.putString("absolutePath", history.getBookName());
                    bundle.putLong("location", history.getMarkExcursion());
                    bundle.putInt("sectOffset", history.getSectOffset());
                    bundle.putInt("actualOffset", history.getOffset());
                    bundle.putInt("chapterIndex", history.getChapterIndex());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } else if (suffix.endsWith(".umd")) { // umd文档
                    // UMD uses its own contents screen and receives only the path and source, not
                    // any reading offsets.
                    Intent intent = new Intent(activity, UMDContents.class);
                    intent.putExtra("absolutePath", history.getBookName());
                    intent.putExtra("from", "FileBrowser");
                    activity.startActivity(intent);
                } else if (suffix.endsWith(".epub")) { // epub
                    Intent intent = new Intent(activity, TextViewerActivity.class);
                    bundle.putString("absolutePath", history.getBookName());
                    bundle.putLong("location", history.getMarkExcursion());
                    bundle.putInt("sectOffset", history.getSectOffset());
                    bundle.putInt("actualOffset", history.getOffset());
                    bundle.putInt("chapterIndex", history.getChapterIndex());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Case-sensitive suffix test that returns false for an empty array; text must be non-null.
     */
    private boolean endsWithAny(String text, String[] ends) {
        boolean found = false;

        for (String str: ends) {
            if (text.endsWith(str)) {
                found = true;
                break;
            }
        }

        return found;
    }
}
