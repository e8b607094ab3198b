/*
 * Carries one download's metadata across process boundaries and maps between numeric download
 * types, their localized labels and the storage folder for each type. parseType and
 * getLabelForType convert in opposite directions, and folderForType and buildFilePath turn a type
 * and file name into a path under a resolved directory. onDownloadFinished uses the type to pick
 * the follow-up: dispatching a stored gift action, installing an APK, or showing a toast.
 * readFromParcel and writeToParcel must keep the same field order, because the Parcel stores no
 * field names.
 */
package com.cloud.reader.download;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.NumberUtils;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;

import java.io.File;

/**
 * Parcelable download record that is also its own Binder. Some IDownloadData accessors use
 * differently named fields: getProgress uses size, getMimeType uses actionText, getEtag uses
 * thumbnail and getRetryCount uses order.
 */
public class DownloadTask extends Binder implements Parcelable, IDownloadData {
	/**
	 * These are defaults for the no-argument constructor; the Parcel constructor overwrites every
	 * field.
	 */
	private int sessionId = -1;
	private String link = "";
	private String byteCount = "";
	private String finalUrl = "";
	private String actionText = null;
	private int size = 0;
	private int state = -1;
	private int type;
	private String referer = "";
	private String name = "";
	private String thumbnail = null;
	private String localPath = "";
	private int installState = 0;
	private String byteOffset = "";
	private int order = 0;
	private int extraFlags = 0;
	private String extraData = null;

	public DownloadTask() {
	}

	/**
	 * Android uses this to rebuild a task from a Parcel on the receiving side; newArray only
	 * allocates an array of null slots.
	 */
	public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
		@Override
		public DownloadTask createFromParcel(android.os.Parcel source) {
			return new DownloadTask(source);
		}

