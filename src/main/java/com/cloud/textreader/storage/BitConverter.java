/*
 * Builds an int or long from the first 4 or 8 bytes of an array, most significant byte first for
 * byteorder 0 and last for -1; any other byteorder throws IllegalArgumentException.
 */
package com.cloud.textreader.storage;

public class BitConverter {

	public static int toInt(byte[] bytes, int byteorder) {
		int b = 0;
		switch (byteorder) {
		case 0:
			// Masking with 0xFF stops sign extension, e.g. byte 0x80 would otherwise become
			// 0xFFFFFF80 and fill the upper bits.
			b = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16
					| (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
			break;
		case -1:
			b = (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16
					| (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
			break;
		default:
			throw new IllegalArgumentException("BitConverter:toInt");
		}
		return b;
	}

	public static long toLong(byte[] bytes, int byteorder) {
		long b = 0;
		switch (byteorder) {
		case 0:
			// Each byte is widened to long before shifting, since an int shift of 32 or more wraps
			// modulo 32.
			b = (long) (bytes[0] & 0xFF) << 56 | (long) (bytes[1] & 0xFF) << 48
					| (long) (bytes[2] & 0xFF) << 40 | (long) (bytes[3] & 0xFF) << 32
					| (long) (bytes[4] & 0xFF) << 24 | (long) (bytes[5] & 0xFF) << 16
					| (long) (bytes[6] & 0xFF) << 8 | bytes[7] & 0xFF;
			break;
		case -1:
			b = (long) (bytes[7] & 0xFF) << 56 | (long) (bytes[6] & 0xFF) << 48
					| (long) (bytes[5] & 0xFF) << 40 | (long) (bytes[4] & 0xFF) << 32
					| (long) (bytes[3] & 0xFF) << 24 | (long) (bytes[2] & 0xFF) << 16
					| (long) (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
			break;
		default:
			throw new IllegalArgumentException("BitConverter:toLong");
		}
		return b;
	}
}
