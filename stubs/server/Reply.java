/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): one HTTP reply.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {
	public final int status;
	public final String type;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public static Reply frame(byte[] frame) {
		return new Reply(200, "application/octet-stream", frame);
	}

	public static Reply text(String text) {
		return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply html(int status, String html) {
		return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The frame that tells a request of a user's own data that no user is signed in. */
	public static Reply notSignedIn() {
		return frame(Frame.error(Frame.ERROR, "请先登录"));
	}

	public static Reply xml(String xml) {
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** A file, with its name in the headers as the app's downloader looks for it. */
	public static Reply file(String name, String type, byte[] body) {
		Reply reply = new Reply(200, type, body);
		reply.headers.put("Content-Disposition", "attachment; filename=\"" + name + "\"");
		return reply;
	}

	public static Reply notFound() {
		return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	void write(OutputStream out, Request request) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 400 ? " OK" : " Error").append("\r\n");
		head.append("Content-Type: ").append(type).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(request.method)) {
			out.write(body);
		}
		out.flush();
	}
}
