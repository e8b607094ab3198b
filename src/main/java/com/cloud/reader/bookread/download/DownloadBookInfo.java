/*
 * Book metadata for a download, carried between components as a Parcelable and persisted as a
 * line-based "info" file. writeToParcel packs some fields into a Bundle under string keys, and the
 * Parcel constructor reads them back by the same keys. localPath, downloadState, priority,
 * version, revision, imageUrl and chapterCount are not parcelled. saveToFile writes six lines: id,
 * name, last-read chapter index, site id, local path and download state. loadFromFile reads them
 * in that order, so the two methods must change together.
 */
package com.cloud.reader.bookread.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class DownloadBookInfo implements Parcelable {
	private String bookId = null;
	private String bookName = null;
	private String summary = null;
	private String size = null;
	private String type = null;
	private String downloadUrl = null;
	private String imageUrl = null;
	private String author = null;
	private String updateTime = null;
	private String cid = null;
	private String cname = null;
	private String siteId = null;
	private String siteName = null;
	private int revision = 0;
	private int version = 1;
	private boolean vip = false;
	private int priority = 5;

	/**
	 * Plain int whose meaning is left to callers; it is saved as the sixth line of the info file
	 * but not parcelled.
	 */
	private int downloadState;

	private String localPath = null;
	private int lastReadChapterIndex = 0;
	/**
	 * Only written by its setter; neither parcelled nor saved.
	 */
	private int chapterCount;

	public DownloadBookInfo() {
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getLastReadChapterIndex() {
		return lastReadChapterIndex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Values are keyed, not positional; a missing key reads back as null for strings, false
		// for booleans and 0 for ints.
		Bundle data = new Bundle();
		data.putString("name", this.bookName);
		data.putString("id", this.bookId);
		data.putString("summary", this.summary);
		data.putString("size", this.size);
		data.putString("type", this.type);

		data.putString("downloadURL", this.downloadUrl);
		data.putString("author", this.author);
		data.putString("updateTime", this.updateTime);
		data.putString("cid", this.cid);
		data.putString("cname", this.cname);
		data.putString("siteID", this.siteId);
		data.putString("siteName", this.siteName);
		data.putBoolean("isVip", this.vip);
		data.putInt("lastReadChapterIndex", this.lastReadChapterIndex);

		dest.writeBundle(data);
	}

	public static final Parcelable.Creator<DownloadBookInfo> CREATOR = new Parcelable.Creator<DownloadBookInfo>() {
		@Override
		public DownloadBookInfo createFromParcel(Parcel source) {
			DownloadBookInfo book = new DownloadBookInfo(source);

			return book;
		}

		@Override
		public DownloadBookInfo[] newArray(int size) {
			return new DownloadBookInfo[size];
		}
	};

	/**
	 * Fields absent from the Bundle keep their declared defaults, such as priority 5 and version
	 * 1.
	 */
	public DownloadBookInfo(Parcel in) {
		Bundle data = in.readBundle();

		this.bookName = data.getString("name");
		this.bookId = data.getString("id");
		this.summary = data.getString("summary");
		this.size = data.getString("size");
		this.type = data.getString("type");

		this.downloadUrl = data.getString("downloadURL");
		this.author = data.getString("author");
		this.updateTime = data.getString("updateTime");
		this.cid = data.getString("cid");
		this.cname = data.getString("cname");
		this.siteId = data.getString("siteID");
		this.siteName = data.getString("siteName");
		this.vip = data.getBoolean("isVip");
		this.lastReadChapterIndex = data.getInt("lastReadChapterIndex");
	}

	public void setLastReadChapterIndex(int lastReadChapterIndex) {
		this.lastReadChapterIndex = lastReadChapterIndex;
	}

	/**
	 * Number of chapters the catalog reported for the book.
	 */
	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}

	public static DownloadBookInfo loadFromFile(File file) {
		DownloadBookInfo info = null;
		// A missing file yields null without any read attempt.
		if (file.exists()) {
			info = new DownloadBookInfo();
			try {

				BufferedReader br = new BufferedReader(new FileReader(file));
				try {
					// Null strings are saved as the text "null", so they load back as that text
					// rather than as null.
					info.setBookId(br.readLine());
					info.setBookName(br.readLine());
					String lastReadChapterIndex = br.readLine();
					if (lastReadChapterIndex != null) {
						// Non-numeric text throws NumberFormatException, which the catch below
						// turns into a null result.
						info.setLastReadChapterIndex(Integer
								.valueOf(lastReadChapterIndex));
					}
					info.setSiteId(br.readLine());
					info.setLocalPath(br.readLine());
					String downloadState = br.readLine();
					if (downloadState != null) {
						info.setDownloadState(Integer.valueOf(downloadState));
					}

				} catch (Exception e) {
					e.printStackTrace();
					// The finally block still closes the reader before this return takes effect.
					return null;
				} finally {
					try {
						br.close();
					} catch (Exception e) {
						Logger.verbose(e);
					}
				}

			} catch (Exception e) {
				// Reached when the file cannot be opened; info then has a null id and name, so the
				// check below sets it to null.
				Logger.error(e);
			}
			// id or name is null
			if (info.getBookName() == null || info.getBookId() == null) {
				info = null;
			}
		}

		return info;
	}

	public static boolean saveToFile(String bookId, DownloadBookInfo info) {
		String dirName = "/download/" + bookId;
		// Prefers an existing primary path, then an existing secondary one; otherwise it builds
		// the path under the root dir.
		FileCheckResult fileCheckResult = PathUtil
				.checkFile(dirName, 0L);
		String filePath = null;
		if (fileCheckResult.existsInPrimary()) {
			filePath = fileCheckResult.getPrimaryPath();
		} else if (fileCheckResult.existsInSecondary()) {
			filePath = fileCheckResult.getSecondaryPath();
		} else {
			filePath = PathUtil.getRootDir() + dirName;

			File file = new File(filePath);
			if (!file.exists()) {
				// mkdir creates only the last level, so the write below fails if "/download" is
				// missing under the root dir.
				file.mkdir();
			}
		}

		// Illegal characters are stripped from the whole path, directory included, before "info"
		// is opened.
		filePath = AppUtils.stripIllegalChars(filePath + "/" + "info");
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(filePath));
			// Line order must match loadFromFile: id, name, chapter index, site id, local path,
			// state.
			bw.write(info.getBookId() + "\n");
			bw.write(info.getBookName() + "\n");
			bw.write(info.getLastReadChapterIndex() + "\n");

			bw.write(info.getSiteId() + "\n");
			bw.write(info.getLocalPath() + "\n");
			bw.write(info.getDownloadState() + "\n");
			bw.flush();
		} catch (Exception e) {
			Logger.error(e);
			// Any write failure returns false; the writer is still closed in finally.
			return false;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					Logger.verbose(e);
				}
			}
		}
		return true;
	}
}
