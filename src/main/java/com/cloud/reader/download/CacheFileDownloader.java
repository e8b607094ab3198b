/*
 * Provides blocking downloads of a URL into a file, a byte array, a decoded string, an InputStream
 * or a parsed XML Document, all built on callback-driven start methods. Each start method creates
 * a DownloadEngine on the base class's looper, turns its connect, HTTP status, data, complete and
 * error events into ResultCallback calls, sets the base time-outs and retry count on the shared
 * DownloadEngineManager, and starts the transfer. The blocking wrappers seed an ApiResult with
 * -90, let their callback overwrite that code, and read the outcome once waitForStatus returns.
 * The string, stream and XML paths all go through startByteDownload, and no retry or count
 * argument reaches the engine here, so the base retry count is always used.
 */
package com.cloud.reader.download;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.net.ByteResponse;
import com.cloud.net.DownloadEngine;
import com.cloud.net.DownloadEngine.CompleteListener;
import com.cloud.net.DownloadEngine.ConnectListener;
import com.cloud.net.DownloadEngine.DataListener;
import com.cloud.net.DownloadEngine.ErrorListener;
import com.cloud.net.DownloadEngine.ProgressListener;
import com.cloud.net.DownloadEngineManager;
import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.download.DownloadFactory.DownloadRequest;
import com.cloud.reader.download.DownloadFactory.ResultCallback;
import com.cloud.reader.download.DownloadFactory.StartListener;
import com.cloud.reader.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;

public final class CacheFileDownloader extends DownloadRequest {
	
	/**
	 * Kept for the HttpStatusListener instances and for DownloadEngineManager.startDownload.
	 */
	private Context context;

	protected CacheFileDownloader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public ApiResult openRequest(String urlStr, String filePath, int localRequest) {
		// localRequest is dropped; this never overwrites, and -1 stands in for the retry argument.
		return openRequestWithRetry(urlStr, filePath, false, -1);
	}

	@Override
	public ApiResult openRequestWithRetry(String urlStr, String filePath,
			boolean isOverWrite, int retryCount) {
		return downloadToFileWithListener(urlStr, filePath, isOverWrite, retryCount, null);
	}
	
	public ApiResult downloadToFileWithListener(String urlStr, final String filePath,
			boolean isOverWrite, int retryCount, final StartListener listener) {
		// The code -90 means "no outcome yet"; waitForStatus gets the same -90, so the callbacks
		// below must replace it before the result is read.
		final ApiResult result = new ApiResult(-90);
		setStatus(0);
		// retryCount is not passed on, and -1 goes in its place.
		startFileDownload(urlStr, filePath, isOverWrite,
				new ResultCallback<Integer>() {
					@Override
					public void onStart(int sessionId) {
						super.onStart(sessionId);
						if (listener != null) {
							listener.onStart(sessionId);
						}
					}

					@Override
					public void onSuccess(Integer source, String message) {
						// The complete listener always sends 0 as the source, so a finished
						// download leaves code 0, and the message holds the text that the data
						// listener collected.
						result.setCode(source);
						result.setMessage(message);
					}

					@Override
					public void onError(int code, Exception e) {
						// Connect failures, 4xx/5xx statuses and engine errors all end up here as
						// -9, and the original code and exception are dropped.
						result.setCode(-9);
					}
				}, -1);
		// Status is set to 0 both before the start and after the wait, so the next request on this
		// object begins from the same state.
		waitForStatus(result, -90);
		setStatus(0);
		return result;
	}
	
