/*
 * Follows links served by the test server through the app's screens. The store notice opens in the
 * in-app browser, and its HTML is fetched directly to find an "ndaction:http" link. Handing that
 * link to the WebViewClient brings up a dialog whose positive button opens a book page, and the
 * book is identified by the 《name》 in the dialog text. On that page the test taps read,
 * add-to-shelf and monthly ticket, and checks the started reader intent, a service binding and the
 * ticket screen. Finally it dispatches a share action directly and waits for the share chooser.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.toutiao.reader.R;
import com.cloud.reader.Screens;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.view.WebGroup;
import com.cloud.reader.download.DownloadManagerService;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.toutiao.reader.launcher.Launcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UrlActionsTest extends ScreenTest {
	@Test
	public void theLinksOfTheServersPagesReachTheirScreensAndWork() throws Exception {
		// a plain link opens the store's notice in the browser; its "ndaction:" web link goes through "__dynamic"
		Activity main = start(1);
		tap(main, "书城公告");
		Activity browser = next(main);
		WebView web = ((WebGroup) browser.findViewById(R.id.shop_webview)).getWebView();
		String notice = shadowOf(web).getLastLoadedUrl();
		String html;
		// The notice's HTML is read straight from the URL the WebView was given, so that the link
		// inside it can be found.
		try (java.io.InputStream in = new URL(notice).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"(ndaction:http[^\"]+)\"").matcher(html);
		assertTrue(html, link.find());
		// True means the client handles the ndaction link itself instead of letting the WebView
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = Launcher.texts(pick.getWindow().getDecorView());
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity page = next(browser);
		Data.Book book = null;
		// Each book whose name appears between 《 and 》 in the dialog replaces the earlier pick, so
		// the last match in list order wins.
		for (Data.Book each : server.data.books) {
			book = message.contains("《" + each.name + "》") ? each : book;
		}
		String texts = Screens.waitForText(page, "作者：" + book.author, 10000);
		assertTrue(message + texts, texts.contains("作者：" + book.author));

		// readonline: the reader, given the book's catalogue
		tap(page, "在线阅读");
		Intent read = started(page);
		assertEquals(TextViewerActivity.class.getName(), read.getComponent().getClassName());
		// The reader receives the action itself as an extra, and its string form must be
		// readonline wrapped around the book's catalogue URL.
		assertEquals("ndaction:readonline(" + book.catalogUrl() + ")", String.valueOf(read.getSerializableExtra("key_entity")));

		// addshelfbook: the download service, bound as Android binds it, takes the book's file
		Application app = RuntimeEnvironment.getApplication();
		// Registers the binder of a DownloadManagerService created here, so that a bindService
		// call for that component connects to it as the platform would.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadManagerService.class),
				Robolectric.buildService(DownloadManagerService.class).create().get().onBind(null));
		tap(page, "加入书架");
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Adding to the shelf counts as reaching the download service once any service
				// connection is bound.
				return !shadowOf(app).getBoundServiceConnections().isEmpty();
			}
		}, 10000);
		assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

		// readuserdo: the monthly ticket of the book, with the server's figures
		tap(page, "月票");
		Activity ticket = next(page);
		texts = Screens.waitForText(ticket, book.author, 10000);
		assertTrue(texts, texts.contains("给《" + book.name + "》投月票"));

		// readuserdo share (type 30): a link without a resource type still offers the share targets
		ActionDispatcher.create(page).dispatchRequest(BaseNdAction.ActionRequest.parse(
				"ndaction:readuserdo(" + book.detailUrl() + "&data_title=" + book.id + ",30)"));
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The notice dialog would still count as the latest one, so the wait ends only
				// when a different dialog is showing.
				return ShadowDialog.getLatestDialog() != pick && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		String share = Launcher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(share, share.contains(page.getString(R.string.share_chooser)));
	}
}
