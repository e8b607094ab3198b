/*
 * Runs HTTP downloads on daemon worker threads, one Session per startDownload, and turns their
 * progress into events on the caller's DownloadEngine. start copies the manager's current settings
 * into the session, registers it in a map of running sessions and a map of sessions whose headers
 * stay queryable, then hands it to a lazily created cached pool. The session connects (following
 * redirects by hand, with retries), reports the status, then streams the body to a file, possibly
 * appending from an offset with a Range request, or to memory. Stopping is cooperative: a volatile
 * flag checked between connection attempts and between reads. The CookieManager is shared by all
 * sessions and used only while cookies are enabled.
 */
package com.cloud.net;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.download.DownloadFactory.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP GET/POST downloads to a file or to memory over HttpURLConnection (so the JVM's proxy
 * settings apply). Each startDownload runs one session on a worker thread and reports through the
 * given DownloadEngine; it returns the session id at once. Timeouts, retry count and start position
 * are read when a session starts, so callers set them just before startDownload.
 */
public class DownloadEngineManager {
    /**
     * These values match those documented on DownloadEngine.ErrorListener.
     */
    private static final int ERROR_IO = -1;
    private static final int ERROR_NO_SPACE = -7;
    /**
     * After five followed redirects a further 3xx response is returned as is; runSession then
     * reports it through onComplete with that status.
     */
    private static final int MAX_REDIRECTS = 5;

    private static DownloadEngineManager instance;

    /**
     * Session ids start at 1 and come from one atomic counter, so no two sessions share an id.
     */
    private final AtomicInteger nextSessionId = new AtomicInteger(1);
    /**
     * Only running sessions; a session leaves this map when its run ends, or on removeSession or
     * release.
     */
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    // Response headers and final URL of each session, kept after the session ends until cleared.
    private final Map<Integer, Session> knownSessions = new ConcurrentHashMap<Integer, Session>();
    private final CookieManager cookies = new CookieManager();
    /**
     * Created on the first start; start is synchronized, so only one pool is made.
     */
    private ExecutorService executor;

    private volatile boolean cookieEnabled;
    /**
     * Used by the next start only, which resets it to 0.
     */
    private volatile long startPosition;
    private volatile int progressMax = 100;
    private volatile boolean resumeEnabled;
    private volatile int connectTimeout = 30 * 1000;
    private volatile int readTimeout = 30 * 1000;
    /**
     * A negative count is clamped to 0 in start, which still gives one attempt.
     */
    private volatile int retryCount;

    public static synchronized DownloadEngineManager getInstance() {
        if (instance == null) {
            instance = new DownloadEngineManager();
        }
        return instance;
    }

    public void setCookieEnabled(boolean enabled) {
        cookieEnabled = enabled;
    }

    /** Offset the next file session starts at; 0 continues an existing file when resume is on. */
    public void setStartPosition(long position) {
        startPosition = position;
    }

    /** Scale of ProgressListener values (100 by default). */
    public void setProgressMax(int max) {
        progressMax = max;
    }

    /** Lets file sessions that may not overwrite continue an existing file with a Range request. */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /** Extra attempts after a failed connection. */
    public void setRetryCount(int count) {
        retryCount = count;
    }

    /** GET (or POST of body) of url into the file at path, which is written anew. */
    public int startDownload(String url, RequestMethod method, byte[] body, String path,
            Map<String, ?> headers, DownloadEngine engine, Context context) {
        return start(url, method, body, path, true, null, headers, engine);
    }

    /** GET (or POST of body) of url into response. */
    public int startDownload(String url, RequestMethod method, byte[] body, ByteResponse response,
            Map<String, ?> headers, DownloadEngine engine, Context context) {
        return start(url, method, body, null, true, response, headers, engine);
    }

    /** GET of url into the file at path; without overwrite an existing file may be continued. */
    public int startDownload(String url, String path, boolean overwrite,
            Map<String, ?> headers, DownloadEngine engine, Context context) {
        // The only overload that can pass overwrite false, and so the only way to resume from an
        // existing file's length.
        return start(url, RequestMethod.get, null, path, overwrite, null, headers, engine);
    }

