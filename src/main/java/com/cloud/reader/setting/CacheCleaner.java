/*
 * Measures and deletes cached files under the directories listed in the cachePath string array,
 * while keeping the currently open book and books still on the shelf. The counters and the cancel
 * flag are reset only in clearCache, so it should run before showClearDialog. clearCache builds a
 * temporary index of shelf book paths and sums into totalSize the size of every file that
 * createCacheFilter accepts. Confirming the dialog opens a progress dialog and starts a background
 * thread that deletes each directory through the same filter. clearCallback turns the growing
 * clearedSize into a percentage on the UI thread, and cancelling sets the shared cancel flag in
 * FileUtils.
 */
package com.cloud.reader.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.util.FileUtils;
import com.obnoren.dialog.CommonDialog;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 清理缓存数据
 */
public class CacheCleaner {

    private Dialog progressDialog;

    private Activity activity;

    private String excludePath;
    private String excludeAltPath;

    /**
     * Sum of the sizes the filter accepts, filled by clearCache; it is shown in the notice and
     * used as the 100% mark for progress.
     */
    public static long totalSize = 0;

    /**
     * Bytes reported deleted so far; reset only in clearCache, not when deletion starts.
     */
    public static long clearedSize = 0;

    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Maps each shelf book's txt, umd and folder path to itself; non-null only between
     * buildBookFileIndex and clearBookFileIndex, the window in which the filter for the second
     * cache directory reads it.
     */
    private static HashMap<String, String> bookFileIndex = null;



    /**
     * excPath and excAltPath name the open book; null or empty means no book is excluded.
     */
    public CacheCleaner(Activity act, String excPath, String excAltPath) {

        activity = act;

        excludePath = excPath;
        excludeAltPath = excAltPath;
    }

