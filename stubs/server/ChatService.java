/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): the book chat. Posts with photos
 * (act=7001&restype=31&acttype=33, multipart img1..img3) and books shared from the reader (act=7001&restype=35&acttype=37)
 * are kept in memory with the store's comments (StoreService), whose replies and upvotes they share; the chat tabs
 * list them (act=4001 formtype=9060: the posts of the users one follows; 9061: all), following a writer is
 * act=7001&acttype=34, and the photos are served back under /chatphoto/.
 */
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ChatService {
	private final Data data;
	private final StoreService store;
	/** A user's id to the ids of the users whom the user follows. */
	private final Map<String, Set<String>> follows = new ConcurrentHashMap<String, Set<String>>();

	ChatService(BookServer server, StoreService store) {
		this.data = server.data;
		this.store = store;
		server.on("Api.ashx", "act", "4001&formtype=9060", request -> posts(request, true));
		server.on("Api.ashx", "act", "4001&formtype=9061", request -> posts(request, false));
		server.on("Api.ashx", "act", "7001&restype=31&acttype=33", this::post);
		server.on("Api.ashx", "act", "7001&restype=35&acttype=37", this::post);
		server.on("Api.ashx", "act", "7001&acttype=34", this::follow);
		server.onPath("/chatphoto/", this::photo);
	}

	private Set<String> followed(Data.User user) {
		return follows.computeIfAbsent(user.id, k -> Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
	}

	/** A page of the posts, newest first: all of them, or those of the users followed and the user's own; none is an empty page. */
	private Reply posts(Request request, boolean followedOnly) {
		Data.User user = data.user(request);
		if (user == null) {
			return Reply.notSignedIn();
		}
		Set<String> followed = followed(user);
		List<StoreService.Comment> list = new ArrayList<StoreService.Comment>();
		for (StoreService.Comment post : store.comments) {
			if (post.chat && post.parent == null && (!followedOnly || post.user == user || followed.contains(post.user.id))) {
				list.add(0, post);
			}
		}
		int size = request.intParam("ps", 10);
		int from = Math.max(0, (request.intParam("pi", 1) - 1) * size);
		List<StoreService.Item> items = new ArrayList<StoreService.Item>();
		for (StoreService.Comment post : list.subList(Math.min(from, list.size()), Math.min(list.size(), from + size))) {
			items.add(store.commentItem(post, user, false, followed));
		}
		String more = StoreService.API + "?act=4001&formtype=" + (followedOnly ? 9060 : 9061);
		return Reply.frame(StoreService.page(followedOnly ? "关注" : "推荐", items.isEmpty() ? items
				: Collections.singletonList(StoreService.form(9, "", more, list.size(), 1, items))));
	}

	/** A new post: its text and photos, or a book shared from the reader (id) with the reader's words. */
	private Reply post(Request request) {
		Data.User user = data.user(request);
		String text = request.param("content").trim();
		String bookId = request.param("id");
		if (user == null || text.isEmpty() || (!bookId.isEmpty() && data.book(bookId) == null)) {
			return StoreService.action(user == null ? "请先登录" : text.isEmpty() ? "请填写内容" : "没有这本书", false, 0);
		}
		StoreService.Comment post = new StoreService.Comment(store.ids.getAndIncrement(), bookId.isEmpty() ? null : bookId,
				user, text, null);
		post.chat = true;
		// The app sends each photo as the Base64 text of the image (com.obnoren.protocol.image.CompressedImageBody).
		for (int k = 1; request.file("img" + k) != null; k++) {
			post.photos.add(Base64.getMimeDecoder().decode(request.file("img" + k)));
		}
		store.comments.add(post);
		return StoreService.action(bookId.isEmpty() ? "发表成功" : "分享成功", true, 1);
	}

	/** Follows the writer of a post (touserid), or stops following (stateType 1: followed now). */
	private Reply follow(Request request) {
		Data.User user = data.user(request);
		Data.User writer = data.users.get(request.param("touserid"));
		if (user == null || writer == null) {
			return StoreService.action(user == null ? "请先登录" : "没有这个用户", false, 0);
		}
		boolean on = !"1".equals(request.param("stateType"));
		if (on) {
			followed(user).add(writer.id);
		} else {
			followed(user).remove(writer.id);
		}
		return StoreService.action(on ? "已关注" : "已取消关注", on, followed(user).size());
	}

	/** A photo of a post: /chatphoto/<post id>_<index>.jpg. */
	private Reply photo(Request request) {
		String[] name = request.path.substring("/chatphoto/".length()).replace(".jpg", "").split("_");
		for (StoreService.Comment post : store.comments) {
			if (name.length == 2 && String.valueOf(post.id).equals(name[0]) && name[1].matches("\\d+")
					&& Integer.parseInt(name[1]) < post.photos.size()) {
				return new Reply(200, "image/jpeg", post.photos.get(Integer.parseInt(name[1])));
			}
		}
		return Reply.notFound();
	}
}
