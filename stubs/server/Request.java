/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): one HTTP request as the server
 * received it, with its query and form parameters decoded.
 */
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Request {
	public final String method;
	public final String host;
	/** The path in lower case, with repeated slashes folded: "/service/api.ashx". */
	public final String path;
	public final String query;
	public final Map<String, String> headers;
	public final byte[] body;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	Request(String method, String host, String target, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.host = host.toLowerCase(Locale.ROOT);
		this.headers = headers;
		this.body = body;
		int mark = target.indexOf('?');
		this.path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/+", "/").toLowerCase(Locale.ROOT);
		this.query = mark < 0 ? "" : target.substring(mark + 1);
		parseQuery(query);
		String type = header("content-type");
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(body, StandardCharsets.UTF_8));
		} else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		}
	}

	public String header(String name) {
		String value = headers.get(name.toLowerCase(Locale.ROOT));
		return value == null ? "" : value;
	}

	/** A query or form parameter (the first one of that name, names taken in any case), or "". */
	public String param(String name) {
		String value = params.get(name.toLowerCase(Locale.ROOT));
		return value == null ? "" : value;
	}

	public int intParam(String name, int fallback) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The bytes of a multipart part that came as a file (with a file name or a content type), or null. */
	public byte[] file(String name) {
		return files.get(name.toLowerCase(Locale.ROOT));
	}

	private void parseQuery(String text) {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty() || eq == 0) {
				continue;
			}
			String name = (eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT);
			if (!params.containsKey(name)) {
				params.put(name, decode(eq < 0 ? "" : pair.substring(eq + 1)));
			}
		}
	}

	/** Parts of a multipart body; a part's value is URL-decoded as the app encodes its texts. */
	private void parseMultipart(String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String mark = "--" + boundary;
		int at = text.indexOf(mark);
		while (at >= 0) {
			int start = at + mark.length();
			int next = text.indexOf("\r\n" + mark, start);
			if (next < 0 || text.startsWith("--", start)) {
				break;
			}
			int split = text.indexOf("\r\n\r\n", start);
			if (split > 0 && split < next) {
				String head = text.substring(start, split);
				String name = attribute(head, "name");
				byte[] value = new byte[next - split - 4];
				System.arraycopy(body, split + 4, value, 0, value.length);
				if (name != null) {
					name = name.toLowerCase(Locale.ROOT);
					// a file part: one with a file name, or one with a type of its own (an upload without a name)
					if (attribute(head, "filename") != null || head.toLowerCase(Locale.ROOT).contains("content-type:")) {
						files.put(name, value);
					} else if (!params.containsKey(name)) {
						params.put(name, decode(new String(value, StandardCharsets.UTF_8)));
					}
				}
			}
			at = next + 2;
		}
	}

	private static String attribute(String head, String name) {
		int at = head.indexOf(name + "=\"");
		if (at < 0 || (at > 0 && Character.isLetter(head.charAt(at - 1)))) {
			return null;
		}
		int from = at + name.length() + 2;
		return head.substring(from, head.indexOf('"', from));
	}

	/** URL-decoding that leaves a stray '%' as it is. */
	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException e) {
			return text.replace('+', ' ');
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return method + " " + host + path + (query.isEmpty() ? "" : "?" + query);
	}
}
