/*
 * Runs download jobs as a bound service: clients call the binder to add, start, pause or cancel
 * tasks keyed by referer, and the service drives one DownloadEngine. The engine's listener
 * callbacks change each task's integer state, save it through BookFileHelper and report to the
 * registered DownloadClient. Each started download gets a session id, and the static sessionTasks
 * map is how each engine callback finds its task. Stops are asynchronous: the caller records its
 * intent in pendingAction before stopping a session, and onStop acts on that value once the engine
 * reports the stop. When a task finishes, fails with an error other than -7, or is paused, the
 * first task in state 3 is started next.
 */
package com.cloud.reader.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.net.DownloadEngine;
import com.cloud.net.DownloadEngineManager;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.data.db.BookFileHelper;
import com.toutiao.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManagerService extends Service {
    /**
     * Intent of the latest stop request, read by onStop. 2 means start the task marked 4
     * afterwards, and 3 means pause and move on. 1 (cancel) matches no case, so onStop only drops
     * the session. The value is reset to -1 after a stop for a known session.
     */
    private int pendingAction = -1;
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, DownloadTask> sessionTasks = new HashMap<Integer, DownloadTask>();
    private DownloadEngine downloadEngine = new DownloadEngine();
    private DownloadClient callback;
    /**
     * Session id of the last error toast, so a session shows at most one error toast even when
     * several error callbacks arrive for it.
     */
    private int lastErrorId = -1;
    /**
     * Tasks restored from the database plus those added through the binder. The state-based
     * searches below return the first match in list order.
     */
    private ArrayList<DownloadTask> taskList;

    @Override
    public void onCreate() {

        Logger.infoMarker();
        // Progress is reported on a 0 to 1000 scale, and onProgress clamps to that maximum.
        DownloadEngineManager.getInstance().setProgressMax(1000);
        DownloadEngineManager.getInstance().setStartPosition(0);
        DownloadEngineManager.getInstance().setResumeEnabled(true);
        // A null result becomes an empty list, so the loops and searches that follow can run on
        // it.
        taskList = BookFileHelper.loadTasks(ApplicationInit.appContext);
        if (taskList == null) {
            taskList = new ArrayList<DownloadTask>();
        }
        // Rows without a local path take the file path, so the ".temp" target built from it later
        // has a base name.
        for (int i = 0; i < taskList.size(); i++) {
            if (TextUtils.isEmpty(taskList.get(i).getLocalPath())) {
                String path = taskList.get(i).getFilePath();
                taskList.get(i).setLocalPath(path);
            }

        }
        // Connect result. Status 0 marks the task as running (state 0) and tells the client it
        // resumed. Any other status sets state 1, stores empty status text and shows a connection
        // failure toast.
        downloadEngine.setConnectListener(new DownloadEngine.ConnectListener() {

            @Override
            public void onConnect(int sessionId, int connectStatus) {
                Logger.info("sessionId=" + sessionId + ",connectStatus="
                        + connectStatus);
                DownloadTask task = sessionTasks.get(sessionId);
                if (task != null) {
                    if (connectStatus == 0) {
                        task.setState(0);
                        // The state number is saved as the status text, here "0".
                        BookFileHelper.updateStatusText(ApplicationInit.appContext,
                                task.getType(), task.getReferer(), ""
                                        + task.getState());
                        if (callback != null) {
                            try {
                                callback.resume(task.getType(), task.getReferer());
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                        if (DownloadNotifier.isTerminalState(task.getType())) {
                            DownloadNotifier.getInstance().showNotification(task);
                        }
                    } else {
                        task.setState(1);
                        BookFileHelper.updateStatusText(ApplicationInit.appContext,
                                task.getType(), task.getReferer(), "");
                        Toast.makeText(DownloadManagerService.this.getBaseContext(),
                                getText(R.string.common_message_netConnectFail),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        downloadEngine.setHttpStatusListener(new DownloadEngine.HttpStatusListener() {

            @Override
            public void onHttpStatus(int sessionId, int httpStatus) {
                Logger.error("sessionId" + sessionId + ", httpStatus="
                        + httpStatus);
                // Integer division gives the status class, e.g. 404/100 = 4 and 503/100 = 5. Only
                // 4xx and 5xx responses become error 5; other statuses are only logged.
                if (httpStatus / 100 == 4 || httpStatus / 100 == 5) {
                    DownloadTask task = sessionTasks.get(sessionId);
                    handleDownloadError(task, 5,
                            sessionId);

                }
            }
        });
        downloadEngine.setDataListener(new DownloadEngine.DataListener() {

            @Override
            public void onData(int sessionId, String url) {
                Logger.info(url);
                DownloadTask task = sessionTasks.get(sessionId);
                if (task != null) {
                    // Keeps the URL the engine reports for this session on the task.
                    task.setFinalUrl(url);
                }
            }
        });
        // On success the file finishing runs in an AsyncTask. onPostExecute then sets state 2,
        // removes the task from taskList, tells the client to delete it and starts the next
        // waiting task. A non-zero error code goes to handleDownloadError. The engine manager
        // drops the session in both cases.
        downloadEngine.setCompleteListener(new DownloadEngine.CompleteListener() {

            @Override
            public void onComplete(final int sessionId, int errorCode) {
                final DownloadTask task = sessionTasks.get(sessionId);
                if (task != null) {
                    if (errorCode == 0) {
                        new AsyncTask<String, Void, Integer>() {
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Integer doInBackground(String... params) {

                                if (task != null) {
                                    String path = task.getLocalPath();
                                    if (!TextUtils.isEmpty(task.getLocalPath())) {
                                        File file = new File(task.getLocalPath());
                                        File nfile = new File(task.getLocalPath()
                                                + ".temp");
                                        // The download was written to the local path plus ".temp";
                                        // this rename gives it the plain local path.
                                        nfile.renameTo(file);
                                    }
                                    // Worked examples: "/books/abc" gives index -1, and
                                    // "/book.d/abc" gives index 5 below folderindex 7, so both
                                    // take the branch. "/books/abc.epub" keeps its path.
                                    int index = path.lastIndexOf(".");
                                    int folderindex = path
                                            .lastIndexOf(File.separator);
                                    // No file extension: build the name from the server's answer
                                    if (index <= 0 || folderindex > index) {
                                        String contentPath = DownloadUtils
                                                .buildFileName(
                                                        task,
                                                        DownloadEngineManager
                                                                .getInstance()
                                                                .getRemoteFileName(sessionId));
                                        // The rebuilt path is written to the database and to the
                                        // task so that both hold the same value.
                                        BookFileHelper.updatePath(
                                                ApplicationInit.appContext,
                                                task.getType(),
                                                task.getReferer(), contentPath);
                                        task.setLocalPath(contentPath);
                                    }
                                    if (!TextUtils.isEmpty(task.getLocalPath())) {
                                    }
                                }
                                return null;
                            }

                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                if (task != null) {
                                    task.setState(2);
                                    BookFileHelper.updateTask(
                                            ApplicationInit.appContext, task);
                                    if (taskList != null
                                            && taskList.contains(task)) {
                                        taskList.remove(task);
                                    }

                                    if (callback != null) {
                                        if (task != null) {
                                            try {
                                                callback.delete(task.getType(),
                                                        task.getReferer());

                                            } catch (Exception e) {
                                                Logger.error(e);
                                            }
                                        }
                                    }
                                    if (DownloadNotifier.isTerminalState(task.getType())) {
                                        DownloadNotifier.getInstance().cancelNotification(task.getReferer());
                                    }
                                    task.onDownloadFinished();
                                    // Starts the first task in state 3, if there is one, now that
                                    // this session is over.
                                    if (taskList != null
                                            && downloadEngine != null)
                                        startNextWaitingTask(
                                                ApplicationInit.appContext,
                                                callback, taskList,
                                                downloadEngine);
                                }
                            }
                        }.execute();
                    } else {
                        handleDownloadError(task, errorCode, sessionId);
                    }
                }
                DownloadEngineManager.getInstance().removeSession(sessionId);
            }
        });
        downloadEngine.setProgressListener(new DownloadEngine.ProgressListener() {

            @Override
            public void onProgress(int sessionId, int progress) {
                DownloadTask task = sessionTasks.get(sessionId);
                if (task != null) {
                    // Engine values above 1000 are capped, so the client and the notification
                    // never get more than the configured maximum.
                    if (progress > 1000) {
                        progress = 1000;
                    }
                    try {
                        if (callback != null) {
                            callback.updateProgress(task.getType(), task.getReferer(),
                                    progress);
                        }
                        if (DownloadNotifier.isTerminalState(task.getType())) {
                            DownloadNotifier.getInstance().updateProgress(task.getReferer(), progress);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }

        });
        downloadEngine.setErrorListener(new DownloadEngine.ErrorListener() {

            @Override
            public void onError(int sessionId, int error, Exception e) {
                // The task may be null for an unknown session; handleDownloadError ignores a null
                // task.
                DownloadTask task = sessionTasks.get(sessionId);
                handleDownloadError(task, error, sessionId);
                Logger.error(e);
            }
        });

        // Runs after the engine has stopped a session. What happens next depends on the
        // pendingAction value that the caller set before stopping.
        downloadEngine.setStateListener(new DownloadEngine.StateListener() {

            @Override
            public void onStop(int sessionId) {
                DownloadTask task = sessionTasks.get(sessionId);

                if (task != null) {
                    try {
                        switch (pendingAction) {
                            // The stopped task gives way to a newly requested one: it goes back to
                            // waiting (state 3), and the task that startTask marked 4 is started
                            // under a new session.
                            case 2:
                                task.setState(3);
                                BookFileHelper.updateTask(
                                        ApplicationInit.appContext, task);
                                if (callback != null) {
                                    callback.resume(task.getType(),
                                            task.getReferer());
                                }
                                // startTask set the new task to 4 before asking the running one to
                                // stop, and that is how it is found here.
                                task = findTaskByStatus(
                                        4, taskList);
                                if (task != null) {
                                    DownloadEngineManager.getInstance().setStartPosition(0);
                                    int nextSessionId = DownloadEngineManager
                                            .getInstance().startDownload(
                                                    task.getLink(),
                                                    task.getLocalPath() + ".temp",
                                                    false, null,
                                                    downloadEngine,
                                                    ApplicationInit
                                                            .appContext);
                                    task.setSessionId(nextSessionId);
                                    sessionTasks.put(task.getSessionId(),
                                            task);
                                }
                                break;
                            // Pause: state 1 is saved, the client is told, and the next waiting
                            // task starts.
                            case 3:
                                task.setState(1);
                                BookFileHelper.updateTask(ApplicationInit.appContext,
                                        task);
                                if (callback != null) {
                                    callback.pause(task.getType(),
                                            task.getReferer());
                                }
                                startNextWaitingTask(ApplicationInit.appContext,
                                        callback, taskList, downloadEngine);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    // The session mapping is dropped and pendingAction is cleared only when the
                    // session had a task. A stop for an unknown session leaves pendingAction as it
                    // was.
                    sessionTasks.remove(sessionId);
                    pendingAction = -1;
                }
            }

        });
        downloadEngine.setByteProgressListener(new DownloadEngine.ByteProgressListener() {

            @Override
            public void onByteProgress(int sessionId, long byteOffset, long byteCount) {
                DownloadTask task = sessionTasks.get(sessionId);
                if (task != null) {
                    // Byte offset and count are stored on the task as strings, next to the 0 to
                    // 1000 progress that onProgress reports.
                    task.setByteOffset(Long.toString(byteOffset));
                    task.setByteCount(Long.toString(byteCount));
                    if (callback != null) {
                        try {
                            callback.onProgress(task.getType(), task.getReferer(),
                                    byteOffset, byteCount);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        });
        // Each restored task not already in state 1 is set to 1 and saved, so no download resumes
        // on its own when the service is created again.
        for (DownloadTask task : taskList) {
            if (task != null && task.getState() != 1) {
                task.setState(1);
                BookFileHelper.updateTask(ApplicationInit.appContext, task);
            }
        }

    }

    /**
     * Marks the task as failed (state 5), saves it and tells the client to cancel it, then shows
     * at most one toast per session. A null task is ignored. Only errors other than -7 go on to
     * start the next waiting task.
     */
    private void handleDownloadError(final DownloadTask task, int error,
                                     int sessionId) {
        if (task != null) {
            if (DownloadNotifier.isTerminalState(task.getType())) {
                DownloadNotifier.getInstance().cancelNotification(task.getReferer());
            }
            Logger.info("Error download url=" + task.getLink());
            task.setState(5);
            BookFileHelper.updateTask(ApplicationInit.appContext, task);
            if (callback != null) {
                try {
                    callback.cancel(task.getType(), task.getReferer());
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            // -7: not enough storage space
            if (error == -7) {
                if (lastErrorId != sessionId) {
                    int msgResId = R.string.space_insufficient_mem;
                    if (PathUtil.isExternalStorage()) {
                        msgResId = R.string.space_insufficient_sdcard;
                    }
                    lastErrorId = sessionId;
                    Toast.makeText(getBaseContext(), msgResId, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                if (lastErrorId != sessionId) {
                    lastErrorId = sessionId;
                    Toast.makeText(
                            getBaseContext(),
                            task.getName()
                                    + ":"
                                    + getText(R.string.toast_msg_download_index_fail),
                            Toast.LENGTH_SHORT).show();

                }
                startNextWaitingTask(ApplicationInit.appContext, callback,
                        taskList, downloadEngine);
            }
        }

    }

    /**
     * Starts the first task in state 3, writing to its local path plus ".temp", and marks it 4
     * until onConnect moves it to 0. Does nothing when no task is waiting. The start position is
     * reset to 0 before the start.
     */
    private void startNextWaitingTask(Context context, DownloadClient callback,
                                      ArrayList<DownloadTask> taskList, DownloadEngine downloadEngine) {
        DownloadTask newtask = findTaskByStatus(3, taskList);
        if (newtask != null) {
            DownloadEngineManager
                    .getInstance()
                    .setStartPosition(0);
            int sessionId = DownloadEngineManager
                    .getInstance()
                    .startDownload(newtask.getLink(),
                            newtask.getLocalPath() + ".temp", false, null,
                            downloadEngine, context);
            newtask.setState(4);
            newtask.setSessionId(sessionId);
            sessionTasks.put(newtask.getSessionId(), newtask);
        }
    }

    /**
     * The task starts unless all of these hold: needwaiting is set, another active task of type 13
     * with retry count 1 exists, and this task is also type 13 with retry count 1. In that case it
     * is only set to waiting (3). A task that starts is marked 4. If a task is in state 0, that
     * one is stopped with pendingAction 2 and onStop launches this task; otherwise the engine
     * starts it directly.
     */
    private void startTask(Context context, DownloadClient callback,
                           ArrayList<DownloadTask> taskList, DownloadEngine downloadEngine,
                           DownloadTask task, boolean needwaiting) {
        if (task != null) {
            Logger.info("startTask where type=" + task.getType() + ""
                    + task.getReferer());
            if (!needwaiting
                    || !hasActiveVideoTask()
                    || task.getType() != 13
                    || task.getRetryCount() != 1) {
                DownloadTask runningtask = findTaskByStatus(
                        0, taskList);
                task.setState(4);

                if (runningtask == null) {
                    // Fills an empty local path from the file path so the download target is not
                    // just ".temp".
                    if (TextUtils.isEmpty(task.getLocalPath())) {
                        task.setLocalPath(task.getFilePath());
                    }
                    DownloadEngineManager
                            .getInstance()
                            .setStartPosition(0);
                    int sessionId = DownloadEngineManager
                            .getInstance()
                            .startDownload(task.getLink(),
                                    task.getLocalPath() + ".temp", false, null,
                                    downloadEngine, context);
                    task.setSessionId(sessionId);
                    sessionTasks.put(task.getSessionId(), task);
                    Logger.info("startTask path=" + task.getLocalPath() + ".temp");
                    Logger.info("url=" + task.getLink());
                } else {
                    pendingAction = 2;
                    DownloadEngineManager
                            .getInstance()
                            .stopDownload(runningtask.getSessionId(),
                                    downloadEngine);
                }
            } else {
                task.setState(3);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.infoMarker();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.infoMarker();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.infoMarker();
        // Dropping the client stops all client callbacks until a new one registers. Returning
        // false means onRebind is not called on the next bind.
        if (callback != null)
            callback = null;
        return false;
    }

    /**
     * Binder exposed to clients. Each call finds its task by referer in taskList.
     */
    DownloadServiceInterface.Stub binder = new DownloadServiceInterface.Stub() {

        @Override
        public void registerCallback(DownloadClient cb) throws RemoteException {
            callback = cb;
        }

        @Override
        public void registerListener(final IDownloadData task)
                throws RemoteException {
            // Only this binder call locks taskList; the engine callbacks and the other binder
            // calls use the list without the lock.
            synchronized (taskList) {
                if (task != null) {
                    // The cast requires the IDownloadData passed in to be a DownloadTask instance.
                    DownloadTask dtask = (DownloadTask) task;
                    DownloadTask runningTask = findTaskByKey(dtask.getReferer(),
                            taskList);
                    // If the referer is already in the list, the existing object is started and
                    // the passed-in task is discarded.
                    if (runningTask != null) {
                        startTask(ApplicationInit.appContext, callback,
                                taskList, downloadEngine, runningTask, true);
                    } else {
                        String path = dtask.getLocalPath();
                        if (TextUtils.isEmpty(path)) {
                            path = dtask.getFilePath();
                            dtask.setLocalPath(path);
                        }

                        // State -1 marks a new task. Any row for the same type, referer and path
                        // is deleted before a fresh one is inserted, with the current time in
                        // milliseconds as a string.
                        if (dtask.getState() == -1) {
                            Logger.info("addTask where type=" + dtask.getType()
                                    + "" + dtask.getReferer());
                            BookFileHelper
                                    .deleteTask(ApplicationInit.appContext,
                                            dtask.getType(), dtask.getReferer(),
                                            dtask.getLocalPath());
                            BookFileHelper.insertTask(ApplicationInit.appContext,
                                    dtask.getType(), dtask.getReferer(),
                                    path, dtask.getLink(), "", "", null,
                                    System.currentTimeMillis() + "",
                                    dtask.getName(), dtask.getMimeType(),
                                    dtask.getEtag(), dtask.getRetryCount(),
                                    dtask.getExtraFlags(), dtask.getExtraData());
                        }
                        // startTask runs before the add, so the new task is not yet visible to the
                        // searches inside startTask.
                        startTask(ApplicationInit.appContext, callback,
                                taskList, downloadEngine, dtask, true);
                        taskList.add(dtask);
                    }
                }
            }
        }

        @Override
        public void cancelDownload(int taskType, String referer)
                throws RemoteException {
            final DownloadTask task = findTaskByKey(referer, taskList);
            if (task != null) {
                // A task in state 0 or 4 has a session. It is stopped on a separate thread with
                // pendingAction 1, which onStop has no case for, and the next waiting task is
                // started at once.
                if (task.getState() == 0 || task.getState() == 4) {
                    pendingAction = 1;
                    Thread deleteThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            DownloadEngineManager
                                    .getInstance()
                                    .stopDownload(task.getSessionId(),
                                            downloadEngine);
                        }
                    });
                    deleteThread.start();
                    startNextWaitingTask(ApplicationInit.appContext, callback,
                            taskList, downloadEngine);
                }
                // In every state the task is removed from the list and the database, and its
                // partial ".temp" file is deleted.
                taskList.remove(task);
                BookFileHelper.deleteTask(ApplicationInit.appContext, task.getType(),
                        task.getReferer(), task.getLocalPath());
                new File(task.getLocalPath() + ".temp").delete();
                if (callback != null) {
                    callback.delete(task.getType(), task.getReferer());
                }
            }
        }

        // Uses needwaiting false, so the type 13 wait rule does not apply. A referer that is not
        // in the list gives a null task, and then nothing happens.
        @Override
        public void startDownload(int taskType, String referer)
                throws RemoteException {
            Logger.debugMarker();
            Logger.error("notifyWaitTask");
            DownloadTask task = findTaskByKey(referer, taskList);
            startTask(ApplicationInit.appContext, callback, taskList,
                    downloadEngine, task, false);
        }

        // Only referer is used, exactly as in startDownload; type, MIME type and title are not
        // read.
        @Override
        public void addDownload(int taskType, String mimeType, String title,
                                String referer) throws RemoteException {
            DownloadTask task = findTaskByKey(referer, taskList);
            startTask(ApplicationInit.appContext, callback, taskList,
                    downloadEngine, task,
                    false);

        }

        @Override
        public void pauseDownload(int taskType, String referer)
                throws RemoteException {

            DownloadTask task = findTaskByKey(referer, taskList);
            if (task != null) {
                // pendingAction 3 makes onStop save state 1 again and start the next waiting task
                // once the engine confirms the stop.
                pendingAction = 3;
                DownloadEngineManager.getInstance()
                        .stopDownload(task.getSessionId(), downloadEngine);
                task.setState(1);
                BookFileHelper.updateTask(ApplicationInit.appContext, task);
                if (callback != null) {
                    callback.pause(task.getType(), task.getReferer());
                }
            }

        }

        @Override
        public boolean isDownloading(String referer) throws RemoteException {
            boolean result = false;
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    if (taskList.get(i).getState() == 0
                            || taskList.get(i).getState() == 4
                            || taskList.get(i).getState() == 1
                            || taskList.get(i).getState() == 3) {
                        if (taskList.get(i).getMimeType().equals(referer)) {
                            return true;
                        }
                    }
                }
            }
            return result;
        }

    };

    /**
     * Returns the first non-null task whose referer equals the argument, or null if none does or
     * the list is null.
     */
    private DownloadTask findTaskByKey(String referer,
                                       ArrayList<DownloadTask> taskList) {
        if (taskList != null) {
            for (DownloadTask task : taskList) {
                if (task != null) {
                    if (task.getReferer().equals(referer)) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when some task of type 13 with retry count 1 is in a state other than 1, 2 and 5, that
     * is, 0, 3 or 4 among the states this class sets.
     */
    private boolean hasActiveVideoTask() {
        if (taskList != null) {
            for (DownloadTask task : taskList) {
                if (task != null) {
                    if (task.getType() == 13
                            && task.getRetryCount() == 1
                            && task.getState() != 1
                            && task.getState() != 2
                            && task.getState() != 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first task in list order with the given state, or null. Callers use it to pick
     * one running task or one waiting task.
     */
    private DownloadTask findTaskByStatus(int status,
                                          ArrayList<DownloadTask> taskList) {
        if (taskList != null) {
            for (DownloadTask task : taskList) {
                if (task != null) {
                    if (task.getState() == status) {
                        return task;
                    }
                }
            }

        }
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (DownloadTask task : taskList) {
            if (task != null) {
                int taskstatus = task.getState();
                if (taskstatus == 0
                        || taskstatus == 4) {
                    pendingAction = 3;
                    DownloadEngineManager
                            .getInstance()
                            .stopDownload(task.getSessionId(),
                                    downloadEngine);
                    task.setState(1);
                    BookFileHelper.updateTask(ApplicationInit.appContext, task);
                }
                if (taskstatus == 3) {
                    task.setState(1);
                    BookFileHelper.updateStatusText(ApplicationInit.appContext,
                            task.getType(), task.getReferer(), "");
                    BookFileHelper.updateTask(ApplicationInit.appContext, task);
                    if (callback != null) {
                        try {
                            callback.pause(task.getType(), task.getReferer());
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        }
        DownloadEngineManager.getInstance().release();
        // The list is set to null only when it had entries; the static session map is cleared in
        // every case.
        if (taskList != null && taskList.size() > 0) {
            taskList.clear();
            taskList = null;
        }
        sessionTasks.clear();
    }

}
