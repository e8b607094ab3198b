package com.cloud.chm;

/**
 * Bit input and Huffman tables of the LZX decoder. Trees: 0 pre-tree, 1 main tree, 2 length tree,
 * 3 aligned-offset tree. Code lengths are kept from one block to the next (they are sent as
 * deltas), so one decoder serves one stream from a reset point on.
 */
public abstract class DecompressorBase {

	private static final int LENTABLE_SAFETY = 64;
	private static final int[] MAX_SYMBOLS = { 20, 256 + 50 * 8, 249 + 1, 8 };
	private static final int[] TABLE_BITS = { 6, 12, 12, 7 };

	/** Extra bits per position slot: 0,0,0,0,1,1,2,2,...,17,17,17. */
	protected static final int[] extra_bits = new int[52];
	/** First match position per slot: 0,1,2,3,4,6,8,12,16,24,32,... */
	protected static final int[] position_base = new int[51];

	static {
		for (int i = 0, j = 0; i <= 50; i += 2) {
			extra_bits[i] = extra_bits[i + 1] = j;
			if (i != 0 && j < 17) {
				j++;
			}
		}
		for (int i = 0, j = 0; i <= 50; i++) {
			position_base[i] = j;
			j += 1 << extra_bits[i];
		}
	}

	protected final int windowBits;
	private final byte[][] lengths = new byte[4][];
	private final int[][] tables = new int[4][];

	protected DecompressorBase(int windowBits) {
		this.windowBits = windowBits;
		for (int t = 0; t < 4; t++) {
			lengths[t] = new byte[MAX_SYMBOLS[t] + LENTABLE_SAFETY];
			tables[t] = new int[(1 << TABLE_BITS[t]) + (MAX_SYMBOLS[t] << 1)];
		}
	}

	/** The code lengths of a tree. */
	protected byte[] lengthTable(int tree) {
		return lengths[tree];
	}

	/** Loads 16-bit words until at least n bits are buffered; past the end zeros are read. */
	private static void ensureBits(BitReader b, int n) {
		while (b.bitCount < n) {
			int lo = b.pos < b.data.length ? b.data[b.pos] & 0xff : 0;
			int hi = b.pos + 1 < b.data.length ? b.data[b.pos + 1] & 0xff : 0;
			b.buffer |= ((hi << 8) | lo) << (32 - 16 - b.bitCount);
			b.bitCount += 16;
			b.pos += 2;
		}
	}

	private static void removeBits(BitReader b, int n) {
		b.buffer = n == 32 ? 0 : b.buffer << n;
		b.bitCount -= n;
	}

	/** Reads n (0 to 17) bits. */
	protected int readBits(BitReader b, int n) {
		if (n == 0) {
			return 0;
		}
		ensureBits(b, n);
		int v = b.buffer >>> (32 - n);
		removeBits(b, n);
		return v;
	}

	/**
	 * Buffers at least n bits and returns the last n buffered bits without consuming them: after
	 * a block header this is the 16-bit word loaded beyond the padding, if any.
	 */
	protected int readRawBits(BitReader b, int n) {
		ensureBits(b, n);
		return (b.buffer >>> (32 - b.bitCount)) & ((1 << n) - 1);
	}

	/** Drops the buffered bits; reading goes on at pos, on a byte boundary. */
	protected void alignBits(BitReader b) {
		b.buffer = 0;
		b.bitCount = 0;
	}

	/** Reads one Huffman-coded symbol of the tree. */
	protected int readSymbol(BitReader b, int tree) throws DecompressException {
		ensureBits(b, 16);
		int[] table = tables[tree];
		int bits = TABLE_BITS[tree];
		int max = MAX_SYMBOLS[tree];
		int i = table[b.buffer >>> (32 - bits)];
		if (i >= max) {
			int j = 1 << (32 - bits);
			do {
				j >>>= 1;
				i <<= 1;
				i |= (b.buffer & j) != 0 ? 1 : 0;
				if (j == 0) {
					throw new DecompressException("illegal huffman code");
				}
			} while ((i = table[i]) >= max);
		}
		removeBits(b, lengths[tree][i]);
		return i;
	}

