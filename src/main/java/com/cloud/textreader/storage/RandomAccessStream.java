/*
 * Exposes a DecodingRandomAccessFile, opened read-only, as both an InputStream and a DataInput, so
 * code such as CharsetTextReader.detectFileCharset reads decoded bytes and can seek. Every method
 * forwards to that file; seek sets where the next read of any kind starts.
 */
package com.cloud.textreader.storage;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * 阅读小说类,随机文本随取文件
 */
public class RandomAccessStream extends InputStream implements DataInput {
	private DecodingRandomAccessFile reader;

	public RandomAccessStream(String path) throws IOException {
		reader = new DecodingRandomAccessFile(path, "r");
	}

	/**
	 * Returns 0 to 255, or -1 at end of file.
	 */
	public int read() throws IOException {
		return reader.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return reader.read(b, off, len);
	}

	/**
	 * Goes through the three-argument read so the bytes are decoded like any other read.
	 */
	public int read(byte[] b) throws IOException {
		return reader.read(b, 0, b.length);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Length in bytes of the file on disk.
	 */
	public long length() throws IOException {
		return reader.length();
	}

	public void seek(long position) throws IOException {
		reader.seek(position);
	}

	public boolean readBoolean() throws IOException {
		return reader.readBoolean();
	}

	public byte readByte() throws IOException {
		return reader.readByte();
	}

	public char readChar() throws IOException {
		return reader.readChar();
	}

	public double readDouble() throws IOException {
		return reader.readDouble();
	}

	public float readFloat() throws IOException {
		return reader.readFloat();
	}

	public void readFully(byte[] buffer) throws IOException {
		reader.readFully(buffer);
	}

	public void readFully(byte[] buffer, int offset, int length) throws IOException {
		reader.readFully(buffer, offset, length);
	}

	public int readInt() throws IOException {
		return reader.readInt();
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}

	public long readLong() throws IOException {
		return reader.readLong();
	}

	public short readShort() throws IOException {
		return reader.readShort();
	}

	public String readUTF() throws IOException {
		return reader.readUTF();
	}

	public int readUnsignedByte() throws IOException {
		return reader.readUnsignedByte();
	}

	public int readUnsignedShort() throws IOException {
		return reader.readUnsignedShort();
	}

	/**
	 * skipBytes moves the file pointer; the inherited InputStream.skip instead reads and discards
	 * through read, and available stays at InputStream's 0.
	 */
	public int skipBytes(int i) throws IOException {
		return reader.skipBytes(i);
	}

}
