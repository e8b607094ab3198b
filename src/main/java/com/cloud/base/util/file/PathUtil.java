package com.cloud.base.util.file;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cloud.logging.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's storage root. The reader directory ("/CloudReader") stands on two roots: the primary
 * one on the external storage (SD card) and the secondary one in the app's internal files. The
 * current root is the primary one while the external storage is mounted, else the secondary one.
 *
 * Arguments are root-relative names ("/temp/a.txt", "download/"), or absolute paths: a path under
 * either root is taken as the name below it, and a path under the external storage or naming an
 * existing file elsewhere stands for itself. A trailing separator is kept.
 */
public class PathUtil {

	private static final String READER_DIR = "/CloudReader";

	private static String externalRoot;
	private static String primaryRoot;
	private static String secondaryRoot;

	/**
	 * Finds the roots and creates the reader directory on them. Called at app start, before any
	 * other method.
	 */
	public static synchronized void init(Context context) {
		externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		primaryRoot = externalRoot + READER_DIR;
		secondaryRoot = context.getFilesDir().getAbsolutePath() + READER_DIR;
		if (isExternalStorage()) {
			new File(primaryRoot).mkdirs();
		}
		new File(secondaryRoot).mkdirs();
	}

	/**
	 * A path inside a book's archive with empty and "." parts dropped and each ".." taking away the part before it,
	 * joined by "/" with no slash in front: "a/./b/../c" gives "a/c".
	 */
	public static String foldDots(String path) {
		ArrayList<String> parts = new ArrayList<String>();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		return TextUtils.join("/", parts);
	}

	/** The reader directory's name below a storage root, "/CloudReader". */
	public static String getReaderDir() {
		return READER_DIR;
	}

	/** The external storage directory itself. */
	public static String getExternalRoot() {
		return externalRoot;
	}

	public static String getPrimaryRoot() {
		return primaryRoot;
	}

	public static String getSecondaryRoot() {
		return secondaryRoot;
	}

	/** The current root: the primary one while the external storage is mounted. */
	public static String getRootDir() {
		return isExternalStorage() ? getPrimaryRoot() : getSecondaryRoot();
	}

	public static boolean isExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the current root has at least size bytes free. */
	public static boolean hasEnoughSpace(long size) {
		return freeSpace(getRootDir()) >= size;
	}

	/**
	 * The existing file for the name (primary root first), else the name under the current root.
	 * Null only for a null or empty name.
	 */
	public static String resolvePath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		String found = getReadablePath(path);
		if (found != null) {
			return found;
		}
		String rel = toRelative(path);
		return rel == null ? path : getRootDir() + rel;
	}

	/**
	 * Where to keep a file of size bytes: the existing file, else the name under the first root
	 * (primary while mounted, then secondary) with that much free space; null when none has it.
	 */
	public static String resolvePath(String path, long size) {
		return TextUtils.isEmpty(path) ? null : checkFile(path, size).getPath();
	}

	/** The existing file for the name (primary root first), or null. */
	public static String getReadablePath(String path) {
		return TextUtils.isEmpty(path) ? null : checkFile(path, 0L).getFoundPath();
	}

	/** True when the name exists on either root. */
	public static boolean exists(String path) {
		return getReadablePath(path) != null;
	}

	/** Looks the name up on both roots; see {@link FileCheckResult}. */
	public static FileCheckResult checkFile(String path, long size) {
		String rel = toRelative(path);
		if (rel == null) {
			boolean exists = new File(path).exists();
			String target = exists || freeSpace(path) >= size ? path : null;
			return new FileCheckResult(path, path, exists, false, target);
		}
		String primary = getPrimaryRoot() + rel;
		String secondary = getSecondaryRoot() + rel;
		boolean mounted = isExternalStorage();
		boolean inPrimary = mounted && new File(primary).exists();
		boolean inSecondary = new File(secondary).exists();
		String target;
		if (inPrimary) {
			target = primary;
		} else if (inSecondary) {
			target = secondary;
		} else if (mounted && freeSpace(primary) >= size) {
			target = primary;
		} else if (freeSpace(secondary) >= size) {
			target = secondary;
		} else {
			target = null;
		}
		return new FileCheckResult(primary, secondary, inPrimary, inSecondary, target);
	}

	/**
	 * The form in which a file's path is stored: a path under either root becomes its name below
	 * the root, so it is found again after the root changes. Other strings are kept.
	 */
	public static String encode(String path) {
		String rel = TextUtils.isEmpty(path) ? null : belowRoot(path);
		return rel == null ? path : rel;
	}

	/**
	 * The absolute path of a stored root-relative name (see {@link #encode}); null for anything
	 * else: an empty string, one not starting with a separator, or a path that stands for itself
	 * outside the roots.
	 */
	public static String decodePath(String path) {
		if (TextUtils.isEmpty(path) || !path.startsWith("/") || toRelative(path) == null) {
			return null;
		}
		return resolvePath(path);
	}

	/** A separator and the MD5 of the path: one cache folder name per file. */
	public static String hashName(String path) {
		return "/" + StringUtils.md5(path);
	}

	/** The last part of the path with the separator before it ("/b.txt" for "/a/b.txt"). */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') < 0 ? 0 : path.lastIndexOf('/'));
	}

	/**
	 * The text of an existing file (UTF-8, a byte order mark dropped); null when the name is empty,
	 * the file is missing or cannot be read.
	 */
	public static String readLocalContent(String path) {
		String file = getReadablePath(path);
		if (file == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			byte[] data = out.toByteArray();
			int start = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
					&& (data[2] & 0xFF) == 0xBF ? 3 : 0;
			return new String(data, start, data.length - start, "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The name below a root, starting with a separator; null for an absolute path that stands for
	 * itself: one under the external storage outside the primary root, or an existing file below
	 * a top folder (a name of one part, such as "/cache", is always root-relative).
	 */
	private static String toRelative(String path) {
		String rel = belowRoot(path);
		if (rel != null) {
			return rel;
		}
		if (!path.startsWith("/")) {
			return "/" + path;
		}
		if (isUnder(path, externalRoot)
				|| (path.indexOf('/', 1) > 0 && new File(path).exists())) {
			return null;
		}
		return path;
	}

	/** The part of the path below the primary or the secondary root, or null. */
	private static String belowRoot(String path) {
		for (String root : new String[] { primaryRoot, secondaryRoot }) {
			if (isUnder(path, root)) {
				return path.substring(root.length());
			}
		}
		return null;
	}

	private static boolean isUnder(String path, String dir) {
		return path.regionMatches(true, 0, dir, 0, dir.length())
				&& (path.length() == dir.length() || path.charAt(dir.length()) == '/');
	}

	/** Free bytes on the storage holding the path (its nearest existing folder). */
	private static long freeSpace(String path) {
		File dir = new File(path);
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir == null ? 0L : dir.getUsableSpace();
	}
}