		@Override
		public DownloadTask[] newArray(int size) {
			return new DownloadTask[size];
		}
	};

	/**
	 * Accepts either a string that NumberUtils.isNumeric reports as numeric, which is parsed
	 * directly, or one of the localized labels. An empty, null or unmatched label yields 0. For
	 * example, "12" gives 12 and the label_novel text gives 5.
	 */
	public static int parseType(String type) {
		int result = 0;
		if (!TextUtils.isEmpty(type)) {
			if (NumberUtils.isNumeric(type)) {
				result = Integer.valueOf(type);
			} else {
				// Each label is fetched from the current locale's resources, so a label stored in
				// another language does not match and falls through to 0.
				if (ApplicationInit.appContext
						.getString(R.string.label_novel).equals(type)) {
					result = 5;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_book).equals(type)) {
					result = 9;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_cartoon).equals(type)) {
					result = 10;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_magazine).equals(type)) {
					result = 7;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_software).equals(type)) {
					result = 1;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_ring).equals(type)) {
					result = 3;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_wallpaper).equals(type)) {
					result = 4;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_message).equals(type)) {
					result = 8;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_news).equals(type)) {
					result = 11;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_typeface).equals(type)) {
					result = 12;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_plugin).equals(type)) {
					result = 14;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_third_software).equals(type)) {
					result = 15;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_third_plug).equals(type)) {
					result = 16;
				} else if (ApplicationInit.appContext
						.getString(R.string.label_third_app_for_gift).equals(
								type)) {
					result = 18;
				}
			}
		}
		return result;
	}

	/**
	 * Reverses parseType for the labels it knows and also covers 13, which no label in parseType
	 * maps to. Any other value, including 0, 2, 6 and 17, gets label_other.
	 */
	public static String getLabelForType(int type) {
		String result = null;
		switch (type) {
		case 1:
			result = ApplicationInit.appContext
					.getString(R.string.label_software);
			break;
		case 3:
			result = ApplicationInit.appContext.getString(R.string.label_ring);
			break;
		case 4:
			result = ApplicationInit.appContext
					.getString(R.string.label_wallpaper);
			break;
		case 5:
			result = ApplicationInit.appContext.getString(R.string.label_novel);
			break;
		case 7:
			result = ApplicationInit.appContext
					.getString(R.string.label_magazine);
			break;
		case 8:
			result = ApplicationInit.appContext
					.getString(R.string.label_message);
			break;
		case 9:
			result = ApplicationInit.appContext.getString(R.string.label_book);
			break;
		case 10:
			result = ApplicationInit.appContext
					.getString(R.string.label_cartoon);
			break;
		case 11:
			result = ApplicationInit.appContext.getString(R.string.label_news);
			break;
		case 12:
			result = ApplicationInit.appContext
					.getString(R.string.label_typeface);
			break;
		case 13:
			result = ApplicationInit.appContext
					.getString(R.string.shakeshare_in_label);
			break;
		case 14:
			result = ApplicationInit.appContext.getString(R.string.label_plugin);
			break;
		case 15:
			result = ApplicationInit.appContext
					.getString(R.string.label_third_software);
			break;
		case 16:
			result = ApplicationInit.appContext
					.getString(R.string.label_third_plug);
			break;
		case 18:
			result = ApplicationInit.appContext
					.getString(R.string.label_third_app_for_gift);
			break;
		default:
			result = ApplicationInit.appContext
					.getString(R.string.label_other);
		}
		return result;
	}

	/**
	 * Type 0 uses the fixed folder "download". Other types use their localized label as the
	 * folder, so all unknown types share the label_other folder.
	 */
	public static String folderForType(int type) {
		return type == 0 ? "download" : DownloadTask.getLabelForType(type);
	}

	public static String buildFilePath(String fileName, int category) {
		// Types 13 and 17 are stored directly in the root folder
		String path = category == 13 || category == 17 ? File.separator : new StringBuilder()
				.append(folderForType(category)).append(File.separator)
				.toString();
		// The directory part goes through PathUtil.resolvePath with 20 * 1024 * 1024 (20,971,520),
		// and an empty file name is replaced by the current time in milliseconds. For example,
		// type 0 with name "a.apk" resolves "download/" and then appends "a.apk".
		return new StringBuffer()
				.append(PathUtil.resolvePath(path, 20 * 1024 * 1024))
				.append(TextUtils.isEmpty(fileName) ? System.currentTimeMillis()
						: fileName).toString();
	}

	/**
	 * The file name comes from getName and the folder from getType, so both must be set before
	 * the path is computed.
	 */
	public String getFilePath() {
		return buildFilePath(getName(), getType());
	}

	// Reacts to a finished download depending on its type
	public void onDownloadFinished() {
		// Nothing happens at all when getLocalPath is empty.
		final String path = this.getLocalPath();
		boolean isUrlNotNull = TextUtils.isEmpty(path) == false;
		if (isUrlNotNull) {
			File file;
			switch (this.getType()) {
			case 1:
				// For type 1, the gift action is looked up by getLink and dispatched only
				// when an activity is on the stack. The install check below runs either way.
				BaseActivity activity = ActivityStack.getInstance().peek();
				if (activity != null) {
					ActionDispatcher.create(activity).dispatch(
							queryAction(activity, getLink()), true);
				}
				// Installs when the install state is 1 or when the mime type equals the localized
				// "install immediately" label.
				if (getInstallState() == 1 || ApplicationInit.appContext.getString(R.string.label_install_immediately).equals(getMimeType())) {
					AppUtils.installApk(ApplicationInit.appContext, path);
				}
				break;
			// These types fall through to the same break, so a finished download of any of them
			// triggers no follow-up at all.
			case 5:
			case 7:
			case 9:
			case 10:
			case 12:
			case 13:

			case 14:
			case 16:

			case 18:
				break;
			case 15:
				// Unlike type 1, type 15 installs whenever the path names an existing regular
				// file, with no check of install state or mime type.
				file = new File(path);
				if (file.exists() && file.isFile()) {
					AppUtils.installApk(ApplicationInit.appContext,
							file.getAbsolutePath());
				}
				break;
			case 17:
				String title = this.getName();
				if (!TextUtils.isEmpty(title) && title.endsWith(".cro")) {
					// For "Story.cro" the split yields "Story". A name that is only ".cro" splits
					// into an empty array, so the length check keeps the title unchanged.
					String[] arr = title.split("\\.cro");
					if (arr != null && arr.length > 0) {
						title = arr[0];
					}
				}
				if (!TextUtils.isEmpty(title)) {
					// The toast is the separator_download_book format filled with the title,
					// followed by the addshelfbooksuccess text; without a title, only the latter
					// is shown.
					String msg = ApplicationInit.appContext.getString(
							R.string.separator_download_book, title)
							+ ApplicationInit.appContext
									.getString(R.string.addshelfbooksuccess);
					ToastUtil.showShort(msg);
				} else {
					ToastUtil.showResShort(R.string.addshelfbooksuccess);
				}
				break;
			// Unlisted types, including 0, 3, 4, 8 and 11, show a finished toast naming getName.
			default:
				ToastUtil.showFormatted(R.string.software_download_end,
						this.getName());
				break;
			}
		}
	}

	/**
	 * Opens a GiftDbHelper on the activity and returns the href stored for the link. Any exception
	 * is logged and leaves the empty string, which the caller then dispatches.
	 */
	private String queryAction(Activity activity, String link) {
		String result = "";
		try {
			GiftDbHelper helper = new GiftDbHelper(activity);
			helper.openDatabase();
			result = helper.queryGiftHref(link);
		} catch (Exception e) {
			Logger.error(e);
		}
		return result;
	}

	@Override
	public int getInstallState() {
		return this.installState;
	}

	@Override
	public void setInstallState(int installState) {
		this.installState = installState;
	}

	@Override
	public int getProgress() {
		return size;
	}

	@Override
	public void setProgress(int progress) {
		this.size = progress;
	}

	@Override
	public String getByteOffset() {
		return byteOffset;
	}

	@Override
	public void setByteOffset(String byteOffset) {
		this.byteOffset = byteOffset;
	}

	@Override
	public int getState() {
		return this.state;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String getLocalPath() {
		return this.localPath;
	}

	@Override
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public String getByteCount() {
		return this.byteCount;
	}

	@Override
	public void setByteCount(String byteCount) {
		this.byteCount = byteCount;
	}

	@Override
	public int getType() {
		return this.type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String getMimeType() {
		return this.actionText;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.actionText = mimeType;
	}

	@Override
	public String getReferer() {
		return referer;
	}

	@Override
	public void setReferer(String referer) {
		this.referer = referer;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getLink() {
		return this.link;
	}

	@Override
	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public String getFinalUrl() {
		return this.finalUrl;
	}

	@Override
	public void setFinalUrl(String finalUrl) {
		this.finalUrl = finalUrl;
	}

	@Override
	public final int getSessionId() {
		return this.sessionId;
	}

	@Override
	public final void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String getEtag() {
		return this.thumbnail;
	}

	@Override
	public void setEtag(String etag) {
		this.thumbnail = etag;
	}

	@Override
	public int getRetryCount() {
		return this.order;
	}

	@Override
	public void setRetryCount(int count) {
		this.order = count;
	}

	public int getExtraFlags() {
		return this.extraFlags;
	}

	public void setExtraFlags(int flags) {
		this.extraFlags = flags;
	}

	public String getExtraData() {
		return this.extraData;
	}

	public void setExtraData(String extra) {
		this.extraData = extra;
	}

	/**
	 * Used by CREATOR; every field comes from readFromParcel, so no constructor default survives.
	 */
	public DownloadTask(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The task is its own Binder, so it returns itself.
	 */
	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int describeContents() {
		// Zero reports that the written contents carry no file descriptors.
		return 0;
	}

	/**
	 * Reads 17 values in the same order writeToParcel writes them: two ints, eight strings, an
	 * int, a string, four ints and a final string. Adding a field means inserting it at the same
	 * position in both methods.
	 */
	public void readFromParcel(Parcel in) {
		sessionId = in.readInt();
		type = in.readInt();
		actionText = in.readString();
		thumbnail = in.readString();
		referer = in.readString();
		name = in.readString();
		byteCount = in.readString();
		link = in.readString();
		finalUrl = in.readString();
		localPath = in.readString();
		state = in.readInt();
		byteOffset = in.readString();
		size = in.readInt();
		installState = in.readInt();
		order = in.readInt();
		extraFlags = in.readInt();
		extraData = in.readString();
	}

	/**
	 * flags is ignored and every field is written unconditionally; null strings are encoded by
	 * writeString and come back as null from readString.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sessionId);
		dest.writeInt(type);
		dest.writeString(actionText);
		dest.writeString(thumbnail);
		dest.writeString(referer);
		dest.writeString(name);
		dest.writeString(byteCount);
		dest.writeString(link);
		dest.writeString(finalUrl);
		dest.writeString(localPath);
		dest.writeInt(state);
		dest.writeString(byteOffset);
		dest.writeInt(size);
		dest.writeInt(installState);
		dest.writeInt(order);
		dest.writeInt(extraFlags);
		dest.writeString(extraData);
	}

	/**
	 * For types 15 and 16, every digit run with an optional leading minus is removed, so
	 * "App-12v3" becomes "Appv". Other types return getName unchanged.
	 */
	public String getDisplayName() {
		String result = getName();
		// A null or empty name is returned as it is, whatever the type.
		if (!TextUtils.isEmpty(result)) {
			int type = getType();
			if (type == 15 || type == 16) {
				result = result.replaceAll("-?\\d+", "");
			}
		}
		return result;
	}
}
