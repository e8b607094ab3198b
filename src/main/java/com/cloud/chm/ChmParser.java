package com.cloud.chm;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a CHM (ITSF) file: the directory (ITSP header, PMGL chunks) and the files of section 0
 * (stored) and section 1 (MSCompressed, LZX frames of 32 KB found through the reset table).
 * Files are extracted to temp/&lt;key&gt;/&lt;name in the CHM&gt;. One instance per path.
 *
 * The LZX decoder state is kept in the static fields below (read and written by LzxDecoder), so
 * decoding runs under the class lock, for one parser at a time.
 */
public class ChmParser {

	// LZX decoder state (see LzxDecoder)
	static byte[] window;
	static int windowPos;
	static int windowSize;
	static int r0 = 1, r1 = 1, r2 = 1;
	static int initialized;
	static int intelSize;
	static int intelFlag;
	static int intelPos;
	static short blockType;
	static int blockLen;
	static int blockRemaining;
	static int mainTreeLen;
	static int frameCount;

	/** The parser whose stream the static state belongs to, and its last decoded block. */
	private static ChmParser lzxOwner = null;
	private static long lzxLastBlock = -1;
	private static LzxDecoder decoder = null;

	private static final String TEMP_DIR = "temp/";
	private static final String CONTENT = "::DataSpace/Storage/MSCompressed/Content";
	private static final String CONTROL_DATA = "::DataSpace/Storage/MSCompressed/ControlData";
	private static final String RESET_TABLE = "::DataSpace/Storage/MSCompressed/Transform/"
			+ "{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
	private static final int CACHE_BLOCKS = 8;

	private static final Map<String, ChmParser> instances = new HashMap<String, ChmParser>();

	/** One directory entry. */
	private static class Entry {
		String name;
		int space;
		long start;
		long length;
	}

	private final String filePath;
	private final String key;
	private final long fileVersion;
	/** Entries by lower-case name, in directory order. */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();
	private long dataOffset;
	private String[] imageEndings = null;

