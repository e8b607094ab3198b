/*
 * Gathers the callbacks a caller wants for download sessions and moves each event off the worker
 * thread onto one Handler, so listeners run on that handler's looper. DownloadEngineManager's
 * sessions call the package-private post methods; each wraps the event in a Runnable posted to the
 * same handler, so events of one engine come out in the order they were posted, even across
 * sessions that share it. The listener is read when the Runnable runs, not when the event is
 * posted, so a listener set or cleared in between decides whether the event is seen; a null
 * listener drops the event.
 */
package com.cloud.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Listener set of one or more download sessions run by DownloadEngineManager. Every event is posted
 * to the engine's looper (the main looper when none is given), in the order it happened.
 */
public class DownloadEngine {

    public interface ConnectListener {
        /** connectStatus 0: the connection is up. */
        void onConnect(int sessionId, int connectStatus);
    }

    public interface HttpStatusListener {
        void onHttpStatus(int sessionId, int httpStatus);
    }

    public interface DataListener {
        /** data: the URL the response came from, after redirects. */
        void onData(int sessionId, String data);
    }

    public interface CompleteListener {
        /** errorCode 0: the whole body was received. */
        void onComplete(int sessionId, int errorCode);
    }

    public interface ErrorListener {
        /** errorCode -1: network or I/O failure, -7: no space left for the file. */
        void onError(int sessionId, int errorCode, Exception exception);
    }

    public interface ProgressListener {
        /** progress: received share of the body, 0 .. DownloadEngineManager progress maximum. */
        void onProgress(int sessionId, int progress);
    }

    public interface StateListener {
        /** The session was stopped by DownloadEngineManager.stopDownload. */
        void onStop(int sessionId);
    }

    public interface ByteProgressListener {
        /** byteOffset bytes of byteCount (-1 when unknown) are in the target. */
        void onByteProgress(int sessionId, long byteOffset, long byteCount);
    }

    /**
     * The single handler all events go through; because every post uses this one queue, the order
     * of events is kept.
     */
    private final Handler handler;
    /**
     * Volatile because setters may run on any thread while the Runnables read the field on the
     * looper thread.
     */
    private volatile ConnectListener connectListener;
    private volatile HttpStatusListener httpStatusListener;
    private volatile DataListener dataListener;
    private volatile CompleteListener completeListener;
    private volatile ErrorListener errorListener;
    private volatile ProgressListener progressListener;
    private volatile StateListener stateListener;
    private volatile ByteProgressListener byteProgressListener;

    public DownloadEngine() {
        this(Looper.getMainLooper());
    }

    public DownloadEngine(Looper looper) {
        // A null looper falls back to the main looper, the same as the no-argument constructor.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setConnectListener(ConnectListener listener) {
        connectListener = listener;
    }

    public void setHttpStatusListener(HttpStatusListener listener) {
        httpStatusListener = listener;
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setByteProgressListener(ByteProgressListener listener) {
        byteProgressListener = listener;
    }

    /**
     * The manager posts status 0 only after the response code has been read and the headers
     * stored, so getHeaders already answers inside onConnect.
     */
    void postConnect(final int sessionId, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConnectListener l = connectListener;
                if (l != null) {
                    l.onConnect(sessionId, status);
                }
            }
        });
    }

    void postHttpStatus(final int sessionId, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpStatusListener l = httpStatusListener;
                if (l != null) {
                    l.onHttpStatus(sessionId, status);
                }
            }
        });
    }

    /**
     * The manager sends the final URL after redirects here, right after onConnect.
     */
    void postData(final int sessionId, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataListener l = dataListener;
                if (l != null) {
                    l.onData(sessionId, data);
                }
            }
        });
    }

    void postComplete(final int sessionId, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CompleteListener l = completeListener;
                if (l != null) {
                    l.onComplete(sessionId, errorCode);
                }
            }
        });
    }

    /**
     * Only the error codes -1 and -7 come from the manager; exception may be null when every
     * connection attempt was skipped.
     */
    void postError(final int sessionId, final int errorCode, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ErrorListener l = errorListener;
                if (l != null) {
                    l.onError(sessionId, errorCode, exception);
                }
            }
        });
    }

    /**
     * A negative progress means the total size is unknown; then only the byte listener is called.
     * Example: 8192 bytes received of an unknown length gives onByteProgress(id, 8192, -1) and no
     * onProgress.
     */
    void postProgress(final int sessionId, final int progress, final long byteOffset, final long byteCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressListener l = progressListener;
                if (l != null && progress >= 0) {
                    l.onProgress(sessionId, progress);
                }
                ByteProgressListener b = byteProgressListener;
                if (b != null) {
                    b.onByteProgress(sessionId, byteOffset, byteCount);
                }
            }
        });
    }

    /**
     * Sent when a session notices its stop flag, either before reading the body or between two
     * reads.
     */
    void postStop(final int sessionId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                StateListener l = stateListener;
                if (l != null) {
                    l.onStop(sessionId);
                }
            }
        });
    }
}
