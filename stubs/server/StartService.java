/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the requests of the app's start and
 * of its side menu: the start-up session, sign-in (anonymous, by token, by account and password, by a code sent by
 * text message), the profile, the side-menu recommendations and the user cards that lead to the account and
 * personal screens.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class StartService {
	/** The store page of the user's comments that the side menu's "my comments" opens (answered by the store). */
	static final String MY_COMMENTS = "http://books.example/Service/Api.ashx?act=4001&formtype=13";

	private final Data data;

	StartService(BookServer server) {
		data = server.data;
		server.on("GetResourceData.aspx", "qt", 601, this::session);
		server.on("Api.ashx", "act", 6011, this::login);
		server.on("ScoreDataService.aspx", "qt", 1001, request -> Reply.text("ok"));
		server.on("AccountInfoService.aspx", "qt", 1001, this::profile);
		server.on("Api.ashx", "act", 1019, this::recommendations);
		server.on("Api.ashx", "act", 1024, this::accountCard);
		server.on("Api.ashx", "act", 1025, this::informationCard);
		server.onPath("/account/", this::balance);
		server.onPath("/newpanda/common/productfeedback.aspx", this::feedback);
		server.onPath("/avatar/", this::avatar);
		server.onPath("/cover/", this::cover);
	}

	/** The device's first contact: a session that no user holds yet. */
	private Reply session(Request request) {
		return Reply.xml("<root><sessionid>" + data.newSession(null) + "</sessionid></root>");
	}

	private Reply login(Request request) throws Exception {
		String account = request.param("username").toLowerCase(Locale.ROOT);
		String token = request.param("token");
		Data.User user;
		boolean newUser = false;
		if (account.isEmpty()) {
			user = data.newGuest();
		} else if ("1".equals(request.param("issmslogin"))) {
			// Sign-in by text message: the account is the phone number, the password the code that was sent to it.
			if (!data.smsCodes.remove(account, decrypt("n7=7=7d", request.param("password")))) {
				return Reply.frame(Frame.error(Frame.ERROR, "验证码错误"));
			}
			user = AccountService.byPhone(data, account);
			newUser = user == null;
			if (newUser) {
				user = AccountService.newPhoneUser(data, account);
			}
		} else {
			user = data.users.get(account);
			if (user == null) {
				return loginError("账号不存在");
			}
			boolean byToken = !token.isEmpty() && token.equals(user.token);
			if (!byToken && (user.password.isEmpty()
					|| !user.password.equals(decrypt("YOUR_ENCRYPTION_KEY", request.param("password"))))) {
				return loginError("账号或密码错误");
			}
		}
		data.save(user);
		// accountType 5 is an account of the default (anonymous) login, which the side menu asks to bind a phone.
		Frame frame = new Frame().i(1).begin().act()
				.s(data.newSession(user)).s(user.nickname).s(user.token).s(user.id).s(user.token)
				.i(user.password.isEmpty() ? 0 : 1).s(user.phone).i(newUser ? 1 : 0).s(newUser ? "欢迎加入，请设置昵称和密码" : "")
				.i(user.id.startsWith(Data.GUEST) ? 5 : 1)
				.s("").i(0).s("").end().formInfo();
		return Reply.frame(frame.ok());
	}

	private static Reply loginError(String message) {
		Frame frame = new Frame().i(1).begin().act().s("").s("").s("").s("").s("").i(0).s("").i(0).s("").i(0).s("")
				.i(1).s(message).end().formInfo();
		return Reply.frame(frame.ok());
	}

	/**
	 * Undoes the app's password encryption (com.cloud.logging.Crypto: DES, the key's UTF-8 bytes cut or padded with
	 * zeros to 8, Base64); a text that is not such a cipher text is taken as it is.
	 */
	static String decrypt(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return text;
		}
	}

	/** The link of the user's picture; it changes with the picture, so that the app's image cache takes the new one. */
	static String avatarUrl(Data.User user) {
		return BookServer.link("/avatar/" + user.id + ".png" + (user.avatar == null ? "" : "?v=" + Arrays.hashCode(user.avatar)));
	}

	private Reply profile(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		String comments = "1#comment#回复评论#" + "#ndaction:readbyte(" + MY_COMMENTS + ")";
		Frame frame = new Frame().i(1).begin().i(1).begin()
				.s(user.id).s(user.nickname).s(avatarUrl(user)).s("1").s("0").s(MessageService.unread(data, user.id, null))
				.s(user.coins + user.giftCoins).s(user.coins).s(user.giftCoins)
				.s(AccountService.today().equals(user.signDay) ? "1" : "0").s(comments).s("").s("")
				.s("").s("").s(user.id).s("").s("").s("0").s(BookServer.link("/account/gift")).i(user.sex).i(0).i(0)
				.s(BookServer.link("/account/coins")).i(0).i(0).s("").i(0).s("").s("").i(0).i(0)
				.end().end();
		return Reply.frame(frame.ok());
	}

	private Reply recommendations(Request request) {
		Frame frame = new Frame().i(1).begin().act().i(data.books.size());
		for (Data.Book book : data.books) {
			frame.begin().l(Long.parseLong(book.id)).s(BookServer.link("/cover/" + book.id + ".png")).s(book.name)
					.s(book.intro).s("ndaction:readbyte(" + book.detailUrl() + ")")
					.i(1).end();
		}
		return Reply.frame(frame.end().formInfo().ok());
	}

	private Reply accountCard(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		Frame frame = new Frame().i(1).begin().act()
				.i(1).begin().s(avatarUrl(user)).s(user.nickname).s("").i(1).i(0).s("").s("Lv1").i(0).end();
		frame.i(2);
		item(item(item(item(frame.begin().l(1).i(4), 8, "昵称", user.nickname), 9, "性别", sex(user)),
				4, "绑定手机", user.phone), 5, "修改密码", "").end();
		item(item(item(item(item(frame.begin().l(2).i(5), 1, "消费记录", ""), 10, "我的收藏", ""),
				2, "我的月票", ""), 6, "排行", ""), 7, "个人资料", "").end();
		return Reply.frame(frame.end().formInfo().ok());
	}

	private Reply informationCard(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		Frame frame = new Frame().i(1).begin().act().s(avatarUrl(user)).i(1);
		item(item(item(frame.begin().l(1).i(3), 15, "昵称", user.nickname), 16, "性别", sex(user)),
				3, "账号", user.id).end();
		return Reply.frame(frame.end().formInfo().ok());
	}

	private static String sex(Data.User user) {
		return user.sex == 1 ? "男" : user.sex == 2 ? "女" : "保密";
	}

	private static Frame item(Frame frame, int id, String name, String value) {
		return frame.begin().i(id).s("").s(name).s("").s(value).s("").i(0).end();
	}

	private Reply cover(Request request) throws Exception {
		Data.Book book = data.book(request.path.substring("/cover/".length()).replace(".png", ""));
		return book == null ? Reply.notFound() : new Reply(200, "image/png", Files.readAllBytes(book.cover.toPath()));
	}

	/** The pages of the balance and of the gift coins that the side menu opens in its browser. */
	private Reply balance(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.html(403, "<html><body>请先登录</body></html>");
		}
		String line = request.path.endsWith("gift") ? "礼券：" + (int) user.giftCoins : "余额：" + (int) user.coins + " 币";
		return Reply.html(200, "<html><body><h3>" + user.nickname + "</h3><p>" + line + "</p></body></html>");
	}

	/** The feedback page that the side menu's and About's 意见反馈 open in the browser, for the session's user. */
	private Reply feedback(Request request) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.html(403, "<html><body>请先登录</body></html>");
		}
		return Reply.html(200, "<html><body><h3>意见反馈</h3><p>" + user.nickname + "，欢迎告诉我们您的意见。</p></body></html>");
	}

	/** The user's picture: the one uploaded, else the default. */
	private Reply avatar(Request request) throws Exception {
		String id = request.path.substring("/avatar/".length()).replace(".png", "");
		Data.User user = data.users.get(id);
		if (user != null && user.avatar != null) {
			return new Reply(200, "image/jpeg", user.avatar);
		}
		return new Reply(200, "image/png", Files.readAllBytes(new File(data.dir, "avatar.png").toPath()));
	}
}
