/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the account requests: codes sent by
 * text message (there is no phone network here: the code goes to the server's log and to Data.smsCodes, the
 * phone's inbox as it were), binding a phone, changing the password and the nickname, the picture and gender
 * upload, and the daily sign-in.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

class AccountService {
	/** The gift coins that a daily sign-in brings. */
	static final int SIGN_IN_GIFT = 5;

	private final Data data;
	private final Random random = new Random();

	AccountService(BookServer server) {
		data = server.data;
		server.on("Api.ashx", "act", 6012, this::sendCode);
		server.on("Api.ashx", "act", 6013, this::changePassword);
		server.on("Api.ashx", "act", 6014, this::bindPhone);
		server.on("Api.ashx", "act", 6015, this::changeAccount);
		server.on("ShakeShareService.aspx", "qt", 3001, this::upload);
		server.on("Api.ashx", "act", "7001&acttype=18", this::signIn);
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
	}

	/** The user whose phone the number is, or null. */
	static Data.User byPhone(Data data, String phone) {
		for (Data.User user : data.users.values()) {
			if (phone.equals(user.phone)) {
				return user;
			}
		}
		return null;
	}

	/** The account that a first sign-in by text message makes: its name is the phone number. */
	static Data.User newPhoneUser(Data data, String phone) throws Exception {
		Properties values = new Properties();
		values.setProperty("nickname", "书友" + phone.substring(phone.length() - 4));
		values.setProperty("phone", phone);
		Data.User user = new Data.User(phone, values);
		data.users.put(user.id, user);
		data.save(user);
		return user;
	}

	/** act=6012: a code for sign-in (checktype 0) or for binding the number to the signed-in account (checktype 1). */
	private Reply sendCode(Request request) {
		String phone = request.param("mobile");
		if (!phone.matches("1\\d{10}")) {
			return Reply.frame(codeFrame(-2, 0, "手机号码不正确"));
		}
		if ("1".equals(request.param("checktype")) && byPhone(data, phone) != null) {
			return Reply.frame(codeFrame(-1, 0, "该手机号已绑定"));
		}
		String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
		data.smsCodes.put(phone, code);
		BookServer.log("text message to " + phone + ": 验证码 " + code);
		return Reply.frame(codeFrame(1, 60, "验证码已发送"));
	}

	private static byte[] codeFrame(int state, int wait, String message) {
		return new Frame().i(1).begin().act().i(wait).i(state).s(message).end().formInfo().ok();
	}

	/** act=6014: binds the phone whose code the user typed to the signed-in account. */
	private Reply bindPhone(Request request) throws Exception {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		String phone = request.param("mobilePhone");
		boolean ok = data.smsCodes.remove(phone, request.param("checkCode"));
		if (ok) {
			user.phone = phone;
			data.save(user);
		}
		return Reply.frame(new Frame().i(1).begin().act().i(ok ? 1 : 0).s(ok ? "绑定成功" : "验证码错误").i(0).s("")
				.end().formInfo().ok());
	}

	/** act=6013: a new password, checked against the old one when the account has one. */
	private Reply changePassword(Request request) throws Exception {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		String password = StartService.decrypt("n7=7=7d", request.param("newpsw"));
		if (!user.password.isEmpty() && !user.password.equals(StartService.decrypt("n7=7=7d", request.param("oldpsw")))) {
			return edited(false, "原密码错误");
		}
		if (password.length() < 6) {
			return edited(false, "密码至少 6 位");
		}
		user.password = password;
		data.save(user);
		return edited(true, "密码修改成功");
	}

	/** act=6015: a new nickname and, when the account is completed, its password. */
	private Reply changeAccount(Request request) throws Exception {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		String nickname = request.param("newnickname").trim();
		String password = request.param("newpsw").isEmpty() ? "" : StartService.decrypt("ENCRYPTION_KEY_PLACEHOLDER", request.param("newpsw"));
		if (nickname.isEmpty() || nickname.length() > 10) {
			return edited(false, "昵称须为 1 到 10 个字");
		}
		if (!password.isEmpty() && password.length() < 6) {
			return edited(false, "密码至少 6 位");
		}
		user.nickname = nickname;
		user.password = password.isEmpty() ? user.password : password;
		data.save(user);
		return edited(true, "修改成功");
	}

	private static Reply edited(boolean ok, String message) {
		return Reply.frame(new Frame().i(1).begin().act().i(ok ? 1 : 0).s(message).end().formInfo().ok());
	}

	/** ShakeShareService qt=3001: the picture (the raw JPEG body), the gender (sexy: the index of 男/女) or the name. */
	private Reply upload(Request request) throws Exception {
		Data.User user = data.user(request);
		if (user == null) {
			return uploaded("请先登录");
		}
		if (request.body.length > 0) {
			user.avatar = request.body;
		}
		int sex = request.intParam("sexy", -1);
		if (sex == 0 || sex == 1) {
			user.sex = sex + 1;
		}
		if (!request.param("nkname").isEmpty()) {
			user.nickname = request.param("nkname");
		}
		data.save(user);
		return uploaded(null);
	}

	private static Reply uploaded(String error) {
		return Reply.xml("<result><resultState><code>" + (error == null ? 0 : 1) + "</code><errorList>"
				+ (error == null ? "" : "<error>" + error + "</error>") + "</errorList></resultState></result>");
	}

	/** act=7001&acttype=18: the day's sign-in, once a day, with its gift coins. */
	private Reply signIn(Request request) throws Exception {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		boolean first = !today().equals(user.signDay);
		if (first) {
			user.signDay = today();
			user.giftCoins += SIGN_IN_GIFT;
			data.save(user);
		}
		String message = first ? "签到成功，获得 " + SIGN_IN_GIFT + " 礼券" : "今天已经签到过了，明天再来吧";
		return Reply.frame(new Frame().i(1).begin().act().s(message).i(first ? 1 : 0).l(0).s("").i(0).s(first ? "" : message)
				.end().formInfo().ok());
	}
}