    /** GET of url into response. */
    public int startDownload(String url, ByteResponse response,
            Map<String, ?> headers, DownloadEngine engine, Context context) {
        return start(url, RequestMethod.get, null, null, true, response, headers, engine);
    }

    /**
     * Synchronized so the settings snapshot and the startPosition reset happen together and two
     * concurrent starts cannot both take the same start position.
     */
    private synchronized int start(String url, RequestMethod method, byte[] body, String path,
            boolean overwrite, ByteResponse response, Map<String, ?> headers, DownloadEngine engine) {
        Session session = new Session(nextSessionId.getAndIncrement(), engine);
        session.url = url;
        session.post = method == RequestMethod.post;
        session.body = body;
        session.path = path;
        session.overwrite = overwrite;
        session.response = response;
        session.requestHeaders = headers;
        session.connectTimeout = connectTimeout;
        session.readTimeout = readTimeout;
        session.retryCount = Math.max(0, retryCount);
        session.startPosition = startPosition;
        session.resume = resumeEnabled;
        session.progressMax = progressMax;
        startPosition = 0;
        // Both maps hold the session before it runs, so stopDownload or getHeaders called right
        // after the id is returned finds it.
        sessions.put(session.id, session);
        knownSessions.put(session.id, session);
        if (executor == null) {
            // Daemon threads do not keep the process alive; the cached pool adds a thread for each
            // session running at once.
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "download_engine");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        executor.execute(session);
        return session.id;
    }