	/**
	 * tempCount is not read. A null or empty URL throws NullPointerException before any engine or
	 * listener is created.
	 */
	public void startFileDownload(String urlStr, final String filePath,
			boolean isOverWrite,
			final ResultCallback<Integer> callback, int tempCount) {
		final StringBuilder builder = new StringBuilder();
		if (TextUtils.isEmpty(urlStr)) {
			throw new NullPointerException("URL is null");
		}
		// filePath goes through AppUtils.stripIllegalChars first. The size argument is 20L * 1024 * 1024
		// = 20,971,520.
		String path = PathUtil.resolvePath(AppUtils.stripIllegalChars(filePath), 20L * 1024 * 1024);
		File file = new File(path);
		// Creates any missing parent directories of the resolved path so the engine has a folder
		// to write into; an existing file skips this.
		if (file != null && !file.exists()) {
			file.getParentFile().mkdirs();
		}
		Logger.info("url: " + urlStr);
		Logger.info("FilePath: " + filePath);
		Logger.info("isOverWrite " + isOverWrite);
		UrlLogger.logUrl(urlStr);
		// Each request gets a fresh engine, so listeners and the collected text never mix between
		// downloads.
		final DownloadEngine downloadEngine = new DownloadEngine(
				super.getEngineLooper());
		downloadEngine.setConnectListener(new ConnectListener() {

			@Override
			public void onConnect(int sessionId, int connectState) {
				// A connect state of 0 starts the callback with the session id; any other state is
				// passed to onError as the error code.
				if (connectState == 0) {
					if (callback != null) {
						callback.onStart(sessionId);
					}
				} else {
					Logger.debug("sessionId = " + sessionId + ", connectStatus = "
							+ connectState);
					if (callback != null) {
						callback.onError(connectState, null);
					}
				}
			}
		});

		downloadEngine.setHttpStatusListener(new HttpStatusListener(context, urlStr) {

			@Override
			public void onHttpStatus(int sessionId, int httpStatus) {
				Logger.debug("sessionId=" + sessionId + ",httpStatus=" + httpStatus);
				// A 2xx status resumes the callback. 1xx and 3xx, or a 2xx with no callback, are
				// only logged. For example, 404 gives 404 / 100 = 4 and reports onError(-9), while
				// 301 gives 3 and is only logged.
				if (httpStatus >= 200 && httpStatus < 300 && callback != null) {
					callback.onResume(httpStatus);
				} else if (httpStatus / 100 != 4 && httpStatus / 100 != 5) {
					Logger.debug("sessionId = " + sessionId + ", httpStatus = "
							+ httpStatus);
				} else if (callback != null) {
					callback.onError(-9, null);
				}
			}
		});

		downloadEngine.setDataListener(new DataListener() {
			@Override
			public void onData(int sessionId, String data) {
				// Text chunks build up here and become the message handed to onSuccess.
				builder.append(data);
			}
		});

		downloadEngine.setCompleteListener(new CompleteListener() {
			@Override
			public void onComplete(int sessionId, int errorCode) {
				if (callback != null) {
					// Zero means a clean finish; any other code goes to onError. reset and
					// clearCache run either way.
					if (errorCode == 0) {
						callback.onSuccess(0, builder.toString());
					} else {
						callback.onError(errorCode, null);
					}
				}
				reset();
				DownloadFactory.clearCache(sessionId);
			}
		});
		downloadEngine.setErrorListener(new ErrorListener() {

			@Override
			public void onError(int sessionId, int errorCode, Exception exception) {
				// An errorCode of 0 is not reported or logged, but the engine is still reset and
				// its session cleared from the cache.
				if (errorCode != 0) {
					if (callback != null) {
						callback.onError(errorCode, exception);
					}
					Logger.debug("sessionId = " + sessionId + ", errorCode = "
							+ errorCode);
					Logger.error(exception);
				}
				reset();
				DownloadFactory.clearCache(sessionId);
			}
		});
		// Each progress event goes both to callback.onFinish and to the listener from
		// getProgressListener, when they are set.
		final DownloadFactory.ProgressListener progressListener = getProgressListener();
		downloadEngine.setProgressListener(new ProgressListener() {

			@Override
			public void onProgress(int sessionId, int byteReads) {
				if (callback != null) {
					callback.onFinish(byteReads);
				}
				if (progressListener != null) {
					progressListener.onProgress(byteReads);
				}
			}
		});
		// These settings sit on the instance that getInstance returns, so they are written just
		// before startDownload to make sure this request uses the base values.
		DownloadEngineManager.getInstance().setConnectTimeout(super.getConnectTimeout());
		DownloadEngineManager.getInstance().setReadTimeout(super.getReadTimeout());
		DownloadEngineManager.getInstance().setRetryCount(
				super.getDefaultRetryCount());
		// The resolved path is used here, not the filePath given by the caller.
		DownloadEngineManager.getInstance().startDownload(urlStr, path, isOverWrite,
				getHeaders(), downloadEngine, context);
	}

