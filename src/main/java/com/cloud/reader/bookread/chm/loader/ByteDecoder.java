/*
 * Maps a byte sample to a string, here a charset name.
 */
package com.cloud.reader.bookread.chm.loader;

public interface ByteDecoder {
	String decode(byte[] sample);
}
