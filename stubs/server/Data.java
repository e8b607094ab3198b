/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the data it answers from, read from
 * plain files (data/users/<account>.properties; data/books/<id>/book.properties with the chapters as numbered
 * text files, first line the title, and a cover), and the sessions it hands out. The accounts that the app's
 * requests make or change (a guest account, a nickname, a password, a balance, a picture, a sign-in day) are
 * written to the state folder (target/book-server/users), which is read over the shipped data at the next start,
 * as a service keeps its users.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Data {
	public static class User {
		public final String id;
		public String password;
		public String nickname;
		public float coins;
		public float giftCoins;
		public String phone;
		public int sex;
		/** A picture the user uploaded, or null. */
		public byte[] avatar;
		public final String token;
		/** The day (yyyy-MM-dd) of the user's last daily sign-in, or "". */
		public String signDay;
		/** The charged chapters (ids) the user holds; nothing the app does adds one, as no payment is taken. */
		public final java.util.Set<String> purchased = ConcurrentHashMap.newKeySet();

		User(String id, Properties values) {
			this.id = id;
			token = values.getProperty("token", UUID.randomUUID().toString().replace("-", ""));
			password = values.getProperty("password", "");
			nickname = values.getProperty("nickname", id);
			coins = Float.parseFloat(values.getProperty("coins", "0"));
			giftCoins = Float.parseFloat(values.getProperty("giftcoins", "0"));
			phone = values.getProperty("phone", "");
			sex = Integer.parseInt(values.getProperty("sex", "0"));
			signDay = values.getProperty("signday", "");
		}

		Properties values() {
			Properties values = new Properties();
			values.setProperty("password", password);
			values.setProperty("nickname", nickname);
			values.setProperty("coins", String.valueOf(coins));
			values.setProperty("giftcoins", String.valueOf(giftCoins));
			values.setProperty("phone", phone);
			values.setProperty("sex", String.valueOf(sex));
			values.setProperty("token", token);
			values.setProperty("signday", signDay);
			return values;
		}
	}

	public static class Chapter {
		public final Book book;
		/** 1, 2, ... */
		public final int serial;
		public final String title;
		public final String text;
		/** Coins, 0 for a free chapter. */
		public final int price;
		/** When the chapter was written (ms): its file's time, or when it was added. */
		public long time = System.currentTimeMillis();

		Chapter(Book book, int serial, String title, String text, int price) {
			this.book = book;
			this.serial = serial;
			this.title = title;
			this.text = text;
			this.price = price;
		}

		public String id() {
			return book.id + String.format(Locale.ROOT, "%03d", serial);
		}
	}

	public static class Book {
		public final String id;
		public final String name;
		public final String author;
		public final String category;
		public final String intro;
		public final File cover;
		public final List<Chapter> chapters = new CopyOnWriteArrayList<Chapter>();

		Book(File dir, Properties values) throws IOException {
			id = dir.getName();
			name = values.getProperty("name");
			author = values.getProperty("author");
			category = values.getProperty("category");
			intro = values.getProperty("intro");
			cover = new File(dir, "cover.png");
			int free = Integer.parseInt(values.getProperty("free.chapters", "-1"));
			int price = Integer.parseInt(values.getProperty("price", "0"));
			File[] files = dir.listFiles();
			Arrays.sort(files);
			for (File file : files) {
				if (file.getName().matches("\\d+\\.txt")) {
					String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r", "");
					int serial = chapters.size() + 1;
					int cut = text.indexOf('\n');
					chapters.add(new Chapter(this, serial, text.substring(0, cut).trim(), text.substring(cut + 1),
							free >= 0 && serial > free ? price : 0));
					chapters.get(serial - 1).time = file.lastModified();
				}
			}
		}

		/** The book's page in the store (answered by the store's requests). */
		public String detailUrl() {
			return "http://books.example/Service/Api.ashx?act=8001&id=" + id;
		}

		/** Where the app reads the book's chapter catalog (answered by the online reading's requests, ReadingService). */
		public String catalogUrl() {
			try {
				return ReadingService.PAY + "?mt=4&qt=1007&bookid=" + id + "&bookname=" + URLEncoder.encode(name, "UTF-8") + "&restype=5";
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The whole book as one text file, which the store's "add to shelf" fetches. */
		public String downloadUrl() {
			return BookServer.link("/download/" + id + ".txt");
		}

		/** A new last chapter, as the service gets when the author writes on (kept until the server stops). */
		public Chapter addChapter(String title, String text, int price) {
			Chapter chapter = new Chapter(this, chapters.size() + 1, title, text, price);
			chapters.add(chapter);
			return chapter;
		}
	}

	/** The start of the name of an account that the service made for a default (anonymous) login. */
	public static final String GUEST = "guest";

	public final File dir;
	private final File state;
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public final List<Book> books = new ArrayList<Book>();
	/** A user's id to the ids of the books the user keeps as favourites (added from a book's store page). */
	public final Map<String, java.util.Set<String>> favourites = new ConcurrentHashMap<String, java.util.Set<String>>();
	private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
	/** The last code sent by text message to each phone number (the phone's inbox, as it were). */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	/** The letters that users send each other (MessageService). */
	public final List<MessageService.Letter> letters = new CopyOnWriteArrayList<MessageService.Letter>();

	Data(File dir, File state) throws IOException {
		this.dir = dir;
		this.state = state;
		for (File folder : new File[] {new File(dir, "users"), new File(state, "users")}) {
			for (File file : list(folder)) {
				if (file.getName().endsWith(".properties")) {
					String id = file.getName().replace(".properties", "").toLowerCase(Locale.ROOT);
					User user = new User(id, load(file));
					File picture = new File(folder, id + ".jpg");
					user.avatar = picture.isFile() ? Files.readAllBytes(picture.toPath()) : null;
					users.put(id, user);
				}
			}
		}
		for (File file : list(new File(dir, "books"))) {
			books.add(new Book(file, load(new File(file, "book.properties"))));
		}
	}

	private static List<File> list(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	static Properties load(File file) throws IOException {
		Properties values = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			values.load(in);
		} finally {
			in.close();
		}
		return values;
	}

	public Book book(String id) {
		for (Book book : books) {
			if (book.id.equals(id)) {
				return book;
			}
		}
		return null;
	}

	/** A new session for the user (null: a session with no user yet, as the start-up request gets). */
	public String newSession(User user) {
		String id = UUID.randomUUID().toString().replace("-", "");
		if (user != null) {
			sessions.put(id, user);
		}
		return id;
	}

	/** The user of the request's session, or null. */
	public User user(Request request) {
		String session = request.param("sessionid");
		return session.isEmpty() ? null : sessions.get(session);
	}

	/** A new anonymous account, as the service makes for a device that signs in with no account. */
	public synchronized User newGuest() throws IOException {
		int number = 1001;
		while (users.containsKey(GUEST + number)) {
			number++;
		}
		Properties values = new Properties();
		values.setProperty("nickname", "书友" + number);
		User user = new User(GUEST + number, values);
		users.put(user.id, user);
		save(user);
		return user;
	}

	/** Keeps the user's account as it is now for the next start of the server. */
	public void save(User user) throws IOException {
		File file = new File(state, "users/" + user.id + ".properties");
		file.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			user.values().store(out, null);
		} finally {
			out.close();
		}
		if (user.avatar != null) {
			Files.write(new File(file.getParentFile(), user.id + ".jpg").toPath(), user.avatar);
		}
	}
}