	@Override
	public byte[] fetchBytes(String urlStr, int localRetry) {
		// localRetry is not used past this point; downloadBytesWithListener passes -1.
		return downloadBytesWithListener(urlStr, localRetry, null);
	}

	public byte[] downloadBytesWithListener(String urlStr, int retryCount,
			final StartListener listener) {
		final ByteResponse response = new ByteResponse();
		// Same -90 sentinel as the file path. On success the code becomes 0, and on error it
		// becomes -9.
		final ApiResult result = new ApiResult(-90);
		startByteDownload(urlStr, new ResultCallback<ByteResponse>() {
			@Override
			public void onStart(int sessionId) {
				super.onStart(sessionId);
				if (listener != null) {
					listener.onStart(sessionId);
				}
			}

			@Override
			public void onSuccess(ByteResponse source, String message) {
				// The bytes are copied into this method's own ByteResponse, so they are kept after
				// the engine's buffer is reset.
				response.setBytes(source.getBytes());
				result.setCode(0);
			}

			@Override
			public void onError(int code, Exception e) {
				result.setCode(-9);
			}
		}, -1);
		waitForStatus(result, -90);
		// After an error, response never receives bytes, so the return value is whatever a fresh
		// ByteResponse holds.
		return response.getBytes();
	}

	/**
	 * The engine fills byteResponse, and that same object is what onSuccess receives, together
	 * with the text gathered from the data events.
	 */
	public void startByteDownload(String urlStr, final ResultCallback<ByteResponse> callback,
			int tempCount) {
		if (TextUtils.isEmpty(urlStr)) {
			throw new NullPointerException("URL is null");
		}
		Logger.info("url: " + urlStr);
		UrlLogger.logUrl(urlStr);
		final ByteResponse byteResponse = new ByteResponse();
		final StringBuilder builder = new StringBuilder();
		final DownloadEngine downloadEngine = new DownloadEngine(
				super.getEngineLooper());
		downloadEngine.setConnectListener(new ConnectListener() {

			@Override
			public void onConnect(int sessionId, int connectState) {
				if (connectState == 0) {
					if (callback != null) {
						callback.onStart(sessionId);
					}
				} else {
					Logger.debug("sessionId = " + sessionId + ", connectStatus = "
							+ connectState);
					if (callback != null) {
						callback.onError(connectState, null);
					}
				}
			}
		});

		downloadEngine.setHttpStatusListener(new HttpStatusListener(context, urlStr) {

			@Override
			public void onHttpStatus(int sessionId, int httpStatus) {
				if (httpStatus >= 200 && httpStatus < 300 && callback != null) {
					callback.onResume(httpStatus);
				} else if (httpStatus / 100 != 4 && httpStatus / 100 != 5) {
					Logger.debug("sessionId = " + sessionId + ", httpStatus = "
							+ httpStatus);
				} else if (callback != null) {
					callback.onError(-9, null);
				}
			}
		});

		downloadEngine.setDataListener(new DataListener() {
			@Override
			public void onData(int sessionId, String data) {
				builder.append(data);
			}
		});

		downloadEngine.setCompleteListener(new CompleteListener() {
			@Override
			public void onComplete(int sessionId, int errorCode) {
				if (callback != null) {
					if (errorCode == 0) {
						callback.onSuccess(byteResponse,
								builder.toString());
					} else {
						callback.onError(errorCode, null);
					}
				}
				reset();
				DownloadFactory.clearCache(sessionId);
			}
		});
		downloadEngine.setErrorListener(new ErrorListener() {

			@Override
			public void onError(int sessionId, int errorCode, Exception exception) {
				if (errorCode != 0) {
					if (callback != null) {
						callback.onError(errorCode, exception);
					}
					Logger.debug("sessionId = " + sessionId + ", errorCode = "
							+ errorCode);
					Logger.error(exception);
				}
				reset();
				// As in the complete handler, every error event resets the engine and clears the
				// session, including one with code 0.
				DownloadFactory.clearCache(sessionId);
			}
		});
		DownloadEngineManager.getInstance().setConnectTimeout(super.getConnectTimeout());
		DownloadEngineManager.getInstance().setReadTimeout(super.getReadTimeout());
		DownloadEngineManager.getInstance().setRetryCount(
				super.getDefaultRetryCount());
		// Here the engine gets the ByteResponse instead of a file path, so the body stays in
		// memory.
		DownloadEngineManager.getInstance().startDownload(urlStr, byteResponse,
				getHeaders(), downloadEngine, context);
	}