    /** Stops a running session; its engine then reports onStop. */
    public void stopDownload(int sessionId, DownloadEngine engine) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            // Only sets the flag: a connect or read already blocked goes on until it returns or
            // times out, and only then is onStop posted.
            session.stopped = true;
        }
    }

    /** Stops the session if it still runs and forgets it with its headers. */
    public void reset(int sessionId, DownloadEngine engine) {
        // Stopping comes first, while the session is still in the running map that stopDownload
        // looks in.
        stopDownload(sessionId, engine);
        removeSession(sessionId);
        clearCache(sessionId);
    }

    /** Forgets a session; its response headers stay until clearCache. */
    public void removeSession(int sessionId) {
        sessions.remove(sessionId);
    }

    /** Forgets the response headers kept for a session. */
    public void clearCache(int sessionId) {
        knownSessions.remove(sessionId);
    }

    /** Forgets the response headers of every session that has ended. */
    public void clearAll() {
        // Iterates over a copy; sessions still running keep their entries.
        for (Session session : new ArrayList<Session>(knownSessions.values())) {
            if (session.finished) {
                knownSessions.remove(session.id);
            }
        }
    }

    /** Stops every session and forgets them all. */
    public synchronized void release() {
        // Running sessions see the flag later and still post onStop through their own engines.
        for (Session session : sessions.values()) {
            session.stopped = true;
        }
        sessions.clear();
        knownSessions.clear();
    }

    /** Response headers of a session, null when unknown. */
    public Map<String, List<String>> getHeaders(int sessionId) {
        Session session = knownSessions.get(sessionId);
        return session != null ? session.responseHeaders : null;
    }

    /** {"filename": [name]}: the name the server gave (Content-Disposition) or the URL's last segment. */
    public Map<String, List<String>> getRemoteFileName(int sessionId) {
        Session session = knownSessions.get(sessionId);
        if (session == null) {
            return null;
        }
        String name = null;
        Map<String, List<String>> headers = session.responseHeaders;
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if ("Content-Disposition".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                    for (String value : entry.getValue()) {
                        // The last filename= found wins. Example: attachment; filename="a b.txt";
                        // size=3 gives "a b.txt"; size=3, then cut at ';' and unquoted to a b.txt.
                        int idx = value == null ? -1 : value.toLowerCase().indexOf("filename=");
                        if (idx >= 0) {
                            name = value.substring(idx + 9).trim();
                            int end = name.indexOf(';');
                            if (end >= 0) {
                                name = name.substring(0, end);
                            }
                            name = name.replace("\"", "").trim();
                        }
                    }
                }
            }
        }
        if (TextUtils.isEmpty(name) && session.finalUrl != null) {
            String p = session.finalUrl.getPath();
            name = p == null ? null : p.substring(p.lastIndexOf('/') + 1);
        }
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // With no name the map is empty, not null. Percent escapes are decoded (a%20b.txt becomes
        // a b.txt, and '+' becomes a space); on a decode error the raw name is kept.
        if (!TextUtils.isEmpty(name)) {
            List<String> list = new ArrayList<String>();
            try {
                list.add(URLDecoder.decode(name, "UTF-8"));
            } catch (Exception e) {
                list.add(name);
            }
            result.put("filename", list);
        }
        return result;
    }

    /**
     * One download; all fields but the volatile ones are written in start before the session is
     * handed to the executor, and only read on the worker thread afterwards.
     */
    private class Session implements Runnable {
        final int id;
        final DownloadEngine engine;
        String url;
        boolean post;
        byte[] body;
        String path;
        boolean overwrite;
        ByteResponse response;
        Map<String, ?> requestHeaders;
        int connectTimeout;
        int readTimeout;
        int retryCount;
        long startPosition;
        boolean resume;
        int progressMax;
        /**
         * Volatile: stopped is written by other threads, and the rest are read by them.
         */
        volatile boolean stopped;
        volatile boolean finished;
        volatile Map<String, List<String>> responseHeaders;
        volatile URL finalUrl;

        Session(int id, DownloadEngine engine) {
            this.id = id;
            this.engine = engine;
        }

        @Override
        public void run() {
            // The finally marks the session ended and drops it from the running map even if
            // runSession throws; its entry in knownSessions stays for header queries.
            try {
                runSession();
            } finally {
                finished = true;
                sessions.remove(id);
            }
        }

        private void runSession() {
            // Memory sessions always start at 0. For files, an explicit start position wins;
            // otherwise resume without overwrite continues from the existing file's length.
            long offset = 0;
            File file = path != null ? new File(path) : null;
            if (file != null) {
                if (startPosition > 0) {
                    offset = startPosition;
                } else if (resume && !overwrite && file.exists()) {
                    offset = file.length();
                }
            }
            HttpURLConnection conn = null;
            int status = 0;
            IOException failure = null;
            // Up to retryCount + 1 attempts, e.g. three for a count of 2. Only an IOException is
            // retried; an HTTP error status returns normally and is not.
            for (int attempt = 0; attempt <= retryCount && !stopped; attempt++) {
                try {
                    conn = connect(offset);
                    status = conn.getResponseCode();
                    failure = null;
                    break;
                } catch (IOException e) {
                    failure = e;
                    if (conn != null) {
                        conn.disconnect();
                        conn = null;
                    }
                }
            }
            // Checked after the loop, so a stop during the attempts wins over both success and
            // failure.
            if (stopped) {
                if (conn != null) {
                    conn.disconnect();
                }
                engine.postStop(id);
                return;
            }
            // Here every attempt threw, and failure holds the last exception.
            if (conn == null) {
                Logger.debug("download failed: " + url);
                engine.postError(id, ERROR_IO, failure);
                return;
            }
            try {
                finalUrl = conn.getURL();
                // The null key HttpURLConnection uses for the status line is left out.
                Map<String, List<String>> headers = new HashMap<String, List<String>>();
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null) {
                        headers.put(entry.getKey(), entry.getValue());
                    }
                }
                responseHeaders = headers;
                engine.postConnect(id, 0);
                engine.postData(id, finalUrl.toString());
                // A 416 answer to a Range request is taken to mean the file is already whole, so
                // progress is set to the maximum and the session completes without a body.
                if (status == 416 && offset > 0) {
                    // Nothing lies past the offset: the file is already whole.
                    engine.postProgress(id, progressMax, offset, offset);
                    engine.postComplete(id, 0);
                    return;
                }
                engine.postHttpStatus(id, status);
                // Error statuses produce only onHttpStatus: no onComplete or onError follows.
                if (status >= 400) {
                    return;
                }
                if (status < 200 || status >= 300) {
                    engine.postComplete(id, status);
                    return;
                }
                // Any 2xx other than 206 means the server ignored the range and sends the whole
                // body, so writing restarts at 0 and the file is truncated.
                if (status != 206) {
                    offset = 0;
                }
                receive(conn, file, offset);
            } catch (IOException e) {
                String msg = e.getMessage();
                // The message text is the only way a full disk is told apart from other I/O
                // failures.
                engine.postError(id, msg != null && msg.contains("ENOSPC") ? ERROR_NO_SPACE : ERROR_IO, e);
            } finally {
                conn.disconnect();
            }
        }

        private HttpURLConnection connect(long offset) throws IOException {
            URL target = new URL(url);
            // Redirects are followed by hand so cookies are stored for each hop and the POST body
            // is sent only on the first request; later hops use the default GET, but headers and
            // Range are sent again.
            for (int redirect = 0; ; redirect++) {
                HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                if (requestHeaders != null) {
                    for (Map.Entry<String, ?> entry : requestHeaders.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
                URI uri = null;
                try {
                    // A URL that cannot become a URI gets no cookies on this hop.
                    uri = target.toURI();
                } catch (Exception ignored) {
                }
                if (cookieEnabled && uri != null) {
                    for (Map.Entry<String, List<String>> entry
                            : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                        if (!entry.getValue().isEmpty()) {
                            // Cookie headers from the manager replace any header of the same name
                            // given by the caller.
                            conn.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
                        }
                    }
                }
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                boolean sendBody = post && redirect == 0;
                if (sendBody) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    byte[] data = body != null ? body : new byte[0];
                    // A null body is sent as an empty POST; the fixed length lets the stream be
                    // sent without buffering it whole.
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
                // Reading the code sends the request; runSession's later call gets the same stored
                // value.
                int status = conn.getResponseCode();
                if (cookieEnabled && uri != null) {
                    cookies.put(uri, conn.getHeaderFields());
                }
                String location = conn.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null && redirect < MAX_REDIRECTS) {
                    conn.disconnect();
                    // A relative Location is resolved against the current URL.
                    target = new URL(target, location);
                    continue;
                }
                return conn;
            }
        }

        private void receive(HttpURLConnection conn, File file, long offset) throws IOException {
            long length = conn.getContentLengthLong();
            // For a 206 the length covers only the rest, e.g. offset 1000 plus 500 sent gives a
            // total of 1500; -1 when the length is unknown.
            long total = length >= 0 ? offset + length : -1;
            InputStream in = conn.getInputStream();
            OutputStream out;
            ByteArrayOutputStream memory = null;
            if (file != null) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                if (offset > 0) {
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    try {
                        // Cuts off any bytes beyond the offset so appending starts exactly there;
                        // a shorter file is extended instead.
                        raf.setLength(offset);
                    } finally {
                        raf.close();
                    }
                }
                out = new FileOutputStream(file, offset > 0);
            } else {
                memory = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : 8192);
                out = memory;
            }
            long done = offset;
            int lastProgress = -1;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped and the file is
                    // left partial.
                    if (stopped) {
                        engine.postStop(id);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Computed in long: 750 of 1500 bytes with a maximum of 100 gives 50. Events
                    // are sent only when the value changes, but with an unknown total the value
                    // stays -1, so only the first chunk is reported.
                    int progress = total > 0 ? (int) (done * progressMax / total) : -1;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        engine.postProgress(id, progress, done, total);
                    }
                }
                out.flush();
                if (total >= 0 && done < total) {
                    // A body cut short becomes an IOException, which runSession reports as error
                    // -1 after the streams are closed.
                    throw new IOException("connection closed at byte " + done + " of " + total);
                }
            } finally {
                in.close();
                out.close();
            }
            if (memory != null && response != null) {
                // The bytes reach the holder only after the whole body arrived.
                response.setBytes(memory.toByteArray());
            }
            // The final event always carries the maximum; with an unknown total the byte count is
            // the bytes received.
            engine.postProgress(id, progressMax, done, total >= 0 ? total : done);
            engine.postComplete(id, 0);
        }
    }
}
