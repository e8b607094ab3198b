package com.cloud.chm;

/**
 * Thrown by the decoder when the compressed data cannot be decoded (bad Huffman table or code).
 */
public class DecompressException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecompressException(String message) {
		super(message);
	}
}
