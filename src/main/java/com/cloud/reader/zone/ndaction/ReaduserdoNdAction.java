/*
 * Carries out user actions on a book, such as comment, reward, ticket, chapter list or share,
 * chosen by the readuserdo_type parameter. runWithoutView rejects a missing or non-integer type
 * with -1. Chapter, batch, gift, PYH and search-filter actions are dispatched at once, while every
 * other type waits for LoginGate's session callback. dispatch maps each type to an activity intent
 * or share menu, and types it does not list do nothing. Chapter actions also read the last chapter
 * index from the history database.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.logging.Logger;
import com.cloud.reader.bookread.text.CommentActivity;
import com.cloud.reader.bookread.text.ReWardActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.text.TicketActivity;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.share.SharePopupMenu;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.cloud.reader.zone.novelzone.TROChapterActivity;
import com.toutiao.reader.R;
import com.obnoren.util.AppInfoUtils;
import com.obnoren.protocol.binary.NdDataConst.FrameUserDoType;
import com.obnoren.sns.ShareContent;

/**
 * 书籍，用户可以操作相关，如进入评论，打赏，翻阅电子书功能
 * 
 */
public class ReaduserdoNdAction extends BaseNdAction {

	@Override
	protected int runWithView(WebView view, ActionRequest entity) {
		// The WebView is not used, and fromWebView is passed as false.
		return runWithoutView(entity, false);
	}

	@Override
	public int runWithoutView(final ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);

		final Activity activity = getActivity();

		String type = entity.getExtendParameter("readuserdo_type");
		// The type is converted before validation, so this conversion also sees empty or
		// non-numeric input.
		final FrameUserDoType frameType = FrameUserDoType.toFrameUserDoType(type);