    public void showClearDialog() {

        // The notice text is filled with totalSize as computed by the last clearCache call.
        String content = String.format(activity.getString(R.string.tv_clear_notice), FileUtils.formatSize(totalSize));

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setTitle(R.string.tv_clear_cache);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.opt_confirm, confirmListener);
        builder.setNegativeButton(R.string.opt_cancel,noticeCancelListener);
        builder.show();
    }

    /**
     * Builds the progress dialog, keeps its bar and text views for clearCallback, and then deletes
     * off the UI thread so the dialog can update.
     */
    private  DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
            builder.setTitle(R.string.tv_clear_cache);

            View clearView = View.inflate(activity, R.layout.dialog_cache_clear, null);
            progressText = (TextView) clearView.findViewById(R.id.tv_clear_pg);
            progressBar = (ProgressBar) clearView.findViewById(R.id.pgb_clear);
            builder.setView(clearView);
            builder.setNegativeButton(R.string.opt_cancel, cancelClickListener);
            builder.setOnCancelListener(cancelDismissListener);
            progressDialog = builder.show();
            // Touching outside does not close the dialog, so it ends only through the cancel
            // button, back (which sets the cancel flag) or onStart.
            progressDialog.setCanceledOnTouchOutside(false);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A fresh list in resource order; createCacheFilter picks its rules by
                    // matching against that same array.
                    LinkedList<String> cachePaths = getCachePaths();

                    while (!cachePaths.isEmpty()) {

                        String cachePath = cachePaths.removeFirst();

                        if (cachePath != null) {

                            // The index is rebuilt before each directory and dropped after it, so
                            // it exists for the whole of each deleteWithCallback pass.
                            buildBookFileIndex();
                            // Null exclusions are passed as empty strings, which the filter treats
                            // as no exclusion.
                            FileUtils.deleteWithCallback(new File(cachePath),
                                    createCacheFilter(cachePath, TextUtils.isEmpty(excludePath) ? "" : excludePath,TextUtils.isEmpty(excludeAltPath) ? "" : excludeAltPath),
                                    clearCallback);
                            clearBookFileIndex();
                        }
                    }
                    // Despite its name, onStart runs once after every directory is done; it closes
                    // the dialog and reports success unless cancelled.
                    if(clearCallback != null){
                        clearCallback.onStart();
                    }
                }
            }).start();
        }
    };

    /**
     * Declining the notice does nothing, so no counters or flags change.
     */
    private DialogInterface.OnClickListener noticeCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {


        }
    };


    /**
     * 进度窗口取消按钮
     */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 取消删除
            FileUtils.cancelFlag.set(true);
        }

    };

    /**
     * 进度窗口取消处理
     */
    private DialogInterface.OnCancelListener cancelDismissListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

            // 取消删除
            FileUtils.cancelFlag.set(true);
        }

    };

    /**
     * Receives each deleted file's size from FileUtils on the worker thread and forwards UI
     * changes through runOnUiThread.
     */
    private FileUtils.FileDeleteListener clearCallback = new FileUtils.FileDeleteListener() {

        @Override
        public void onFileDeleted(String file, long fileSize) {

            clearedSize += fileSize;

            // Example: totalSize 2000 and clearedSize 500 give 25. A totalSize of 0 is replaced by
            // 1 to avoid dividing by zero, and the cap below holds the value at 100 if more is
            // deleted than was measured.
            int progress = (int) ((clearedSize * 100) / (totalSize == 0 ? 1 : totalSize));

            if (progress >= 100) {
                progress = 100;
            }

            if (activity != null) {
                final int percent = progress;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setProgress(percent);
                        }
                        if (progressText != null) {
                            progressText.setText(String.valueOf(percent) + "%");
                        }

                    }
                });
            }
        }

        @Override
        public void onStart() {

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
            // The success toast is skipped when either cancel path set the flag; initZone below
            // runs in both cases.
            if (!FileUtils.cancelFlag.get()) {
                ToastUtil.showResShort(R.string.clear_cache_success);
            }
            AppSession.getInstance().initZone(true, true, null);
        }
    };


    /**
     * Walks the tree under the root directory, skipping any path that ends with an entry of
     * bookShelfFilter. For each file it stores both its txt and umd path forms, and for each
     * directory its folder path. An exception is logged and leaves the map partly filled rather
     * than null.
     */
    private static void buildBookFileIndex() {

        try {
            bookFileIndex = new HashMap<String, String>(1024);
            LinkedList<File> queue = FileUtils.collectTree(new File(PathUtil.getRootDir()), new FileFilter() {

                @Override
                public boolean accept(File file) {

                    String[] filterNames = ApplicationInit.appContext.getResources().getStringArray(R.array.bookShelfFilter);
                    for (int i = 0; i < filterNames.length; i++) {
                        if (file.getAbsolutePath().endsWith(filterNames[i])) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            while (!queue.isEmpty()) {
                File file = queue.removeFirst();
                if (file.isFile()) {
                    String txtPath = BookFileUtils.getTxtPath(file.getAbsolutePath());
                    bookFileIndex.put(txtPath, txtPath);
                    String umdPath = BookFileUtils.getUmdPath(file.getAbsolutePath());
                    bookFileIndex.put(umdPath, umdPath);
                } else if (file.isDirectory()) {
                    String folderPath = BookFileUtils.getFolderPath(file);
                    bookFileIndex.put(folderPath, folderPath);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void clearBookFileIndex() {

        bookFileIndex = null;
    }

    private static File tempFile = null;


    /**
     * Resolves each cachePath entry through PathUtil; the position matters, since the filter maps
     * entries 0 to 4 to different keep rules.
     */
    public static LinkedList<String> getCachePaths() {

        LinkedList<String> cachePaths = new LinkedList<String>();
        String[] arrayCachePaths = ApplicationInit.appContext.getResources().getStringArray(R.array.cachePath);

        for (int i = 0; i < arrayCachePaths.length; i++) {
            cachePaths.add(PathUtil.resolvePath(arrayCachePaths[i]));
        }

        return cachePaths;
    }


    /**
     * Measuring pass that must precede the dialog: it resets the counters and cancel flag, then
     * sums the accepted sizes of every directory using one index built for the whole pass.
     */
    public static void clearCache(String excPath, String excAltPath) {

        totalSize = 0;
        clearedSize = 0;
        FileUtils.cancelFlag.set(false);

        LinkedList<String> cachePaths = getCachePaths();

        buildBookFileIndex();

        while (!cachePaths.isEmpty()) {
            String cachePath = cachePaths.removeFirst();
            // Empty paths are skipped here, while the deletion loop skips only null ones.
            if (!TextUtils.isEmpty(cachePath)) {
                File parentFile = new File(cachePath);
                totalSize += FileUtils.calcSize(parentFile,
                        createCacheFilter(cachePath, TextUtils.isEmpty(excPath) ? "" : excPath,TextUtils.isEmpty(excAltPath) ? "" : excAltPath));
            }
        }
        clearBookFileIndex();
    }



    /**
     * Returns a filter that answers true for a file that may be counted or deleted. The excluded
     * book is always kept first; then dirPath is matched by suffix against cachePath entries 0 to
     * 4 in order, and the first match picks the rule.
     */
    public static FileFilter createCacheFilter(final String dirPath,
                                               final String excPath, final String excAltPath) {
        final String[] cachePaths = ApplicationInit.appContext
                .getResources().getStringArray(R.array.cachePath);
        return new FileFilter() {

            @Override
            public boolean accept(File file) {

                //当前书籍的文件和cache都不删除
                if ((TextUtils.isEmpty(excPath) || !excPath.equals(file.getAbsolutePath()))
                        && (TextUtils.isEmpty(excAltPath) || !excAltPath.replace("//","/").equals(file.getAbsolutePath()))) {
                    // The companion-file check runs only for existing files when an exclusion is
                    // given; the book's folder comes from excPath if set, otherwise from
                    // excAltPath with double slashes collapsed.
                    if (file.exists() && file.isFile() && (!TextUtils.isEmpty(excPath) ||!TextUtils.isEmpty(excAltPath))) {
                        String excFolderPath = null;
                        if(!TextUtils.isEmpty(excPath)){
                            tempFile = new File(excPath);
                            excFolderPath = tempFile.getParent();
                            tempFile = null;
                        } else if (!TextUtils.isEmpty(excAltPath)) {
                            tempFile = new File(excAltPath.replace("//","/"));
                            excFolderPath = tempFile.getParent();
                            tempFile = null;
                        }
                        if (!TextUtils.isEmpty(excFolderPath) && excFolderPath.equals(file.getParent())){
                            // Example: for excPath /a/b/book.txt, files in /a/b named NDE or
                            // starting with /a/b/book.NDE are kept along with the book itself.
                            if(file.getName().equals("NDE") || (!TextUtils.isEmpty(excPath) && file.getAbsolutePath().startsWith(excPath.replace(".txt", ".NDE"))) || (!TextUtils.isEmpty(excAltPath) && file.getAbsolutePath().startsWith(excAltPath.replace("//","/").replace(".txt", ".NDE")))){
                                return false;
                            }
                        }
                    }

                    // Entry 0 accepts everything except directories ending in colorscheme,
                    // magazineAd, backup, adv, activity or the typeface label, and files ending in
                    // .apk or .so in any letter case.
                    if (dirPath.endsWith(cachePaths[0])) {
                        // 应用缓存不包括主题等目录

                        if (file.isDirectory()
                                && (file.getAbsolutePath().endsWith(
                                "/colorscheme")
                                || file.getAbsolutePath().endsWith(
                                "/magazineAd")
                                || file.getAbsolutePath().endsWith(
                                "/backup")
                                || file.getAbsolutePath().endsWith("/adv")
                                || file.getAbsolutePath().endsWith(
                                "/activity") || file
                                .getAbsolutePath().endsWith(
                                        ApplicationInit.appContext
                                                .getString(R.string.label_typeface)))) {

                            return false;

                        } else if (file.isFile()
                                && file.getAbsolutePath()
                                .toLowerCase(Locale.getDefault())
                                .endsWith(".apk")) {
                            // apk文件不清除
                            return false;
                        } else if (file.isFile()
                                && file.getAbsolutePath()
                                .toLowerCase(Locale.getDefault())
                                .endsWith(".so")) {
                            // so文件不清除
                            return false;
                        }

                        return true;
                    } else if (dirPath.endsWith(cachePaths[1])) {
                        // 书架上已有的书籍不清除
                        String bookKey = BookFileUtils.getBookKey(file.getName());
                        // Entry 1 keeps a file whose book key or absolute path is in the index, so
                        // the index has to be built before this filter runs.
                        if (bookFileIndex.get(bookKey) == null && bookFileIndex.get(file.getAbsolutePath()) == null) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (dirPath.endsWith(cachePaths[2])) {
                        // 默认图片不清除
                        if (file.getAbsolutePath().endsWith("/default.jpg")) {
                            // Entry 2 keeps only default.jpg; entries 3 and 4 accept everything.
                            return false;
                        }

                        return true;
                    } else if (dirPath.endsWith(cachePaths[3])) {
                        return true;
                    } else if (dirPath.endsWith(cachePaths[4])) {
                        return true;
                    }
                }

                // Reached for the excluded book and for any dirPath that matches none of the first
                // five entries, so such files are kept.
                return false;
            }
        };
    }

}
