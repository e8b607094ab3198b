/*
 * Downloads a URL into a file, a byte array, a decoded string, an InputStream or a parsed XML
 * Document, sending the request method and body from the base class's getRequestMethod and
 * getData. Each start method builds a DownloadEngine, maps its connect, HTTP status, data,
 * complete and error events onto a ResultCallback, writes time-outs and retries to the shared
 * DownloadEngineManager and then starts the transfer. The blocking wrappers seed an ApiResult with
 * -90, let the callback write the outcome, and read it after waitForStatus. The caller's trailing
 * int is passed down unchanged: for file downloads a positive value becomes the read time-out,
 * while for byte, string, stream and XML downloads it becomes the retry count.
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
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Downloader that writes to a path from PathUtil.resolvePath. The last int of a request is the
 * receive time-out in milliseconds: a positive value overrides the default read time-out, and zero
 * or a negative value falls back to it. Unlike the cache variant, it never calls setStatus.
 */
public final class FileDownloader extends DownloadRequest {
	
	/**
	 * Passed to every HttpStatusListener and to DownloadEngineManager.startDownload.
	 */
	private Context context;
	
	protected FileDownloader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public ApiResult openRequest(String urlStr, String fileName, int localRetry) {
		// The request never overwrites, and localRetry becomes the receive time-out.
		return openRequestWithRetry(urlStr, fileName, false, localRetry);
	}

	@Override
	public ApiResult openRequestWithRetry(String urlStr, String fileName,
			boolean isOverWrite, int retryCount) {
		// retryCount is forwarded as is and ends up as tempCount in startFileDownload.
		return downloadToFileWithListener(urlStr, fileName, isOverWrite, retryCount, null);
	}
	
	public ApiResult downloadToFileWithListener(String urlStr, String filePath,
			boolean isOverWrite, int retryCount, final StartListener listener) {
		// -90 means "no outcome yet". On success the code becomes the callback's source, which is
		// 0, and the message is the collected text; on error the code becomes -9.
		final ApiResult result = new ApiResult(-90);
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
						result.setCode(source);
						result.setMessage(message);
					}

