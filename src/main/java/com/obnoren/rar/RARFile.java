/*
 * Lists and extracts entries of a RAR archive through junrar. The path and the entry list are
 * static, so every instance shares them and constructing any instance repoints all of them at the
 * new file. getArchivedFiles fills the list on first use through loadList and addFile. extractFile
 * reopens the archive and copies one matching entry to a destination file. Both match entries by
 * names from entryName, decoded as GBK with '/' separators.
 */
package com.obnoren.rar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * RAR格式压缩文件
 *
 */
public class RARFile {
	
	private static RARFile rarFile = null;
	private static ArrayList<RARArchivedFile> filelist = new ArrayList<RARArchivedFile>();
	private static String rarFilePath;
	
	/**
	 * A different path, or no remembered path, builds a new instance and empties the cached
	 * listing; the same path returns the existing instance with its listing.
	 */
	public static RARFile getInstance(String filename) throws FileNotFoundException {
		boolean reloadRarFile = false;
		if (rarFile == null) {
			reloadRarFile = true;
		} else if (rarFilePath == null || !rarFilePath.equals(filename)) {
			reloadRarFile = true;
		}
		if (reloadRarFile) {
			rarFile = null;
			rarFile = new RARFile(filename);
			filelist.clear();
		}
		return rarFile;
	}
	
	/**
	 * The shared path is replaced before the existence check, so a missing file still repoints it
	 * before FileNotFoundException is thrown.
	 */
	public RARFile(String filePath) throws FileNotFoundException {
		rarFilePath = filePath;
		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException("Could not find " + filePath);
		}
	}
	
	public ArrayList<String> getArchivedFiles() {
		// The list is loaded lazily with GBK names. An archive with no entries is listed again on
		// every call. A listing that fails gives null.
		if (filelist.size() < 1 && !loadList(rarFilePath, "gbk")) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i<filelist.size(); i++) {
			list.add(filelist.get(i).getName());
		}
		return list;
	}

	// 列举压缩包内容时逐个回调
	private void addFile(String filename, long unpackedSize) {
		RARArchivedFile file = new RARArchivedFile(filename, unpackedSize);
		filelist.add(file);
	}
	
	public boolean extractFile(String filename, String destPath) {
		return extraFile(rarFilePath, filename, destPath, "gbk");
	}
	
	/**
	 * 列举压缩包中的文件（目录除外），逐个交给addFile；非Unicode文件名按charset解码，分隔符统一为'/'
	 */
	private boolean loadList(String rarFilePath, String charset) {
		Archive archive = null;
		try {
			archive = new Archive(new File(rarFilePath));
			for (FileHeader header : archive.getFileHeaders()) {
				if (!header.isDirectory()) {
					addFile(entryName(header, charset), header.getFullUnpackSize());
				}
			}
			return true;
		} catch (Exception e) {
			// A failure partway drops entries already added, so the list never keeps a partial
			// listing.
			filelist.clear();
			return false;
		} finally {
			closeArchive(archive);
		}
	}

	/**
	 * 把名为filename的文件解压到destPath
	 */
	private boolean extraFile(String rarFilePath, String filename, String destPath, String charset) {
		Archive archive = null;
		OutputStream out = null;
		File dest = new File(destPath);
		try {
			archive = new Archive(new File(rarFilePath));
			for (FileHeader header : archive.getFileHeaders()) {
				// Only the first non-directory entry whose decoded name equals filename is
				// extracted; parent folders of destPath are created first.
				if (!header.isDirectory() && entryName(header, charset).equals(filename)) {
					if (dest.getParentFile() != null) {
						dest.getParentFile().mkdirs();
					}
					out = new FileOutputStream(dest);
					archive.extractFile(header, out);
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// When extraction fails after the output was opened, the partial file is closed and
			// deleted, and clearing out stops the finally block from closing it again.
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignore) {
				}
				out = null;
				dest.delete();
			}
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignore) {
				}
			}
			closeArchive(archive);
		}
	}

	private static String entryName(FileHeader header, String charset) {
		String name;
		if (header.isUnicode() && header.getFileNameW() != null && header.getFileNameW().length() > 0) {
			name = header.getFileNameW();
		} else {
			try {
				byte[] bytes = header.getFileNameByteArray();
				int len = 0;
				// Decoding stops at the first zero byte, so for name bytes a, b, 0, c only two
				// bytes become the name.
				while (len < bytes.length && bytes[len] != 0) {
					len++;
				}
				name = new String(bytes, 0, len, charset);
			} catch (Exception e) {
				name = header.getFileName();
			}
		}
		return name.replace('\\', '/');
	}

	private static void closeArchive(Archive archive) {
		if (archive != null) {
			try {
				archive.close();
			} catch (Exception ignore) {
			}
		}
	}
}
