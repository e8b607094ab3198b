package com.cloud.reader.download;

import android.os.IBinder;
import android.os.IInterface;

/**
 * A download record handed to DownloadServiceInterface.registerListener as a binder. DownloadTask
 * is the only implementation and is its own binder, so the record only travels within the process.
 */
public interface IDownloadData extends IInterface {

	public static final class Stub {
		private Stub() {
		}

		/**
		 * Returns the record itself for a local binder that is one, null otherwise (a null binder,
		 * or a binder of another process, whose record cannot be read back here).
		 */
		public static IDownloadData asInterface(IBinder obj) {
			if (obj instanceof IDownloadData) {
				return (IDownloadData) obj;
			}
			return null;
		}
	}

	int getInstallState();

	void setInstallState(int installState);

	int getProgress();

	void setProgress(int progress);

	String getByteOffset();

	void setByteOffset(String byteOffset);

	int getState();

	void setState(int state);

	String getLocalPath();

	void setLocalPath(String localPath);

	String getByteCount();

	void setByteCount(String byteCount);

	int getType();

	void setType(int type);

	String getMimeType();

	void setMimeType(String mimeType);

	String getReferer();

	void setReferer(String referer);

	String getName();

	void setName(String name);

	String getLink();

	void setLink(String link);

	String getFinalUrl();

	void setFinalUrl(String finalUrl);

	int getSessionId();

	void setSessionId(int sessionId);

	String getEtag();

	void setEtag(String etag);

	int getRetryCount();

	void setRetryCount(int count);
}
