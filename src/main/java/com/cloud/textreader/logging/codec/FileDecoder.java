package com.cloud.textreader.logging.codec;

import java.io.File;

/**
 * Decoder of encoded book files (downloaded text read through DecodingRandomAccessFile, and zip
 * entries extracted by ZipCompressFile). The encoding scheme is not in the tree, so no file is
 * taken as encoded and data passes through unchanged: plain files stay readable.
 */
public class FileDecoder {

	/**
	 * Called once at start-up. The pass-through has no key tables to load.
	 */
	public static void init() {
		// nothing to load without a scheme
	}

	/**
	 * No name is known as an encoded file, so DecodingRandomAccessFile reads files as they are.
	 */
	public static boolean isEncoded(String path) {
		return false;
	}

	public static boolean usesLengthOnly(File file) {
		return false;
	}

	/**
	 * -1: no key, the reads stay undecoded.
	 */
	public static int resolveKey(File file, int seed) {
		return -1;
	}

	/**
	 * Leaves bytes[start, start + length) as read.
	 */
	public static void decode(int key, byte[] bytes, int start, int length, int filePos) {
		// pass-through
	}

	/**
	 * Called before an entry is extracted to path; the pass-through keeps no state.
	 */
	public static void prepareDecode(String path) {
		// pass-through
	}

	/**
	 * Leaves buf[start, start + length) of an entry of totalLength bytes as read.
	 */
	public static void decodeChunk(long totalLength, byte[] buf, int start, int length, int pos) {
		// pass-through
	}
}
