/*
 * Wraps a read-only RandomAccessFile for byte reads, skipping, seeking and little-endian integers.
 * open returns null instead of throwing when the file cannot be found; close releases the handle
 * and nulls it.
 */
package com.cloud.textreader.storage;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 阅读小说代理类
 */
public class ReadOnlyFile implements Closeable {
	private ReadOnlyFile(String path) throws FileNotFoundException {
		this.path = path;
		try {
			randomAccessFile = new RandomAccessFile(path, "r");
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	public static ReadOnlyFile open(String path) {
		ReadOnlyFile reader = null;
		try {
			reader = new ReadOnlyFile(path);
		} catch (FileNotFoundException e) {
			return null;
		}

		return reader;
	}

	public final int read(byte[] buffer) throws IOException {
		return randomAccessFile.read(buffer, 0, buffer.length);
	}

	public final int read(byte[] buffer, int offset, int length)
			throws IOException {
		return randomAccessFile.read(buffer, offset, length);
	}

	public final int skipBytes(int n) throws IOException {
		return randomAccessFile.skipBytes(n);
	}

	public final int readInt() throws IOException {
		byte[] data = new byte[4];
		randomAccessFile.readFully(data);
		// Little-endian through BitConverter order -1, e.g. bytes 01 00 00 00 give 1, unlike
		// RandomAccessFile.readInt; readFully throws EOFException if fewer than 4 bytes remain.
		return BitConverter.toInt(data, -1);
	}

	public final long readLong() throws IOException {
		byte[] data = new byte[8];
		randomAccessFile.readFully(data);
		return BitConverter.toLong(data, -1);
	}

	@Override
	public void close() throws IOException {
		if (randomAccessFile != null) {
			randomAccessFile.close();
			// A second close is a no-op; other calls after close throw NullPointerException.
			randomAccessFile = null;
		}
	}

	public void seek(long offset) throws IOException {
		randomAccessFile.seek(offset);
	}

	private RandomAccessFile randomAccessFile = null;
	private String path;
}
