/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the personal pages of a user
 * (AccountInfoService): favourites (listed, one deleted, all cleared), spending records, the books on whose
 * readers' ranking the user stands, and the monthly tickets the user gave. Past purchases (whose chapters the users
 * then hold) and monthly tickets come from data/purchases.txt and data/tickets.txt, the first favourites from
 * data/favourites.txt (a line a record, fields split by '|').
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;

class PersonalService {
	/** Writes one row of a page. */
	interface Row<T> {
		void write(Frame frame, T item);
	}

	private final Data data;
	private final List<String[]> purchases;
	private final List<String[]> tickets;

	PersonalService(BookServer server) throws IOException {
		data = server.data;
		purchases = records(data, "purchases.txt");
		for (String[] purchase : purchases) {
			Data.User user = data.users.get(purchase[0]);
			Data.Book book = data.book(purchase[1]);
			if (user != null && book != null) {
				user.purchased.add(book.chapters.get(Integer.parseInt(purchase[2]) - 1).id());
			}
		}
		tickets = records(data, "tickets.txt");
		for (String[] favourite : records(data, "favourites.txt")) {
			favourites(favourite[0]).add(favourite[1]);
		}
		server.on("AccountInfoService.aspx", "qt", 1003, this::favouriteList);
		server.on("AccountInfoService.aspx", "qt", 3004, this::deleteFavourite);
		server.on("AccountInfoService.aspx", "qt", 3005, this::clearFavourites);
		server.on("AccountInfoService.aspx", "qt", 1004, this::payments);
		server.on("AccountInfoService.aspx", "qt", 1005, this::ranking);
		server.on("AccountInfoService.aspx", "qt", 1006, this::monthSummary);
		server.on("AccountInfoService.aspx", "qt", 1007, this::monthTickets);
	}

	/** The records of a data file: its lines split at '|', without blank lines and '#' comments. */
	static List<String[]> records(Data data, String name) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		File file = new File(data.dir, name);
		for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				records.add(line.trim().split("\\|"));
			}
		}
		return records;
	}

	/** A page (parameters pi and ps) of the rows: the paged list that the personal pages and messages read. */
	static <T> Reply page(Request request, List<T> rows, Row<T> row) {
		int size = Math.max(1, request.intParam("ps", 20));
		int pages = Math.max(1, (rows.size() + size - 1) / size);
		int index = Math.min(Math.max(1, request.intParam("pi", 1)), pages);
		List<T> shown = rows.subList(Math.min(rows.size(), (index - 1) * size), Math.min(rows.size(), index * size));
		Frame frame = new Frame().i(1).begin().i(1).begin().i(1).begin().i(rows.size()).i(size).i(index).i(pages).end()
				.i(shown.size());
		for (T item : shown) {
			frame.begin();
			row.write(frame, item);
			frame.end();
		}
		return Reply.frame(frame.end().end().ok());
	}

	/** The answer of a change: "1" done, else the reason. */
	static Reply result(String text) {
		return Reply.frame(new Frame().i(1).begin().s(text).end().ok());
	}

	static String open(Data.Book book) {
		return "ndaction:readbyte(" + book.detailUrl() + ")";
	}

	static String cover(Data.Book book) {
		return BookServer.link("/cover/" + book.id + ".png");
	}

	private Set<String> favourites(String user) {
		Set<String> books = data.favourites.get(user);
		if (books == null) {
			data.favourites.putIfAbsent(user, new ConcurrentSkipListSet<String>());
			books = data.favourites.get(user);
		}
		return books;
	}

	private Reply favouriteList(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		List<Data.Book> books = new ArrayList<Data.Book>();
		for (String id : favourites(user.id)) {
			if (data.book(id) != null) {
				books.add(data.book(id));
			}
		}
		return page(request, books, (frame, book) -> frame.s(book.id).s(book.name).s(book.author).s(book.category)
				.s(cover(book)).s(open(book)));
	}

	private Reply deleteFavourite(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		return result(favourites(user.id).remove(request.param("bookid")) ? "1" : "收藏中没有这本书");
	}

	private Reply clearFavourites(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		favourites(user.id).clear();
		return result("1");
	}

	/** The user's records (user|book|...) of books the service has, newest (last in the file) first. */
	private List<String[]> mine(List<String[]> records, Data.User user) {
		List<String[]> mine = new ArrayList<String[]>();
		for (String[] record : records) {
			if (record[0].equals(user.id) && data.book(record[1]) != null) {
				mine.add(0, record);
			}
		}
		return mine;
	}

	/** qt=1004: the user's purchases, newest first (purchases.txt: user|book|chapter|coins paid|time). */
	private Reply payments(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		return page(request, mine(purchases, user), (frame, purchase) -> {
			Data.Book book = data.book(purchase[1]);
			Data.Chapter chapter = book.chapters.get(Integer.parseInt(purchase[2]) - 1);
			frame.s(book.id).s(book.name).s(chapter.title).s(purchase[3]).s(purchase[4]).s(open(book)).s(chapter.price);
		});
	}

	/** The coins that each user spent on the book. */
	private TreeMap<String, Integer> spent(String book) {
		TreeMap<String, Integer> spent = new TreeMap<String, Integer>();
		for (String[] purchase : purchases) {
			if (purchase[1].equals(book)) {
				spent.merge(purchase[0], Integer.parseInt(purchase[3]), Integer::sum);
			}
		}
		return spent;
	}

	/**
	 * qt=1005: each book the user spent coins on, with the user's points there (the coins), place among the book's
	 * readers and level (one per 50 points).
	 */
	private Reply ranking(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		List<Data.Book> books = new ArrayList<Data.Book>();
		for (Data.Book book : data.books) {
			if (spent(book.id).containsKey(user.id)) {
				books.add(book);
			}
		}
		return page(request, books, (frame, book) -> {
			TreeMap<String, Integer> spent = spent(book.id);
			int points = spent.get(user.id);
			int place = 1;
			for (int other : spent.values()) {
				place += other > points ? 1 : 0;
			}
			frame.s(book.name).s(cover(book)).s(1 + points / 50).s(points).s(place).s(open(book)).s("");
		});
	}

	/** qt=1006: the monthly tickets page's head: the tickets the user gave this month and in all. */
	private Reply monthSummary(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		String month = AccountService.today().substring(0, 7);
		int thisMonth = 0;
		int all = 0;
		for (String[] ticket : tickets) {
			if (ticket[0].equals(user.id)) {
				all += Integer.parseInt(ticket[2]);
				thisMonth += ticket[3].startsWith(month) ? Integer.parseInt(ticket[2]) : 0;
			}
		}
		Frame frame = new Frame().i(1).begin().i(1).begin()
				.s("本月已投月票 " + thisMonth + " 张#<a href=\"" + BookServer.link("/account/coins") + "\">我的余额</a>")
				.s("<p>月票投给喜爱的作品，为它在月票榜上加油。</p>")
				.s("<p>累计投出月票 " + all + " 张</p>");
		return Reply.frame(frame.end().end().ok());
	}

	/** qt=1007: the monthly tickets the user gave, newest first (tickets.txt: user|book|tickets|time). */
	private Reply monthTickets(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		return page(request, mine(tickets, user), (frame, ticket) -> {
			Data.Book book = data.book(ticket[1]);
			frame.s(book.name).s(ticket[2]).s(cover(book)).s(ticket[3]).s(open(book));
		});
	}
}
