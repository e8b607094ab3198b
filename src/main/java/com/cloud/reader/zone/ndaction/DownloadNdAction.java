package com.cloud.reader.zone.ndaction;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.data.download.BookDownloadHelper;
import com.cloud.reader.bookread.data.db.BookFileHelper;
import com.cloud.reader.common.ServiceHelper;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadManagerService;
import com.cloud.reader.download.DownloadNotifier;
import com.cloud.reader.download.DownloadServiceConnection;
import com.cloud.reader.download.DownloadTask;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.util.NumberUtils;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.util.Locale;

/**
 * 下载动作.
 */
public class DownloadNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        handleDownload(request);
        return 0;
    }

    public static ActionRequest buildParams(boolean needShowMsg, String url, String saveName,
                                            int type, String fileKey, int retryCount, String extraData, int installState) {
        ActionRequest request = new ActionRequest("");
        if (needShowMsg) {
            request.setAction("download");
        }
        request.putExtendParameter("save_as_file_name", saveName);
        request.putExtendParameter("file_extension", Integer.toString(type));
        request.putExtendParameter("book_id", fileKey);
        request.setUrl(url);
        request.setMode(retryCount);
        request.putExtendParameter("packagename", extraData);
        request.putExtendParameter("install_state", Integer.toString(installState));
        return request;
    }

    /**
     * Task fields carry: name the save name, link the source URL, type the numeric type,
     * etag the book id, referer "<type label>_<save name>", local path the local file path.
     */
    public static DownloadTask toDownloadTask(ActionRequest request) {
        DownloadTask task = new DownloadTask();

        // Slashes and backslashes in the save name become underscores, e.g. "a/b" is saved as
        // "a_b"; a null name stays null.
        String saveName = toFileName(request.getExtendParameter("save_as_file_name"));
        task.setName(saveName);
        task.setLink(request.getUrl());
        // Mode carries the retry count, as buildParams stored it; a retry count of 1 later makes
        // handleDownload skip both file-exists prompts.
        task.setRetryCount(request.getMode());
        task.setExtraData(request.getExtendParameter("packagename"));

        //判断是否存在安装状态
        String installState = request.getExtendParameter("install_state");
        // install_state is applied only when it is all digits; otherwise the task keeps its
        // default install state.
        if (!TextUtils.isEmpty(installState) && TextUtils.isDigitsOnly(installState)) {
            task.setInstallState(Integer.parseInt(installState));
        }
        task.setEtag(request.getExtendParameter("book_id"));

        // A numeric type is stored as the task type and swapped for its label; a label is kept and
        // parsed to its number. Either way the task type holds the number and type the label.
        String type = request.getExtendParameter("file_extension");
        // For example, file_extension "17" sets task type 17 and replaces type with
        // getLabelForType(17); a non-numeric value is kept as the label and passed to parseType.
        if(NumberUtils.isNumeric(type)) {
            int nType = Integer.parseInt(type);
            task.setType(nType);
            type = DownloadTask.getLabelForType(nType);
        } else {
            task.setType(DownloadTask.parseType(type));
        }
        task.setMimeType(type);
        // The label and save name are joined with an underscore, e.g. label X and name abc give
        // "X_abc". This referer is also the lookup key below and in handleDownload.
        task.setReferer(type + "_" + saveName);
        // A path already recorded for this type and referer takes priority; only when none is
        // found does the task's own file path take its place.
        String fileName = BookFileHelper.findFilePath(ApplicationInit.appContext,
                task.getType(), task.getReferer());
        if(TextUtils.isEmpty(fileName)) {
            fileName = task.getFilePath();
        }
        // An extension is added only for a non-empty URL and an empty action, which is the case
        // for requests built by buildParams with needShowMsg false.
        if(!TextUtils.isEmpty(request.getUrl()) && TextUtils.isEmpty(request.getAction())) {
            // The extension comes from the URL and the task type; an empty result leaves the path
            // as it is.
            String url = DownloadUtils.getFileExtension(request.getUrl(), task.getType());
            if(!TextUtils.isEmpty(url)) {
                int dotPoint = fileName.lastIndexOf('.');
                int lastIndex = fileName.lastIndexOf(File.separator);
                // Because && binds tighter than ||, the extension is appended when the path has no
                // dot, or when its last dot lies in a directory name before the last separator, or
                // when shouldAppendSuffix agrees. For example, "/d/a.b/name" has its dot before
                // the last separator, so it gets the extension.
                if(dotPoint < 0 || dotPoint < lastIndex
                            || dotPoint >= 0 && dotPoint < fileName.length()
                            && shouldAppendSuffix(fileName, url)) {
                    fileName = fileName + url;
                }
            }
        }
        task.setLocalPath(fileName);
        return task;
    }

    private static String toFileName(String name) {
        return name == null ? null : name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Returns true only when both strings are non-empty, the text from the path's last dot is not
     * a known extension, and the path does not already end with url. For example, path "notes"
     * with url ".abc" yields true.
     */
    public static boolean shouldAppendSuffix(String savePath, String url){
        boolean isSuffix = false;
        if(!TextUtils.isEmpty(savePath) && !TextUtils.isEmpty(url)) {
            int dotPoint = savePath.lastIndexOf('.');
            // substring(dotPoint) keeps the dot itself in the text that is checked.
            if(dotPoint != -1 && isKnownExtension(savePath.substring(dotPoint))) {
                isSuffix = false;
            } else if(savePath.toLowerCase(Locale.getDefault()).endsWith(url.toLowerCase(Locale.getDefault()))){
                isSuffix = false;
            } else{
                isSuffix = true;
            }
        }
        return isSuffix;
    }

    /**
     * Compares the lower-cased extension against the list_file string array resource by exact
     * equality; the entries themselves are not lower-cased. A null or empty extension returns
     * false.
     */
    public static boolean isKnownExtension(String extension) {
        boolean isExistence = false;
        if (!TextUtils.isEmpty(extension)) {
            String[] extensions = ApplicationInit.appContext.getResources().getStringArray(R.array.list_file);
            if (extensions != null && extensions.length > 0) {
                // The loop starts at index 1, so the array's first entry never matches.
                for (int i = 1, count = extensions.length; i < count; i++) {
                    if (extension.toLowerCase(Locale.getDefault()).equals(extensions[i])) {
                        isExistence = true;
                        break;
                    }
                }
            }
        }
        return isExistence;
    }

    private void handleDownload(ActionRequest request) {
        final DownloadTask task = toDownloadTask(request);
        // The File is built up front; whether it exists decides both prompt branches below.
        File existFile = new File(task.getLocalPath());
        BookDownloadHelper.preload(getActivity());
        final int state = BookFileHelper.getDownloadState(getActivity(),
                task.getType(),
                task.getReferer(), task.getLocalPath());
        // For states 0, 1 and 3, types accepted by DownloadNotifier.isTerminalState get a toast
        // and a bind through DownloadUtils. Every other type gets only a different toast.
        if(state == 0
                || state == 1
                || state == 3) {
            if(DownloadNotifier.isTerminalState(task.getType())) {
                ToastUtil.showResShort(R.string.tts_local_library_download_toast);
                DownloadUtils.bindDownloadService(getActivity(), task);
            } else {
                ToastUtil.showResShort(R.string.magazine_download_label);
            }
        } else if(state == 2 && existFile.exists()
                && task.getRetryCount() != 1) {
            if(task.getType() == 17){
                ToastUtil.showResShort(R.string.addshelfbookhasexist);
            } else if(task.getType() != 18) {
                CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
                        getActivity());
                builder.setTitle(R.string.hite_humoral);
                builder.setMessage(R.string.download_fileexit_label);
                builder.setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        startDownloadService(task);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        cancelDownload(task);
                    }
                });
                builder.create().show();
            }
        } else if(existFile.exists() && task.getRetryCount() != 1) {
            if(task.getType() == 17){
                ToastUtil.showResShort(R.string.addshelfbookhasexist);
            } else if(task.getType() != 18) {
                CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
                        getActivity());
                builder.setTitle(R.string.hite_humoral);
                builder.setMessage(R.string.download_fileexit_label);
                builder.setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        startDownloadService(task);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        cancelDownload(task);
                    }
                });
                builder.create().show();
            }
        } else {
            startDownloadService(task);
        }

    }

    /**
     * Shows the toast for terminal-state types, then binds DownloadManagerService through
     * ServiceHelper on the application context. Once connected, the task is registered on the
     * service, and a RemoteException is logged, not thrown.
     */
    private void startDownloadService(final DownloadTask task) {
        if(DownloadNotifier.isTerminalState(task.getType())) {
            ToastUtil.showResShort(R.string.tts_local_library_download_toast);
        }
        final DownloadServiceConnection binder = new DownloadServiceConnection() {
            @Override
            public void onConnected() {
                try {
                    // Registration waits for onConnected, because getService is only usable after
                    // the bind has completed.
                    getService().registerListener(task);
                } catch (RemoteException e) {
                    Logger.error(e);
                }
            }
        };
        ServiceHelper.getInstance().bindService(
                getActivity().getApplicationContext(),
                DownloadManagerService.class,
                null,
                binder,
                1, true);
    }

    /**
     * The task is saved with state 2 before onDownloadFinished is called on it.
     */
    private void cancelDownload(DownloadTask task) {
        task.setState(2);
        BookFileHelper.updateTask(getActivity(), task);
        task.onDownloadFinished();
    }

}
