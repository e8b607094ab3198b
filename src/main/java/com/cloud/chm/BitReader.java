package com.cloud.chm;

/**
 * Input of one compressed frame, read as little-endian 16-bit words, most significant bit first.
 * bitCount valid bits stand at the top of buffer; pos is the next byte of data to load.
 */
public class BitReader {
	int buffer;
	int bitCount;
	int pos;
	byte[] data;

	public BitReader(int pos, int bitCount, byte[] data) {
		this.pos = pos;
		this.bitCount = bitCount;
		this.data = data;
	}
}
