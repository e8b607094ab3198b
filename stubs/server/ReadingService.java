/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): online reading. The chapter catalog of a
 * book (the binary catalog frame, 20 a page), the chapter files (a zip with one text entry), the whole book as one
 * text file for the shelf, the chapters a user holds (NovelPay qt=1006) and the purchase requests. No payment is
 * ever taken: a charged chapter that the user does not hold is answered "not paid" with the recharge offer.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ReadingService {
	/** The pay service that the catalog names for its charged chapters (qt=1001 and the batch requests). */
	static final String PAY = "http://content.reader.example/service/NovelPay.aspx";

	private final Data data;

	ReadingService(BookServer server) {
		data = server.data;
		server.on("NovelPay.aspx", "qt", 1007, this::catalog);
		server.on("NovelPay.aspx", "qt", 1006, this::held);
		server.on("NovelPay.aspx", "qt", 1001, this::buy);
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
		// totals: chapters, page size, chapters, pages, "0" for a free book, not finished, no activity
		frame.i(1).begin().i(chapters.size()).i(size).i(chapters.size()).i((chapters.size() + size - 1) / size)
				.s(charged ? "1" : "0").s("0").i(0).s("").i(0).s("").i(0).s("").end();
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
		for (Data.Chapter chapter : book == null ? new java.util.ArrayList<Data.Chapter>() : book.chapters) {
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
			return Reply.xml("<root><resultState><code>4</code><description>请先登录</description></resultState></root>");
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
		return new Reply(200, "text/html; charset=utf-8", ("<html><body><h3>充值</h3><p>" + balance
				+ "</p><p>充值暂未开放</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