	// section 1
	private boolean lzxReady = false;
	private int lzxWindowBits;
	private long resetBlockCount;
	private long[] blockOffsets;
	private long compressedLength;
	private long uncompressedLength;
	private long lzxBlockLength;
	private long contentStart;
	private final LinkedHashMap<Long, byte[]> blockCache = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
			return size() > CACHE_BLOCKS;
		}
	};

	private ChmParser(String filePath) throws IOException {
		this.filePath = filePath;
		File file = new File(filePath);
		this.fileVersion = file.length() ^ file.lastModified();
		this.key = "chm_" + StringUtils.md5(file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified());
		readDirectory();
	}

	/** The parser of the file (read once and kept); throws when it is no readable CHM. */
	public static ChmParser open(String path) throws IOException {
		synchronized (instances) {
			ChmParser parser = instances.get(path);
			File file = new File(path);
			if (parser == null || parser.fileVersion != (file.length() ^ file.lastModified())) {
				parser = new ChmParser(path);
				instances.put(path, parser);
			}
			return parser;
		}
	}

	/** As open, but null when the file cannot be read as a CHM. */
	public static ChmParser parse(String path) {
		try {
			return open(path);
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Reads the book page by page as images: the table of contents is then not used, every listed
	 * entry is a page.
	 */
	public void setImageEndings(String[] endings) {
		this.imageEndings = endings;
	}

	/**
	 * The extracted table of contents (.hhc), or null when there is none, it cannot be extracted
	 * or the book is read as images.
	 */
	public String getTextFile() {
		if (imageEndings != null) {
			return null;
		}
		Entry best = null;
		for (Entry entry : entries.values()) {
			if (isContentName(entry.name) && entry.name.toLowerCase().endsWith(".hhc")
					&& (best == null || entry.name.length() < best.name.length())) {
				best = entry;
			}
		}
		if (best == null) {
			return null;
		}
		try {
			return extractEntry(best);
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	/** The book's files whose names pass the filter, in directory order. */
	public ArrayList<TocEntry> listEntries(NameFilter filter) {
		ArrayList<TocEntry> list = new ArrayList<TocEntry>();
		for (Entry entry : entries.values()) {
			if (isContentName(entry.name) && filter.acceptName(entry.name)) {
				list.add(new TocEntry(entry.name.substring(1)));
			}
		}
		return list;
	}

	/**
	 * Extracts the file a table-of-contents link names ("a/b.htm", "/a/b.htm#x",
	 * "ms-its:book.chm::/a/b.htm") and returns the local path.
	 */
	public String extract(String local) throws IOException {
		String name = normalize(local);
		Entry entry = entries.get(name.toLowerCase());
		if (entry == null) {
			throw new FileNotFoundException(local + " not in " + filePath);
		}
		return extractEntry(entry);
	}

	/** Extracts every file whose name ends with one of the endings. */
	public void extractImages(String[] endings) {
		for (Entry entry : entries.values()) {
			if (isContentName(entry.name) && StringUtils.endsWithAny(entry.name.toLowerCase(), endings)) {
				try {
					extractEntry(entry);
				} catch (IOException e) {
					Logger.error(e);
				}
			}
		}
	}

	/** A file of the book (not a directory, not an internal "#" / "$" / "::" object). */
	private static boolean isContentName(String name) {
		return name.startsWith("/") && !name.endsWith("/") && !name.startsWith("/#")
				&& !name.startsWith("/$");
	}

	/** A link as a directory name: "/" + the path, anchors dropped, "." and ".." resolved. */
	private static String normalize(String local) {
		String name = local.replace('\\', '/');
		int pos = name.lastIndexOf("::");
		if (pos >= 0) {
			name = name.substring(pos + 2);
		}
		pos = name.indexOf('#');
		if (pos >= 0) {
			name = name.substring(0, pos);
		}
		if (name.indexOf('%') >= 0) {
			try {
				name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
			}
		}
		String folded = PathUtil.foldDots(name);
		return folded.isEmpty() ? "" : "/" + folded;
	}

	private String extractEntry(Entry entry) throws IOException {
		String out = PathUtil.resolvePath(TEMP_DIR + key + "/" + PathUtil.foldDots(entry.name));
		File file = new File(out);
		if (file.exists() && file.length() == entry.length) {
			return out;
		}
		byte[] data = read(entry);
		file.getParentFile().mkdirs();
		File tmp = new File(out + ".part");
		OutputStream os = new FileOutputStream(tmp);
		try {
			os.write(data);
		} finally {
			os.close();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("cannot write " + out);
		}
		return out;
	}

	// ---- container ----

	private void readDirectory() throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filePath, "r");
		try {
			byte[] itsf = new byte[0x60];
			raf.readFully(itsf, 0, 0x58);
			if (!"ITSF".equals(new String(itsf, 0, 4, "ISO-8859-1"))) {
				throw new IOException("not a chm file: " + filePath);
			}
			int version = intAt(itsf, 4);
			long dirOffset = longAt(itsf, 0x48);
			long dirLen = longAt(itsf, 0x50);
			if (version >= 3) {
				raf.readFully(itsf, 0x58, 8);
				dataOffset = longAt(itsf, 0x58);
			} else {
				dataOffset = dirOffset + dirLen;
			}

			byte[] itsp = new byte[0x54];
			raf.seek(dirOffset);
			raf.readFully(itsp);
			if (!"ITSP".equals(new String(itsp, 0, 4, "ISO-8859-1"))) {
				throw new IOException("no chm directory: " + filePath);
			}
			int headerLen = intAt(itsp, 8);
			int chunkLen = intAt(itsp, 0x10);
			long numChunks = (dirLen - headerLen) / chunkLen;
			byte[] chunk = new byte[chunkLen];
			for (long i = 0; i < numChunks; i++) {
				raf.seek(dirOffset + headerLen + i * chunkLen);
				raf.readFully(chunk);
				if (chunk[0] == 'P' && chunk[1] == 'M' && chunk[2] == 'G' && chunk[3] == 'L') {
					readListingChunk(chunk);
				}
			}
		} finally {
			raf.close();
		}
		if (entries.isEmpty()) {
			throw new IOException("empty chm directory: " + filePath);
		}
	}

	private void readListingChunk(byte[] chunk) throws IOException {
		int end = chunk.length - intAt(chunk, 4);
		int[] pos = { 0x14 };
		while (pos[0] < end) {
			int nameLen = (int) encInt(chunk, pos);
			if (nameLen <= 0 || pos[0] + nameLen > end) {
				break;
			}
			Entry entry = new Entry();
			entry.name = new String(chunk, pos[0], nameLen, "UTF-8");
			pos[0] += nameLen;
			entry.space = (int) encInt(chunk, pos);
			entry.start = encInt(chunk, pos);
			entry.length = encInt(chunk, pos);
			entries.put(entry.name.toLowerCase(), entry);
		}
	}

	/** A variable-length integer: 7 bits per byte, high bit set on all but the last. */
	private static long encInt(byte[] data, int[] pos) {
		long value = 0;
		int b;
		do {
			b = data[pos[0]++] & 0xff;
			value = (value << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0 && pos[0] < data.length);
		return value;
	}

	private static int intAt(byte[] data, int off) {
		return (data[off] & 0xff) | (data[off + 1] & 0xff) << 8
				| (data[off + 2] & 0xff) << 16 | (data[off + 3] & 0xff) << 24;
	}

	private static long longAt(byte[] data, int off) {
		return (intAt(data, off) & 0xffffffffL) | ((long) intAt(data, off + 4) << 32);
	}

	/** The whole content of an entry. */
	private byte[] read(Entry entry) throws IOException {
		if (entry.length > Integer.MAX_VALUE) {
			throw new IOException("entry too large: " + entry.name);
		}
		byte[] data = new byte[(int) entry.length];
		if (entry.space == 0) {
			readRaw(dataOffset + entry.start, data, 0, data.length);
		} else if (entry.space == 1) {
			readCompressed(entry.start, data);
		} else {
			throw new IOException("unknown section " + entry.space + " of " + entry.name);
		}
		return data;
	}

	private void readRaw(long offset, byte[] buf, int off, int len) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filePath, "r");
		try {
			raf.seek(offset);
			raf.readFully(buf, off, len);
		} finally {
			raf.close();
		}
	}

	private byte[] readSection0(String name) throws IOException {
		Entry entry = entries.get(name.toLowerCase());
		if (entry == null || entry.space != 0) {
			throw new IOException("missing " + name + " in " + filePath);
		}
		return read(entry);
	}

	/** Reads the LZX control data and reset table of section 1. */
	private synchronized void initCompressed() throws IOException {
		if (lzxReady) {
			return;
		}
		byte[] control = readSection0(CONTROL_DATA);
		if (control.length < 0x18 || !"LZXC".equals(new String(control, 4, 4, "ISO-8859-1"))) {
			throw new IOException("bad LZX control data in " + filePath);
		}
		int version = intAt(control, 8);
		long resetInterval = intAt(control, 0x0c) & 0xffffffffL;
		long windowBytes = intAt(control, 0x10) & 0xffffffffL;
		long windowsPerReset = intAt(control, 0x14) & 0xffffffffL;
		if (version == 2) {
			resetInterval *= 0x8000;
			windowBytes *= 0x8000;
		}
		if (windowBytes <= 1 || resetInterval == 0 || resetInterval % (windowBytes / 2) != 0) {
			throw new IOException("bad LZX parameters in " + filePath);
		}
		lzxWindowBits = Long.numberOfTrailingZeros(windowBytes);

		byte[] table = readSection0(RESET_TABLE);
		int blockCount = intAt(table, 4);
		int tableOffset = intAt(table, 0x0c);
		uncompressedLength = longAt(table, 0x10);
		compressedLength = longAt(table, 0x18);
		lzxBlockLength = longAt(table, 0x20);
		blockOffsets = new long[blockCount];
		for (int i = 0; i < blockCount; i++) {
			blockOffsets[i] = longAt(table, tableOffset + i * 8);
		}
		resetBlockCount = resetInterval / (windowBytes / 2) * Math.max(1, windowsPerReset);
		if (resetBlockCount <= 0) {
			resetBlockCount = 1;
		}

		Entry content = entries.get(CONTENT.toLowerCase());
		if (content == null || content.space != 0) {
			throw new IOException("missing " + CONTENT + " in " + filePath);
		}
		contentStart = dataOffset + content.start;
		lzxReady = true;
	}

	private void readCompressed(long start, byte[] out) throws IOException {
		initCompressed();
		int done = 0;
		while (done < out.length) {
			long pos = start + done;
			long block = pos / lzxBlockLength;
			int inBlock = (int) (pos % lzxBlockLength);
			byte[] data = getBlock(block);
			int n = Math.min(out.length - done, data.length - inBlock);
			if (n <= 0) {
				throw new IOException("read past the compressed data of " + filePath);
			}
			System.arraycopy(data, inBlock, out, done, n);
			done += n;
		}
	}

	private byte[] getBlock(long block) throws IOException {
		synchronized (blockCache) {
			byte[] data = blockCache.get(block);
			if (data != null) {
				return data;
			}
		}
		byte[] data;
		synchronized (ChmParser.class) {
			if (lzxOwner != this) {
				lzxOwner = this;
				lzxLastBlock = -1;
			}
			// decode from the reset point (or on from the block decoded last) up to the block
			long first = block - block % resetBlockCount;
			if (lzxLastBlock >= first && lzxLastBlock < block) {
				first = lzxLastBlock + 1;
			}
			data = null;
			for (long b = first; b <= block; b++) {
				data = decodeBlock(b);
			}
		}
		synchronized (blockCache) {
			blockCache.put(block, data);
		}
		return data;
	}

	/** Decodes one frame; the state must stand at its start (or the block is a reset point). */
	private byte[] decodeBlock(long block) throws IOException {
		if (block < 0 || block >= blockOffsets.length) {
			throw new IOException("no block " + block + " in " + filePath);
		}
		if (block % resetBlockCount == 0) {
			resetState();
		}
		long cmpStart = blockOffsets[(int) block];
		long cmpEnd = block + 1 < blockOffsets.length ? blockOffsets[(int) block + 1] : compressedLength;
		int cmpLen = (int) (cmpEnd - cmpStart);
		if (cmpLen <= 0 || cmpLen > lzxBlockLength + 6144) {
			throw new IOException("bad compressed block " + block + " in " + filePath);
		}
		byte[] in = new byte[cmpLen];
		readRaw(contentStart + cmpStart, in, 0, cmpLen);
		int outLen = (int) lzxBlockLength;
		byte[] out = new byte[outLen];
		int result = decoder.decompress(in, out, cmpLen, outLen);
		if (result != 0) {
			lzxLastBlock = -1;
			throw new IOException("LZX error " + result + " in block " + block + " of " + filePath);
		}
		lzxLastBlock = block;
		return out;
	}

	/** Starts a new LZX stream (at a reset point). */
	private void resetState() {
		int size = 1 << lzxWindowBits;
		if (window == null || window.length != size) {
			window = new byte[size];
		}
		windowSize = size;
		int posnSlots = lzxWindowBits == 20 ? 42 : (lzxWindowBits == 21 ? 50 : lzxWindowBits << 1);
		mainTreeLen = 256 + (posnSlots << 3);
		windowPos = 0;
		r0 = r1 = r2 = 1;
		initialized = 0;
		intelSize = 0;
		intelFlag = 0;
		intelPos = 0;
		blockType = 0;
		blockLen = 0;
		blockRemaining = 0;
		frameCount = 0;
		decoder = LzxDecoder.create(lzxWindowBits);
	}
}
