/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): online reading. The chapter catalog of a
 * book (the binary catalog frame, 20 a page), the chapter files (a zip with one text entry), the whole book as one
 * text file for the shelf, the chapters a user holds (NovelPay qt=1006), the purchase and batch requests with the
 * batch menu's offers, the new-chapter check of the books read online and what the shelf keeps of such a book. No
 * payment is ever taken: a charged chapter that the user does not hold is answered "not paid" with the recharge offer.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ReadingService {
	/** The pay service that the catalog names for its charged chapters (qt=1001 and the batch requests). */
	static final String PAY = "http://content.reader.example/service/NovelPay.aspx";

	/** The pay service's answer to a request with no signed-in user: code 4, on which the app signs in once and asks again. */
	private static final String NOT_SIGNED_IN = "<root><resultState><code>4</code><description>请先登录</description></resultState></root>";

	private final Data data;

	ReadingService(BookServer server) {
		data = server.data;
		server.on("NovelPay.aspx", "qt", 1007, this::catalog);
		server.on("NovelPay.aspx", "qt", 1006, this::held);
		server.on("NovelPay.aspx", "qt", 1001, this::buy);
		for (String script : new String[] {"NovelPay.aspx", "PandaCoinPay.aspx"}) {
			// a batch: its quote (qt=1003), its purchase (qt=1002), or either without a qt
			for (String qt : new String[] {"", "1002", "1003"}) {
				server.on(script, "qt", qt, this::batch);
			}
		}
		server.on("Api.ashx", "act", 8101, this::saleOffers);
		server.on("Api.ashx", "act", 8102, this::autoPayState);
		server.on("Api.ashx", "act", 8103, this::autoPaySwitch);
		server.on("Api.ashx", "act", 8105, this::updates);
		server.on("GetResourceDataExtend.aspx", "qt", 1003, this::bookInfo);
		server.onPath("/chapter/", this::chapterFile);
		server.onPath("/download/", this::wholeBook);
		server.onPath("/recharge", this::recharge);
	}

	/**
	 * One page (pi, 1-based; ps chapters) of the book's catalog: the chapters' names, ids, file names and prices, with
	 * the base of the chapter files, the pay service and the totals. A page past the last is empty.
	 */
	private Reply catalog(Request request) throws IOException {
		Data.Book book = data.book(request.param("bookid"));
		if (book == null) {
			return Reply.frame(Frame.error(Frame.BAD_PARAMETER, "没有这本书"));
		}
		List<Data.Chapter> chapters = book.chapters;
		int size = Math.max(1, request.intParam("ps", 20));
		int from = (Math.max(1, request.intParam("pi", 1)) - 1) * size;
		int to = Math.min(chapters.size(), from + size);
		if (from >= to) {
			return Reply.frame(new Frame().i(0).ok());
		}
		boolean charged = false;
		for (Data.Chapter chapter : chapters) {
			charged |= chapter.price > 0;
		}
		// the first text is the pay dialog's own wording: none, so the app says "pay N" itself
		Frame frame = new Frame().i(1).begin().i(1).begin().s("").s(chapters.get(from).id())
				.s(encode(BookServer.link("/chapter/" + book.id + "/"))).s(encode(PAY)).s("0").i(to - from);
		for (Data.Chapter chapter : chapters.subList(from, to)) {
			frame.begin().s(chapter.title).s(chapter.id()).s(chapter.serial).s(chapter.id() + ".zip").s(chapter.price)
					.s(chapter.id()).s(chapter.price > 0 ? "1" : "0").s(chapter.price).end();
		}
		// totals: chapters, page size, chapters, pages, "0" for a book with charged chapters (its batch menu offers
		// the sales of act=8101), not finished, no activity
		frame.i(1).begin().i(chapters.size()).i(size).i(chapters.size()).i((chapters.size() + size - 1) / size)
				.s(charged ? "0" : "1").s("0").i(0).s("").i(0).s("").i(0).s("").end();
		return Reply.frame(frame.end().end().ok());
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}

	private Data.Chapter chapter(String id) {
		for (Data.Book book : data.books) {
			for (Data.Chapter chapter : book.chapters) {
				if (chapter.id().equals(id)) {
					return chapter;
				}
			}
		}
		return null;
	}

	private static boolean holds(Data.User user, Data.Chapter chapter) {
		return chapter.price == 0 || user != null && user.purchased.contains(chapter.id());
	}

	/** The charged chapters of the book that the user of the session holds. */
	private Reply held(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.xml("<root><code>4</code></root>");
		}
		StringBuilder xml = new StringBuilder("<root><code>0</code>");
		Data.Book book = data.book(request.param("bookid"));
		for (Data.Chapter chapter : book == null ? new ArrayList<Data.Chapter>() : book.chapters) {
			if (chapter.price > 0 && holds(user, chapter)) {
				xml.append("<chapterid>").append(chapter.id()).append("</chapterid>");
			}
		}
		return Reply.xml(xml.append("</root>").toString());
	}

	/**
	 * A chapter's purchase (itemid): one the user holds, or a free one, is answered with its file; a charged one is not
	 * paid for, whatever the balance: the answer is the recharge offer (code 10).
	 */
	private Reply buy(Request request) {
		Data.User user = data.user(request);
		Data.Chapter chapter = chapter(request.param("itemid").split(",")[0]);
		if (chapter == null) {
			return Reply.xml("<root><resultState><code>2</code><description>没有这一章</description></resultState></root>");
		}
		if (user == null) {
			return Reply.xml(NOT_SIGNED_IN);
		}
		if (holds(user, chapter)) {
			return Reply.xml("<root><resultState><code>0</code></resultState><data><item><downloadUrl>"
					+ BookServer.link("/chapter/" + chapter.book.id + "/" + chapter.id() + ".zip")
					+ "</downloadUrl><type>0</type></item></data></root>");
		}
		return Reply.xml("<root><resultState><code>10</code></resultState><data iserror=\"1\"><item>"
				+ "<headtitle>订购未完成</headtitle><toptip>" + chapter.title + " 需 " + chapter.price + " 币，余额 "
				+ (int) user.coins + " 币，本服务暂不收费订购</toptip><bottomtip>章节未购买</bottomtip><paylist>"
				+ "<payitem title=\"充值\" acttype=\"4\" islastpay=\"1\" src=\"\" href=\"" + BookServer.link("/recharge")
				+ "\"/></paylist></item></data></root>");
	}

	/** A chapter's file: a zip with its text, for a chapter that the user holds. */
	private Reply chapterFile(Request request) throws IOException {
		String name = request.path.substring(request.path.lastIndexOf('/') + 1);
		Data.Chapter chapter = chapter(name.replace(".zip", ""));
		if (chapter == null) {
			return Reply.notFound();
		}
		if (!holds(data.user(request), chapter)) {
			return new Reply(403, "text/plain; charset=utf-8", "章节未购买".getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(chapter.id() + ".txt"));
		zip.write((chapter.title + "\n" + chapter.text).getBytes(StandardCharsets.UTF_8));
		zip.close();
		return Reply.file(chapter.id() + ".zip", "application/zip", bytes.toByteArray());
	}

	/** The book as one text file (its free chapters), as the shelf keeps a book: /download/<id>.txt. */
	private Reply wholeBook(Request request) {
		Data.Book book = data.book(request.path.substring("/download/".length()).replace(".txt", ""));
		if (book == null) {
			return Reply.notFound();
		}
		StringBuilder text = new StringBuilder(book.name).append('\n').append(book.author).append("\n\n");
		for (Data.Chapter chapter : book.chapters) {
			if (chapter.price == 0) {
				text.append(chapter.title).append('\n').append(chapter.text).append('\n');
			}
		}
		return Reply.file(book.name + ".txt", "text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The recharge page of the offer: recharge is not open here, nothing is ever paid. */
	private Reply recharge(Request request) {
		Data.User user = data.user(request);
		String balance = user == null ? "请先登录" : "余额：" + (int) user.coins + " 币";
		return Reply.html(200, "<html><body><h3>充值</h3><p>" + balance + "</p><p>充值暂未开放</p></body></html>");
	}

	/**
	 * A batch download of chapters (the body: the gzipped list of the charged ones, <i>id</i>; a sale offer names one
	 * and its count). The quote and the purchase have the same answer: the charged chapters that the user holds come
	 * with their files, the free ones the app fetches itself, and those not paid for are named in the message and left
	 * out: nothing is bought.
	 */
	private Reply batch(Request request) throws IOException {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.xml(NOT_SIGNED_IN);
		}
		List<Data.Chapter> chapters = new ArrayList<Data.Chapter>();
		Matcher ids = Pattern.compile("<i>([^<]*)</i>").matcher(new String(unzip(request.body), StandardCharsets.UTF_8));
		while (ids.find()) {
			Data.Chapter chapter = chapter(ids.group(1).trim());
			if (chapter != null) {
				chapters.add(chapter);
			}
		}
		int count = request.intParam("count", 0);
		if (chapters.size() == 1 && count > 1) {
			List<Data.Chapter> all = chapters.get(0).book.chapters;
			int from = all.indexOf(chapters.get(0));
			chapters = new ArrayList<Data.Chapter>(all.subList(from, Math.min(all.size(), from + count)));
		}
		StringBuilder items = new StringBuilder();
		int granted = 0;
		int unpaid = 0;
		int coins = 0;
		for (Data.Chapter chapter : chapters) {
			if (!holds(user, chapter)) {
				unpaid++;
				coins += chapter.price;
			} else {
				granted++;
				if (chapter.price > 0) {
					items.append("<item id=\"").append(chapter.id()).append("\"><downloadUrl>")
							.append(BookServer.link("/chapter/" + chapter.book.id + "/" + chapter.id() + ".zip"))
							.append("</downloadUrl></item>");
				}
			}
		}
		String message = unpaid == 0 ? "" : "收费章节 " + unpaid + " 章（" + coins + " 币）未购买，本服务不收费订购，只下载免费和已购章节";
		return Reply.xml("<root><resultState><code>0</code></resultState><data downloadcount=\"" + granted + "\" message=\""
				+ message + "\"><item><message>" + message + "</message></item>" + items + "</data></root>");
	}

	/** A body as the app sends it: gzipped, or else as it is. */
	private static byte[] unzip(byte[] body) {
		try {
			InputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return body;
		}
	}

	/** The sale offers of the batch menu: the next chapters from the one read, a purchase on the pay service. */
	private Reply saleOffers(Request request) {
		int[] counts = {20, 50};
		Frame frame = new Frame().i(1).begin().act().i(counts.length);
		for (int count : counts) {
			frame.begin().s("后" + count + "章").s(count).s("0").s(PAY + "?count=" + count).end();
		}
		return Reply.frame(frame.i(0).end().formInfo().ok());
	}

	/** Whether the next charged chapters of the book are bought by themselves: never here, so off. */
	private Reply autoPayState(Request request) {
		return Reply.frame(new Frame().i(1).begin().act().i(0).i(0).end().formInfo().ok());
	}

	/** The auto-buy switch: it stays off, as no payment is taken. */
	private Reply autoPaySwitch(Request request) {
		return Reply.frame(new Frame().i(1).begin().act().s("本服务不开通自动订购").i(0).l(0).s("").i(0).s("").end()
				.formInfo().ok());
	}

	/**
	 * The new-chapter check of the books read online (bookids: id_chapter_time, ...): each book's last chapter, its
	 * time and the number of chapters.
	 */
	private Reply updates(Request request) throws IOException {
		List<Data.Book> books = new ArrayList<Data.Book>();
		for (String key : request.param("bookids").split(",")) {
			Data.Book book = data.book(key.split("_")[0].trim());
			if (book != null && !books.contains(book)) {
				books.add(book);
			}
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Frame frame = new Frame().i(1).begin().act().i(books.size());
		for (Data.Book book : books) {
			Data.Chapter last = book.chapters.get(book.chapters.size() - 1);
			frame.begin().s(book.id).s(last.id()).s(last.title).s(book.name).s("ndaction:readonline(" + book.catalogUrl() + ")")
					.s("false").s(format.format(new Date(last.time))).s(book.chapters.size()).end();
		}
		return Reply.frame(frame.end().formInfo().ok());
	}

	/** What the shelf keeps of an online book (resId): name, author, cover, introduction, time, chapters. */
	private Reply bookInfo(Request request) {
		Data.Book book = data.book(request.param("resid"));
		if (book == null) {
			return Reply.xml("<root><resultState><code>2</code><description>没有这本书</description></resultState></root>");
		}
		Data.Chapter last = book.chapters.get(book.chapters.size() - 1);
		return Reply.xml("<root><resultState><code>0</code></resultState><data><bookname>" + book.name + "</bookname><author>"
				+ book.author + "</author><imgurl>" + BookServer.link("/cover/" + book.id + ".png") + "</imgurl><introduction>"
				+ book.intro + "</introduction><updatetime>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
				.format(new Date(last.time)) + "</updatetime><chapternum>" + book.chapters.size() + "</chapternum></data></root>");
	}
}
