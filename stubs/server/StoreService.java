/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the store. Its pages (act=4001: the
 * store tabs, a category, a book's comments, the signed-in user's comments; act=8001: a book's page) are
 * "NdStyleFormData" frames drawn from the books of the data folder; the search (act=5001 hot words, 5002
 * suggestions, 5003 results); the store's notice (a web page) with its plain link (act=5004, a book picked at
 * random); the actions of a page (act=7001 with an acttype: favourite, like, comment, reply, upvote), answered with
 * "NdActionData"; the reward and monthly-ticket information (Comment.aspx qt=1005, 6002), while spending coins on
 * them is refused as unpaid. Favourites (Data.favourites), likes and comments are kept in memory while the server
 * runs; the book chat (ChatService) keeps its posts with the comments.
 */
package server;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class StoreService {
	static final String API = "http://books.example/Service/Api.ashx";
	static final String NOTICE = "http://books.example/notice.html";
	/** Rows of a list page when the app asks for no size. */
	static final int PAGE_SIZE = 2;

	/** One item of a form; writes its record's fields. */
	interface Item {
		void write(Frame frame);
	}

	/** A comment on a book, or a reply to one (parent set), or a post of the book chat (kept by ChatService). */
	static class Comment {
		final int id;
		final String bookId;
		final Data.User user;
		final String text;
		final Comment parent;
		final String time = new java.text.SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(new java.util.Date());
		final Set<String> upvotes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		final List<Comment> replies = new CopyOnWriteArrayList<Comment>();
		/** A post of the book chat, with its photos. */
		boolean chat;
		final List<byte[]> photos = new CopyOnWriteArrayList<byte[]>();

		Comment(int id, String bookId, Data.User user, String text, Comment parent) {
			this.id = id;
			this.bookId = bookId;
			this.user = user;
			this.text = text;
			this.parent = parent;
		}
	}

	private final Data data;
	/** Book id to the ids of the users who like it. */
	private final Map<String, Set<String>> likes = new ConcurrentHashMap<String, Set<String>>();
	final List<Comment> comments = new CopyOnWriteArrayList<Comment>();
	final AtomicInteger ids = new AtomicInteger(1);

	StoreService(BookServer server) {
		data = server.data;
		server.on("Api.ashx", "act", 4001, this::storePage);
		server.on("Api.ashx", "act", 8001, this::bookPage);
		server.on("Api.ashx", "act", 5001, this::hotWords);
		server.on("Api.ashx", "act", 5002, this::suggestions);
		server.on("Api.ashx", "act", 5003, this::results);
		server.on("Api.ashx", "act", 5004, this::pick);
		server.onPath("/notice.html", this::notice);
		server.on("Api.ashx", "act", "7001&acttype=1", request -> toggle(request, data.favourites));
		server.on("Api.ashx", "act", "7001&acttype=2", request -> toggle(request, likes));
		server.on("Api.ashx", "act", "7001&acttype=4", this::comment);
		server.on("Api.ashx", "act", "7001&acttype=11", this::comment);
		server.on("Api.ashx", "act", "7001&acttype=35", this::comment);
		server.on("Api.ashx", "act", "7001&acttype=13", this::upvote);
		server.on("Api.ashx", "act", "7001&acttype=5", this::unpaid);
		server.on("Api.ashx", "act", "7001&acttype=6", this::unpaid);
		server.on("Comment.aspx", "qt", 1005, this::rewardInfo);
		server.on("Comment.aspx", "qt", 6002, this::ticketInfo);
		new ChatService(server, this);
	}

	static String readbyte(String url) {
		return "ndaction:readbyte(" + url + ")";
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// region pages

	/** A page: title, then its forms, each written by one writer. */
	static byte[] page(String title, List<Item> forms) {
		Frame frame = new Frame().i(1).begin().act().s(title).i(0).s("").i(forms.size());
		for (Item form : forms) {
			form.write(frame);
		}
		return frame.s("").end().formInfo().ok();
	}

	/**
	 * A form: its style, caption, the link of its further pages with the count of all its rows (a list that pages),
	 * its columns and items.
	 */
	static Item form(final int style, final String caption, final String more, final int total, final int columns,
			final List<Item> items) {
		return frame -> {
			frame.begin().i(style).s(caption).s("").i(0).s("").s("").s(more).l(total).i(columns).i(0).i(items.size());
			for (Item item : items) {
				frame.begin();
				item.write(frame);
				frame.end();
			}
			frame.i(0).i(0).s("").s("").s("").s("").s("").i(0).i(0).i(0).end();
		};
	}

	static String cover(Data.Book book) {
		return BookServer.link("/cover/" + book.id + ".png");
	}

	/** A book's row (style 4): cover, name, author, introduction, a rank when sort > 0, a note on the right. */
	static Item bookRow(final Data.Book book, final int sort, final String right) {
		return frame -> frame.s(cover(book)).s(book.name).s("").s(book.author + " · " + book.category).s(book.intro)
				.s("").s("").s("").s("").s(right).s("").s(readbyte(book.detailUrl())).s(book.id).s("").s("").s("")
				.i(0).i(0).i(0).i(0).s("").s("").s("").s("").i(sort).i(0).i(0).i(0);
	}

	/** A list form of books (style 4) that pages: the rows of page pi (1, 2, ...) of ps. */
	Item bookList(String caption, String more, List<Data.Book> books, Request request, boolean ranked) {
		int size = request.intParam("ps", PAGE_SIZE);
		int from = Math.max(0, (request.intParam("pi", 1) - 1) * size);
		List<Item> rows = new ArrayList<Item>();
		for (int k = from; k < Math.min(books.size(), from + size); k++) {
			rows.add(bookRow(books.get(k), ranked ? k + 1 : 0, ranked ? count(books.get(k).id) + "人收藏" : ""));
		}
		return form(4, caption, more, books.size(), 1, rows);
	}

	private Reply storePage(Request request) {
		String self = API + "?act=4001&formtype=" + request.param("formtype");
		List<Item> forms = new ArrayList<Item>();
		switch (request.param("formtype")) {
		case "1":
			if (request.param("pi").isEmpty()) {
				List<Item> covers = new ArrayList<Item>();
				for (Data.Book book : data.books) {
					covers.add(frame -> frame.s(book.name).s(cover(book)).s(readbyte(book.detailUrl())).s(book.id));
				}
				forms.add(form(2, "主编推荐", "", covers.size(), 3, covers));
				// a plain link: the store's notice, a web page that the app shows in its browser
				forms.add(form(3, "", "", 1, 1, Collections.<Item>singletonList(frame -> frame.s("").s("书城公告")
						.s(NOTICE).s("").s("").s("").i(0).s("notice").s("").i(0))));
			}
			forms.add(bookList("全部作品", self, data.books, request, false));
			return Reply.frame(page("精选", forms));
		case "2":
			String category = request.param("category");
			if (!category.isEmpty()) {
				List<Data.Book> books = new ArrayList<Data.Book>();
				for (Data.Book book : data.books) {
					if (book.category.equals(category)) {
						books.add(book);
					}
				}
				forms.add(bookList(category, self + "&category=" + encode(category), books, request, false));
				return Reply.frame(page(category, forms));
			}
			Map<String, Integer> counts = new java.util.LinkedHashMap<String, Integer>();
			for (Data.Book book : data.books) {
				counts.merge(book.category, 1, Integer::sum);
			}
			List<Item> names = new ArrayList<Item>();
			for (Map.Entry<String, Integer> entry : counts.entrySet()) {
				names.add(frame -> frame.s("").s(entry.getKey()).s(readbyte(self + "&category=" + encode(entry.getKey())))
						.s("").s(entry.getValue() + "本").s("").i(0).s(entry.getKey()).s("").i(0));
			}
			forms.add(form(3, "分类", "", names.size(), 2, names));
			return Reply.frame(page("分类", forms));
		case "3":
			forms.add(bookList("收藏榜", self, ranked(), request, true));
			return Reply.frame(page("排行", forms));
		case "12":
			Data.Book book = data.book(request.param("id"));
			if (book == null) {
				break;
			}
			Item list = commentList("书评", "ndaction:readuserdo(" + API + "?act=7001&id=" + book.id + "&acttype=4,4)",
					self + "&id=" + book.id, book.id, null, request);
			return Reply.frame(page(book.name, list == null ? forms : Collections.singletonList(list)));
		case "13":
			Data.User user = data.user(request);
			if (user == null) {
				return Reply.notSignedIn();
			}
			Item mine = commentList("我的书评", "", self, null, user, request);
			return Reply.frame(page("我的书评", mine == null ? forms : Collections.singletonList(mine)));
		default:
			break;
		}
		return Reply.frame(Frame.error(Frame.BAD_PARAMETER, "没有这个页面"));
	}

	/** How many users keep the book among their favourites. */
	int count(String bookId) {
		int count = 0;
		for (Set<String> books : data.favourites.values()) {
			count += books.contains(bookId) ? 1 : 0;
		}
		return count;
	}

	private static Set<String> of(Map<String, Set<String>> sets, String key) {
		return sets.computeIfAbsent(key, k -> Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
	}

	/** A book's page: its head (cover, favourite, like), its buttons, its introduction and its comments. */
	private Reply bookPage(Request request) {
		Data.Book book = data.book(request.param("id"));
		if (book == null) {
			return Reply.frame(Frame.error(Frame.BAD_PARAMETER, "没有这本书"));
		}
		Data.User user = data.user(request);
		boolean favourite = user != null && of(data.favourites, user.id).contains(book.id);
		boolean liked = user != null && of(likes, book.id).contains(user.id);
		String action = API + "?act=7001&id=" + book.id + "&acttype=";
		String info = "作者：" + book.author + "<br/>分类：" + book.category + "<br/>" + book.chapters.size() + "章";
		List<Item> forms = new ArrayList<Item>();
		forms.add(form(8, "", "", 1, 1, Collections.<Item>singletonList(frame -> frame.s(book.id).s("1").s("1")
				.s(cover(book)).s(book.name).s("").s("").i(favourite ? 1 : 0).s(of(likes, book.id).size()).s("0")
				.s(action + 1).s(book.detailUrl()).s(info).i(liked ? 1 : 0).i(0).s(book.id).s("").s(book.intro).i(3)
				.s("").s(action + 2))));
		List<Item> buttons = new ArrayList<Item>();
		buttons.add(button("在线阅读", "ndaction:readonline(" + book.catalogUrl() + ")"));
		buttons.add(button("加入书架", "ndaction:addshelfbook(" + encode(book.name + ".txt") + "," + book.downloadUrl() + ")"));
		buttons.add(button("写书评", "ndaction:readuserdo(" + action + "4,4)"));
		buttons.add(button("打赏", "ndaction:readuserdo(" + action + "5,5)"));
		buttons.add(button("月票", "ndaction:readuserdo(" + action + "6,6)"));
		forms.add(form(7, "", "", buttons.size(), 3, buttons));
		forms.add(form(5, "简介", "", 1, 1, Collections.<Item>singletonList(
				frame -> frame.s("").s("").s(book.intro).s("").i(5).s(book.id))));
		// The comments come as a tab of their own page, loaded when the tab shows (a comment list, type 1).
		forms.add(form(7, "", "", 1, 1, Collections.<Item>singletonList(frame -> frame.i(6).s("书评").s("")
				.s("ndaction:readcomment(" + API + "?act=4001&formtype=12&id=" + book.id + ",1)").s("").s("").i(0).i(0).s(""))));
		return Reply.frame(page(book.name, forms));
	}

	/**
	 * A page of the comments (style 9) on a book, newest first, or of a user's comments with their books; the
	 * caption's button writes one. None (no form: the end of the list) when the page has no comment.
	 */
	Item commentList(String caption, String write, String more, String bookId, Data.User author, Request request) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment comment : comments) {
			if (comment.parent == null && !comment.chat && (bookId == null || comment.bookId.equals(bookId))
					&& (author == null || comment.user == author)) {
				list.add(0, comment);
			}
		}
		Data.User user = data.user(request);
		int size = request.intParam("ps", 10);
		int from = Math.max(0, (request.intParam("pi", 1) - 1) * size);
		List<Item> items = new ArrayList<Item>();
		for (Comment comment : list.subList(Math.min(from, list.size()), Math.min(list.size(), from + size))) {
			items.add(commentItem(comment, user, author != null, null));
		}
		if (items.isEmpty()) {
			return null;
		}
		return frame -> {
			frame.begin().i(9).s(caption + "(" + list.size() + ")").s("").i(0).s(write.isEmpty() ? "" : "写书评").s(write)
					.s(more).l(list.size()).i(1).i(0).i(items.size());
			for (Item item : items) {
				frame.begin();
				item.write(frame);
				frame.end();
			}
			frame.i(0).i(0).s("").s("").s("").s("").s("").i(0).i(0).i(0).end();
		};
	}

	/**
	 * A comment (style 9): its writer, text, counts, replies, the upvote and reply actions; withBook links its book.
	 * A post of the book chat (followed: the ids of the users whom the viewer follows) shows its photos, the book it
	 * shares and, on the posts of others, the follow button.
	 */
	Item commentItem(Comment comment, Data.User viewer, boolean withBook, Set<String> followed) {
		Data.Book book = data.book(comment.bookId);
		boolean chat = followed != null;
		boolean follow = chat && viewer != comment.user;
		String act = API + "?act=7001&id=" + comment.bookId + "&commentid=" + comment.id + "&acttype=";
		return frame -> {
			frame.s(StartService.avatarUrl(comment.user)).s(withBook ? readbyte(book.detailUrl()) : "").s(comment.user.nickname)
					.s("").s(withBook ? "《" + book.name + "》" : "").s("").s(comment.text).s(comment.time).i(5)
					.s(comment.upvotes.size()).s(comment.replies.size()).s("0").i(0).i(0).s("").s("").i(5).i(0)
					.i(viewer != null && comment.upvotes.contains(viewer.id) ? 1 : 0).i(0).s(comment.id).s(comment.id).i(0)
					.s("").s("").i(0).s("").s("ndaction:readuserdo(" + act + "13,13)")
					.s("ndaction:readuserdo(" + act + (chat ? "35,35)" : "11,11)"))
					.s(chat && book != null ? "<a href=\"" + readbyte(book.detailUrl()) + "\">《" + book.name + "》</a>" : "")
					.i(follow && followed.contains(comment.user.id) ? 1 : 0).i(follow ? 1 : 0);
			if (follow) {
				frame.begin().s("关注").s("ndaction:readuserdo(" + API + "?act=7001&acttype=34&touserid=" + comment.user.id + ",34)").end();
			}
			frame.i(comment.photos.size());
			for (int k = 0; k < comment.photos.size(); k++) {
				frame.s(BookServer.link("/chatphoto/" + comment.id + "_" + k + ".jpg"));
			}
			frame.i(comment.replies.size());
			for (Comment reply : comment.replies) {
				frame.begin().l(0).s(reply.user.nickname).s(comment.user.nickname).s(reply.text).i(3).s("")
						.i(reply.user == viewer ? 1 : 0).s("").end();
			}
			frame.l(0).i(0).s("").i(0);
		};
	}

	static Item button(String caption, String href) {
		return frame -> frame.i(4).s(caption).s("").s(href).s("").s("").i(0).i(0).s("");
	}

	// endregion

	// region search

	/** The books whose name, author or category holds the keyword (case aside). */
	List<Data.Book> find(String keyword) {
		List<Data.Book> found = new ArrayList<Data.Book>();
		String key = keyword.trim().toLowerCase(Locale.ROOT);
		for (Data.Book book : data.books) {
			if (!key.isEmpty() && (book.name + " " + book.author + " " + book.category).toLowerCase(Locale.ROOT).contains(key)) {
				found.add(book);
			}
		}
		return found;
	}

	/** The books most kept as favourites first. */
	List<Data.Book> ranked() {
		List<Data.Book> ranked = new ArrayList<Data.Book>(data.books);
		Collections.sort(ranked, Comparator.comparingInt((Data.Book book) -> -count(book.id)));
		return ranked;
	}

	static String resultsUrl(String keyword) {
		return API + "?act=5003&keyword=" + encode(keyword);
	}

	/** The hot words of the search screen: the names of the books most kept, the first marked hot; each opens its results. */
	private Reply hotWords(Request request) {
		List<Data.Book> ranked = ranked();
		Frame frame = new Frame().i(1).begin().act().s("热门搜索").s("").i(ranked.size());
		for (Data.Book book : ranked) {
			frame.begin().s(book.name).s(readbyte(resultsUrl(book.name))).i(book == ranked.get(0) ? 1 : 0).i(0).end();
		}
		return Reply.frame(frame.i(2).end().formInfo().ok());
	}

	/** Words for typed text (style 3 rows without a link: a tap searches the word): the names of the books found. */
	private Reply suggestions(Request request) {
		List<Item> words = new ArrayList<Item>();
		for (Data.Book book : find(request.param("keyword"))) {
			words.add(frame -> frame.s("").s(book.name).s("").s("").s(book.author).s("").i(0).s(book.id).s("").i(0));
		}
		return Reply.frame(page("", words.isEmpty() ? words : Collections.singletonList(form(3, "", "", words.size(), 1, words))));
	}

	/**
	 * The results of a keyword, a page of books; with no keyword (the store's search page), the hot words, each
	 * leading to its results.
	 */
	private Reply results(Request request) {
		String keyword = request.param("keyword").trim();
		List<Item> forms = new ArrayList<Item>();
		if (keyword.isEmpty()) {
			List<Item> words = new ArrayList<Item>();
			for (Data.Book book : ranked()) {
				int sort = words.size() + 1;
				words.add(frame -> frame.s("").s(book.name).s(readbyte(resultsUrl(book.name))).s("").s("").s("").i(sort)
						.s(book.id).s("").i(0));
			}
			forms.add(form(3, "热门搜索", "", words.size(), 1, words));
			return Reply.frame(page("搜索", forms));
		}
		List<Data.Book> found = find(keyword);
		if (found.isEmpty()) {
			forms.add(form(5, "搜索结果", "", 1, 1, Collections.<Item>singletonList(frame -> frame.s("").s("")
					.s("没有找到与“" + keyword + "”有关的书").s("").i(2).s(""))));
		} else {
			forms.add(bookList("搜索结果", resultsUrl(keyword), found, request, false));
		}
		return Reply.frame(page(keyword, forms));
	}

	/**
	 * The store's notice, a web page: the books, each linked to its page, and a plain link ("ndaction:" and a web
	 * address, which the app's browser follows through its "__dynamic" action) that picks a book.
	 */
	private Reply notice(Request request) {
		StringBuilder html = new StringBuilder("<html><body><h3>书城公告</h3><p>本站共有 " + data.books.size() + " 本书：</p><ul>");
		for (Data.Book book : data.books) {
			html.append("<li><a href=\"").append(readbyte(book.detailUrl())).append("\">《").append(book.name).append("》</a> ")
					.append(book.author).append("</li>");
		}
		html.append("</ul><p><a href=\"ndaction:").append(API).append("?act=5004\">随便看看</a></p></body></html>");
		return Reply.html(200, html.toString());
	}

	/** A book picked at random, for a plain link: a message, then the action that opens the book's page. */
	private Reply pick(Request request) {
		Data.Book book = data.books.get(new java.util.Random().nextInt(data.books.size()));
		return Reply.text("msg:为你挑了《" + book.name + "》，去看看？$$action:readbyte(" + book.detailUrl() + ")");
	}

	// endregion

	// region actions

	/**
	 * Turns the user's mark on a book on or off (stateType: 1 when it is on now): a favourite (users to books) or a
	 * like (books to users). The new state and the count of likes come back.
	 */
	private Reply toggle(Request request, Map<String, Set<String>> marks) {
		Data.User user = data.user(request);
		Data.Book book = data.book(request.param("id"));
		if (user == null || book == null) {
			return action(user == null ? "请先登录" : "没有这本书", false, 0);
		}
		boolean favourites = marks == data.favourites;
		Set<String> set = of(marks, favourites ? user.id : book.id);
		String member = favourites ? book.id : user.id;
		boolean on = !"1".equals(request.param("stateType"));
		if (on) {
			set.add(member);
		} else {
			set.remove(member);
		}
		return action(on ? (favourites ? "已收藏" : "已赞") : (favourites ? "已取消收藏" : "已取消"), on,
				favourites ? count(book.id) : set.size());
	}

	/** A comment on a book (acttype 4) or a reply (acttype 11 to a comment, 35 to a post; commentid), from the posted content. */
	private Reply comment(Request request) {
		Data.User user = data.user(request);
		String text = request.param("content").trim();
		Comment parent = null;
		for (Comment comment : comments) {
			parent = String.valueOf(comment.id).equals(request.param("commentid")) ? comment : parent;
		}
		boolean reply = !"4".equals(request.param("acttype"));
		if (user == null || text.isEmpty() || (reply ? parent == null : data.book(request.param("id")) == null)) {
			return action(user == null ? "请先登录" : text.isEmpty() ? "请填写内容" : "没有这条书评", false, 0);
		}
		Comment comment = new Comment(ids.getAndIncrement(), reply ? parent.bookId : request.param("id"), user, text,
				reply ? parent : null);
		comments.add(comment);
		if (reply) {
			parent.replies.add(comment);
		}
		return action(reply ? "回复成功" : "发表成功", true, 1);
	}

	/** Upvotes a comment (stateType 1: takes the upvote back). */
	private Reply upvote(Request request) {
		Data.User user = data.user(request);
		for (Comment comment : comments) {
			if (user != null && String.valueOf(comment.id).equals(request.param("commentid"))) {
				boolean on = !"1".equals(request.param("stateType"));
				if (on) {
					comment.upvotes.add(user.id);
				} else {
					comment.upvotes.remove(user.id);
				}
				return action(on ? "已赞" : "已取消", on, comment.upvotes.size());
			}
		}
		return action(user == null ? "请先登录" : "没有这条书评", false, 0);
	}

	/** Spending coins on a reward or a monthly ticket: the payment service never takes the money here. */
	private Reply unpaid(Request request) {
		return Reply.frame(Frame.error(Frame.ERROR, data.user(request) == null ? "请先登录" : "支付未完成，未扣除书币"));
	}

	/** What the reward screen shows: the user's name, balance, rewards given, picture. */
	private Reply rewardInfo(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		return Reply.frame(new Frame().i(1).begin().i(1).s(user.nickname).s((int) user.coins).s("0")
				.s(StartService.avatarUrl(user)).end().ok());
	}

	/** What the monthly-ticket screen shows for a book: the user's tickets (none bought) and the book's. */
	private Reply ticketInfo(Request request) {
		Data.User user = data.user(request);
		Data.Book book = data.book(request.param("resid"));
		if (user == null || book == null) {
			return Reply.frame(Frame.error(Frame.ERROR, user == null ? "请先登录" : "没有这本书"));
		}
		return Reply.frame(new Frame().i(1).begin().i(1).begin().s(book.id).s(user.id).s("").s(book.author).s(book.name)
				.s(user.nickname).s("0").s("").s("0").s("0").s("0").s(StartService.avatarUrl(user))
				.s("月票由充值所得，本月还没有月票").end().end().ok());
	}

	/** An action's answer: the message, the new state and count. */
	static Reply action(String message, boolean state, long count) {
		return Reply.frame(new Frame().i(1).begin().act().s(message).i(state ? 1 : 0).l(count).s(String.valueOf(count))
				.i(0).s("").end().formInfo().ok());
	}

	// endregion
}
