package com.cloud.reader.download;

import android.app.Activity;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.data.ChapterInfo2;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.PayHandler;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.net.URLEncoder;

/**
 * Brings one chapter of a loaded catalog page onto disk: a chapter already downloaded is used as
 * it is, a free chapter is fetched from the catalog's base URL, and a charged one only when the
 * purchase query grants its download URL. Zip chapters are unpacked next to the zip.
 */
public class ChapterContentLoader {

	private final int resType;

	public ChapterContentLoader(int resType) {
		this.resType = resType;
	}

	/**
	 * Runs on the caller's thread (network and disk). The activity may be null (prefetch); then no
	 * dialog is offered. With allowDialog, a charged chapter not bought yet first comes back with
	 * status 1 and a confirm dialog builder; the caller adds the buttons and loads again without
	 * the dialog.
	 */
	public ChapterInfo2 loadChapter(Activity activity, ReaderCallback callback,
			ChapterCache cache, ChapterItem[] pages, int index, boolean allowDialog) {
		ChapterInfo2 info = new ChapterInfo2();
		info.setChapterIndex(index);
		ChapterItem item = findItem(pages, index);
		if (item == null) {
			return info;
		}
		info.setChapterName(item.getChapterName());

		String localFile = ChapterPageLoader.getLocalPath(item);
		if (localFile != null) {
			info.setFilePath(PathUtil.resolvePath(localFile));
			info.setStatus(6);
			return info;
		}

		String fullName = buildLocalPath(item);
		OrderInfo order = cache.buildRequest(item, fullName, resType, false);
		String downloadUrl;
		if (order.getState() == 1) {
			downloadUrl = buildFreeUrl(cache, item);
			if (downloadUrl == null) {
				return info;
			}
		} else {
			if (allowDialog && activity != null
					&& !PurchaseHelper.isChapterPurchased(item.getBookId(), item.getSiteId(), resType, item)) {
				CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
				builder.setTitle(item.getChapterName());
				builder.setMessage(PayHandler.buildPayMessage(activity, null,
						Integer.toString(item.getChapterPrice()), null, null));
				info.setDialogBuilder(builder);
				info.setStatus(1);
				return info;
			}
			ApiResult result = PurchaseHelper.queryPurchase(PayUrlBuilder.getPayUrl(order), true);
			if (result == null || result.getCode() != 5) {
				info.setStatus(toFailureStatus(result));
				return info;
			}
			downloadUrl = result.getDownloadUrl();
			if (!fullName.endsWith(".zip") && !fullName.endsWith(".gif")) {
				// A bought chapter always arrives as a zip.
				fullName = fullName.substring(0, fullName.length()
						- (TextUtils.isEmpty(item.getFileEnding()) ? 0 : item.getFileEnding().length())) + ".zip";
			}
		}
		info.setUrl(downloadUrl);

		ApiResult result = LoaderFacade.loadContent(item, downloadUrl, fullName);
		if (result == null || result.getCode() != 0) {
			new File(PathUtil.resolvePath(fullName)).delete();
			info.setStatus(14);
			return info;
		}
		if (fullName.endsWith(".zip")) {
			String unpacked = ChapterPageLoader.decompressZip(fullName, item.getChapterName());
			if (TextUtils.isEmpty(unpacked)) {
				Logger.error("Unpack chapter fail: " + fullName);
				return info;
			}
		}
		localFile = ChapterPageLoader.getLocalPath(item);
		if (localFile != null) {
			info.setFilePath(PathUtil.resolvePath(localFile));
			info.setStatus(6);
		}
		return info;
	}

	private static ChapterItem findItem(ChapterItem[] pages, int index) {
		if (pages != null) {
			for (ChapterItem item : pages) {
				if (item != null && item.getChapterIndex() == index) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The same place ChapterPageLoader.getLocalPath looks: download/<book name or id>/<chapter>.
	 */
	private static String buildLocalPath(ChapterItem item) {
		String bookName = item.getBookName();
		String name = item.getChapterName();
		if (!name.endsWith(".gif")) {
			name = name + item.getFileEnding();
		}
		return "/download/" + AppUtils.stripIllegalChars(TextUtils.isEmpty(bookName) ? item.getBookId() : bookName)
				+ File.separator + name;
	}

	/**
	 * Catalog base URL followed by the chapter's own URL, encoded for a URL path; null without a
	 * base URL.
	 */
	private static String buildFreeUrl(ChapterCache cache, ChapterItem item) {
		String base = cache.getBaseUrl();
		if (TextUtils.isEmpty(base)) {
			return null;
		}
		String screen = "";
		if (!TextUtils.isEmpty(item.getDownloadUrl())) {
			screen = URLEncoder.encode(item.getDownloadUrl()).replace("+", "%20");
		}
		return base + screen;
	}

	/**
	 * -11 (no answer) is a network error; a purchase query answered "not logged in" (result code
	 * 4) asks for login; anything else means the chapter is not paid.
	 */
	private static int toFailureStatus(ApiResult result) {
		if (result == null || result.getCode() == -11) {
			return 14;
		}
		if ("4".equals(result.getResultCode())) {
			return 13;
		}
		return 16;
	}
}
