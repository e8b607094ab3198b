/*
 * Provides the shared plumbing for download requests: a background looper started when the class
 * loads, a lazily built XML parser, callback and listener types, and the abstract DownloadRequest
 * that concrete downloaders extend. Static helpers reach the DownloadEngineManager instance to
 * reset or clear its caches, read the response headers it keeps per mode, and copy their
 * set-cookie values into the WebView cookie store. A DownloadRequest holds per-request state
 * (status, body, headers, timeouts) and passes a progress listener to its fetch implementations
 * through a thread-local that lives only for one call.
 */
package com.cloud.reader.download;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cloud.logging.Logger;
import com.cloud.net.DownloadEngineManager;
import com.cloud.reader.common.ApiResult;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DownloadFactory {
    /**
     * Written only by setCookieEnabled, which also forwards the value to the engine manager.
     */
    private static boolean cookieEnabled;
    private static Looper looper;
    static {
        // The thread is started before getLooper is called, since HandlerThread.getLooper returns
        // null for a thread that is not yet alive.
        HandlerThread thread = new HandlerThread("download_factory");
        thread.start();
        looper = thread.getLooper();
    }

	public static Looper getLooper() {
		// Falls back to the main looper when the background looper is null.
		return looper == null ? Looper.getMainLooper() : looper;
	}

	/**
	 * volatile so the double-checked locking in getDocumentBuilder publishes a fully built
	 * instance to other threads.
	 */
	private static volatile DocumentBuilder documentBuilder;

	private static DocumentBuilder getDocumentBuilder() {
		if (documentBuilder == null) {
			synchronized (DownloadFactory.class) {
				if (documentBuilder == null) {
					try {
						DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
						// Disable external entities where the parser supports it
						try {
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception ignored) {
						}
						// On any failure the field stays null and later calls try again, so
						// callers must accept a null builder.
						documentBuilder = factory.newDocumentBuilder();
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			}
		}
		return documentBuilder;
	}

	/**
	 * The lifecycle hooks default to no-ops; only onSuccess and onError must be implemented.
	 */
	public static abstract class ResultCallback<T> {
		public void onStart(int mode_type) {
		};

		public void onResume(int mode_type) {
		};

		public void onFinish(int mode_type) {
		};

		public abstract void onSuccess(T data, String message);

		public abstract void onError(int error, Exception e);
	}

	public static interface ProgressListener {
		public void onProgress(int percent);
	}

	public static interface StartListener {
		public void onStart(int sessionId);
	}

	public static enum RequestMethod {
		get, post
	}

    public static void setCookieEnabled(boolean enabled) {
        cookieEnabled = enabled;
        DownloadEngineManager.getInstance().setCookieEnabled(cookieEnabled);
    }

	public static abstract class DownloadRequest {

        private int status = 0;
        private byte[] data;
		private HashMap<String, Object> headers;

        /**
         * Both timeouts are 30 000 ms, read by implementations through the getters.
         */
        private int connectTimeout = 1000 * 30;
        private int readTimeout = 1000 * 30;

		/**
		 * The context is not stored.
		 */
		public DownloadRequest(Context context) {
		}

		/**
		 * One slot per thread, so concurrent calls on the same request object each see their own
		 * listener.
		 */
		private final ThreadLocal<ProgressListener> progressListener = new ThreadLocal<ProgressListener>();

		protected Looper getEngineLooper() {
			return DownloadFactory.getLooper();
		}

		protected int getDefaultRetryCount() {
			return 1;
		}

		/**
		 * A request with body data (setData) is sent as POST.
		 */
		protected RequestMethod getRequestMethod() {
			return data != null ? RequestMethod.post : RequestMethod.get;
		}

		/**
		 * Progress listener of the request running on the calling thread, or null.
		 */
		protected ProgressListener getProgressListener() {
			return progressListener.get();
		}

		public ApiResult openRequestWithRetry(final String url, final String referer, boolean retry, int mode_type, ProgressListener listener) {
			// Set before delegating so the abstract overload, running on this same thread, can
			// read it through getProgressListener; removed in finally so a reused thread does not
			// keep the listener after the call ends or throws.
			progressListener.set(listener);
			try {
				return openRequestWithRetry(url, referer, retry, mode_type);
			} finally {
				progressListener.remove();
			}
		}

		public byte[] fetchBytes(final String url, int mode_type, ProgressListener listener) {
			// Same set, delegate and remove pattern as openRequestWithRetry, scoped to one
			// fetchBytes call.
			progressListener.set(listener);
			try {
				return fetchBytes(url, mode_type);
			} finally {
				progressListener.remove();
			}
		}

		public abstract ApiResult openRequest(final String url, final String referer,  int mode_type);

		public abstract ApiResult openRequestWithRetry(final String url, final String referer,  boolean retry, int mode_type);
		public abstract String fetchString(final String url,  int mode_type);

        public abstract byte[] fetchBytes(final String url, int mode_type);

        public abstract InputStream fetchStream(final String url,  int mode_type);

		public abstract Document fetchXml(final String url,  int mode_type);

		/**
		 * Returns null for a null stream, and also when the builder is missing or parsing throws,
		 * after logging.
		 */
		protected static Document parseXml(InputStream result) {
			if (result != null) {
				try {
					DocumentBuilder builder = getDocumentBuilder();
					// One builder is shared by all callers and DocumentBuilder instances are not
					// required to be thread-safe, so parses are serialized on it.
					synchronized (builder) {
						return builder.parse(result);
					}
				} catch (Exception e) {
					Logger.error(e);
				}
			}

			return null;
		}

		/**
		 * Blocks the calling thread, polling every 100 ms, until the result's status differs from
		 * waitingForStatus. There is no timeout; an interrupt ends the wait and the thread's
		 * interrupt flag is set again.
		 */
		protected void waitForStatus(ApiResult result, int waitingForStatus) {
			if (result != null) {
				while (result.getCode() == waitingForStatus) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					} catch (Throwable e) {
						continue;
					}
				}
			} else {
				return;
			}
		}

        /**
         * Clears both this request's status and the engine manager's start position, so the next
         * transfer starts from byte 0.
         */
        protected void reset() {
            status = 0;
            DownloadEngineManager.getInstance().setStartPosition(0L);
        }
        protected int getStatus() {
            return status;
        }

        /**
         * Returns the value just stored, letting callers set and test in one expression.
         */
        protected int setStatus(int mStatus) {
            this.status = mStatus;
            return status;
        }

        protected int getConnectTimeout() {
            return connectTimeout;
        }

        protected int getReadTimeout() {
            return readTimeout;
        }

        protected byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

		protected HashMap<String, Object> getHeaders() {
			return headers;
		}

		public void setHeaders(HashMap<String, Object> headers) {
			this.headers = headers;
		}
	}

	/**
	 * 重置缓存
	 */
	public static void resetCache(int mode_type) {

	    // Order: the mode is reset first, then every cached entry is cleared, then the start
	    // position goes back to 0.
	    DownloadEngineManager.getInstance().reset(mode_type, null);
        DownloadEngineManager.getInstance().clearAll();

        DownloadEngineManager.getInstance().setStartPosition(0L);
	}

    public static HashMap<String, List<String>> getHeaders(int modeType) {
        // The engine's headers are copied into a new map, so the result is never null; an
        // exception is printed and yields an empty map.
        HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
        try {
            Map<String, List<String>> cache_headers  =DownloadEngineManager.getInstance().getHeaders(modeType);
            if (cache_headers != null && !cache_headers.isEmpty()) {
                headers.putAll(cache_headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * @param modType 下载方式
     */
    public static void syncCookies(Context context, String url, int modType) {
        // An empty or null url returns before the cookie managers are touched.
        if (TextUtils.isEmpty(url)) return;

        // The sync manager is created before use; this first sync flushes any pending cookie
        // changes before new ones are added.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.sync();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        HashMap<String, List<String>> headers = getHeaders(modType);
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) continue;

                // Header names are compared case-insensitively; each non-null value of a
                // set-cookie header is stored against the given url, and other headers are
                // skipped.
                if (key.equalsIgnoreCase("set-cookie")) {
                    List<String> cookies = entry.getValue();
                    if (cookies != null && !cookies.isEmpty()) {
                        for (String cookie: cookies) {
                            if (cookie != null) {
                                cookieManager.setCookie(url, cookie);
                            }
                        }
                    }
                }
            }
        }
        // Flushes the cookies set above to persistent storage.
        cookieSyncManager.sync();
    }

	public static void clearCache(int modeType) {
        DownloadEngineManager.getInstance().clearCache(modeType);
	}
}
