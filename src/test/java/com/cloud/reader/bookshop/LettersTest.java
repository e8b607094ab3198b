package com.cloud.reader.bookshop;

import android.widget.EditText;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshelf.usergrade.SmsDetailActivity;
import com.cloud.reader.zone.account.UserScreens;
import com.cloud.reader.zone.personal.SmsDbHelper;
import com.obnoren.protocol.binary.NdMessageData;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LettersTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/**
	 * The side menu's "我的消息" opens the book-chat tab's letters ("私信"); reading a conversation with unread letters
	 * keeps the letters of other conversations that the phone holds; a reply sent there is listed by the server.
	 */
	@Test
	public void theLettersListOpensAConversationWhoseReplyIsThenListed() throws Exception {
		final Data.User user = server.data.users.get("reader1");
		Data.User partner = server.data.users.get("reader2");
		NdMessageData.Entry held = new NdMessageData.Entry();
		held.sendId = user.id;
		held.recId = "10086";
		held.content = "早先寄出的一封信";
		held.sendTime = System.currentTimeMillis();
		held.flag = 2;
		new SmsDbHelper().insertEntry(held);
		CloudReader main = UserScreens.start(user);
		UserScreens.menu(main, user.nickname);
		UserScreens.idle(1100);
		main.findViewById(R.id.msg_layout).performClick();
		assertTrue(Screens.waitForText(main, partner.nickname, 15000).contains(partner.nickname));
		UserScreens.click(main, partner.nickname);
		SmsDetailActivity chat = UserScreens.next(SmsDetailActivity.class);
		assertTrue(Screens.waitForText(chat, "周末读完", 15000).contains("结尾怎么样"));
		assertFalse("the phone's other letters are kept", Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new SmsDbHelper().queryMessages(user.id, "10086", 2) == null;
			}
		}, 5000));

		final int letters = server.data.letters.size();
		String reply = "结尾很动人 " + System.nanoTime();
		((EditText) chat.findViewById(R.id.sms_edit)).setText(reply);
		chat.findViewById(R.id.panel_bottom).findViewById(R.id.btn_send).performClick();
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.data.letters.size() == letters + 1;
			}
		}, 15000));
		chat.finish();
		assertTrue(Screens.waitForText(main, reply, 15000).contains(reply));
	}
}
