/*
 * Tests of the pages reached from the account card, run against the book server the way a user
 * would move through them. Each test starts a fresh app through UserScreens, opens the card and
 * taps one of its rows. It then checks the pages the app opens and the server's data that those
 * taps changed. The server is started once for the class and shared by all its tests; a test
 * either seeds a user in it or looks one up there.
 */
package com.cloud.reader.zone.personal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.cloud.reader.Screens;
import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.zone.account.UserScreens;
import com.cloud.reader.zone.session.SessionManager;
import com.obnoren.dialog.CommonDialog;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonalPagesTest {
	/**
	 * Shared by the tests, which read and seed its data to set up a case and to check what the app
	 * sent.
	 */
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	/** Long-presses the list's first row, picks the menu's item and confirms it. */
	private static void rowMenu(MetaDetailActivity page, int item) {
		ListView rows = UserScreens.list(page.getWindow().getDecorView());
		// Header views take the list's first positions, so the first real row sits at the header
		// count; it is passed as position and id alike.
		int first = rows.getHeaderViewsCount();
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(first), first, first);
		// The long press shows a dialog with a list; the item is picked by its index in that list,
		// and the confirm dialog is the one shown after the pick.
		ListView menu = UserScreens.list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		menu.performItemClick(menu.getChildAt(item), item, item);
		Dialog confirm = ShadowDialog.getLatestDialog();
		((CommonDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aGenderChosenOnTheAccountCardGoesToTheServerAndLeavesTheEyestrainReminderAsItWas() throws Exception {
		// Null gives a new device, so the app signs in as a new guest; that user is then looked up
		// on the server by the session's id.
		final UserCardActivity card = UserScreens.accountCard(UserScreens.start(null));
		final Data.User user = server.data.users.get(SessionManager.getUserId());
		// Kept to show that the gender upload does not reset this setting.
		int reminder = ReadSettings.getInstance().getEyestrainCumulate();
		UserScreens.clickRow((ListView) card.findViewById(R.id.listView), "性别");
		ListView items = UserScreens.list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		items.performItemClick(items.getChildAt(0), 0, 0); // 男
		// the card shows what the server keeps once the app has the upload's answer
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return user.sex == 1 && Screens.texts(card).contains("男");
			}
		}, 15000));
		assertEquals(reminder, ReadSettings.getInstance().getEyestrainCumulate());
	}

	@Test
	public void favouritesAreListedAndOneOrAllDeletedOnTheServer() throws Exception {
		final Data.User user = server.data.newGuest();
		// A sorted set, so the toString check after the single delete has a fixed order.
		Set<String> books = new ConcurrentSkipListSet<String>(Arrays.asList("10001", "10002"));
		server.data.favourites.put(user.id, books);
		UserCardActivity card = UserScreens.accountCard(UserScreens.start(user));
		UserScreens.clickRow((ListView) card.findViewById(R.id.listView), "我的收藏");
		final MetaDetailActivity page = UserScreens.next(MetaDetailActivity.class);
		String shown = Screens.waitForText(page, server.data.book("10002").name, 15000);
		assertTrue(shown, shown.contains(server.data.book("10001").name));

		// Item 1 deletes only the first row (book 10001); item 2 below deletes all the rows.
		rowMenu(page, 1);
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.data.favourites.get(user.id).size() == 1
						&& !Screens.texts(page).contains(server.data.book("10001").name);
			}
		}, 15000));
		assertEquals("[10002]", server.data.favourites.get(user.id).toString());

		rowMenu(page, 2);
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.data.favourites.get(user.id).isEmpty() && !Screens.texts(page).contains(server.data.book("10002").name);
			}
		}, 15000));
	}

	@Test
	public void theUserCardOpensTheUsersRecordsTicketsRankingAndInformation() throws Exception {
		Data.User user = server.data.users.get("reader1");
		UserCardActivity card = UserScreens.accountCard(UserScreens.start(user));
		ListView rows = (ListView) card.findViewById(R.id.listView);

		UserScreens.clickRow(rows, "消费记录");
		MetaDetailActivity page = UserScreens.next(MetaDetailActivity.class);
		// Each line's fields are split on '|': user id, book id, 1-based chapter number, then at
		// index 4 the text the page shows with that chapter's title, for example chapter 3 is
		// chapters.get(2).
		for (String line : Files.readAllLines(new File(server.data.dir, "purchases.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] purchase = line.split("\\|");
			if (purchase[0].equals(user.id)) {
				String title = server.data.book(purchase[1]).chapters.get(Integer.parseInt(purchase[2]) - 1).title;
				assertTrue(title, Screens.waitForText(page, title, 15000).contains(purchase[4]));
			}
		}

		UserScreens.clickRow(rows, "我的月票");
		page = UserScreens.next(MetaDetailActivity.class);
		assertTrue(Screens.waitForText(page, "本月已投月票", 15000).contains("本月已投月票"));
		// The monthly-ticket page opens on another view; the book list only appears after a click
		// on the text of this string.
		UserScreens.click(page, page.getString(R.string.usergrade_ticket_forth));
		String tickets = Screens.waitForText(page, server.data.book("10003").name, 15000);
		assertTrue(tickets, tickets.contains(server.data.book("10002").name));

		UserScreens.clickRow(rows, "排行");
		page = UserScreens.next(MetaDetailActivity.class);
		String ranking = Screens.waitForText(page, server.data.book("10002").name, 15000);
		assertTrue(ranking, ranking.contains(server.data.book("10002").name + "\n40\n1\n")); // 40 coins spent, first place
		// Book 10003 appears among the tickets but not in this ranking.
		assertFalse(ranking.contains(server.data.book("10003").name));

		UserScreens.clickRow(rows, "个人资料");
		// The information row opens a second UserCardActivity, which shows the user's id and
		// nickname.
		UserCardActivity information = UserScreens.next(UserCardActivity.class);
		assertTrue(Screens.waitForText(information, user.id, 15000).contains(user.nickname));
	}
}
