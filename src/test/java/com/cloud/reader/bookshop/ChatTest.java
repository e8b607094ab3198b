/*
 * Posts to the book chat with a text and a photo, then checks that the post shows on the chat's
 * tab and that its photo opens in the viewer at the size it was sent. The nanoTime suffix makes
 * the text unique for each run, so an older post cannot satisfy the wait. The gallery step is
 * faked: the album item is chosen in the dialog, and the picker that the screen started gets back
 * a 40x30 PNG written to a temp file. The viewer's first image URL is then fetched and decoded
 * with ImageIO, so the served image must keep the uploaded width and height.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.toutiao.reader.R;
import com.cloud.reader.Screens;
import com.toutiao.reader.launcher.Launcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends ScreenTest {
	@Test
	public void aPostWithAPhotoIsListedInTheChatAndItsPhotoOpensInTheViewer() throws Exception {
		final Activity main = start(2);
		Screens.waitForText(main, "推荐", 10000);
		View add = null;
		// Several views may carry shop_menu. The loop keeps the last shown one in touch order, and
		// add stays null if none is shown.
		for (View view : main.getWindow().getDecorView().getTouchables()) {
			add = view.getId() == R.id.shop_menu && view.isShown() ? view : add;
		}
		add.performClick();
		final Activity submit = next(main);
		final String text = "今晚读完了一本书 " + System.nanoTime();
		((EditText) submit.findViewById(R.id.chat_weibo)).setText(text);

		// the photo: the add slot, "from the album", and the picture that the gallery hands back
		((ViewGroup) submit.findViewById(R.id.tab_strip)).getChildAt(0).performClick();
		// The choice dialog fills in after it opens, so the album text is waited for before its
		// list is used.
		final Dialog choose = ShadowDialog.getLatestDialog();
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(choose.getWindow().getDecorView(), "从相册选择") != null;
			}
		}, 5000);
		// The album text's parent is taken as the dialog's ListView, and clicking its child 1
		// picks that item.
		ListView items = (ListView) find(choose.getWindow().getDecorView(), "从相册选择").getParent();
		items.performItemClick(items.getChildAt(1), 1, 1);
		File photo = File.createTempFile("photo", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picture is returned against the intent that the submit screen started, with
		// RESULT_OK, as the gallery would return it.
		shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));

		submit.findViewById(R.id.send).performClick();
		assertTrue("the post is sent", closes(submit));
		tap(main, "推荐");
		Screens.waitForText(main, text, 10000);
		// The tab's texts also serve as the failure message.
		assertTrue(page(main, 2), page(main, 2).contains(text));
		ViewGroup photos = chatTab(main, 2).getView().findViewById(com.obnoren.shop.R.id.shareImgs);
		photos.getChildAt(0).performClick();
		Activity viewer = next(main);
		assertTrue(Screens.waitForText(viewer, "1/1", 5000).contains("1/1"));
		BufferedImage served = ImageIO.read(new URL(viewer.getIntent().getStringArrayListExtra("share_img_urls").get(0)));
		assertEquals(40, served.getWidth());
		assertEquals(30, served.getHeight());
	}

	/** The page of the book chat's tab number index. */
	private static Fragment chatTab(Activity main, int index) {
		// The fragment is fetched by asking the pager's adapter for that position, so its view can
		// be searched for the posted text and photos.
		ViewPager pager = main.findViewById(R.id.viewpager);
		return (Fragment) pager.getAdapter().instantiateItem(pager, index);
	}

	/** The texts that the page of the book chat's tab number index shows. */
	private static String page(Activity main, int index) {
		return Launcher.texts(chatTab(main, index).getView());
	}
}