	/**
	 * Reads the code lengths first..last-1 of a tree: a pre-tree of 20 four-bit lengths, then the
	 * lengths coded with it as deltas of the previous ones or runs.
	 */
	protected void buildTree(BitReader b, int tree, int first, int last) throws DecompressException {
		byte[] pre = lengths[0];
		for (int x = 0; x < 20; x++) {
			pre[x] = (byte) readBits(b, 4);
		}
		rebuildTable(0);
		byte[] lens = lengths[tree];
		int x = first;
		while (x < last) {
			int z = readSymbol(b, 0);
			int y;
			if (z == 17) {
				y = readBits(b, 4) + 4;
				while (y-- > 0 && x < lens.length) {
					lens[x++] = 0;
				}
			} else if (z == 18) {
				y = readBits(b, 5) + 20;
				while (y-- > 0 && x < lens.length) {
					lens[x++] = 0;
				}
			} else if (z == 19) {
				y = readBits(b, 1) + 4;
				z = readSymbol(b, 0);
				z = lens[x] - z;
				if (z < 0) {
					z += 17;
				}
				while (y-- > 0 && x < lens.length) {
					lens[x++] = (byte) z;
				}
			} else {
				z = lens[x] - z;
				if (z < 0) {
					z += 17;
				}
				lens[x++] = (byte) z;
			}
		}
	}

	/** Builds the fast decoding table of a tree from its code lengths. */
	protected void rebuildTable(int tree) throws DecompressException {
		int nsyms = MAX_SYMBOLS[tree];
		int nbits = TABLE_BITS[tree];
		byte[] length = lengths[tree];
		int[] table = tables[tree];

		int bitNum = 1;
		int pos = 0;
		int tableMask = 1 << nbits;
		int bitMask = tableMask >> 1;
		int nextSymbol = bitMask;

		while (bitNum <= nbits) {
			for (int sym = 0; sym < nsyms; sym++) {
				if (length[sym] == bitNum) {
					int leaf = pos;
					if ((pos += bitMask) > tableMask) {
						throw new DecompressException("table overrun");
					}
					for (int fill = bitMask; fill > 0; fill--) {
						table[leaf++] = sym;
					}
				}
			}
			bitMask >>= 1;
			bitNum++;
		}

		if (pos != tableMask) {
			for (int sym = pos; sym < tableMask; sym++) {
				table[sym] = 0;
			}
			long lpos = (long) pos << 16;
			long lmask = (long) tableMask << 16;
			bitMask = 1 << 15;
			while (bitNum <= 16) {
				for (int sym = 0; sym < nsyms; sym++) {
					if (length[sym] == bitNum) {
						int leaf = (int) (lpos >>> 16);
						for (int fill = 0; fill < bitNum - nbits; fill++) {
							if (table[leaf] == 0) {
								table[nextSymbol << 1] = 0;
								table[(nextSymbol << 1) + 1] = 0;
								table[leaf] = nextSymbol++;
							}
							leaf = table[leaf] << 1;
							if (((lpos >>> (15 - fill)) & 1) != 0) {
								leaf++;
							}
						}
						table[leaf] = sym;
						if ((lpos += bitMask) > lmask) {
							throw new DecompressException("table overflow");
						}
					}
				}
				bitMask >>= 1;
				bitNum++;
			}
			if (lpos == lmask) {
				return;
			}
		} else {
			return;
		}
		for (int sym = 0; sym < nsyms; sym++) {
			if (length[sym] != 0) {
				throw new DecompressException("bad table");
			}
		}
	}

	/** A little-endian 32-bit value at data[off]. */
	protected static int readIntLe(byte[] data, int off) {
		return (data[off] & 0xff) | (data[off + 1] & 0xff) << 8
				| (data[off + 2] & 0xff) << 16 | (data[off + 3] & 0xff) << 24;
	}

	/** The byte a literal symbol (0-255) stands for. */
	protected static int mapLiteral(int symbol) {
		return symbol & 0xff;
	}

	protected static void copyBlock(byte[] dest, byte[] src, int len, int destOff, int srcOff) {
		System.arraycopy(src, srcOff, dest, destOff, len);
	}
}
