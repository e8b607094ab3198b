/*
 * Static helpers for the download code: choosing the shared request object for an HTTP method,
 * naming a finished file by giving it an extension, binding the download service to queue a task,
 * and checking connectivity. buildFileName decides the suffix from a header, the final url or the
 * link via getFileExtension, and renameFile applies it on disk only when the path lacks an
 * extension.
 */
package com.cloud.reader.download;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.ServiceHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DownloadUtils {
    private static CacheFileDownloader httpRequest;
    private static FileDownloader xmlRequest;

    static {
        // Both request objects are built once, when the class loads, with the application context,
        // which must already be set by then.
        httpRequest = new CacheFileDownloader(ApplicationInit.appContext);
        xmlRequest = new FileDownloader(ApplicationInit.appContext);
    }

    public static DownloadFactory.DownloadRequest selectRequest(
            DownloadFactory.RequestMethod method) {
        DownloadFactory.DownloadRequest api;
        // get maps to the caching downloader, post to the plain file downloader; any other value
        // falls back to the caching one.
        switch (method) {
            case get:
                api = httpRequest;
                break;
            case post:
                api = xmlRequest;
                break;
            default:
                api = httpRequest;
        }

        return api;
    }

    public static CacheFileDownloader getHttpRequest() {
        // The cast holds because get always selects httpRequest.
        return (CacheFileDownloader) DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get);
    }

    /**
     * Returns the local path to use, with an extension appended if the file on disk was renamed;
     * returns "" for a null task. Precedence: the extension of the "filename" header, then one
     * derived from the finalUrl field, then one derived from the link field. A non-empty header
     * name returns at once, even when the rename fails.
     */
    public static String buildFileName(DownloadTask task, Map<String, List<String>> headers) {
        String fileName = "";
        if (task != null) {
            int modetType = task.getType();
            String link = task.getLink();
            String finalUrl = task.getFinalUrl();
            String localPath = task.getLocalPath();
            fileName = localPath;

            if (headers != null) {
                List<String> a_filename = headers.get("filename");
                if (a_filename != null && a_filename.size() > 0) {
                    String content_fileName = a_filename.get(0);
                    if (!TextUtils.isEmpty(content_fileName)) {
                        String suffix = "";
                        int sep = content_fileName.lastIndexOf('.');
                        // sep > 1 ignores a dot at index 0 or 1, so a header name of ".zip" gives
                        // no suffix and the path is returned unchanged.
                        if (sep > 1) {
                            suffix = content_fileName.substring(sep);
                        }
                        if (renameFile(localPath, suffix)) {
                            fileName = localPath + suffix;
                        }
                        return fileName;
                    }
                }
            }

            if (!TextUtils.isEmpty(finalUrl)) {
                String suffix = getFileExtension(finalUrl, modetType);
                if (renameFile(localPath, suffix)) {
                    fileName = localPath + suffix;
                }
            } else if (!TextUtils.isEmpty(link)) {
                String suffix = getFileExtension(link, modetType);
                if (renameFile(localPath, suffix)) {
                    fileName = localPath + suffix;
                }
            }
        }
        return fileName;
    }

    private static boolean renameFile(String path, String subfix) {
        boolean r = false;

        if (!TextUtils.isEmpty(subfix)) {
            // A rename happens only when the path has no dot after its last separator: "/a.b/file"
            // has its last dot before the slash and becomes "/a.b/file.zip", while "/a/file.txt"
            // is left alone and false is returned.
            int idx = path.lastIndexOf('.');
            int slash = path.lastIndexOf(File.separator);
            if (idx < 0 || idx < slash) {
                File src = new File(path);
                File dest = new File(path + subfix);
                // A missing source file, or a failed renameTo, returns false and the caller keeps
                // the old path.
                if (src.exists()) {
                    r = src.renameTo(dest);
                }

            }
        }

        return r;
    }

    /**
     * 根据链接处理文件后缀名
     */
    public static String getFileExtension(String url, int modeType) {
        String fileName = "";
        if (!TextUtils.isEmpty(url)) {
            // The checks below look for each known extension anywhere in the lowercased url, in
            // this order, so "x.zip.txt" gives ".zip".
            String ulr_lc = url.toLowerCase(Locale.getDefault());
            if (ulr_lc.contains(".zip")) {
                fileName = ".zip";
            } else if (ulr_lc.contains(".ttf")) {
                fileName = ".ttf";
            } else if (ulr_lc.contains(".txt")) {
                fileName = ".txt";
            } else if (ulr_lc.contains(".apk")) {
                fileName = ".apk";
            } else if (modeType == 12) {
                fileName = ".zip";
            } else {
                String url_temp = ulr_lc;
                int think_ext_idx = url_temp.lastIndexOf('?');
                if (think_ext_idx > 1) {
                    url_temp = url_temp.substring(0, think_ext_idx);
                    int sep = url_temp.lastIndexOf('.');
                    if (sep > 1) {
                        fileName = url_temp.substring(sep);
                    }
                } else {
                    int sep = ulr_lc.lastIndexOf('.');
                    if (sep > 1) {
                        fileName = ulr_lc.substring(sep);
                    }
                }
            }
        }
        return fileName;
    }

    /**
     * 启动服务
     */
    public static void bindDownloadService(final Activity activity, final DownloadTask task) {
        DownloadServiceConnection conn = new DownloadServiceConnection() {
            @Override
            public void onConnected() {
                try {
                    // The task's type, referer, name and link fill the four argument slots in
                    // order; a RemoteException is logged and not rethrown.
                    getService().addDownload(task.getType(), task.getReferer(), task.getName(), task.getLink());
                } catch (RemoteException e) {
                    Logger.error(e);
                }
            }
        };
        // Bound through the application context, with BIND_AUTO_CREATE passed along.
        ServiceHelper.getInstance().bindService(activity.getApplicationContext(),
                DownloadManagerService.class, null, conn, Context.BIND_AUTO_CREATE, true);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)ApplicationInit.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }
}