		if (TextUtils.isEmpty(type))
			return -1;
		// The value is parsed only as a check and then discarded; for example, "abc" makes the
		// method return -1.
		try {
			Integer.valueOf(type);
		} catch (Exception e) {
			Logger.debug(e);
			return -1;
		}
		// these types are dispatched directly, all others go through login first
		boolean skipLogin = frameType == FrameUserDoType.CHAPTER || frameType == FrameUserDoType.BATCH
				|| frameType == FrameUserDoType.SEND_GIFT || frameType == FrameUserDoType.PYH
				|| frameType == FrameUserDoType.SEARCH_FILTER;
		// Dispatch happens right away here. On the login path it happens later, inside the
		// callback, while this method has already returned 0.
		if (skipLogin) {
			dispatch(activity, entity, frameType);
		} else {
			LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
				@Override
				public void onSessionReady() {
					dispatch(activity, entity, frameType);
				}
			});
		}
		return 0;
	}

	private void dispatch(Activity activity, ActionRequest entity, FrameUserDoType frameType) {
		switch (frameType) {
		case REPLY_CHAT_WEIBO:
		case COMMENT:
		case REVERT_COMMENT:
		case PYH_COMMENT:
		case REVERT_REVERT: {
			String url = entity.getExtendParameter("readuserdo_url");
			// The base URL comes from readuserdo_url, and optional query parameters are appended
			// to it.
			StringBuilder builder = new StringBuilder(url);
			String commentId = entity.getExtendParameter("comment_id");
			String toUserId = entity.getExtendParameter("to_user_id");

			// For example, the URL "u?x=1" with comment id 7 and target user 9 becomes
			// "u?x=1&commentid=7&touserid=9". A parameter that is empty is left out.
			if (!TextUtils.isEmpty(commentId)) {
				builder.append("&commentid=");
				builder.append(commentId);
			}
			if (!TextUtils.isEmpty(toUserId)) {
				builder.append("&touserid=");
				builder.append(toUserId);
			}
			Intent intent = new Intent(activity, CommentActivity.class);
			intent.putExtra("event_action_comment", entity.getExtendParameter("event_action_comment"));
			intent.putExtra("ndAction_url", builder.toString());
			intent.putExtra("to_user_name", entity.getExtendParameter("to_user_name"));
			activity.startActivity(intent);
			break;
		}
		case REWARD:
		case PYH_REWARD:
		case REWARD_COMMENT: {
			Intent intent = new Intent(activity, ReWardActivity.class);
			intent.putExtra("event_action_comment", entity.getExtendParameter("event_action_comment"));
			intent.putExtra("ndAction_url", entity.getExtendParameter("readuserdo_url"));
			activity.startActivity(intent);
			break;
		}
		case TICKET: {
			Intent intent = new Intent(activity, TicketActivity.class);
			intent.putExtra("event_action_comment", entity.getExtendParameter("event_action_comment"));
			intent.putExtra("ndAction_url", entity.getExtendParameter("readuserdo_url"));
			String bookId = entity.getExtendParameter("data_bookid");
			// data_bookid is preferred, and id is used when it is empty.
			bookId = TextUtils.isEmpty(bookId) ? entity.getExtendParameter("id") : bookId;
			intent.putExtra("bookId", bookId);
			String resType = entity.getExtendParameter("data_restype");
			// data_restype is preferred, and oldpandarestype is used when it is empty.
			resType = TextUtils.isEmpty(resType) ? entity.getExtendParameter("oldpandarestype") : resType;
			intent.putExtra("resType", resType);
			activity.startActivity(intent);
			break;
		}
		case CHAPTER: {
			// CHAPTER opens ROChapterActivity, while BATCH below opens TROChapterActivity with the
			// content menu flag set.
			openChapter(entity, false);
			break;
		}
		case BATCH: {
			openChapter(entity, true);
			break;
		}
		case SHARE: {
			String url = entity.getExtendParameter("readuserdo_url");
			String title = entity.getExtendParameter("data_title");
			String img = entity.getExtendParameter("data_img");
			String bookId = entity.getExtendParameter("data_bookid");
			String resType = entity.getExtendParameter("data_restype");
			ShareContent entry = new ShareContent();
			entry.setTitle(title);
			entry.setBookId(bookId);
			// A missing or non-numeric data_restype leaves the type unset, as in ShareNdAction.
			if (!TextUtils.isEmpty(resType) && TextUtils.isDigitsOnly(resType)) {
				entry.setRestype(Integer.valueOf(resType));
			}
			entry.setUrl(url);
			// The share text is formatted from the app name, the title and the URL.
			entry.setContent(activity.getResources().getString(R.string.share_content,
					AppInfoUtils.getAppName(getActivity()), title, url));
			entry.setCoverUrl(img);
			SharePopupMenu.share(getActivity(), entry);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Builds the chapter screen intent from the request and the saved reading position. Any
	 * exception is logged and the screen is not opened.
	 */
	private void openChapter(ActionRequest entity, boolean showContentListMenu) {
		try {
			String url = entity.getExtendParameter("readuserdo_url");
			Intent intent = new Intent(getActivity(), showContentListMenu ? TROChapterActivity.class
					: ROChapterActivity.class);
			String bookname = entity.getExtendParameter("name");
			String bookId = entity.getExtendParameter("bookid");
			String siteId = entity.getExtendParameter("siteid");
			String restype = entity.getExtendParameter("restype");
			int value = 0;
			// Returns 0 when there is no history row or the query fails.
			value = getChapterIndex(bookId, siteId);
			ChapterPageLoader loader = buildChapter(url, bookname, bookId, siteId, value, restype);
			Bundle b = new Bundle();
			b.putInt("chapterIndex", value);
			b.putString("siteid", siteId);
			b.putString("bookid", bookId);
			b.putString("restype", restype);
			b.putString("chaptersurl", loader.getUrl());
			b.putString("bookname", loader.getSiteId());
			b.putInt("siteFlag", 1);
			// Tells the chapter screen whether the request came from inside the text viewer.
			b.putString("from", getActivity() instanceof TextViewerActivity ? "TextViewer" : "readuserdo");
			// Passes the original URL in its readonline form; see rewriteUrl.
			b.putString("key_primeval_url", rewriteUrl(entity.getPrimevalUrl()));
			intent.putExtras(b);
			intent.putExtra("markBookId", bookId);
			intent.putExtra("chapterIndex", value);
			intent.putExtra("is_read_online", true);
			intent.putExtra("show_Content_Menu", showContentListMenu);
			getActivity().startActivity(intent);

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Replaces the first "readuserdo" with "readonline" and cuts everything from the last comma,
	 * closing with ")". For example, "a:readuserdo(x,1)" becomes "a:readonline(x)". A URL without
	 * "readuserdo" is returned unchanged.
	 */
	private String rewriteUrl(String oldUrl) {
		String url = oldUrl;
		if (oldUrl.indexOf("readuserdo") != -1) {
			url = oldUrl.replaceFirst("readuserdo", "readonline");
			int index = url.lastIndexOf(',');
			if (index != -1) {
				url = url.substring(0, index) + ")";
			}

		}
		return url;
	}

	/**
	 * Creates the loader and sets its starting index to the saved chapter. It is protected, so
	 * subclasses can replace it.
	 */
	protected ChapterPageLoader buildChapter(String url, String bookName, String bookId, String siteId, int chapterIndex,
			String restype) {
		ChapterPageLoader chapterInfo = ChapterPageLoader.create(bookId, url, siteId, bookName);
		chapterInfo.setCurrentIndex(chapterIndex);
		return chapterInfo;
	}

	/**
	 * Reads column 9 of the first history row of type 0 for the book and site. Both the cursor and
	 * the database are closed in finally, even after an error.
	 */
	private int getChapterIndex(String bookId, String siteId) {
		int chapterIndex = 0;
		HistoryDatabase db = null;
		Cursor cursor = null;
		try {
			db = new HistoryDatabase();
			db.openDatabase();
			cursor = db.queryHistoryByType(bookId, siteId, 0);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				chapterIndex = cursor.getInt(9);
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chapterIndex;
	}

}
