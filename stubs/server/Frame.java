/*
 * Part of the stand-in for the book service (stubs/server, see BookServer): writes the binary "NdData" replies
 * that com.obnoren.protocol.binary.netreader.NetReader reads. Little-endian ints and longs, strings as a byte
 * length and UTF-8, records that start with their own length, and the header with the whole frame's length.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class Frame {
	public static final int OK = 10000;
	public static final int ERROR = 10001;
	public static final int BAD_PARAMETER = 10003;

	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Deque<ByteArrayOutputStream> records = new ArrayDeque<ByteArrayOutputStream>();

	public Frame i(int value) {
		for (int shift = 0; shift < 32; shift += 8) {
			out.write(value >>> shift);
		}
		return this;
	}

	public Frame l(long value) {
		for (int shift = 0; shift < 64; shift += 8) {
			out.write((int) (value >>> shift));
		}
		return this;
	}

	public Frame s(Object value) {
		byte[] bytes = String.valueOf(value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		i(bytes.length);
		out.write(bytes, 0, bytes.length);
		return this;
	}

	/** Opens a record; its length is written when it ends. */
	public Frame begin() {
		records.push(out);
		out = new ByteArrayOutputStream();
		return this;
	}

	public Frame end() {
		byte[] record = out.toByteArray();
		out = records.pop();
		i(record.length + 4);
		out.write(record, 0, record.length);
		return this;
	}

	/** The common start of a body record: actionId, applicationId, nextUpdateTimeSpan. */
	public Frame act() {
		return s("").s("").i(0);
	}

	/** An empty FormInfo trailer, or one with toasts. */
	public Frame formInfo(String... toasts) {
		if (toasts.length == 0) {
			return i(0);
		}
		i(1).begin().i(toasts.length);
		for (String toast : toasts) {
			s(toast);
		}
		return end();
	}

	/** The whole frame: header (length, result, rmId, message and, on success, actionId and time) then the body. */
	public byte[] bytes(int result, String message) {
		byte[] body = out.toByteArray();
		out = new ByteArrayOutputStream();
		i(0).i(result).i(0).s(message);
		if (result == OK) {
			i(0).s(String.valueOf(System.currentTimeMillis() / 1000));
		}
		out.write(body, 0, body.length);
		byte[] frame = out.toByteArray();
		int length = frame.length;
		for (int k = 0; k < 4; k++) {
			frame[k] = (byte) (length >>> (8 * k));
		}
		return frame;
	}

	public byte[] ok() {
		return bytes(OK, "");
	}

	/** A frame that only says the request failed, with the server's message. */
	public static byte[] error(int result, String message) {
		return new Frame().formInfo().bytes(result, message);
	}
}
