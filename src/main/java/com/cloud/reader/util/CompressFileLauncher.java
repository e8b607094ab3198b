/*
 * Opens one entry of a compressed archive in a viewer activity, starting from a browser selection,
 * a reading-history record or a bookmark note. Each launch method opens the archive through
 * CompressFileFactory and sorts its name list. It then builds a sorted chapter list of the text
 * and HTML entries and finds the requested entry's index in that list. The entry's suffix then
 * picks the branch: text and HTML go to TextViewerActivity and images go to VipImage. Resume
 * positions come from HistoryDatabase or from the passed record, and the HTML and image branches
 * also write a history row.
 */
package com.cloud.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.list.ChapterItem;
import com.cloud.reader.browser.sort.PinyinNameComparator;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.favorite.note.BookNote;
import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.Collections;

public class CompressFileLauncher {
    /**
     * Hook with an empty default body; the launch methods call onComplete only in the image
     * branch, after VipImage has been started, so text and HTML launches never invoke it.
     */
    public static abstract class OpenCallback {
        public void onComplete() {
        }
    }

    /**
     * Resolves the archive path, builds the chapter list and opens entryName; when the archive
     * yields no name lists it returns without starting anything. The text and HTML branches read
     * the saved position for the pair (filePath, entryName) from HistoryDatabase. The image branch
     * extracts the entry to the temp directory when needed. An entryName with no text, HTML or
     * image suffix starts nothing.
     */
    public static void launchFromActivity(Activity activity, String filePath, String
            entryName, OpenCallback openCallback) {
        // Resolution order: the found path when checkFile reports the file exists, else its
        // fallback path, else the caller's filePath unchanged. The archive is opened from
        // trueFileName, which is also sent as absolutePath, while filePath stays the history key
        // and is sent as compressFileAbsolutePath.
        final FileCheckResult fileCheckResult = PathUtil.checkFile(filePath, 0L);
        String trueFileName;
        if (fileCheckResult.isExists()) {
            trueFileName = fileCheckResult.getFoundPath();
        } else {
            trueFileName = fileCheckResult.getFallbackPath();
        }
        if (trueFileName == null) {
            trueFileName = filePath;
        }

        final CompressFile compressFile =
                CompressFileFactory.createCompressFile(trueFileName);
        int i;
        ArrayList<ChapterItem> items = new ArrayList<ChapterItem>();
        ArrayList<String> aChanpterList = new ArrayList<String>();
        // fileList is the archive's file-name list and trueFileList its entry-name list; both are
        // needed, and either being null ends the launch.
        ArrayList<String> fileList = compressFile.getFileNames();
        final ArrayList<String> trueFileList = compressFile.getEntryNames();
        if (fileList == null || trueFileList == null) {
            return;
        }
        // Sorted in place with the pinyin comparator and later sent as fileList without further
        // changes.
        Collections.sort(fileList, new PinyinNameComparator(activity));
        // Keeps only the entries whose names end in a text or HTML suffix; the HTML check runs
        // only when the text check has failed. Each item stores its index in the unsorted entry
        // list as its selection.
        for (i = 0; i < trueFileList.size(); i++) {
            boolean isEpubFile=false;
            boolean isTextFile = AppUtils.endsWithAnySuffix(trueFileList.get(i),
                    R.array.fileEndingText);
            if(!isTextFile) {
                isEpubFile = AppUtils.endsWithAnySuffix(trueFileList.get(i),
                        R.array.fileEndingHTML);
            }
            if (isTextFile || isEpubFile) {
                final ChapterItem item = new ChapterItem(trueFileList.get(i),
                        trueFileList.get(i));
                item.setSelection(i);
                items.add(item);
            }
        }
        // Both fileIndex and aChanpterList are built from this sorted order, so filePosition is an
        // index into filePathList, not into the raw entry list.
        Collections.sort(items, new PinyinNameComparator(activity));
        int fileIndex = -1;
        // Example: items sorted as [a\1.txt, a\2.txt] and entryName "a/2.txt". Because entryName
        // has no backslash, each name is rewritten with '/', the second one matches and fileIndex
        // becomes 1. With no match fileIndex stays -1, and with duplicate matches the last one
        // wins.
        for (i = 0; i < items.size(); i++) {
            aChanpterList.add(items.get(i).getName());
            String innerFileName=items.get(i).getName();
            // Entry names without backslashes are compared with '/' separators
            if(!entryName.contains("\\"))
                innerFileName=innerFileName.replaceAll("\\\\","/");
            if(innerFileName.equals(entryName)){
                fileIndex = i;
            }
        }

        // The suffix of entryName, not the filter above, chooses the viewer, and the branches are
        // tried in the order text, HTML, image.
        if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingText)) {
            Intent intent = new Intent(activity, TextViewerActivity.class);
            Bundle b = new Bundle();
            b.putString("from", "RARBrowser");
            String absolutePath = trueFileName;
            b.putString("absolutePath", absolutePath);
            b.putString("chapterName", entryName);
            b.putString("compressFileAbsolutePath", filePath);

            if (entryName != null) {
                HistoryDatabase db = new HistoryDatabase();
                db.openDatabase();
                final Cursor c = db.queryChapterHistory(filePath, entryName);
                // The first matching row supplies location from column 2, sectOffset from column 3
                // and actualOffset from column 15; when there is no row these keys are left out of
                // the bundle and the viewer gets none of them.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    b.putLong("location", c.getLong(2));
                    b.putInt("sectOffset", c.getInt(3));
                    b.putInt("actualOffset", c.getInt(15));
                }
                c.close();
                db.close();
            }
            b.putInt("filePosition", fileIndex);
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            intent.putExtras(b);
            activity.startActivity(intent);
        } else if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingHTML)) {
            // Builds the same bundle as the text branch, but the lookup runs inside try/finally,
            // so a database error is logged, the database is still closed and the viewer still
            // starts.
            final HistoryDatabase db = new HistoryDatabase();
            Intent intent = new Intent(activity, TextViewerActivity.class);
            Bundle b = new Bundle();
            b.putString("from", "RARBrowser");
            String absolutePath = trueFileName;
            b.putString("absolutePath", absolutePath);
            b.putString("chapterName", entryName);
            b.putString("compressFileAbsolutePath", filePath);

            if (entryName != null) {
                Cursor c = null;
                try {
                    db.openDatabase();
                    c = db.queryChapterHistory(filePath, entryName);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        b.putLong("location", c.getLong(2));
                        b.putInt("sectOffset", c.getInt(3));
                        b.putInt("actualOffset", c.getInt(15));
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    // Runs after the old position has been copied into the bundle, so this write
                    // cannot change the values the viewer receives. It stores zeroed positions and
                    // passes 0 as the seventh argument, where the image branches pass 100.
                    db.saveHistory(filePath, "", 0, 0, 0, 0, 0, entryName);
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    db.close();
                }
            }
            b.putInt("filePosition", fileIndex);
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            intent.putExtras(b);
            activity.startActivity(intent);
        } else if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingImage)) {
            final HistoryDatabase db = new HistoryDatabase();
            // Records the image entry in history before the viewer is opened.
            db.saveHistory(filePath, "", 0, 0, 0, 0, 100, entryName);
            db.close();

            Intent intent = new Intent(activity, VipImage.class);
            Bundle b = new Bundle();

            // The viewer is given a file path, not an archive entry, so the entry is extracted to
            // the temp directory only when no readable copy is already there. A failed extraction
            // shows the unzip_fail toast and returns before the viewer or the callback runs.
            if (PathUtil.getReadablePath("/temp/"+entryName)==null)
                try {
                    compressFile.extractEntry(entryName,true);
                }catch (Exception e){
                    Toast.makeText(activity, activity.getString(R.string.unzip_fail),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            // Points the viewer at the same temp location that was checked above, built from
            // resolvePath("/temp/") plus entryName.
            b.putString("absolutePath", PathUtil.resolvePath("/temp/")+entryName);
            b.putBoolean("isFromHistory", true);
            b.putString("chapterName", entryName);
            b.putString("from", "RARBrowser");
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            b.putInt("filePosition", fileIndex);
            b.putString("compressFileAbsolutePath", filePath);

            intent.putExtras(b);
            activity.startActivity(intent);

            openCallback.onComplete();
        }

    }

    /**
     * Builds the chapter list the same way as launchFromActivity, but opens the archive straight
     * from the record's book name with no checkFile resolution. The resume positions come from the
     * Bookmark getters instead of a database query. The image branch sends the temp path without
     * extracting anything.
     */
    public static void launchFromHistory(final Context context, Bookmark history,
                                         OpenCallback openCallBack) {
        String filePath = history.getBookName();
        String entryName = history.getChapterName();

        final CompressFile compressFile =
                CompressFileFactory.createCompressFile(filePath);
        int i;
        ArrayList<ChapterItem> items = new ArrayList<ChapterItem>();
        ArrayList<String> aChanpterList = new ArrayList<String>();
        ArrayList<String> fileList = compressFile.getFileNames();
        final ArrayList<String> trueFileList=compressFile.getEntryNames();
        if (fileList == null||trueFileList==null) {
            return;
        }
        Collections.sort(fileList, new PinyinNameComparator(context));
        for (i = 0; i < trueFileList.size(); i++) {
            boolean isEpubFile=false;
            boolean isTextFile = AppUtils.endsWithAnySuffix(trueFileList.get(i),R.array.fileEndingText);
            if(!isTextFile) {
                isEpubFile = AppUtils.endsWithAnySuffix(trueFileList.get(i),R.array.fileEndingHTML);
            }
            if (isTextFile || isEpubFile) {
                final ChapterItem item = new ChapterItem(trueFileList.get(i), trueFileList.get(i));
                item.setSelection(i);
                items.add(item);
            }
        }
        Collections.sort(items, new PinyinNameComparator(context));
        int fileIndex = -1;
        for (i = 0; i < items.size(); i++) {
            aChanpterList.add(items.get(i).getName());
            String innerFileName=items.get(i).getName();
            // Entry names without backslashes are compared with '/' separators
            if(!entryName.contains("\\"))
                innerFileName=innerFileName.replaceAll("\\\\","/");
            if(innerFileName.equals(entryName)){
                fileIndex = i;
            }
        }

        if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingText)) {
            Intent intent = new Intent(context, TextViewerActivity.class);
            Bundle b = new Bundle();
            b.putString("from", "RARBrowser");
            String absolutePath = filePath;
            b.putString("absolutePath", absolutePath);
            b.putString("chapterName", entryName);
            b.putString("compressFileAbsolutePath", filePath);

            // location, sectOffset and actualOffset come from getMarkExcursion, getSectOffset and
            // getOffset of the history record.
            b.putLong("location", history.getMarkExcursion());
            b.putInt("sectOffset", history.getSectOffset());
            b.putInt("actualOffset", history.getOffset());
            b.putInt("filePosition", fileIndex);
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            intent.putExtras(b);
            context.startActivity(intent);
        } else if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingHTML)) {
            final HistoryDatabase db = new HistoryDatabase();
            Intent intent = new Intent(context, TextViewerActivity.class);
            Bundle b = new Bundle();
            b.putString("from", "RARBrowser");
            String absolutePath = filePath;
            b.putString("absolutePath", absolutePath);
            b.putString("chapterName", entryName);
            b.putString("compressFileAbsolutePath", filePath);

            // A history row with zero positions is still written, but the bundle's offsets come
            // from the record, not from that row.
            if (entryName != null) {
                try {
                    db.openDatabase();
                    db.saveHistory(filePath, "", 0, 0, 0, 0, 0, entryName);
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    db.close();
                }
            }
            b.putLong("location", history.getMarkExcursion());
            b.putInt("sectOffset", history.getSectOffset());
            b.putInt("actualOffset", history.getOffset());
            b.putInt("filePosition", fileIndex);
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            intent.putExtras(b);
            context.startActivity(intent);
        } else if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingImage)) {
            final HistoryDatabase db = new HistoryDatabase();
            db.saveHistory(filePath, "", 0, 0, 0, 0, 100, entryName);
            db.close();
            Intent intent = new Intent(context, VipImage.class);
            Bundle b = new Bundle();
            String absolutePath = PathUtil.resolvePath("/temp/") + entryName;
            b.putString("absolutePath", absolutePath);
            b.putBoolean("isFromHistory", true);
            b.putString("chapterName", entryName);
            b.putString("from", "RARBrowser");
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            b.putInt("filePosition", fileIndex);
            b.putString("compressFileAbsolutePath", filePath);
            intent.putExtras(b);
            context.startActivity(intent);

            openCallBack.onComplete();
        }
    }

    /**
     * Follows launchFromHistory for a BookNote: the note's book and chapter names select the
     * archive and the entry, and the note's stored positions are passed on to the viewer.
     */
    public static void launchFromBookmark(final Context context, BookNote note, OpenCallback openCallBack) {
        String filePath = note.getBookName();
        String entryName = note.getChapterName();

        final CompressFile compressFile =
                CompressFileFactory.createCompressFile(filePath);
        int i;
        ArrayList<ChapterItem> items = new ArrayList<ChapterItem>();
        ArrayList<String> aChanpterList = new ArrayList<String>();
        ArrayList<String> fileList = compressFile.getFileNames();
        final ArrayList<String> trueFileList=compressFile.getEntryNames();
        if (fileList == null||trueFileList==null) {
            return;
        }
        Collections.sort(fileList, new PinyinNameComparator(context));
        for (i = 0; i < trueFileList.size(); i++) {
            boolean isEpubFile=false;
            boolean isTextFile = AppUtils.endsWithAnySuffix(trueFileList.get(i),R.array.fileEndingText);
            if(!isTextFile) {
                isEpubFile = AppUtils.endsWithAnySuffix(trueFileList.get(i),R.array.fileEndingHTML);
            }
            if (isTextFile || isEpubFile) {
                final ChapterItem item = new ChapterItem(trueFileList.get(i), trueFileList.get(i));
                item.setSelection(i);
                items.add(item);
            }
        }
        Collections.sort(items, new PinyinNameComparator(context));
        int fileIndex = -1;
        for (i = 0; i < items.size(); i++) {
            aChanpterList.add(items.get(i).getName());
            String innerFileName=items.get(i).getName();
            // Entry names without backslashes are compared with '/' separators
            if(!entryName.contains("\\"))
                innerFileName=innerFileName.replaceAll("\\\\","/");
            if(innerFileName.equals(entryName)){
                fileIndex = i;
            }
        }

        if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingText)) {
            Intent intent = new Intent(context, TextViewerActivity.class);
            Bundle b = new Bundle();
            b.putString("from", "RARBrowser");
            String absolutePath = filePath;
            b.putString("absolutePath", absolutePath);
            b.putString("chapterName", entryName);
            b.putString("compressFileAbsolutePath", filePath);

            b.putLong("location", note.getMarkExcursion());
            b.putInt("sectOffset", note.getSectOffset());
            b.putInt("filePosition", fileIndex);
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            // actualOffset is the note's begin location narrowed to int by the cast, not a
            // separately stored offset.
            b.putInt("actualOffset", (int)note.getNoteBeginLocation());
            intent.putExtras(b);
            context.startActivity(intent);
        } else if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingHTML)) {
            final HistoryDatabase db = new HistoryDatabase();
            Intent intent = new Intent(context, TextViewerActivity.class);
            Bundle b = new Bundle();
            b.putString("from", "RARBrowser");
            String absolutePath = filePath;
            b.putString("absolutePath", absolutePath);
            b.putString("chapterName", entryName);
            b.putString("compressFileAbsolutePath", filePath);

            if (entryName != null) {
                try {
                    db.openDatabase();
                    db.saveHistory(filePath, "", 0, 0, 0, 0, 0, entryName);
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    db.close();
                }
            }
            b.putInt("filePosition", fileIndex);
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            b.putLong("location", note.getMarkExcursion());
            b.putInt("sectOffset", note.getSectOffset());
            b.putInt("actualOffset", (int)note.getNoteBeginLocation());
            intent.putExtras(b);
            context.startActivity(intent);
        } else if (AppUtils.endsWithAnySuffix(entryName, R.array.fileEndingImage)) {
            final HistoryDatabase db = new HistoryDatabase();
            db.saveHistory(filePath, "", 0, 0, 0, 0, 100, entryName);
            db.close();
            Intent intent = new Intent(context, VipImage.class);
            Bundle b = new Bundle();
            String absolutePath = PathUtil.resolvePath("/temp/") + entryName;
            b.putString("absolutePath", absolutePath);
            b.putBoolean("isFromHistory", true);
            b.putString("chapterName", entryName);
            b.putString("from", "RARBrowser");
            b.putStringArrayList("filePathList", aChanpterList);
            b.putStringArrayList("fileList", fileList);
            b.putInt("filePosition", fileIndex);
            b.putString("compressFileAbsolutePath", filePath);
            intent.putExtras(b);
            context.startActivity(intent);

            openCallBack.onComplete();
        }
    }

    /**
     * Returns true only when countHistory reports at least one row. Any exception while opening or
     * counting is logged and yields false, and the database is closed whenever it was created.
     */
    public static boolean hasFavorites() {
        boolean hasFavorites = false;
        HistoryDatabase db = null;
        try {
            db = new HistoryDatabase();
            db.openDatabase();
            int rows = db.countHistory();
            if (rows > 0) {
                hasFavorites = true;
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return hasFavorites;
    }
}
