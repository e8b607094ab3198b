/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the letters ("私信") between users
 * (AccountInfoService): the list of a user's conversations, one conversation, a letter sent, letters marked read,
 * one letter, a conversation or all of them deleted (for that user only). The first letters come from
 * data/messages.txt (from|to|time|text); the state lives in Data.letters.
 */
package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

class MessageService {
	/** One letter from a user to another. */
	static class Letter {
		final String id;
		final String from;
		final String to;
		final String time;
		final String text;
		volatile boolean read;
		/** The users who deleted it from their own lists. */
		final Set<String> deletedBy = new ConcurrentSkipListSet<String>();

		Letter(String id, String from, String to, String time, String text) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.time = time;
			this.text = text;
		}

		/** The other user of the letter for this one, or null when the user is neither its sender nor receiver. */
		String partner(String user) {
			return from.equals(user) ? to : to.equals(user) ? from : null;
		}

		boolean shownTo(String user) {
			return partner(user) != null && !deletedBy.contains(user);
		}
	}

	private final Data data;
	private final AtomicInteger ids = new AtomicInteger();

	MessageService(BookServer server) throws IOException {
		data = server.data;
		for (String[] letter : PersonalService.records(data, "messages.txt")) {
			data.letters.add(new Letter(String.valueOf(ids.incrementAndGet()), letter[0], letter[1], letter[2], letter[3]));
		}
		server.on("AccountInfoService.aspx", "qt", 1013, this::conversations);
		server.on("AccountInfoService.aspx", "qt", 1014, this::conversation);
		server.on("AccountInfoService.aspx", "qt", 2003, this::send);
		server.on("AccountInfoService.aspx", "qt", 2004, this::markRead);
		server.on("AccountInfoService.aspx", "qt", 3001, this::deleteLetter);
		server.on("AccountInfoService.aspx", "qt", 3002, request -> deleteConversations(request, false));
		server.on("AccountInfoService.aspx", "qt", 3003, request -> deleteConversations(request, true));
	}

	/** The user's unread letters (from the partner only, when one is given). */
	static int unread(Data data, String user, String partner) {
		int count = 0;
		for (Letter letter : data.letters) {
			if (!letter.read && letter.to.equals(user) && letter.shownTo(user) && (partner == null || letter.from.equals(partner))) {
				count++;
			}
		}
		return count;
	}

	/** The letters that the user sees, newest first (with the partner only, when one is given). */
	private List<Letter> letters(String user, String partner) {
		List<Letter> letters = new ArrayList<Letter>();
		for (Letter letter : data.letters) {
			if (letter.shownTo(user) && (partner == null || partner.equals(letter.partner(user)))) {
				letters.add(0, letter);
			}
		}
		return letters;
	}

	private void write(Frame frame, Letter letter, String user) {
		Data.User from = data.users.get(letter.from);
		Data.User to = data.users.get(letter.to);
		frame.s(letter.id).s(letter.from).s(from == null ? letter.from : from.nickname).s(from == null ? "" : StartService.avatarUrl(from))
				.s(letter.to).s(to == null ? letter.to : to.nickname).s(to == null ? "" : StartService.avatarUrl(to))
				.s(letter.text).s(letter.read || !letter.to.equals(user) ? 0 : 1).s(letter.time)
				.s(unread(data, user, letter.partner(user))).s(letter.time.substring(11, 16)).i(0);
	}

	/** qt=1013: the newest letter with each partner. */
	private Reply conversations(Request request) {
		final Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		Map<String, Letter> newest = new LinkedHashMap<String, Letter>();
		for (Letter letter : letters(user.id, null)) {
			if (!newest.containsKey(letter.partner(user.id))) {
				newest.put(letter.partner(user.id), letter);
			}
		}
		return PersonalService.page(request, new ArrayList<Letter>(newest.values()), (frame, letter) -> write(frame, letter, user.id));
	}

	/** qt=1014: the letters with the partner sendid, newest first. */
	private Reply conversation(Request request) {
		final Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		return PersonalService.page(request, letters(user.id, request.param("sendid")), (frame, letter) -> write(frame, letter, user.id));
	}

	/** qt=2003: a letter to the user sendid. */
	private Reply send(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		String to = request.param("sendid");
		if (!data.users.containsKey(to) || to.equals(user.id)) {
			return PersonalService.result("收信人不存在");
		}
		if (request.param("content").trim().isEmpty()) {
			return PersonalService.result("内容不能为空");
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
		data.letters.add(new Letter(String.valueOf(ids.incrementAndGet()), user.id, to, time, request.param("content")));
		return PersonalService.result("1");
	}

	/** The partner of the user in a request that names both sides (sendid, recid). */
	private static String partner(Request request, String user) {
		return user.equals(request.param("sendid")) ? request.param("recid") : request.param("sendid");
	}

	/** qt=2004: the user has read the letters of the conversation. */
	private Reply markRead(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		for (Letter letter : letters(user.id, partner(request, user.id))) {
			letter.read |= letter.to.equals(user.id);
		}
		return PersonalService.result("1");
	}

	/** qt=3001: one letter (autoid) off the user's list. */
	private Reply deleteLetter(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		for (Letter letter : letters(user.id, null)) {
			if (letter.id.equals(request.param("autoid"))) {
				letter.deletedBy.add(user.id);
				return PersonalService.result("1");
			}
		}
		return PersonalService.result("消息不存在");
	}

	/** qt=3002 (one partner's conversation) and qt=3003 (all) off the user's list. */
	private Reply deleteConversations(Request request, boolean all) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		for (Letter letter : letters(user.id, all ? null : partner(request, user.id))) {
			letter.deletedBy.add(user.id);
		}
		return PersonalService.result("1");
	}
}