					@Override
					public void onError(int code, Exception e) {
						// Connect failures, 4xx/5xx responses and engine errors all collapse to
						// -9, and their own codes are dropped.
						result.setCode(-9);
					}
				}, retryCount);
		// The result is returned as soon as waitForStatus comes back, with no status reset around
		// the wait.
		waitForStatus(result, -90);
		return result;
	}
	
	/**
	 * Throws NullPointerException for a null or empty URL before logging or building the engine.
	 */
	public void startFileDownload(String urlStr, String filePath,
			boolean isOverWrite,
			final ResultCallback<Integer> callback, int tempCount) {
		final StringBuilder builder = new StringBuilder();
		if (TextUtils.isEmpty(urlStr)) {
			throw new NullPointerException("URL is null");
		}
		UrlLogger.logUrl(urlStr);
		// No parent directory is created here. The path is passed through stripIllegalChars, then
		// getFilePath.
		final String _filePath = PathUtil.resolvePath(AppUtils.stripIllegalChars(filePath));
		// Each call gets its own engine and builder, so overlapping requests do not share
		// collected text.
		final DownloadEngine downloadEngine = new DownloadEngine(super.getEngineLooper());
		downloadEngine.setConnectListener(new ConnectListener() {

			@Override
			public void onConnect(int sessionId, int connectStatus) {
				// Zero starts the callback with the session id; any other connect status becomes
				// the error code.
				if (connectStatus == 0) {
					if (callback != null) {
						callback.onStart(sessionId);
					}
				} else {
					Logger.debug("sessionId = " + sessionId + ", connectStatus = "
							+ connectStatus);
					if (callback != null) {
						callback.onError(connectStatus, null);
					}
				}
			}
		});

		downloadEngine.setHttpStatusListener(new HttpStatusListener(context, urlStr) {

			@Override
			public void onHttpStatus(int sessionId, int httpStatus) {
				// 2xx resumes the callback. 1xx and 3xx, or a 2xx with no callback, are only
				// logged. For example, 503 gives 5 and reports onError(-9), while 304 gives 3 and
				// is only logged.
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
				// The text gathered here becomes the message of a successful result.
				builder.append(data);
			}
		});
		downloadEngine.setCompleteListener(new CompleteListener() {

			@Override
			public void onComplete(int sessionId, int errorCode) {
				// Every completion is logged with its code. A zero code reports success with
				// source 0, and both outcomes then reset the engine and clear the session.
				Logger.debug("sessionId = " + sessionId + ", errorCode = "
						+ errorCode);
				if (callback != null) {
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
				// Unlike the complete handler, this one resets and clears the session only for a
				// nonzero code; an error event with code 0 does nothing at all.
				if (errorCode != 0) {
					if (callback != null) {
						callback.onError(errorCode, exception);
					}
					Logger.debug("sessionId = " + sessionId + ", errorCode = "
							+ errorCode);
					Logger.error(exception);
					reset();
					DownloadFactory.clearCache(sessionId);
				}
			}
		});
		// Progress is swallowed: neither the callback nor getProgressListener hears about bytes
		// read.
		downloadEngine.setProgressListener(new ProgressListener() {

			@Override
			public void onProgress(int sessionId, int byteReads) {
				
			}
		});
		// The connect time-out and retry count always come from the base class; only the read
		// time-out depends on tempCount.
		DownloadEngineManager.getInstance().setConnectTimeout(super.getConnectTimeout());
		// For example, 120000 waits two minutes for data, while 0 or -1 keeps the default.
		DownloadEngineManager.getInstance().setReadTimeout(tempCount > 0 ? tempCount : super.getReadTimeout());
		DownloadEngineManager.getInstance().setRetryCount(super.getDefaultRetryCount());
		// The request method, the body from getData and the resolved path all go to the engine, so
		// this variant can send more than a plain GET.
		DownloadEngineManager.getInstance().startDownload(urlStr, super.getRequestMethod(), getData(), _filePath, 
				getHeaders(), downloadEngine, context);
	}

	@Override
	public byte[] fetchBytes(String urlStr, int localRetry) {
		// localRetry travels down as the retry count of startByteDownload.
		return downloadBytesWithListener(urlStr, localRetry, null);
	}

	public byte[] downloadBytesWithListener(String urlStr, int retryCount,
			final StartListener listener) {
		final ByteResponse response = new ByteResponse();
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
				// The bytes are copied into this method's own ByteResponse before the code is set
				// to 0, so they are in place when the wait ends.
				response.setBytes(source.getBytes());
				result.setCode(0);
			}

			@Override
			public void onError(int code, Exception e) {
				result.setCode(-9);
			}
		}, retryCount);
		waitForStatus(result, -90);
		// After an error, response never gets bytes, so the return value is whatever a new
		// ByteResponse holds.
		return response.getBytes();
	}

	/**
	 * Here tempCount is a retry count, not a time-out: it is checked when the engine manager is
	 * configured below.
	 */
	public void startByteDownload(String urlStr, final ResultCallback<ByteResponse> callback,
			int tempCount) {
		if (TextUtils.isEmpty(urlStr)) {
			throw new NullPointerException("URL is null");
		}
		Logger.info("url: " + urlStr);
		UrlLogger.logUrl(urlStr);
		// The engine fills this object, and onSuccess receives the same instance along with the
		// text gathered from the data events.
		final ByteResponse byteResponse = new ByteResponse();
		final StringBuilder builder = new StringBuilder();
		final DownloadEngine downloadEngine = new DownloadEngine(super.getEngineLooper());
		downloadEngine.setConnectListener(new ConnectListener() {

			@Override
			public void onConnect(int sessionId, int connectStatus) {
				if (connectStatus == 0) {
					if (callback != null) {
						callback.onStart(sessionId);
					}
				} else {
					Logger.debug("sessionId = " + sessionId + ", connectStatus = "
							+ connectStatus);
					if (callback != null) {
						callback.onError(connectStatus, null);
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
				// This handler resets the engine for every error event but never clears the
				// session from DownloadFactory's cache, unlike the complete handler.
				reset();
			}
		});
		downloadEngine.setProgressListener(new ProgressListener() {

			@Override
			public void onProgress(int sessionId, int byteReads) {
				
			}
		});
		DownloadEngineManager.getInstance().setConnectTimeout(super.getConnectTimeout());
		DownloadEngineManager.getInstance().setReadTimeout(super.getReadTimeout());
		// A positive count wins, and zero or a negative count falls back to the default. For
		// example, 3 sets three retries, while -1 keeps getDefaultRetryCount.
		DownloadEngineManager.getInstance().setRetryCount(
				tempCount > 0 ? tempCount : super.getDefaultRetryCount());
		// The ByteResponse takes the place of a file path, so the body stays in memory and is sent
		// with the configured method and data.
		DownloadEngineManager.getInstance().startDownload(urlStr, super.getRequestMethod(), getData(), byteResponse,
				getHeaders(), downloadEngine, context);
	}

	@Override
	public String fetchString(String urlStr, int localRetry) {
		// localRetry is kept and used as the retry count; the text is decoded as UTF-8.
		return downloadStringWithCharset(urlStr, "UTF-8", localRetry);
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
				// A null source, meaning no bytes or a failed decode, still sets code 0, so both
				// that case and an error return an empty string.
				if (source != null) {
					builder.append(source);
				}
				result.setCode(0);
			}

			@Override
			public void onError(int code, Exception e) {
				result.setCode(-9);
			}
		}, retryCount);
		waitForStatus(result, -90);
		return builder.toString();
	}

	/**
	 * @param urlStr  下载的地址
	 * @param charset	字符集
	 * @param callback	回调
	 * @param retryCount
	 */
	public void startStringDownload(String urlStr, final String charset,
			final ResultCallback<String> callback, int retryCount) {
		// Only success and error reach callback through this adapter, and retryCount is passed on
		// to become the retry count of the byte download.
		startByteDownload(urlStr, new ResultCallback<ByteResponse>() {

			@Override
			public void onSuccess(ByteResponse source, String message) {
				String charsetStr = null;
				byte[] responseBytes = source.getBytes();
				if (responseBytes != null) {
					try {
						// An empty charset falls back to UTF-8. An unsupported name throws, the
						// exception is logged, and callback then gets a null string.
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

		}, retryCount);
	}

	@Override
	public InputStream fetchStream(String urlStr, int localRetry) {
		return openStreamWithListener(urlStr, localRetry, null);
	}

	public InputStream openStreamWithListener(String urlStr, int retryCount,
			final StartListener listener) {
		InputStream inputStream = null;
		// Returns null when no bytes arrived; otherwise the whole body is wrapped in memory and
		// buffered.
		byte[] newStream = downloadBytesWithListener(urlStr, retryCount, listener);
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
		InputStream inputStream = openStreamWithListener(urlStr, retryCount, listener);
		// parseXml receives null if the byte download produced nothing.
		document = parseXml(inputStream);
		
		return document;
	}

}