	@Override
	public String fetchString(String urlStr, int localRetry) {
		// localRetry is ignored. The text is decoded as UTF-8 and -1 is passed on.
		return downloadStringWithCharset(urlStr, "UTF-8", -1);
	}

	public String downloadStringWithCharset(String urlStr,
			final String charset, int retryCount) {
		return downloadStringWithListener(urlStr, charset, retryCount, null);
	}

	public String downloadStringWithListener(String urlStr,
			final String charset, int retryCount, final StartListener listener) {
		final StringBuilder builder = new StringBuilder();
		final ApiResult result = new ApiResult(-90);
		startStringDownload(urlStr, charset, new ResultCallback<String>() {

			@Override
			public void onStart(int sessionId) {
				super.onStart(sessionId);
				if (listener != null) {
					listener.onStart(sessionId);
				}
			}

			@Override
			public void onSuccess(String source, String message) {
				// A null source, meaning no bytes or a failed decode, leaves the builder empty but
				// still sets code 0, so the method returns an empty string both then and after an
				// error.
				if (source != null) {
					builder.append(source);
				}
				result.setCode(0);
			}

			@Override
			public void onError(int code, Exception e) {
				result.setCode(-9);
			}
		}, -1);
		waitForStatus(result, -90);
		return builder.toString();
	}

	public void startStringDownload(String urlStr, final String charset,
			final ResultCallback<String> callback, int tempCount) {
		// This adapter sends only success and error on to callback; the adapter's own base
		// ResultCallback handles onStart and onResume.
		startByteDownload(urlStr, new ResultCallback<ByteResponse>() {

			@Override
			public void onSuccess(ByteResponse source, String message) {
				String charsetStr = null;
				byte[] responseBytes = source.getBytes();
				if (responseBytes != null) {
					try {
						// An empty charset falls back to UTF-8. A charset the platform rejects
						// throws, and the exception is logged, so callback then gets a null
						// string.
						charsetStr = new String(responseBytes,
								TextUtils.isEmpty(charset) ? "UTF-8" : charset);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
				if (callback != null) {
					callback.onSuccess(charsetStr, message);
				}
			}

			@Override
			public void onError(int code, Exception e) {
				if (callback != null) {
					callback.onError(code, e);
				}
			}

		}, -1);
	}

	@Override
	public InputStream fetchStream(String urlStr, int localRetry) {
		return openStreamWithListener(urlStr, localRetry, null);
	}

	public InputStream openStreamWithListener(String urlStr, int retryCount,
			final StartListener listener) {
		InputStream inputStream = null;
		// retryCount is not passed on, and -1 is used. No bytes means a null stream is returned.
		byte[] newStream = downloadBytesWithListener(urlStr, -1, listener);
		if (newStream != null) {
			inputStream = new BufferedInputStream(new ByteArrayInputStream(
					newStream));
		}
		return inputStream;
	}

	@Override
	public Document fetchXml(String urlStr, int localRetry) {
		return parseDocumentWithListener(urlStr, localRetry, null);
	}

	public Document parseDocumentWithListener(String urlStr, int retryCount,
			final StartListener listener) {
		Document document = null;
		InputStream inputStream = openStreamWithListener(urlStr, -1, listener);
		// parseXml receives null when the byte download produced nothing.
		document = parseXml(inputStream);
		return document;
	}

}
